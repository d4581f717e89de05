/*
 * Answers a where-used query for one object and closes itself. onCreate reads the document string
 * as "UUID;name;direction" and takes the session's logon token; with no token, it opens the logon
 * panel instead. getWhereUsed resolves the UUID, takes the object's XNode, runs VDQ_GetWhereUsed
 * with a single WhereUsedInfo, and wraps the returned XNodes as data objects. getCSVResults turns
 * those objects into separator-delimited text. That text goes to the dialog as a WhereUsedTypes
 * message before the dialog unstacks and destroys itself. If any exception reaches onCreate, an
 * empty WhereUsedTypes message is sent and the dialog closes.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObjectFactory;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeLogonToken;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.idl_interfaces.WhereUsedInfo;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.SingleIDLRuntimeException;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class WhereUsedController {		
	
	
	
	private static final String TRACE_NAME = "ImmersiveLCAServer";
	private String _input;
	private CATDialog _dialog;
	private CATSession _session;
	private ENOVILogonToken _token;
	private String _UUID;
	private String _name;
    /**
     * Stays false when the third input token is neither "true" nor "false", compared without
     * regard to case.
     */
    private boolean _direction = false;
    /**
     * These four control characters delimit columns, rows, sections, and an attribute's name from
     * its alias in the text built by getCSVResults.
     */
    static String COL_SEPARATOR = String.valueOf('\u0011');
    static String ROW_SEPARATOR = String.valueOf('\u0012');
    static String SEC_SEPARATOR = String.valueOf('\u0013');	
	static String ATT_SEPARATOR = String.valueOf('\u0014');	
    private ENOVIDataObject _dataObj;   

	public void onCreate(CATDialog d, CATNotification n, Object o) {

		WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, "WhereUsedController::onCreate()");
        try {
            _trace.println("WhereUsedController: IN onCreate()");
             _trace.println("IN: onCreate()");
			_input=CATDocumentManager.getDocument(d);
            _trace.println("Full Input: " + _input);

			// Only the first create notification runs the query.
			if (_dialog == null)
			{

				_dialog = d;
				_session = d.getSession();
				ENOVILogonToken token = EV5Logon.getLogonToken(_dialog);
				if (token == null) {
        	
					_trace.println("No logon token - forwarding to logon panel.");
					// The logon panel is activated and the method returns without sending any
					// WhereUsedTypes message.
					CATDocumentManager.getDocumentManager(d).activate("EV5Logon", "");
					return;
        		
				} else {
        	
					_trace.println("Token is OK, proceed with command.");
        		
				}//inner if
        
        	
				_token=token;
        	
				// For example, "ABC123;PartName;true" gives _UUID "ABC123", _name "PartName", and
				// _direction true.
				StringTokenizer tok = new StringTokenizer(_input, ";");
 
				_trace.println("Processing token...");

				try //to process command line
				{
					_UUID = tok.nextToken();
					_trace.println("_UUID= "+ _UUID);
					_name = tok.nextToken();
					_trace.println("_name= " + _name);
					String temp = tok.nextToken();
					if (temp.equalsIgnoreCase("true") )
					{
						_trace.println("_direction= true");
						_direction = true;
					}//if
					else if  (temp.equalsIgnoreCase("false") )
					{
						_trace.println("_direction= false");
						_direction = false;
					}//elseif
   				
				}
				catch (NoSuchElementException e)
				{
					// Missing tokens leave the later fields at their earlier values, null on the
					// first call, and the query still runs with them.
					_trace.println("NoSuchElementException caught!");
					_trace.println("ERROR: Check command input!");				  		
				}//catch
          
				_trace.println("Calling getWhereUsed...");
				ENOVIDataObject[] dataObj = getWhereUsed(_UUID, "", _name, _direction);
				
				
	
				// A null or empty result still sends a WhereUsedTypes message with an empty
				// payload, so the dialog always receives an answer.
				if ((dataObj != null) && (dataObj.length > 0))
				{
					byte[] byteMsg = getCSVResults(dataObj);

					CATXMLRenderer.sendMessage(_dialog, "WhereUsedTypes", byteMsg);
				}//if
				else
				{
					CATXMLRenderer.sendMessage(_dialog, "WhereUsedTypes", ImmersiveServices.getBytes(""));
				}//else

        
	             
				// The dialog only relays the answer, so it is popped and destroyed right after
				// sending it.
				CATDocumentManager.getDocumentManager(_dialog).unstack();
				_dialog.requestDestruction();

			}//if
        
        
		}//try
		catch (Exception e)
		{
			_trace.println("Exception Caught!");
			// A failed query is answered like an empty result, and the dialog is closed.
			CATXMLRenderer.sendMessage(d, "WhereUsedTypes", ImmersiveServices.getBytes(""));
			CATDocumentManager.getDocumentManager(d).unstack();
			d.requestDestruction();
		}//catch
		finally
		{
			_trace.endMethod();

      
		}//finally 
	}//onCreate()


	public void onClose(CATDialog d, CATNotification n, Object o) {
    	CATDocumentManager.getDocumentManager(d).unstack();
	}	


	public ENOVIDataObject[] getWhereUsed(String id, String type, String name,
            boolean direction) {
		WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, "WhereUsedController::getWhereUsed(...)");		

        //Input object
        _dataObj =
            ENOVDataResolutionFactory.getDataResolutionEngine(_token)
                .getObjectFromUUID(id, ENOVTypeMask.READ_MASK);
        XNode root = null;

        // Only these two wrapper kinds provide an XNode; for any other object, root stays null and
        // null is passed as Param0.
        if (_dataObj instanceof ENOVXNodeDataObject) {
            ENOVXNodeDataObject co = (ENOVXNodeDataObject) _dataObj;
            if (co != null) {
            	root = co.getXNode();
            }
        } else if (_dataObj instanceof ENOVQueryDataObject) {
            ENOVQueryDataObject co = (ENOVQueryDataObject) _dataObj;
            if (co != null) {
                root = co.getXNode();
            }
        }

        // Where used information
        WhereUsedInfo[] info = new WhereUsedInfo[1];
		// The single query entry carries an empty first argument, together with the name and
		// direction from the input.
		info[0]= new WhereUsedInfo("", name, direction);
		
		if (info[0] == null)
		{
			_trace.println("ERROR! info["+0+"] is null!");
		}
		else
		{
			_trace.println("INFO["+0+"] is OK");
		}

		ENOVIAppCommand cmd =
            ENOVAppCommandFactory.createCommand("VDQ_GetWhereUsed", _token.getSessionToken());
        WhereUsedInfoSeqStreamerLT infoSeq = new WhereUsedInfoSeqStreamerLT(info);
        
        try {
			cmd.setXNodeParameter("Param0", root);
            cmd.setParameter("Param1", infoSeq);
		} catch (ENOVDefinitionAlreadyExistsException e) {
			e.printStackTrace();
			// A null return is handled by onCreate like an empty result.
			return null;
		}
		
		try{
		// A false return means the server reported an error; the caller then gets null.
		if (!cmd.execute()) {
			_trace.println("VDQ_GetWhereUsed : error at server");
            return null;
        }
		} catch(SingleIDLRuntimeException re) {
			// ignored, the result is read below anyway
		}
	
		XNode[] result = cmd.getXNodeSeqResult("result");
		_trace.println("After call to GetWhereUsed");
		
		_trace.println("Size of result=" + result.length);
		ENOVIDataObject[] dataObject = getENOVIDataObjects(result, _token);

		_trace.endMethod();
		
		return dataObject;
		
	
	}//getWhereUsed 


  public static ENOVIDataObject[] getENOVIDataObjects(XNode[] result, ENOVILogonToken token) {
        // The cast requires the logon token to be an ENOVXNodeLogonToken; any other kind throws
        // ClassCastException, which onCreate catches.
        ENOVXNodeLogonToken xnodeToken = (ENOVXNodeLogonToken) token;

    ENOVIDataObject[] dataObjects =
          (ENOVIDataObject[]) ENOVXNodeDataObjectFactory.create(result, xnodeToken);
    return dataObjects;
  }



  /**
   * Builds the answer in three parts. First is a fixed header: COL, ATT, ROW, then SEC. Next comes
   * a type block: each distinct type appears once, in first-seen order, as its index, COL, its
   * name, COL, then each visible attribute as name ATT alias COL, closed by ROW, with SEC after
   * the block. Last, each object adds a row holding its type index, COL, each visible value
   * followed by COL, then its UUID and COL, closed by ROW, with a final SEC.
   */
  public byte[] getCSVResults( final ENOVIDataObject[] resultObjects)
  {
	WSTrace _trace = WSTraceMgr.startMethod(TRACE_NAME, "QueryController::getCSVResults()");
	
	long time = 0;
	// The clock is read only when tracing is on, because the time is used only in trace output.
	if (_trace.isEnabled()) {
	    time = System.currentTimeMillis();
	    }

	  StringBuffer csvList = new StringBuffer();
       int length = resultObjects.length;
	   int col = 0;
	   Vector type_array = new Vector();
	  _trace.println("Creating csv for " + length + " objects");
	  // With no objects, nothing is appended and the bytes of an empty text are returned.
	  if ( length != 0 )
	  {
		  //Header starting....

		  csvList.append(COL_SEPARATOR);

		  csvList.append(ATT_SEPARATOR);

		   //Separator Header to Types block
		  csvList.append(ROW_SEPARATOR);

      	  csvList.append(SEC_SEPARATOR);
		  // #2 read the attibute type names
		  String typeName = "";
		  for (int i=0; i < length; i++)
		  {
			  typeName = resultObjects[i].getObjectType();
			  // Types are told apart by their name, through Vector.contains and equals.
			  if (type_array.contains(typeName) == false){
				   type_array.addElement(typeName);
				   // col goes up by one for each new type, so each index equals the type's
				   // position in type_array. For example, types Part, Doc, Part get 0 and 1, and
				   // the third row reuses 0.
				   csvList.append(col);
				   col++;
				  csvList.append(COL_SEPARATOR);
				  csvList.append(typeName);
				  csvList.append(COL_SEPARATOR);

				  Enumeration attributes =
					   resultObjects[i].getType().getAttributes();
				  _trace.println("Checking Attributes");
				  while (attributes.hasMoreElements())
				  {
					  ENOVIAttribute attribute =
						  (ENOVIAttribute) attributes.nextElement();
					  if ( attribute.isVisible() )
					  {
						  csvList.append(attribute.getName());
						  csvList.append(ATT_SEPARATOR);
                          csvList.append(attribute.getAlias());
                          csvList.append(COL_SEPARATOR);
					  }//if
				  }//while
				   //Separator Between Types
      			  csvList.append(ROW_SEPARATOR);
              }//if
		   }//for
		   //Separator Between Types And Attributes
      	   csvList.append(SEC_SEPARATOR);

         _trace.println("The attribute list in csv: " + csvList);
		  // #3 read the attribute values
		  for (int i=0; i < length; i++)
		  {
			   // lastIndexOf finds the same position that was written in the type block, because
			   // each name is stored only once.
			   col = type_array.lastIndexOf(resultObjects[i].getObjectType());
			   _trace.println("The object type index =" + col);
			   csvList.append(col);
			  csvList.append(COL_SEPARATOR);

			  Enumeration attributes =
				   resultObjects[i].getAttributes();
			  while (attributes.hasMoreElements())
			  {
				  ENOVIAttribute attribute =
					  (ENOVIAttribute) attributes.nextElement();
				  if ( attribute.isVisible() )
				  {
					  if (resultObjects[i].getAttrString(attribute) != null)
					  	csvList.append(resultObjects[i].getAttrString(attribute));
					  // COL is added even for a null value, so each visible attribute keeps its
					  // own cell.
					  csvList.append(COL_SEPARATOR);
				  }//if
			  }//while
			   //UUID
			  csvList.append(resultObjects[i].getObjectUUID());
         	  csvList.append(COL_SEPARATOR);
			   //Separator Between Types
			  csvList.append(ROW_SEPARATOR);
				
		  }//for
			   //Separator Between rows and more flags
			  csvList.append(SEC_SEPARATOR);

		if (_trace.isEnabled()) {
		    long totalTime = System.currentTimeMillis() - time;
		    _trace.println("TOTAL TIME FOR CSV GEN: " + totalTime + " ms");
		    _trace.println("TOTAL STRING SIZE: " + csvList.length()
		    	+ " chars");
		    _trace.println("THE FINAL CSV STRING:" + csvList);
		    }
	  }

    byte[] bytes = ImmersiveServices.getBytes(csvList);
    _trace.endMethod();
    return bytes;

    
  }//getCSVResults

}//WhereUsedController
