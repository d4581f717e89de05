package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catweb.base.xml.XMLReader;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 
 * GetVersionsController
 * 
 * this servlet gets all versions of a part. It is called when a user wants
 * to open or insert a different version of a specific part.
 * 
 */



public class GetVersionsController extends  CATServlet
{

	protected static final String ClassName = "GetVersionsController";
	private static final String TRACE_NAME = "ImmersiveLCAServer";
	protected static final String _command = "GetAllVersions";
	

 
    public  CATDialogBox _dialogBox;
    private String _input;
    private CATDialog _dialog;
    private CATSession _session;
    private ENOVILogonToken _token;
    private String _objType;
    private String _ID;
    private String _UUID;
    private String _Temp1_Id;
    private String _Temp2_Id;
    private String _Temp3_Id;
    /**
     * Control characters are used as separators so that names and UUIDs containing commas or
     * spaces do not split fields.
     */
    static String COL_SEPARATOR = String.valueOf((char)17) ;
    static String ROW_SEPARATOR= String.valueOf((char)18) ;
    private ENOVIDataObject _dataObj;

 private CATServletRequest _request;
 private Locale            locale;
 private CATMessageCatalog _msgCatalog = null;
 private Writer            _writer;
 private String _xmlQueryStr = null;
 private boolean _filterHasRange = false;
  private String _document;

	int ExpandAfterRefresh=0;

    //constants

    private static final String WITH_DOCS     = "31";
    private static final String WITHOUT_DOCS  = "15";
    private static final String NO_SHEET_MODE = "0";
	private static final String TRANS_DELIMITER=String.valueOf((char)22);
	
 /**
     * request method.
     */
  
    public void request(String iPathInfo, CATSession iSession, CATServletRequest iRequest)
                                                                 throws IOException
    {
		System.out.println("-GJI:PSExpandService - request");
		WSTrace trace = 
					WSTraceMgr.startMethod("GetVersionsController","GetVersionsController::onCreate()");

        _token = (ENOVILogonToken) iSession.getProperty("EV5.LogonToken");

		//memory check
        long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Request = "+memoryAtMethodStart);
 
        // Request state is kept in instance fields, which execute and getAllVersions read
        // afterwards.
        _session  = iSession; 
        // The request is refused with 403 before anything is read or written when the session has
        // no logon token.
        if ( _token == null)
        {
            iRequest.sendError(403);
            return;
        }

		//build response
        OutputStream out = iRequest.getOutput();
		if (iPathInfo != null && iPathInfo.length() > 0)
        {
			// substring(1) drops the leading '/' of the path info.
			_document = iPathInfo.substring(1);
        }
        else
        {
          	trace.println("iPathInfo was null or empty, trying to read from post data...");
		   _document = processInput(iRequest);
        }

		byte[] result = null;

		if(_document != null)
        {
			result = execute();
        }

        // The length is set before streaming. A null result gives length 0, and StreamResult then
        // writes no bytes.
        iRequest.setContentLength(result == null ? 0 : result.length);
		StreamResult(result, out);
		out.flush();

		//memory check
	    long memoryAtMethodEnd = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Request = "+memoryAtMethodEnd);
		trace.endMethod();
	}

    private String processInput(CATServletRequest iRequest)
		{
		WSTrace trace = 
					WSTraceMgr.startMethod("GetVersionsController",
										   "GetVersionsController::processInput()");

		String result = null;
	  	
		//memory check
		long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Input = "+memoryAtMethodStart);
		
		try
		{
			InputStreamReader rd = new InputStreamReader(iRequest.getInput(), "UTF8");
			BufferedReader br = new BufferedReader(rd);
			// Only the first line of the posted body is used. A read failure returns null, and no
			// query is run.
			result = br.readLine();
			trace.println("Here is the input string read from the servlet request:" + result );
		}catch(IOException e) {
			trace.println("ERROR: IOException while reading input stream!");
		} finally {
			trace.endMethod();
		}
		
		//memory check
		long memoryAtMethodend = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Input = "+memoryAtMethodend);
		
		return result;
	}
 
