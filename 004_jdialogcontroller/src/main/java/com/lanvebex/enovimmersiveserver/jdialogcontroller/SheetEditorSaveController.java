/*
 * Handles a save request from a sheet editor. It reads an XML document whose root SAVE element
 * holds one child per object, each naming a UUID and holding attribute elements with NAME and
 * VALUE. It resolves each UUID to an editable data object, applies the values, runs validation app
 * commands and then an update command, and writes an XML ERROR reply listing the failures. The
 * steps pass their results through instance fields: parallel arrays indexed by the position of
 * each child under SAVE, plus the _allOK flag. Those fields are reset and filled in the fixed
 * order init, processInput, execute1, execute, then processResults, all driven by request.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catweb.base.xml.XMLReader;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.base.util.VpmLanguage;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SheetEditorSaveController is the controller of SheetEditor. It saves the data in the sheet to the DB.
 */
public class SheetEditorSaveController extends CATServlet
{
    /**
     * Trace channel name that every method passes to WSTraceMgr.startMethod, so a whole save
     * request shows up under one trace name.
     */
    private static final String		TRACE_NAME				= "ImmersiveLCAServer";
    /**
     * The error reply is assembled from these tags; one failing message becomes BEGIN_MESSAGE_TAG
     * + escaped UUID + BEGIN_MESSAGE_TAG2 + escaped text + END_MESSAGE_TAG, for example <MSG
     * UUID="u1">text</MSG>, and all of them sit inside one ERROR element.
     */
    private static final String	    BEGIN_ERROR_TAG			= "<ERROR>";
    private static final String		END_ERROR_TAG			= "</ERROR>";
    private static final String		BEGIN_MESSAGE_TAG		= "<MSG UUID=\"";
    private static final String		BEGIN_MESSAGE_TAG2		= "\">";
    private static final String		END_MESSAGE_TAG			= "</MSG>";

    /**
     * Name of the client command that execute creates; init sets it to UpdateObjectCommand on
     * every request.
     */
    private String					_command				    = null;
    @SuppressWarnings("unused")
	private String					_document					= null;
    @SuppressWarnings("unused")
	private CATDialog				_dialog						= null;
    /**
     * Session of the current request; its message catalog supplies the localized SheetEditor error
     * texts.
     */
    private CATSession				_session								= null;
    /**
     * Logon token read from the session; a null token makes request answer 403 and skip every
     * other step.
     */
    private ENOVILogonToken					_token									= null;
    /**
     * Resolved objects, one slot per child node of SAVE. Slots for non-element children such as
     * whitespace text stay null.
     */
    private ENOVIDataObject[]				_dataObj				= null;
    /**
     * Several error paths add their message only when this catalog is not null, so with no catalog
     * an object can fail without any MSG text in the reply.
     */
    private CATMessageCatalog		_msgCatalog							= null;
    /**
     * Per-object flag telling execute1 and execute whether to process that slot. It defaults to
     * false, so a SAVE child with no attribute elements, or a non-element child, is skipped by
     * both.
     */
    private boolean[]				_processOK			= null;
    /**
     * Per-object lists of error texts that processResults turns into MSG elements; a null slot
     * produces no output.
     */
    private Vector[]				_errorMsgs			= null;
    // UUIDs of the objects the returned error messages refer to.
    private Vector									_errorObjs								= null;	
    // The UUID that each child of the SAVE element names, indexed like _errorMsgs.
    private String[]				_uuids				= null;
    /**
     * Cleared by any failing step; it is the return value of execute and execute1 and decides
     * whether processResults writes an ERROR body.
     */
    private boolean					_allOK								= true;
    private Locale                        locale;
    
