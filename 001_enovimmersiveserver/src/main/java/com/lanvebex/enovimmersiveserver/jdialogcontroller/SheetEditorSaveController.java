/*
 * Servlet that applies attribute edits posted as XML to server objects and answers with an XML
 * error report when anything fails. A request whose session holds a logon token is parsed by
 * processInput. Each element under the root SAVE element names an object by its UUID attribute,
 * and its own child elements carry NAME and VALUE attributes that are set on the resolved object
 * once a lock check passes. execute1 then validates the change on part instances and part
 * versions, and execute checks updatability for other types and runs an update command for each
 * object. Each stage runs only if the one before it succeeded; on a failure processResults writes
 * an ERROR element with each message tied to its object UUID. The stages share state through
 * instance fields, mostly parallel arrays indexed by child position under SAVE.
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
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each call to request overwrites the instance fields below, so they hold only the latest
 * request's state. request is synchronized, which serializes calls on one instance, but the other
 * public methods take no lock and read the same fields.
 */
public class SheetEditorSaveController extends CATServlet
{
      /**
       * Trace channel used by every method here; each one opens a trace with startMethod and
       * closes it with endMethod before it returns.
       */
      private static final String TRACE_NAME = "ImmersiveLCAServer";

	/**
	 * Parts of the reply when something fails: an ERROR element that wraps one MSG element per
	 * message, built as BEGIN_MESSAGE_TAG, the UUID, BEGIN_MESSAGE_TAG2, the text and
	 * END_MESSAGE_TAG, for example <MSG UUID="abc">text</MSG>.
	 */
	private static final String BEGIN_ERROR_TAG = "<ERROR>";
	private static final String END_ERROR_TAG = "</ERROR>";
	private static final String BEGIN_MESSAGE_TAG = "<MSG UUID=\"";
	private static final String BEGIN_MESSAGE_TAG2 = "\">";
	private static final String END_MESSAGE_TAG = "</MSG>";


    private String _command = null;
    private String _document = null;
    private CATDialog _dialog = null;
    private CATSession _session = null;
    private ENOVILogonToken _token = null;
    /**
     * Resolved objects, one slot per child node of SAVE. _processOK, _errorMsgs and _uuids use the
     * same indexing, and slots for children that are not elements stay null or false.
     */
    private ENOVIDataObject[] _dataObj = null;
    private CATMessageCatalog _msgCatalog = null;
    /**
     * True at an index once an attribute of that object was set without error; execute1 and
     * execute act only on objects whose flag is true.
     */
    private boolean[] _processOK = null;

    /**
     * One Vector of message strings per child index. Later stages replace an entry with a new
     * Vector instead of appending to it, so only the latest stage's messages for an object reach
     * the reply.
     */
    private Vector[] _errorMsgs = null;
    /**
     * Gets the object's UUID once for each message recorded, so an object with three messages
     * appears here three times.
     */
    private Vector  _errorObjs = null;
    // The UUID that each child of the SAVE element names, indexed like _errorMsgs.
    private String[] _uuids = null;
    /**
     * Cleared by a recorded failure in any stage; processResults reads it to decide whether to
     * emit the ERROR element.
     */
    private boolean _allOK = true;

    private Locale locale;

	/**
	 * Inherited method. Processes a servlet request
	 * 
	 */
	public synchronized void request( final String servletName, final CATSession session,
			final CATServletRequest request ) throws IOException 
	{

        WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::onCreate()");
                


        // The logon token comes from the session. Without it the request is refused with status
        // 403, no stage runs and nothing is written through the writer.
        _token = (ENOVILogonToken)session.getProperty("EV5.LogonToken");
        _session = session;

        _msgCatalog = _session.getMessageCatalog();
        _errorObjs = new Vector();

        // The response is encoded as UTF-8, and processResults measures the content length in the
        // same encoding, so the length and the bytes written agree.
        Writer writers = new OutputStreamWriter(request.getOutput(), "UTF8");
        
        if (_token == null)
            request.sendError(403);
        else
         {
            //Initialize the class 
             init();
             // The stages form a chain: execute1 runs only when processInput succeeded, and
             // execute only when execute1 recorded no failure. A validation failure on any one
             // object therefore stops every update in the request.
             if(processInput(request)==false)
             {
                 tr.println("Failure occurred during processinput()!");
                 // When processInput fails on an object, _allOK is already false, but early
                 // failures such as an unreadable document or a root not named SAVE leave it true.
                 // Forcing it here makes processResults emit the ERROR element in both cases.
                 _allOK = false;
                 processResults(request,writers);
             }
             else if(execute1() == false)
                  {
                      tr.println("ERROR: Execute not OK! Building error messages");
                      // execute1 returns _allOK, which was true on entry, so false here means a
                      // validation message was recorded for some object.
                      processResults(request,writers);
                  }
                  else
                  {
                        // When every stage succeeds, processResults is not called, so the reply
                        // has an empty body and no content length is set by this class.
                        if(execute() == false)
                          {
                              tr.println("ERROR: Execute not OK! Building error messages");
                              processResults(request,writers);
                          }
                  }

            // Flushing pushes whatever processResults wrote to the response stream; the writer is
            // not closed here.
            writers.flush();
        }
        tr.endMethod();
    }
    