	public byte[] execute()
		{
		byte [] result=null;
		WSTrace trace = 
			WSTraceMgr.startMethod("GetVersionsController",
								   "GetVersionsController::execute()");
		
		 
		 //we need to get the UUID first (first token) all the following tokens are used to describe the object
		int start=0;
		   try {

			   // The UUID is the text before TRANS_DELIMITER, and _ID is the text after it up to the
			   // first space; a missing delimiter or space ends the field at the end of the document.
			   // Example: "U1" + TRANS_DELIMITER + "P1 A" gives _UUID "U1" and _ID "P1".
			   int end = _document.indexOf(TRANS_DELIMITER, start);
			   System.out.println("Processing token...");
			   try{
				   _UUID = _document.substring(start,end < 0 ? _document.length() : end);
				   System.out.println("_UUID= " + _UUID);
				   start = end + 1;
				   end = _document.indexOf(" ",start);
				   _ID = _document.substring(start,end < 0 ? _document.length() : end);
				   System.out.println("_ID= " + _ID);
			   } catch (NoSuchElementException e){
				   System.out.println("NoSuchElementException caught!");
				   System.out.println("ERROR: Check command input!");
			   }

			  System.out.println("Calling getAllVersions...");
			  ENOVIDataObject[]	vList = getAllVersions(_objType, _ID, _token);  
		
			  result = getCSVResults(vList);	

			} catch (ENOVWebException e) {
						String messages[] = e.getMessages();
						
						if ( messages == null) 
						{
								trace.printError("No messages");
								trace.printError( e);
						}
						// The server's messages are answered as error XML, not as an empty result.
						result = ImmersiveServices.getBytes(ImmersiveServices.getErrorMessageXML(messages));
				}
		
		 return result;
	}
 	
	void StreamResult( byte[] result, OutputStream out) throws IOException
	{
		WSTrace trace = WSTraceMgr.startMethod("GetVersionsController","GetVersionsController::StreamResult()");
		
		//memory check
		long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startStreamResult = "+memoryAtMethodStart);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(result == null ? 0 : result.length);

		System.out.println("-GJI:StreamResult");
		// Nothing is written for a null or empty result.
		if(result != null && result.length > 0)
		{
			System.out.println("-GJI:StreamResult--result!=null");
			baos.write(result, 0, result.length);
			baos.writeTo(out);
			baos.flush();
			baos.close();
		}
		
		//memory check
		long memoryAtMethodend = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of StreamResult = "+memoryAtMethodend);

		trace.endMethod();
	}