    /**
     * Runs the whole save for one request. The method is synchronized because every step keeps its
     * results in instance fields, and two requests running at once on the same servlet would
     * overwrite each other's arrays and flags.
     */
    public synchronized void request(String pathInfo, CATSession session, CATServletRequest request) throws java.io.IOException 
    {
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::onCreate()");

    	// Session parameters retrieval  
    	_token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");
    	_session = session;
    	_msgCatalog = _session.getMessageCatalog();
    	_errorObjs = new Vector();

    	// The reply is written as UTF-8, the same encoding processResults uses to compute the
    	// content length, so the declared length matches the bytes written.
    	java.io.Writer writer = new OutputStreamWriter(request.getOutput(), "UTF8");

    	// Without a logon token nothing is parsed or saved; the client only gets status 403.
    	if (_token == null)
    		request.sendError(403);
    	else 
    	{
    		// Method call to initialize some global values.
    		init();

    		// Method call to process command-related inputs.
    		if (!processInput(request)) 
    		{
    			// processInput already cleared _allOK on each of its failures, so the reply lists
    			// the per-object messages it collected.
    			tr_method.println("Failure occurred during processinput()!");
    			_allOK = false;
    			processResults(request, writer);
    		}
    		
    		else 
    		{
    			// Method call to execute the requested operation on server.
    			// This execute1 uses the appcommand VDPInstanceValidateAttributeChange
    			if (!execute1()) 
    			{
    				tr_method.println("ERROR: Execute not OK! Building error messages");
    				processResults(request, writer);
    			}
    			// This execute uses the appcommand VDO_IsUpdatable before the update command
    			else if (!execute()) 
    			{
    				tr_method.println("ERROR: Execute not OK! Building error messages");
    				processResults(request, writer);	    			
    			}
    		}

    		// Pushes any buffered error XML to the request output; on success nothing has been
    		// written, so this sends nothing.
    		writer.flush();
    		writer = null;
    	}

    	tr_method.endMethod();
    }

    /**
     * Resets the per-request state: the command name, the success flag, and an empty message
     * array, so processResults can run safely even when processInput fails before the per-object
     * arrays are created.
     */
    public void init() 
    {
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::init()");

    	_command = "UpdateObjectCommand";
    	_allOK = true;
    	_errorMsgs = new Vector[0];
    	
    	tr_method.endMethod();
    }

