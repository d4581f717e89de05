/*
 * Returns the result of the "GetConfigHandlers" command to either an HTTP request or a dialog.
 * request takes the path info minus its first character as the document, and onCreate takes the
 * dialog's document. execute parses the document into command parameters with PSExpandService,
 * applies them to a command engine and runs it, and processResults turns the outcome into the
 * result string or error XML. That string becomes the UTF-8 response body or a "ParentBranch"
 * message to the dialog.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

public class GetConfigHandlersService extends CATServlet { 

    protected static final String ClassName = "GetConfigHandlersService";

    /**
     * Command name set on the engine before its parameters are applied.
     */
    protected static final String _command = "GetConfigHandlers";

    protected Hashtable _parameters;
    
    protected CATDialog _dialog;

    private ENOVILogonToken  _token      = null;
    private String     _document   = null;
    private CATSession _session = null;
    

	    /**
	     * Without a logon token it answers 403. iPathInfo must be non-null and non-empty, since
	     * substring(1) is taken: "/abc" gives "abc". execute must not return null here, because
	     * its byte length is taken.
	     */
	    public void request(String iPathInfo, CATSession i_caSession, CATServletRequest i_Request) throws IOException {
	    	WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::onCreate()");

	        _token  = (ENOVILogonToken)i_caSession.getProperty("EV5.LogonToken");
	        _session = i_caSession;
	        
	        if(_token != null){

	            Writer output = new OutputStreamWriter(i_Request.getOutput(), "UTF8");
	            // skip the leading path separator
	            _document = iPathInfo.substring(1);
	            String result = execute();
	            // Content length is the UTF-8 byte count, set before the body is written.
	            i_Request.setContentLength(result.getBytes("UTF8").length);
	            StreamResult(result, output);
	            output.flush();
	        }else{
	            i_Request.sendError(403);
	            return;
	        }	       
	        TRACE.endMethod();
	    }

	    /**
	     * Token, dialog and session are reset on each call. Without a token it activates the
	     * "EV5Logon" document and leaves the dialog open; otherwise it sends the command result,
	     * then unstacks and requests destruction.
	     */
	    public void onCreate (   CATDialog          i_caDialog,
	                             CATNotification    i_caNotification,
	                             Object             i_caInputData) 
	    {
	    	WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::onCreate()");
	    	
	        _token = EV5Logon.getLogonToken(i_caDialog);
	        _dialog  = i_caDialog;
	        _session = _dialog.getSession();

	        if (_token == null) {
	        	TRACE.println("No logon token - returning no data.");
	            CATDocumentManager.getDocumentManager(i_caDialog).activate("EV5Logon", "");
	        }
	        else {
	        	_document = CATDocumentManager.getDocument(i_caDialog);
	            CATXMLRenderer.sendMessage(i_caDialog, "ParentBranch", ImmersiveServices.getBytes(execute()));
	            
	            CATDocumentManager.getDocumentManager(i_caDialog).unstack();
	            i_caDialog.requestDestruction();
	        }
	        TRACE.endMethod();
	    } 

	    /**
	     * Unstacks the dialog's document when the dialog closes.
	     */
	    public void onClose (   CATDialog          i_caDialog,
	            				CATNotification    i_caNotification,
	            				Object             i_caInputData)
	    {
	    		WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::onClose()");
	    		CATDocumentManager.getDocumentManager(i_caDialog).unstack();
	    		TRACE.endMethod();
	    }
	    
	    public String execute() 
	    {
	    	WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::execute()");
	       
	    	ENOVICommand theCommand = ENOVCommandFactory.getCommandEngine(_token);
	    	theCommand.setCommandName(_command);

	    	// The same PSExpandService helper that parses the parameters here also applies them to
	    	// the command below.
	    	Hashtable params = PSExpandService.getCommandParams(_document, _session, _token);
	    	if ( !checkCommandParams(params, _token) ) {
	    		TRACE.println("Incorrect parameters supplied.");
	    		return null;
	    	}
	    	PSExpandService.setCommandParams (params, theCommand);	
	    	String xmlStr = processResults (theCommand.execute(), theCommand);
	       
	    	TRACE.endMethod();
	    	return xmlStr;
	    }

		/**
		 * Accepts any parameters: it returns true without reading params or token, so execute
		 * never stops at its parameter check.
		 */
		public boolean checkCommandParams(Hashtable params, ENOVILogonToken token) {
			WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::setCommandParams()");

			boolean result = true;

			TRACE.endMethod();
			return result;
		}
	    
	    /**
	     * On success, returns the value of the first result of getResultNames(), a string. An
	     * empty array throws ArrayIndexOutOfBoundsException.
	     */
	    public String processResults (boolean iResult, ENOVICommand i_Command) {
	    	WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::processResults()");
	    	String xmlStr = "";
	    	
	    	TRACE.println ("Command returned " + iResult);
	    	if (! iResult) {
	    		xmlStr = ImmersiveServices.processResultsForError(iResult, i_Command);
	    	}
	    	else {
	    		// On success only the first result name is read, and its value is cast to String.
	    		xmlStr = (String) i_Command.getResultValue(i_Command.getResultNames()[0]);
	    	}
			//Produces a lot of trace!
			if (TRACE.isEnabled()) {
				try {
					TRACE.println("#### ConfigHandlers Results [" + (xmlStr.getBytes("UTF8")).length + "] {#####");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				TRACE.println(xmlStr);
				TRACE.println("#### ConfigHandlers Results }#####");
			}
			TRACE.endMethod();
			return xmlStr;
	    }

	    /**
	     * Writes the text unchanged and nothing for null or empty text; the caller flushes the
	     * writer.
	     */
	    void StreamResult(String i_strResultXML, Writer os)
	    throws IOException {

	        WSTrace TRACE = WSTraceMgr.startMethod("GetConfigHandlersService", "GetConfigHandlersService::StreamResult()");
	        
	        if (i_strResultXML != null && i_strResultXML.length() > 0) {
	            os.write(i_strResultXML);
	        }
	        
			TRACE.endMethod();
	    }
	 } // END of class