	 /*
     *  This method will parse the parameterString from the URL and store all of the 
     *  key/values in a hashtable.
     */
    public static Hashtable getCommandParams(String paramString, CATSession session, ENOVILogonToken token)
    {
		WSTrace trace = 
					WSTraceMgr.startMethod("GetVersionsController",
									   "GetVersionsController::getCommandParams()");
		//memory check
		long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Param = "+memoryAtMethodStart);

	
	   Hashtable paramHash = new Hashtable();
		StringTokenizer st = new StringTokenizer(paramString, "&");
		String paramName, paramValue;
		
		trace.println("Parameters to PSExpand : ");
		while (st.hasMoreTokens()) 
		{
			String param = st.nextToken();
			trace.println("\t"+param);
			StringTokenizer tokenizer = new StringTokenizer(param, "=");
			// Every '&' part must contain a name and a value. A part without '=' or without a
			// value makes nextToken throw NoSuchElementException. A repeated name keeps its last
			// value.
			paramName = tokenizer.nextToken();

			paramValue = tokenizer.nextToken();
				if ( paramName.equals("Filter"))
				{    
					// Filter values are XML that may itself contain '=', so the remaining pieces
					// are joined back. Example: "Filter=a=b" gives "a=b".
					while ( tokenizer.hasMoreTokens() )
						{
							paramValue +="="+tokenizer.nextToken();
						}
			
					//handle Filter parameter 
					String xmlQueryString = paramValue;

					System.out.println("The new XML:" + xmlQueryString);

					System.out.println("Creating XMLReader");
					XMLReader reader = new XMLReader();
			
					System.out.println("Creating StringBufferInputStream from xml string");
					StringReader inString = new StringReader(xmlQueryString);
							
					if (inString == null) {
						System.out.println("StringReader is null!");
					}
					else {
						InputSource source = new InputSource(inString);

						if (source == null) {
							System.out.println("InputSource is null!");
						}
						else {
							System.out.println("Calling parseDocument to get DOM Document");
							try {
								reader.parse(source);
							} catch (Exception e)
							{
								System.out.println("Exception occured while parsing input, skip filter");
								e.printStackTrace();
							}
			
							Document queryDoc = reader.getDocument();

							String newQuery = EnhancedQueryController.ConvertWFTypesToRealTypes(queryDoc, session,token);

							System.out.println("The new XML:" + newQuery);

							// The stored Filter is the converted query, not the raw text from the
							// URL.
							paramValue = newQuery;
						}
					}
				}
			
			System.out.println("-GJI:paramName="+paramName+"   paramValue="+paramValue);
			paramHash.put(paramName, paramValue);
		}
		
		trace.println("Hastable is now :\n"+paramHash.toString());
		
		WSTraceMgr.endMethod("GetVersionsController::setCommandParams()");
		//memory check
		long memoryAtMethodend = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Param = "+memoryAtMethodend);

        return paramHash;
    }

	/*
		*This method is used if you want to put/overwrite a set of parameters in the 
		* Command Params Hashtable.
	*/
	public boolean checkCommandParams(Hashtable paramHash, ENOVILogonToken token)
		{

		WSTrace trace = WSTraceMgr.startMethod("GetVersionsController",
			"GetVersionsController::checkCommandParams()");

		//memory check
		long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startCheckParam = "+memoryAtMethodStart);	

		boolean status = true;

		// check value of WithDocument "flag"

		String withDocStr = (String) paramHash.get("WithDoc");
		paramHash.remove("WithDoc");

		// A missing WithDoc or a value of "1" selects WITH_DOCS. Any other value selects
		// WITHOUT_DOCS.
		if (withDocStr == null || withDocStr.equals("1"))
			{
			paramHash.put("Flags", WITH_DOCS);
			}
		else
			{
			paramHash.put("Flags", WITHOUT_DOCS);
			}

		// check Is Expansion done after Refresh
		String ExpandAfterRefreshStr = (String) paramHash.get("ExpandAfterRefresh");
		paramHash.remove("ExpandAfterRefresh");

		// Only a value that is present and not "0" sets ExpandAfterRefresh to 1.
		if (ExpandAfterRefreshStr != null && !ExpandAfterRefreshStr.equals("0"))
			{
			ExpandAfterRefresh = 1;
			}
		else
			{
			ExpandAfterRefresh = 0;
			}

		// handle for depth
		String depth    =  (String) paramHash.get("Depth");
		// Depth is renamed to Level and defaults to "1".
		paramHash.remove("Depth");
		if (depth == null)
			paramHash.put("Level", "1");
		else
			paramHash.put("Level", depth);

		//  add default sheet mode of 0
		if (! paramHash.containsKey("SheetMode"))
			 paramHash.put("SheetMode", "0");
  
		//replace wildcards and treat dates in the attribute filter
		String filterStr = (String) paramHash.get("AttributeFilter");
		
		if ((filterStr != null) && (filterStr.trim().length() > 0))
			{
			trace.println("\tAttributeFilter\t<"+filterStr+">");
			//translate wildcard and operator characters
			filterStr = filterStr.replace('*', '%');
			filterStr = filterStr.replace('~', '=');
			trace.println("\t  translated to\t<"+filterStr+">");
			String objectType = "PartInstance";  //hardcoded !
			ENOVIType iTypeDefObj = ENOVTypeFactory.getTypeEngine(token).getType(objectType, ENOVTypeMask.QUERY_MASK);

			if (iTypeDefObj == null)
				trace.println("Type "+objectType+" not found.");
			
			// Dates are treated after the wildcard translation, so treatDates receives the
			// translated string.
			filterStr = DMUQuery.treatDates(filterStr, iTypeDefObj);
			paramHash.put("AttributeFilter", filterStr);
			
			// specify the domain explicitly to the server
			paramHash.put("Domain", iTypeDefObj.getModelerName());
			}
		
		// When both AttributeFilter and Filter are present, both set Domain. The value from this
		// block is written last.
		filterStr = (String) paramHash.get("Filter");
		 if ((filterStr != null) && (filterStr.trim().length() > 0))
			 {
			    trace.println("\tFilter\t<"+filterStr+">");
				String objectType = "PartInstance"; //hardcoded !
				ENOVIType iTypeDefObj = ENOVTypeFactory.getTypeEngine(token).getType(objectType, ENOVTypeMask.QUERY_MASK);

				if (iTypeDefObj == null)
					trace.println("Type "+objectType+" not found.");

				// specify the domain explicitly to the server
				paramHash.put("Domain", iTypeDefObj.getModelerName());
			 }

		trace.endMethod();

		//memory check
		long memoryAtMethodend = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of CheckParam = "+memoryAtMethodend);	
		
		// status is never changed, so this always returns true.
		return status;
		}