    /**
     * processInput is in charge of all the controller
     * preprocessing.  It reads an XML structure from the request and applies
     * the attribute values to the referenced objects.
     * @param request ServletRequest object from the related option.
     * @return true if successful, false otherwise.
     */
    public boolean processInput(CATServletRequest request) 
    {
        WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::processInput()");

    	boolean retval = true;
    	// The resolution engine turns each UUID into a data object; if the token yields no engine
    	// the whole input is rejected.
    	ENOVIDataResolutionObject dataResolutionEngine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
    	
        try 
        {
            if (dataResolutionEngine != null) 
            {
                // Read XML User Input
 	            XMLReader xmlRead = new XMLReader();
 	            Document xmlDOC = xmlRead.parseDocument(request.getInput());
	            xmlRead = null;
	            
	            // An unparsable body ends the method here; the finally block still closes the
	            // trace.
	            if (xmlDOC == null) 
	            {
                    tr_method.println("ERROR: xmlDOC is null!");

                    return false;
                }
	            // Parse the given elem to extract the command info
	            Node test = xmlDOC.getFirstChild();
	            if (test == null) 
	            {
                    tr_method.println("ERROR: test node is null!");
                    retval = false;
	            } 
	            else 
	            {
	                // The loop over the document's children only writes their names to the trace
	                // and affects nothing else.
	                NodeList list = xmlDOC.getChildNodes();
	                if (list == null) 
	                {
	                    tr_method.println("ERROR: the list is null!");
	                    retval = false;
	                } 
	                else 
	                {
	                    tr_method.println("num children=" + list.getLength());
	                    for (int i=0; i<list.getLength(); i++) 
	                    {
		                     Node tempnode = list.item(i);
	                     tr_method.println("Node name= " + tempnode.getNodeName() );
	                    }
		                           // Parse the blobs
	                Node parentNode = xmlDOC.getFirstChild();          
	                if (parentNode == null) 
	                {
	                    tr_method.println("ERROR: parent node is null!");
	                    retval = false;
		                }
		                else 
		                {
	                    tr_method.println("xmlDOC.toString()=" + xmlDOC.toString());
		                    if (parentNode.getNodeName().equals("SAVE")) 
		                    {
			                    NodeList blobNodes = parentNode.getChildNodes();
			      
			                    if (blobNodes != null) 
			                    {
			      	                tr_method.println("Number of blobs="+blobNodes.getLength());
			      	
		                        // The four arrays share one index, the position of the child under
		                        // SAVE, and are sized to the child count including text nodes. For
		                        // example a SAVE element with two object elements separated by
		                        // whitespace has five children, and only slots 1 and 3 get filled.
		                        _dataObj = new ENOVIDataObject[blobNodes.getLength()];
		                        _processOK = new boolean[blobNodes.getLength()];
		                        _errorMsgs = new Vector[blobNodes.getLength()];
		                        _uuids = new String[blobNodes.getLength()];
		                        
		                        for (int i = 0; i < blobNodes.getLength(); i++) 
		                        {
		                        	Node blobNode = blobNodes.item(i);
		                            tr_method.println("The current blob node is #"+i);
		                            if (blobNode != null && blobNode.getNodeType() == Node.ELEMENT_NODE)
		                            {
		                                // The UUID is kept in _uuids so processResults can tag
		                                // this slot's messages with it; getValue yields an empty
		                                // string when the attribute is missing.
		                                String strUUID = _uuids[i] = getValue("UUID", blobNode);
		                                tr_method.println("UUID found:"+strUUID);
		                                
		                                // The object is resolved with the edit mask; a null result
		                                // means the UUID could not be resolved for editing.
		                                ENOVIDataObject tempObj = dataResolutionEngine.getObjectFromUUID(strUUID,
		                                                    ENOVTypeMask.EDIT_MASK);
		                                _dataObj[i] = tempObj; 
		                                // Each element slot gets an empty message list here, so
		                                // later steps can add to it without a null check.
		                                _errorMsgs[i] = new Vector();
		                                
		                                if (_dataObj[i] == null) 
		                                {
		                                	tr_method.println("ERROR: unable to get object from UUID");
		                                    retval = false;
		                                    if (_msgCatalog != null) 
		                                    {	    
		                                        String msgstr = _msgCatalog.get("SheetEditor","UUIDErr");
		                                        _errorMsgs[i].addElement(msgstr);
		                                    	_errorObjs.addElement(strUUID);
		                                    }
		                                    _processOK[i] = false;
		                                    _allOK = false;
		                                } 
		                                else 
		                                {
		                                	// The isLocked result is kept as isEditable. When it
		                                	// is false the object is rejected with LockErr, unless
		                                	// its type is Action_Design, which goes on to have its
		                                	// attributes set.
		                                	boolean isEditable = ImmersiveServices.isLocked(_dataObj[i], _token);
		                                	String type = _dataObj[i].getObjectType();
		                                	
		                                	if (!isEditable && !type.equals("Action_Design")) 
		                                	{
		                                		_processOK[i] = false;	
		                                		String msgstr = _msgCatalog.get("SheetEditor","LockErr");
		                                		_errorMsgs[i].addElement(msgstr);
		                                		_errorObjs.addElement(strUUID);
		                                		_allOK = false;
			                                	retval = false; 	
		                                	}
		                                	else 
		                                	{
				                                // Set the new value
		                                    NodeList attrNodes = blobNode.getChildNodes();
		                                    tr_method.println("Number of Attr nodes="+attrNodes.getLength());
		                                    // Loop through attribute nodes
		                                    
		                                    for (int j = 0; j < attrNodes.getLength(); j++) 
		                                    {
		                                        tr_method.println("Inspecting ATTR node #"+j);
		                                        Node attrNode = attrNodes.item(j);
		                                        // Whitespace and other non-element children of the
		                                        // object element are skipped, so only real attribute
		                                        // elements count.
		                                        if (attrNode.getNodeType() != Node.ELEMENT_NODE) continue;
		                                        String strAttrName = getValue("NAME", attrNode);
		                                        String strAttrValue = getValue("VALUE", attrNode);
		                                        tr_method.println("###Updating " + strAttrName + "=" + strAttrValue);
		                                        boolean success = false;
		                                        long dateval = 0;
		                                        // Checking if the attribute is required and value is empty.
		                                        ENOVIAttribute attr = _dataObj[i].getAttribute(strAttrName);
		                                        // An editable, required attribute may not be
		                                        // emptied. A missing VALUE attribute also reads as
		                                        // an empty string and is rejected the same way.
		                                        if(attr != null && attr.isEditable() && attr.isRequired() && ("".equals(strAttrValue)))
		                                        {
		                                         tr_method.println("Cannot set a required attribute to null");
		                                     	 success = false;
		                                         if (_msgCatalog != null) 
		                                         {	    
		                                             String msgstr = _msgCatalog.get("SheetEditor","NullReqAttrErr");
		                                             _errorMsgs[i].addElement(msgstr);
		        	                                 _errorObjs.addElement(strUUID);
		                                         }
		                                         _allOK = false;
		                                         retval = false; 
		                                       }
		                                       else
		                                       {
		                                    	  // If the attribute is a date, then convert date in seconds to Date object
		                                      	 if (attr != null && attr.getType() == ENOVAttributeType.DATE_TYPE) 
		                                      	 {
		                                      		try
		                                      		{
		                                      			// Date values arrive as seconds and Date wants
		                                      			// milliseconds, so "90" becomes a Date 90000 ms
		                                      			// after the epoch. A value that is not a whole
		                                      			// number, such as "2.5", is handed over as a string
		                                      			// instead.
		                                      			dateval = Long.parseLong(strAttrValue);
		                                      			Date newdate = new Date(dateval * 1000);
		                                      			tr_method.println("Saving Date Attribute Value: " + newdate);
		                                      			success = _dataObj[i].setAttrValue(strAttrName, newdate);
		                                      		}
		                                          	catch(NumberFormatException e)
		                                          	{	 
		                                          		success = _dataObj[i].setAttrValue(strAttrName,strAttrValue);
		                                          	}
		                                      	 } 
		                                         else 
		                                         {
		                                      	   success = _dataObj[i].setAttrValue(strAttrName,strAttrValue);
		                                         }
		                                       }  
		                                      // Any failure for one attribute marks the object and
		                                      // the whole request as failed, and since
		                                      // processInput then returns false, execute1 and
		                                      // execute never run.
		                                      if (!success) 
		                                      {
					                              retval = false;	
					                              _allOK = false;
		                                          _processOK[i] = false;	
		                                          tr_method.println("ERROR: Failed to set new attribute value on ENOVIDataObject");
		                                          if (_msgCatalog != null) 
		                                          {	    
		                                  	         // The message depends on the attribute type: date
		                                  	         // attributes get SetDateAttrErr and all others
		                                  	         // SetAttrErr.
		                                  	         if (attr != null && attr.getType() == ENOVAttributeType.DATE_TYPE) 
		                                  	         {
		    	                                       String msgstr = _msgCatalog.get("SheetEditor","SetDateAttrErr");
		    	                                       _errorMsgs[i].addElement(msgstr);
		    	                                       _errorObjs.addElement(strUUID);
		    	                                     } 
		    	                                     else 
		    	                                     {
		    	                                    	String msgstr = _msgCatalog.get("SheetEditor","SetAttrErr");
		      	                                        _errorMsgs[i].addElement(msgstr);			      	
			    						                _errorObjs.addElement(strUUID);
		    	                                     }
		                                          }
					                            } 
		                                        
		                                      else 
		                                      {
					                            // Set after each successful attribute, so an object
					                            // is only processed later if it had at least one
					                            // attribute element.
					                            _processOK[i] = true;
		                                        tr_method.println("Update object OK");
		                                      }
		                                    } // end for loop of attrNodes
		                                	} // if (!isEditable)				    					
		                                } // end if of _dataobj[i]
		                            } // end if of blobNode != null
		                        } // end for loop of blobnodes
		                    } // end if of blobnodes != null	    		
		                } else 	// if not equal to save
		                    {
		                	  tr_method.println("ERROR: malformed XML. SAVE element not found.");
		                	  // A root element not named SAVE leaves the per-object arrays
		                	  // unallocated, and the reply falls back to the empty message array
		                	  // from init.
		                	  retval = false;
		                    }
		              } // end if of parentNode == null
	                }// end if of list==null
	               }// end if of test == null            
            } else {
	             tr_method.println("ERROR: unable to resolve object from UUID.");
	             retval = false;
	            }
        } 
        catch (IOException f) 
        {
            // A failure reading the request stream counts as bad input; the per-object arrays may
            // be partly filled or not created at all.
            tr_method.println("ERROR: IOException while reading input stream!");
            retval = false;
        } 
        finally 
        {
           tr_method.endMethod();
        }
        return retval;
    }