	/**
	 * Resets the state processResults relies on, since one instance serves each request: _allOK
	 * goes back to true and _errorMsgs to an empty array, so a request that fails before SAVE is
	 * reached cannot report messages left from an earlier request. _dataObj, _processOK and _uuids
	 * are replaced only once a SAVE root is found.
	 */
	public void init()
	{
	    WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::init()");
	    _command = "UpdateObjectCommand";
	    _allOK = true;
	    _errorMsgs = new Vector[0];
	    tr.endMethod();
	}

	
	/**
	 * Parses the request body, resolves each element under SAVE by its UUID and sets the posted
	 * attribute values on it, recording a message for each failure. It returns false if the body
	 * cannot be read or the root is not SAVE, or if any object fails resolution, the lock check or
	 * a set. After a failure on one element it still processes all the remaining elements.
	 */
	public boolean processInput (CATServletRequest request)
	{
             boolean retValue = true;
             WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::processInput()");
             // The resolution engine is obtained with the logon token; without an engine no object
             // can be resolved, so the body is never read.
             ENOVIDataResolutionObject drEngine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);

              if(drEngine !=null)
              {
                try
                {
                    //Get input and parse it thru XMLReader.parseDocument         
                    XMLReader xmlReader = new XMLReader();                          
                    InputStream request_input = request.getInput();
                    // parseDocument yields the document node, so its first child is the root
                    // element, which must be named SAVE for any object to be processed.
                    Node xmlDOC = xmlReader.parseDocument(request_input);
                    request_input = null;

                    if(xmlDOC == null)
                    {
                        tr.println("ERROR: xmlDOC is null!");
                        // Returning from inside the try still runs the finally block, which ends
                        // the trace.
                        return retValue = false;
                    }
                    else
                    {
                        Node test = xmlDOC.getFirstChild();
                        if (test ==null)
                        {
                            tr.println("ERROR: test node is null!");
                            return retValue = false;
                        }
                        else
                        {
                            //Get a list of child nodes from xmlDOC object
                            NodeList lst = xmlDOC.getChildNodes();
                            if(lst != null)
                            {
  
                                tr.println("num children=" + lst.getLength()+ "");
                                // Logs the name of each top-level child for tracing only; the loop
                                // has no effect on the result.
                                for (int k = 0; k < lst.getLength(); k++)
                                {
                                    Node node = lst.item(k);
                                    tr.println("Node name= " + node.getNodeName() + "");
                                }

                                Node parent = xmlDOC.getFirstChild();
                                if (parent == null)
                                {
                                    tr.println("ERROR: parent node is null!");
                                    return retValue = false;
                                }


                                tr.println("xmlDOC.toString()=" + xmlDOC.toString() + "");
                                
                                //Verify we have a correct node, this var. should be called SAVE
                                if ( (parent.getNodeName()).equals("SAVE") ) //Valid parent node
                                {
                                    //Get a list of blobs inside of the Document Child List
                                    NodeList blobs = parent.getChildNodes();
                                    if(blobs != null)
                                    {
                                        // The four arrays are sized by every child node, text and
                                        // comments included, so index i matches blobs.item(i)
                                        // directly and the other slots simply stay empty.
                                        tr.println("Number of blobs=" + blobs.getLength() + "");
                                        //Resolve each <BLOB> through the UUID associated with it
                                        _dataObj = new ENOVIDataObject[blobs.getLength()];
                                        _processOK = new boolean[blobs.getLength()];
                                        _errorMsgs = new Vector[blobs.getLength()];
                                        _uuids = new String[blobs.getLength()];

                                        for (int i=0; i<blobs.getLength(); i++)
                                        {
                                            Node blob = blobs.item(i);
                                            String uuid = "";
                                            tr.println("The current blob node is #"+i+"");
                                            // Nodes that are not elements, such as text between
                                            // elements, are skipped.
                                            if (blob != null && blob.getNodeType() == Node.ELEMENT_NODE)
                                            {
                                                // getValue yields an empty string when the UUID
                                                // attribute is missing, and that empty string is
                                                // passed to the resolver as it is.
                                                uuid = _uuids[i] = getValue("UUID", blob);
                                                tr.println( "UUID found:" + uuid + "");
                                                // A null result means the UUID could not be resolved
                                                // with EDIT_MASK, and it is reported with the
                                                // UUIDErr message.
                                                ENOVIDataObject edo = drEngine.getObjectFromUUID(uuid, ENOVTypeMask.EDIT_MASK );

                                                _dataObj[i] = edo; //This object is wrapped in a ENOVIDataObject
                                                _errorMsgs[i] = new Vector();
                                                if(edo == null)
                                                {
                                                  tr.println("ERROR: unable to get object from UUID");
                                                  // Messages are added only when a catalog exists. The
                                                  // failure flags are set either way, so without a
                                                  // catalog the object fails with an empty message
                                                  // list.
                                                  if(_msgCatalog!=null)
                                                        {
                                                         String catStr = _msgCatalog.get("SheetEditor","UUIDErr");
                                                         _errorMsgs[i].addElement(catStr);
                                                         _errorObjs.addElement(uuid);
                                                        }
                                                        _processOK[i] = false;
                                                        _allOK = false;
                                                        retValue = false;
                                                }
                                                else
                                                    {
                                                        //Now I have the edo of type ENOVIDataObject
                                                        //Only locked objects (or Action_Design ones) may be edited
                                                        // Only locked objects, or any object of type
                                                        // Action_Design, may be edited; all others get
                                                        // LockErr.
                                                        boolean bLocked = ImmersiveServices.isLocked(_dataObj[i], _token);
                                                        // The lock check runs for every object, even one
                                                        // whose type alone would allow editing; the type
                                                        // comparison is an exact string match.
                                                        String t = _dataObj[i].getObjectType();
                                                        if (bLocked || t.equals("Action_Design") )
                                                          {
                                                            //Looks for all the attributes inside of the <BLOB> tag
                                                            NodeList attrs = blob.getChildNodes();
                                                            tr.println("Number of Attr nodes=" + attrs.getLength() + "");

                                                            // Each element child carries a NAME and a VALUE
                                                            // attribute. A missing VALUE reads as an empty
                                                            // string through getValue, so it is handled exactly
                                                            // like an explicit empty value.
                                                            for (int j=0; j<attrs.getLength(); j++)
                                                            {
                                                                tr.println("Inspecting ATTR node #" + j + "");
                                                                Node attr = attrs.item(j);
                                                                // Text nodes between elements carry no NAME or VALUE
                                                                // and are skipped here.
                                                                if (attr.getNodeType() != Node.ELEMENT_NODE) continue;
                                                                String name = getValue("NAME", attr);
                                                                String value = getValue("VALUE", attr);
                                                                tr.println("###Updating "+ name+ "=" + value + "");

                                                                boolean canSet = false;
                                                                ENOVIAttribute curr_attr = _dataObj[i].getAttribute(name);
                                                                // An empty value is refused only for attributes that
                                                                // are both editable and required. canSet stays
                                                                // false, so the failed set is recorded as well. A name
                                                                // the object lacks gives no attribute, and the object
                                                                // refuses its value.
                                                                if (curr_attr != null && curr_attr.isEditable() && curr_attr.isRequired() && "".equals(value)) 
                                                                {
                                                                    tr.println("Cannot set a required attribute to null");
                                                                    if(_msgCatalog!=null)
                                                                    {
                                                                        String catStr = _msgCatalog.get("SheetEditor","NullReqAttrErr");
                                                                        _errorMsgs[i].addElement(catStr);
                                                                        _errorObjs.addElement(uuid);
                                                                    }
                                                                    _allOK = false;
                                                                    retValue = false;

                                                                }
                                                                else
                                                                {
                                                                    // A false result from setAttrValue is handled below
                                                                    // in the same way as the refused empty value.
                                                                    canSet = _dataObj[i].setAttrValue(name, value);
                                                                }
                                                                if(canSet == false)
                                                                {
                                                                    // _processOK[i] is written after each attribute, so
                                                                    // its final value follows the last element child. An
                                                                    // object with no element children keeps the default
                                                                    // false and is skipped by execute1 and execute.
                                                                    _processOK[i] = false;
                                                                    tr.println("ERROR: Faled to set new attribute value on ENOVIDataObject");
                                                                    if(_msgCatalog!=null)
                                                                    {
                                                                        _errorMsgs[i].addElement(_msgCatalog.get("SheetEditor","SetAttrErr"));
                                                                        _errorObjs.addElement(uuid);
                                                                    }
                                                                    _allOK = false;
                                                                    retValue = false;
                                                                }
                                                                else
                                                                {
                                                                    //Test OK - so next step is calling the execute method
                                                                    //to actually use VPM command
                                                                    _processOK[i] = true;
                                                                    tr.println("Update object OK");
                                                                } // else (can set check)


                                                            } //for processing attributes nodes


                                                          
                                                     } //if (edo isLocked check)
                                                     else
                                                     {
                                                         //Error: object not locked
                                                        _processOK[i] = false;
                                                        // A lock failure is recorded against the object's
                                                        // UUID, and none of that object's attributes are
                                                        // read.
                                                        String catStr = _msgCatalog.get("SheetEditor","LockErr");
                                                        _errorMsgs[i].addElement(catStr);
                                                        _errorObjs.addElement(uuid);
                                                        _allOK = false;
                                                        retValue = false;
                                                     }

                                                 }  //else [for the edo null or not check]
                                         } //if (blob !=null]

                                       } //for 0...blob.getLength()
                                    }//Blobs !=NULL check
                                }
                                else //Parent element != SAVE
                                {
                                    // A root with another name only makes the result false. No
                                    // message is recorded, so the reply carries an empty ERROR
                                    // element.
                                    tr.println("ERROR: malformed XML. SAVE element not found.");
                                    retValue = false;
                                }
                           } //lst !=null
                            else
                           {
                             tr.println("ERROR: the list is null!");
                             retValue = false;
                           }
                          }
                    }
                }
                catch(IOException e)
                {
                    // Thrown while reading or parsing the body; processing stops and no message is
                    // recorded.
                    tr.println("ERROR: IOException while reading input stream!");
                    retValue = false;
                }
                 finally
                  {
                    tr.endMethod();
                  }
             }//If drEngine
             else
             {
                 // No engine means no object can be resolved, so the body is left unread and the
                 // method fails at once.
                 tr.println("ERROR: unable to resolve object from UUID.");
                 retValue = false;
                 tr.endMethod();
             }