	/*
	 * Clears any invalid caches by running the refresh command.
	 */
	public void clearCache()
		{
		ENOVIClientCommand clCmd = ENOVCommandFactory.createClientCommand(
			"RefreshCmd", this._token);
		clCmd.execute();
		}

	/*
	 * This method iterates through the hashtable to set the command parameters
	 */
	public static void setCommandParams2(Hashtable params, ENOVIAppCommand cmd)
		{
			WSTrace trace = WSTraceMgr.startMethod("GetVersionsController",
			"GetVersionsController::setCommandParams2()");

			//memory check
			long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
			System.out.println("Memory size at start of startSetParam = "+memoryAtMethodStart);	

			Enumeration enu = null;
			Object key = null;
			Object val = null;

			enu = params.keys();
			while (enu.hasMoreElements()) 
				{
						key = enu.nextElement();
						// Every key and value must be a String because of the casts below.
						val = params.get(key);
						if (trace.isEnabled())
							{
							trace.println("### " + key + " = " + val);
							}

					try
						{
						cmd.setParameter((String)key, (String) val);
						}
					catch ( ENOVDefinitionAlreadyExistsException ex)
						{
						// A parameter that is already defined is only logged, and the remaining
						// parameters are still set.
						ex.printStackTrace();
						}
				}
			
			//memory check
			long memoryAtMethodend = Runtime.getRuntime().freeMemory();
			System.out.println("Memory size at end of SetParam = "+memoryAtMethodend);	

			trace.endMethod();
		}
	/*
	 *This method will process the results of the command and return them
	 */
	public byte[] processResults(boolean bRetVal, ENOVIAppCommand cmd)
		{
			WSTrace trace = WSTraceMgr.startMethod("GetVersionsController",
			"GetVersionsController::processResults()");
		
			String[] errors = new String[1];
			byte[] result = null;

           try
            {
				 result = cmd.getByteArrayResult("result");
            }
            catch (Exception ex)
            {
                System.err.println("Exception : " + ex.getMessage());
				ex.printStackTrace();
            }


		  //result is null :(
			if (result == null)
				System.err.println("ERROR: No Result returned from server.........");
			else
				System.out.println("-GJI: Results returned-csv.length="+result.length);

		//memory check
		long memoryAtMethodStart = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startProcessResults = "+memoryAtMethodStart);
		
		System.out.println("Command returned " + bRetVal);
		// On failure, any bytes from the command are replaced by the error text as UTF-8.
		if (bRetVal == false)
			{
			//there was an error if we get here
				System.out.println("ERROR");
				errors[0] = ImmersiveServices.processResultsForError(bRetVal, cmd);
				
				try{
					result = errors[0].getBytes("UTF8");
				} catch (UnsupportedEncodingException uee){
					uee.printStackTrace();
				}
		}

			trace.println("#### Expand Results }#####");
		
		//memory check
		long memoryAtMethodend = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of ProcessResults = "+memoryAtMethodend);
		trace.endMethod();
		return result;
		}
	