    // Returns the XNode object associated with a given dataobject
    public  XNode getXNodeFromUUID(ENOVIDataObject iObject) 
    {
    	// Only the two data object classes handled here expose an XNode; for any other object, or
    	// for null, the method returns null.
    	XNode node = null;
    	
    	if (iObject instanceof ENOVXNodeDataObject) 
    	{
    		ENOVXNodeDataObject xnodeObj =(ENOVXNodeDataObject)iObject;
    		if(xnodeObj != null)
    		{
    			node =xnodeObj.getXNode(); 
    		}
    	} else if(iObject instanceof ENOVQueryDataObject) 
    	{
    		ENOVQueryDataObject xnodeObj =(ENOVQueryDataObject)iObject;
    		if(xnodeObj != null)
    		{
    			node =xnodeObj.getXNode(); 
    		}
      	}
    	return node;
     }
    
    /**
     * The actual execution of the server command. Objects other than
     * VPMBOPartInstance and ENOVIA_VPMPartVersion are first checked with the
     * app command VDO_IsUpdatable; the UpdateObjectCommand is then executed
     * for every object that passed the validation.
     * This method can be overriden by subclasses.
     * @return true if successful, false otherwise.
     */
    public boolean execute() 
    {  
     WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::execute()");
     
     long start = 0, tmpStart = 0; // for calculating start/end times for server-side executions
     // One command instance is created per request and reused for every object, with its object
     // parameter replaced on each pass. If the factory returns null, no object is updated and
     // _allOK is returned as processInput left it.
     ENOVIClientCommand command = ENOVCommandFactory.createClientCommand(_command, _token);
     
     if (command != null) 
     {
         for (int i = 0; i < _dataObj.length; i++) 
         {
             if (_processOK[i]) 
             {      	 
            	command.setParameter("object",_dataObj[i],false);

            	if (tr_method.isEnabled()) 
            	{
            		// start is only recorded when tracing is on, so the elapsed time logged after
            		// the update covers the VDO_IsUpdatable check as well as the update itself.
            		start = System.currentTimeMillis();
            	}

            	boolean validation = true;
     			// Passed as Param1 of VDO_IsUpdatable and always false here.
     			boolean nUsedInstances = false;
     			int result = 0; 		
     			String sMsg = null;

     			String type = _dataObj[i].getObjectType();
            	XNode node = getXNodeFromUUID(_dataObj[i]);
     			// Part instances and part versions skip VDO_IsUpdatable because execute1 already
     			// validated them with their own command.
     			if(!(node.Type.equals("VPMBOPartInstance") || node.Type.equals("ENOVIA_VPMPartVersion")))
     			{
        			try
        			{
        			    ENOVIAppCommand cmd = ENOVAppCommandFactory.createCommand("VDO_IsUpdatable", _token.getSessionToken());
        			    cmd.setXNodeParameter("Param0", node);
        			    cmd.setParameter("Param1", nUsedInstances);
        			    validation = cmd.execute();
        			    // Result0 decides the outcome. -1 and -2 reject the object with a message
        			    // naming it; 0 and 1 accept it. Any other value leaves validation as the
        			    // boolean returned by cmd.execute.
        			    result = cmd.getIntResult("Result0");
        			    if (result == -1 || result == -2)	
        			    {
		            		validation = false;
		            		_allOK = false;
		            		if(result == -1)
		            		{
		            			sMsg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized")+node.Name +
		            			" " +VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Reached_Final_Status");
		            		}
		            		else if(result == -2)
		            		{	
		            			sMsg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized")+node.Name + " " +
		            			VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Security_Check_Failed");
		            		}
		            		// A fresh list replaces whatever was collected for this slot, so the
		            		// object reports only this rejection.
		            		_errorMsgs[i] = new Vector();
	            			_errorMsgs[i].addElement(sMsg);
			           		_errorObjs.addElement(_dataObj[i].getObjectUUID());
			           		tr_method.println("#####THIS ERROR MESSAGE IS:");
			           		tr_method.println(sMsg);
			           		tr_method.println("#####THE ENTIRE ERROR BUFFER IS:");
			           		tr_method.println(_errorMsgs.toString());
        			    }
        			    else if(result == 1 || result == 0)	
        			    {
        			    	validation = true;
        			    }
        			  }  
        			 catch(Exception e) 
        			 {
        				// Any exception while building or running the check rejects only this
        				// object, with the generic SetAttrErr text when a catalog is available;
        				// the loop continues with the next object.
        				e.printStackTrace();
        				validation = false;
        				_allOK = false;
        				if (_msgCatalog != null) 
        				{
        					_errorMsgs[i] = new Vector();
        					_errorMsgs[i].addElement(_msgCatalog.get("SheetEditor","SetAttrErr"));
        					_errorObjs.addElement(_dataObj[i].getObjectUUID());
        				}
        			 }
     			}

     			
     			if(validation)
	         	 {
	     			  tr_method.println("Validation OK, preparing to execute the update");
	
	         		  // The update runs on the object set into the command at the start of this
	         		  // pass.
	         		  boolean doIt = command.execute();
	      	        
	      		   if (tr_method.isEnabled())
	      		   {
	      			  tmpStart = start;
	      			  start  = System.currentTimeMillis();
	      			  tr_method.println("-------- Elapsed time for server cmd execution = " + (start - tmpStart) + " ms.");
	      		   }
	           		  
	         		  if (!doIt) 
	         		  {
	         			  _allOK = false;
	         			  ENOVIServerMessage msgs[] = command.getMessages();
	         			  // If the server returns no messages, the array stays empty, so this slot
	         			  // ends with an empty list and the failed object emits no MSG element
	         			  // even though _allOK is false.
	         			  String errMsg[] = new String[0];
	         			  if (msgs != null) 
	         			  {
	         				  errMsg = new String[msgs.length];
	         				  for (int j = 0; j < errMsg.length; j++) 
	         				  { 
	         					  errMsg[j] = msgs[j].getMessage();
	         				  } // end of loop on messages
	         			  } // if msgs not null
	         			  
	         			  _errorMsgs[i] = new Vector(); 
	         			  // One UUID is added to _errorObjs per message, so an object with three
	         			  // server messages appears three times there.
	         			  for (int k = 0; k< errMsg.length; k++)
	         			  {
	         				  _errorMsgs[i].addElement(errMsg[k]);
	           		          _errorObjs.addElement(_dataObj[i].getObjectUUID());
	         			  }

	         			  if (tr_method.isEnabled()) 
	         			  {
		         			  tr_method.println("#####THIS ERROR MESSAGE IS:");
		         			  tr_method.println(errMsg.toString());
		         			  tr_method.println("#####THE ENTIRE ERROR BUFFER IS:");
		         			  tr_method.println(_errorMsgs.toString());
	         			  }
	         		  } // if !doit
	         		  
	         	 }
	          	 else
	         	 {
	         		 tr_method.println("Validation KO, skipping the update");
	         	 }
             }  // if of _processOK
             else 
             {
            	 tr_method.println("This object is not OK, skipping the execute. i="+i);     
             }
         }
     }
     
     tr_method.endMethod();

     return _allOK;
    }
 