             // retValue is false after any recorded failure, even when later elements succeed.
             return retValue;
    }
    
   /**
	 * 
	 * This method returns an instance of a XNode class, if it can be 
	 * instantiated. The input is an instance of a ENOVIDataObject
	 */
   public XNode getXNodeFromUUID(ENOVIDataObject dataObj)
   {
       // Only the two wrapper types expose an XNode. For any other implementation, or a null
       // argument, the method returns null, since instanceof is false for null.
       XNode node = null;        

       if(dataObj instanceof ENOVXNodeDataObject)
       {
         ENOVXNodeDataObject xdoObject = (ENOVXNodeDataObject)dataObj;

           if(xdoObject != null)
              node = xdoObject.getXNode();

       }
       else
       if(dataObj instanceof ENOVQueryDataObject)
       {
        ENOVQueryDataObject qObject = ( ENOVQueryDataObject )dataObj;

           if( qObject != null)
             node = qObject.getXNode();
       }



       return node;

   }


    
    /**
     * Runs the update command for each object that passed processInput. Objects other than part
     * instances and part versions first go through VDO_IsUpdatable; those two types were validated
     * in execute1 instead. A failure on one object is recorded and the loop carries on, so updates
     * for earlier objects have already run when a later one fails. If the factory returns no
     * command, nothing runs and the current _allOK is returned.
     */
    public boolean execute()
    {
       WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::execute()");
       long startTime=0, endTime=0;

       // One command instance serves every object; setParameter replaces the object parameter
       // before each execute.
       ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand("UpdateObjectCommand", _token );
       if( cmd != null)        
       {
            for(int i=0; i <_dataObj.length; i++)
            {
                if(_processOK[i]) //If test OK, execute the update command
                {   
                    cmd.setParameter("object", _dataObj[i], false);

                    // startTime is taken only when tracing is on, and the elapsed time is printed
                    // only then.
                    if (tr.isEnabled())
                        startTime = System.currentTimeMillis();

                    boolean bTestOK= true;
                    boolean updatable = false;
                    int iReturnStatus = 0;
                    String sMsg = null;
                    String sType = _dataObj[i].getObjectType();

                    XNode NodeObject =getXNodeFromUUID(_dataObj[i]);

                    // These two types skip the updatability check here because execute1 already
                    // ran VDPInstanceValidateAttributeChange on them.
                    if(!NodeObject.Type.equals("VPMBOPartInstance") && !NodeObject.Type.equals("ENOVIA_VPMPartVersion"))
                     {
                        try
                        {
                            ENOVIAppCommand editCommand = ENOVAppCommandFactory.createCommand("VDO_IsUpdatable",_token.getSessionToken());
                            //pass the input of this command
                            editCommand.setXNodeParameter("Param0", NodeObject);
                            ((ENOVIBaseCommand)editCommand).setParameter("Param1", updatable);
                            // bTestOK first takes the check command's own success, then Result0
                            // refines it: -1 and -2 refuse the update, 0 and 1 allow it, and any
                            // other value keeps the execute result.
                            bTestOK = editCommand.execute();
                            iReturnStatus = ((ENOVIBaseCommand)editCommand).getIntResult("Result0");
                            if(iReturnStatus == -1 || iReturnStatus == -2)
                            {
                                bTestOK = false;//non updatable node
                                _allOK = false;
                                // Example for -1: the Operation_Not_Authorized text, then the node
                                // Name, a space and the Object_Reached_Final_Status text; for -2
                                // the last part is the Object_Security_Check_Failed text.
                                if(iReturnStatus == -1)
                                    sMsg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + NodeObject.Name + " " +VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Reached_Final_Status");
                                else if(iReturnStatus == -2)
                                    sMsg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + NodeObject.Name + " " +VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Security_Check_Failed");
                                // A new Vector replaces any messages kept from earlier stages for
                                // this object.
                                _errorMsgs[i] = new Vector();
                                _errorMsgs[i].addElement(sMsg);
                                _errorObjs.addElement(_dataObj[i].getObjectUUID());
                                tr.println("#####THIS ERROR MESSAGE IS:");
                                tr.println(sMsg);
                                tr.println("#####THE ENTIRE ERROR BUFFER IS:");
                                tr.println(_errorMsgs.toString());
                            }
                            else if(iReturnStatus == 1 || iReturnStatus == 0) //updatable
                              bTestOK = true;

                        }
                        catch(Exception e)
                        {
                            // Any exception from creating or running the check is treated as a
                            // failed security check and gets the same message as status -2.
                            e.printStackTrace();
                            bTestOK = false;
                            _allOK = false;
                            sMsg = VpmLanguage.SheetEditorSaveControllerRB.getString("Operation_Not_Authorized") + NodeObject.Name + " " +VpmLanguage.SheetEditorSaveControllerRB.getString("Object_Security_Check_Failed");
                            _errorMsgs[i] = new Vector();
                            _errorMsgs[i].addElement(sMsg);
                            _errorObjs.addElement(_dataObj[i].getObjectUUID());
                        }
                     }//if node type needs the updatable check

                   if(bTestOK) //if test ok, then we can proceed to execute the update
                   {
                       tr.println("Validation OK, preparing to execute the update");
                       // Runs the update for the object set as parameter at the top of this
                       // iteration.
                       boolean tmp = cmd.execute();
                       if(tr.isEnabled())
                         {
                            endTime = System.currentTimeMillis();
                            long dur = (endTime - startTime);
                            tr.println("-------- Elapsed time for server cmd execution = " + dur + " ms.");
                          }
                       if(!tmp) //if execute failed, collect the server messages
                       {
                           _allOK = false;
                           // Server messages from the failed update are copied as text. A null
                           // list yields no messages, which leaves an empty Vector for this object
                           // while _allOK is still false.
                           ENOVIServerMessage messagelist[] = cmd.getMessages();
                           String messageTexts[] = new String[0];
                           if(messagelist != null)
                           {
                               messageTexts = new String[messagelist.length];
                               for(int m=0; m< messageTexts.length; m++)
                                   messageTexts[m] = messagelist[m].getMessage();                     
                           }

                             _errorMsgs[i] = new Vector();
                             for (int z=0; z<messageTexts.length; z++)
                             {
                                _errorMsgs[i].addElement(messageTexts[z]);
                                // _errorObjs gets the UUID once per message text.
                                _errorObjs.addElement(_dataObj[i].getObjectUUID());
                             }
                             if(tr.isEnabled())
                             {
                                tr.println("#####THIS ERROR MESSAGE IS:");
                                tr.println(messageTexts.toString());
                                tr.println("#####THE ENTIRE ERROR BUFFER IS:");
                                tr.println(_errorMsgs.toString());
                             }

                        }
                   }
                   else
                         tr.println("Validation KO, skipping the update");
                }//if(_processOK)
                else
                {
                   tr.println("This object is not OK, skipping the execute. i="+i);    
                }
        }//for each data object
       }


      tr.endMethod();

      // _allOK also carries failures recorded by earlier stages of the same request.
      return _allOK;
    }



    /**
     * Validates attribute changes on part instances and part versions before any update runs, by
     * running VDPInstanceValidateAttributeChange on each object's XNode. Objects of other types
     * pass through untouched and are checked later in execute.
     */
    public boolean execute1()
    {
       WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::execute()");
       long startTime=0, endTime=0;

            for(int i=0; i <_dataObj.length; i++)
            {
                if(_processOK[i]) //Only validate objects that passed processInput
                {
                    if (tr.isEnabled())
                        startTime = System.currentTimeMillis();

                    boolean bTestOK= true;
                    String sMsg = null;
                    String sType = _dataObj[i].getObjectType();

                    XNode NodeObject =getXNodeFromUUID(_dataObj[i]);

                    if(NodeObject.Type.equals("VPMBOPartInstance") || NodeObject.Type.equals("ENOVIA_VPMPartVersion"))
                     {
                      //validate the attribute change on the instance
                                ENOVIAppCommand editCommand = ENOVAppCommandFactory.createCommand("VDPInstanceValidateAttributeChange",_token.getSessionToken());
                                //pass the input of this command
                                editCommand.setXNodeParameter("Param0", NodeObject);
                                if(editCommand.execute() == false)
                                {
                                    tr.println("This object failed the attribute validation!");
                                    ENOVIMessage[] msg = editCommand.getMessages();
                                    // Only the first message of a failed validation is kept. A
                                    // failed validation that returns no messages is not counted as
                                    // a failure and leaves _allOK unchanged.
                                    if(msg!=null && msg.length > 0)
                                    {
                                        sMsg = msg[0].getMessage();
                                        _errorMsgs[i] = new Vector();
                                        _errorMsgs[i].addElement(sMsg);
                                        _errorObjs.addElement(_dataObj[i].getObjectUUID());
                                        tr.println("#####THIS ERROR MESSAGE IS:");
                                        tr.println(sMsg);
                                        tr.println("#####THE ENTIRE ERROR BUFFER IS:");
                                        tr.println(_errorMsgs.toString());
                                        _allOK = false;
                                    }
                                    else
                                       bTestOK = true;
                                }
                     }//if node type is desired

                   }//if(_processOK)
                else
                {
                   tr.println("This object is not OK, skipping the execute. i="+i);    
                }
        }//for each data object


      tr.endMethod();

      // request treats false as a reason to stop before execute, so no object in the request is
      // updated.
      return _allOK;
    }



	/**
	 * Writes the reply body: nothing when _allOK is true, otherwise the ERROR element built from
	 * _errorMsgs. Example: one failed object whose slot holds the message x and whose UUID is abc
	 * gives <ERROR><MSG UUID="abc">x</MSG></ERROR>.
	 */
	public void processResults(CATServletRequest request, Writer writers)  throws IOException
	{
            	WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::processResults()");
                StringBuffer sbStream = new StringBuffer();

                // Any failure gives an ERROR element. When input fails before the SAVE element is
                // reached, _errorMsgs is still the empty array from init and the element holds no
                // message.
                if(_allOK == false)
                {
                  //Build error buffer
                        sbStream.append(BEGIN_ERROR_TAG);

                        // One slot per blob index, paired with the UUID that blob names. Slots left
                        // null, for nodes that are not elements, add nothing to the reply.
                        for(int j=0; j < _errorMsgs.length; j++)
                        {
                          // _uuids[j] is set wherever _errorMsgs[j] is, since both are filled only
                          // for element children of SAVE.
                          if( _errorMsgs[j]!=null ) 
                            sbStream.append(buildMessageElement(_errorMsgs[j], _uuids[j]));                       
                        }
                       sbStream.append(END_ERROR_TAG);

                       tr.println("FINAL ERROR MESSAGE TO RETURN");
                       if(tr.isEnabled())
                          tr.println(sbStream.toString());
                  }

                String tmp = sbStream.toString();
                // Set before writing. It is 0 when no error element was built. The count is of
                // the UTF-8 bytes written.
                request.setContentLength(tmp.getBytes("UTF8").length);


		// An empty buffer writes nothing, which matches the zero content length set above.
		if ( tmp != null && tmp.length() > 0 )
                         writers.write( tmp );
                
                
               // Clearing the parameter only drops this local reference; the caller still flushes
               // the same writer afterward.
               writers=null;
               tr.endMethod();
        }

        /**
         * Emits one MSG element per message in v, in Vector order, each repeating the same UUID;
         * an empty Vector gives an empty string. Both the UUID and the text are escaped before
         * they are appended.
         */
        public String buildMessageElement(Vector v, String uuid)
        {
            WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::buildMessageElement()");
            String retval = null;
            StringBuffer tmp = new StringBuffer();

            for(int i=0; i<v.size(); i++)
            {
                tmp.append(BEGIN_MESSAGE_TAG);
                tmp.append(escapeXml(uuid));
                tmp.append(BEGIN_MESSAGE_TAG2);
                tmp.append(escapeXml((String)v.elementAt(i)));
                tmp.append(END_MESSAGE_TAG);
            }

            // The text is built once for the trace and again for the return value; both hold the
            // same content.
            String strtmp = tmp.toString();
            tr.println("###################");
            tr.println(strtmp);
            tr.println("###################");

            tr.endMethod();
            retval = tmp.toString();
            tmp = null;
            return retval;
        }

        // The UUID comes from the request and a message may hold an object name, so both are
        // escaped before being written into the reply
        private static String escapeXml(String text)
        {
            // Null passes through unchanged. Example: a"b<c becomes a&quot;b&lt;c, which keeps the
            // value inside the double-quoted UUID attribute.
            if (text == null)
                return null;
            // All five XML special characters are replaced, so the result can sit in element text
            // or in an attribute quoted either way without ending it early.
            StringBuffer escaped = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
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
       	 * Reads the named attribute of node. It returns an empty string when the node has no
       	 * attributes, such as a text node, or lacks that attribute, so callers cannot tell a
       	 * missing attribute from an empty one. Example: for <X NAME="a"/>, asking for VALUE
       	 * returns an empty string.
       	 */
       	public String getValue(String tag, Node node )
	{
            WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorSaveController::getValue()");
            String retval = "";
            String retstr = "";

            // getAttributes gives null for nodes other than elements, and the check below keeps
            // the empty-string default in that case.
            NamedNodeMap attrs = node.getAttributes();

            if (attrs != null)
            {
                Node current = attrs.getNamedItem(tag);
                if (current != null)
                {
                    retstr = current.getNodeValue();
                }   

            }
            retval = retstr;
            tr.println( "###" + tag + "=" + retval);
            tr.endMethod();

            retstr = null;
            return retval;
    }

}