  	 public void onCreate(CATDialog poCaller, CATNotification poNotification, Object poDialogContext)
    {
		
		WSTrace trace = 
					WSTraceMgr.startMethod("ImmersiveLCAServer",
										   "GetVersionsController::onCreate()");
 
        try {

			System.out.println("GetVersionsController: IN onCreate()");
			System.out.println("IN: onCreate()");

            _input     = CATDocumentManager.getDocument( poCaller);
			System.out.println("Full Input: " + _input);

			
	        // The full processing runs only on the first call, while _dialog is still null. Later
	        // calls only refresh _input.
	        if (_dialog == null) //only need to perform process once...
		    {

            _dialog     = poCaller;
            _session     = poCaller.getSession();

		   //if there is a token, use it...
           ENOVILogonToken ltk = EV5Logon.getLogonToken(_dialog);

		   // When no token exists, the logon panel is activated and nothing is looked up.
		   if ( ltk == null)  { //put up dialog..
					  // if no logon dialog
					  System.out.println("No logon token - forwarding to logon panel.");
					  CATDocumentManager.getDocumentManager( poCaller).activate("EV5Logon", "");
					  return;
			   }else
				   System.out.println("Token is OK, proceed with command.");

			//store the token for later use
		  _token = ltk;

		  //we need to get the UUID first (first token) all the following tokens are used to describe the object
		   StringTokenizer st = new StringTokenizer(_input, ";");

		   try{
			   System.out.println("Processing token...");

				_UUID = st.nextToken();
			    System.out.println("_UUID= " + _UUID);

			    _ID = st.nextToken(" ");
				_ID = _ID.substring(1);

			    // Three more space-separated tokens are required. With fewer,
			    // NoSuchElementException is caught and _ID stays as the first part alone, because
			    // the joins below never run.
			    _Temp1_Id = st.nextToken();
			    _Temp2_Id = st.nextToken();
			    _Temp3_Id = st.nextToken();
				_ID = _ID.concat(" ");
				_ID = _ID.concat(_Temp1_Id);
				_ID = _ID.concat(" ");
				_ID = _ID.concat(_Temp2_Id);
				_ID = _ID.concat(" ");
				_ID = _ID.concat(_Temp3_Id);

				System.out.println("_ID= " + _ID);

		   } catch (NoSuchElementException e){
				   System.out.println("NoSuchElementException caught!");
				   System.out.println("ERROR: Check command input!");
		   }

			  System.out.println("Calling getAllVersions...");
			  ENOVIDataObject[]	vList = getAllVersions(_objType, _ID, ltk);  
		
		  if (vList != null){

		      byte[] buf = getCSVResults(vList);	
			  CATXMLRenderer.sendMessage(_dialog, "QueryResults", buf);

		  }
		
		 ( CATDocumentManager.getDocumentManager(_dialog) ).unstack();

		 //exit out
		_dialog.requestDestruction();  //destroy!!!

       }

        }
        catch (ENOVWebException e)
        {
            String messages[] = e.getMessages();
			if ( messages == null) 
			{
				trace.printError("No messages");
				trace.printError( e);
			}
			for(int i = 0 ; messages != null && i < messages.length ; i++)
			{
				System.out.println("message = "+messages[i]);
			} 
			// Server messages are handed to the "Error" dialog through the session property
			// "EV5.ErrorStack" before that dialog is stacked.
			_session.setProperty("EV5.ErrorStack", messages);
            CATDocumentManager.getDocumentManager(_dialog).stack("Error", "");
            return;
        }
		finally
		{
			trace.endMethod();
		}
      
    }
  