    /**
     * The execution of the VDPInstanceValidateAttributeChange command.
     * @return true if successful, false otherwise.
     */
    public boolean execute1() 
    {  
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::execute()");

     
        long start = 0, tmpStart = 0;

        // Only slots that processInput marked as processable are examined; others are just traced.
        for (int i = 0; i < _dataObj.length; i++) 
        {
        	if (_processOK[i]) 
        	{
        		ENOVIAppCommand appcmd = null;
        		if (tr_method.isEnabled()) 
        		{
        			start = System.currentTimeMillis();
        		}
        		boolean validation = true;
        		String sMsg = null;

        		String type = _dataObj[i].getObjectType();
        		XNode node = getXNodeFromUUID(_dataObj[i]);
        		// This validation applies only to part instances and part versions; objects of any
        		// other type pass through untouched.
        		if(node.Type.equals("VPMBOPartInstance") || node.Type.equals("ENOVIA_VPMPartVersion"))
        		{ 
        	 		appcmd  = ENOVAppCommandFactory.createCommand("VDPInstanceValidateAttributeChange", _token.getSessionToken());
        	 		appcmd.setXNodeParameter("Param0", node);
        	 		validation = appcmd.execute();
        	 		if(!validation)
        	 		{
        	 			tr_method.println("This object failed the attribute validation!");
        	 			ENOVIMessage msgs[] = appcmd.getMessages();
        	 			// A failed validation with no messages is treated as passed, and the
        	 			// object is not reported.
        	 			if (msgs != null && msgs.length >0) 
        	 			{
        	 				sMsg = msgs[0].getMessage();

        	 				// Only the first server message is kept for the object.
        	 				_errorMsgs[i] = new Vector(); 
        	 				_errorMsgs[i].addElement(sMsg);
        	 				_errorObjs.addElement(_dataObj[i].getObjectUUID());

        	 				tr_method.println("#####THIS ERROR MESSAGE IS:");
        	 				tr_method.println(sMsg);
        	 				tr_method.println("#####THE ENTIRE ERROR BUFFER IS:");
        	 				tr_method.println(_errorMsgs.toString());
        	 				_allOK = false;
        	 			}
        	 			else 
        	 			{
        	 				validation = true;
        	 			}
        	 		} // end of if !validation
        		} 
        	} // if of _processOK
        	else 
        	{
            	tr_method.println("This object is not OK, skipping the execute. i="+i);   
        	}
        } // end of for loop
        tr_method.endMethod();
        // Returns false if any part object was rejected, which stops request from calling execute.
        return _allOK;
    } // end method execute1
 