    /**
    * <B>Method Description</B><br>
    * default processing of the OK action.
    * <p>
    *
    * @param poCaller is the dialog object on which the action is performed.
    * @param poNotification is the information returned by the dialog object
    * @param poDialogContext is the callback argument
    */
    public void onOK(CATDialog poCaller, CATNotification poNotification, Object poDialogContext)
    {
      /**
      * This action causes the program to allow the dialog box to self destruct without doing anything else.
      */
    	( CATDocumentManager.getDocumentManager(poCaller) ).unstack();
       
    }



    /**
    * <B>Method Description</B><br>
    * default processing of the cancel action.
    * <p>
    * @param poCaller is the dialog object on which the action is performed.
    * @param poNotification is the information returned by the dialog object
    * @param poDialogContext is the callback argument
    */
    public void onCancel(CATDialog poCaller, CATNotification poNotification, Object poDialogContext)
    {
      /**
      * This action causes the program to allow the dialog box to self destruct without doing anything else.
      */
      ( CATDocumentManager.getDocumentManager(poCaller) ).unstack();
    }

	public byte[] getCSVResults(ENOVIDataObject[] vList){
		WSTrace trace = 
					WSTraceMgr.startMethod("ImmersiveLCAServer",
										   "GetVersionsController::getCSVResults()");
		long startTime = 0;
		if (trace.isEnabled())
			startTime = System.currentTimeMillis();
		
		StringBuffer strBuffer = new StringBuffer();
		   
		// An empty array produces no header and no rows, so an empty buffer is converted.
		int nbRes = vList.length; 
		System.out.println("Creating csv for " + nbRes +" objects");

		//build results in string format
		if (nbRes != 0)
		{
			
			// The result starts with an empty header made of one column separator and one row
			// separator. Each object then adds name, name, UUID, each followed by COL_SEPARATOR,
			// and then ROW_SEPARATOR. Example: one object "P1" with UUID "u" gives COL ROW "P1"
			// COL "P1" COL "u" COL ROW.
			strBuffer.append(COL_SEPARATOR);
			strBuffer.append(ROW_SEPARATOR);
			
			for ( int idx = 0; idx < nbRes; idx++){
				
				strBuffer.append(vList[idx].getObjectName());
				System.out.println("STB Result Name = " + vList[idx].getObjectName());
				strBuffer.append(COL_SEPARATOR);
				strBuffer.append(vList[idx].getObjectName());
				
				strBuffer.append(COL_SEPARATOR);
				strBuffer.append(vList[idx].getObjectUUID());
				
				strBuffer.append(COL_SEPARATOR);
				strBuffer.append(ROW_SEPARATOR);
				
			}

			if (trace.isEnabled())
			{
				long endTime = System.currentTimeMillis() -  startTime;
				System.out.println("TOTAL TIME FOR CSV GEN: "+ endTime + " ms");
				System.out.println("TOTAL STRING SIZE: "+ strBuffer.length() + " chars");
				System.out.println("THE CSV STRING:" + strBuffer);
			
		 	}
		}

		byte[] result = ImmersiveServices.getBytes(strBuffer);
				
		trace.endMethod();
		return result;

	}
 