    public void processResults(CATServletRequest request, java.io.Writer writer) throws java.io.IOException
    {    
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::processResults()");

    	StringBuffer buff = new StringBuffer();
	
    	// When everything succeeded the buffer stays empty, so the reply declares a length of zero
    	// and writes no body.
    	if (!_allOK)
    	{
    		// _errorMsgs holds no slot when the body was not a SAVE document (init allocates it empty).
    		if (_errorMsgs != null)
    		{
    			buff.append(BEGIN_ERROR_TAG);
    			// Slots are walked in SAVE child order, so each object's MSG elements appear in
    			// the order its element had in the request. Null slots, from non-element children,
    			// add nothing.
    			for (int i=0; i<_errorMsgs.length; i++)
    			{ 
    				if (_errorMsgs[i] != null)
    					buff.append(buildMessageElement(_errorMsgs[i],_uuids[i]));
    			}
    			buff.append(END_ERROR_TAG);
    			tr_method.println("FINAL ERROR MESSAGE TO RETURN");
    			if (tr_method.isEnabled()) 
    			{
    				tr_method.println(buff.toString());
    			}
    		}    		
    	}
    	
    	String buffString = buff.toString();
    	// The length is counted in UTF-8 bytes, not characters, so non-ASCII message text is sized
    	// correctly. For example an empty message array gives "<ERROR></ERROR>", which is 15
    	// bytes.
    	request.setContentLength(buffString.getBytes("UTF8").length);
    	if (buffString != null && buffString.length() > 0) 
    	{
    		writer.write(buffString);
    	}
    	
   	    buff = null;
   	    tr_method.endMethod();
	}   