	public ENOVIDataObject[] getAllVersions(String iTypeDefObjectName, String objectLabel, ENOVILogonToken iLogonToken) throws ENOVWebException
	{
		WSTrace trace = 
					WSTraceMgr.startMethod("ImmersiveLCAServer",
										   "GetVersionsController::getAllVersions(...)");

		System.out.println("In getAllVersions(...)!");

		//get with UUID
		ENOVIDataResolutionObject drEngine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		// The object is looked up by _UUID, so _UUID must be set before this call. The type passed
		// in is replaced by the type of the object found.
		_dataObj = drEngine.getObjectFromUUID(_UUID, ENOVTypeMask.QUERY_MASK);
		iTypeDefObjectName= _dataObj.getObjectType();
		System.out.println("STB TechPack Attr");
		_dataObj.getAttributes();
	
		ENOVIDataObject[] sdDatObjects= null;
		ENOVIClientCommand cmd =null;

		// TechPack objects get their versions from the GetAllVersions server command. Any other
		// type is queried by its V_ID value.
		if (iTypeDefObjectName.equalsIgnoreCase("TechPack")){

			cmd = ENOVCommandFactory.createClientCommand(_command, _token); 
			cmd.setParameter("UUID",_UUID);
			cmd.execute();

			// get objects.
			sdDatObjects = cmd.getObjectResults("Result"); 

		}else{

			
			String objectID   = _dataObj.getAttrString("V_ID");
			// select on the ID
			String whereClause = "V_ID=" + objectID; 

			// Any type name that contains "PartInstance" is queried as "Part".
			if ( iTypeDefObjectName.indexOf("PartInstance") != -1 )
				iTypeDefObjectName = "Part";

			System.out.println("Calling query controller with: type=" + iTypeDefObjectName + " name= " + objectID);
			QueryController queryControl = new QueryController(iTypeDefObjectName, whereClause, _token);
			
			sdDatObjects = queryControl.getResults();

		}
		

		Vector resvector = new Vector();
		String strversions = "";

		if ( sdDatObjects != null)
		{

			for (int idx = 0; idx < sdDatObjects.length; idx++)
			{

			  /* check if same version was already registered */
			  String vnum   = sdDatObjects[idx].getAttrString("V_version");
			  // Each version number is wrapped in ';' so that a match only hits a whole entry, not
			  // part of a longer one. Only the first object seen for each V_version is kept.
			  // Example: versions A, B, A build ";A;;B;" and keep two objects.
			  if(strversions.indexOf(";" + vnum + ";") == -1) {
						 //version not already in the list, we add it in
						System.out.println("Found a new version: " + vnum);
						strversions = strversions + ";" + vnum + ";";
						// Each kept object is fetched again by its UUID with QUERY_MASK, so the
						// returned objects come from the same lookup as _dataObj.
						resvector.addElement(drEngine.getObjectFromUUID(sdDatObjects[idx].getObjectUUID(),ENOVTypeMask.QUERY_MASK));
					}
			}
		}

		ENOVIDataObject[] newdobj = new ENOVIDataObject[resvector.size()];
		ENOVIDataObject tdata = null;
		
	    for(int c = 0; c < resvector.size(); c++)
			{
				System.out.println("Rebuilding ENOviDataObject #" + c);
				newdobj[c] = (ENOVIDataObject) resvector.elementAt(c);
			}


	
			// order by name
			boolean any_changes;
			// This bubble sort orders objects by name in ascending, case-sensitive
			// String.compareTo order. It stops after the first pass with no swap. Equal names are
			// never swapped, so their first-seen order is kept.
			do{
				any_changes = false;
				for (int i=0; i < newdobj.length-1; i++){
					if (newdobj[i].getObjectName().compareTo(newdobj[i+1].getObjectName()) > 0){
						// Swap
						any_changes = true;
						tdata = newdobj[i];
						newdobj[i] = newdobj[i+1];
						newdobj[i+1] = tdata;
					}
				}
			}while(any_changes);

		trace.endMethod();
		
		//return all the different versions
		return newdobj;
	}
}