    /**
     * Builds one MSG element per message in the list, each carrying the same UUID. For example the
     * list ["A","B"] with UUID u1 gives <MSG UUID="u1">A</MSG><MSG UUID="u1">B</MSG>, and an empty
     * list gives an empty string.
     */
    public String buildMessageElement(Vector objMsg, String objUUID) 
    {
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::buildMessageElement()");

        StringBuffer result = new StringBuffer();
        
        for (int j = 0; j < objMsg.size(); j++) 
        {
                result.append(BEGIN_MESSAGE_TAG).append(escapeXml(objUUID))
                  .append(BEGIN_MESSAGE_TAG2);
                result.append(escapeXml((String)objMsg.elementAt(j))).append(END_MESSAGE_TAG);
        }
        
        tr_method.println("###################");
        tr_method.println(result.toString());
        tr_method.println("###################");
        tr_method.endMethod();
        
        String retString = result.toString();
        result = null;
        return retString;
    }

    // The UUID comes from the request and a message may hold an object name, so both are escaped
    // before being written into the reply. Null passes through unchanged.
    private static String escapeXml(String text)
    {
        if (text == null)
            return null;
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Each character is replaced on its own. For example the input a<b & "c" becomes
            // a&lt;b &amp; &quot;c&quot;, and characters other than the five listed pass through
            // unchanged.
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Gets an attribute value from a DOM node.
     * @param name the name of the attribute
     * @param node the DOMNode
     * @return value of the attribute
     */

    public String getValue(String name, Node node) 
    {
    	WSTrace tr_method = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorSaveController::getValue()");

        // Non-element nodes may have no attribute map, which is why it is checked before the
        // lookup.
        NamedNodeMap nodeMap = node.getAttributes();
        // The empty-string default means a missing attribute cannot be told apart from one set to
        // "", and callers treat both the same way.
        String valuestr = "";
        if (nodeMap!=null)
        {
        	Node valueAttr = nodeMap.getNamedItem(name);
	        if (valueAttr!=null) 
	        {
	        	valuestr = valueAttr.getNodeValue();
	        }
        }
        tr_method.println("###" + name + "=" + valuestr);   
        tr_method.endMethod();
        
    	return valuestr;
    }
}
