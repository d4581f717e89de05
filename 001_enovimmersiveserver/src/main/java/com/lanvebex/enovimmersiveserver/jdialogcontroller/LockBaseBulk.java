/*
 * Runs a named command on a semicolon-separated UUID list and returns the outcome as bytes, either
 * from a servlet request or from a dialog. request reads the list from the path info or from the
 * first line of the UTF-8 request body, splits it into _uuids, and lets the subclass's init set
 * command. It then streams the bytes from execute back with a matching content length. Without a
 * logon token in the session, request answers 403 and does nothing else. processResults returns
 * the error text when there is one, otherwise the command's result value. The dialog path mirrors
 * the plain controller but discards the bytes.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The fields hold per-call state: request or onCreate sets it, and init, execute and getUUIDs read
 * it.
 */
public abstract class LockBaseBulk extends CATServlet {
    protected CATDialog               _dialog;
    protected CATSession               _session;
    protected Vector                 _uuids;
    protected ENOVILogonToken           _token;
    protected ENOVIDataObject         _dataObj;

    protected static final String ClassName = "LockBaseBulk";

    /**
     * Raw UUID list for the current request, before it is split into _uuids.
     */
    private String _document;
    protected String     command;

    public void request( String                 iPathInfo,
			    		 CATSession               iSession,
						 CATServletRequest        iRequest)
	throws IOException
    {
	System.out.println("-GJI:PSExpandService - request");
	
	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onCreate()");

	// The token is read from the session property rather than through the dialog logon helper. A
	// missing token ends the request with a 403 before any input is read.
	_token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
	long size = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at start of Request = " +size);

	_session=iSession;
	if (_token == null) {
	    iRequest.sendError(403);
	    return;
	}
	OutputStream o = iRequest.getOutput();
	if ((iPathInfo != null) && (iPathInfo.length() > 0)) {
	    // substring(1) drops the first character of the path info, so "/a;b" gives "a;b"; a path
	    // of just "/" gives "".
	    _document = iPathInfo.substring(1);
	}else {
	    trace.println("iPathInfo was null or empty, trying to read from post data...");
	    // processInput returns null on a read failure or an empty body, and then no command runs.
	    _document=processInput(iRequest);
	}
	byte[] result=null;

	// When the document is null, result stays null and the reply is empty.
	if (_document != null) {
	    StringTokenizer st = new StringTokenizer(_document, ";");
	    _uuids = new Vector();
	    while (st.hasMoreTokens()) {
		String token = st.nextToken();
		trace.println("Adding " + token + " to vector");
		_uuids.addElement(token);
	    }
	    init();
	    result=execute();
	}
	// The content length must match what StreamResult writes: 0 for a null result, otherwise the
	// array's length.
	iRequest.setContentLength(result == null ? 0 : result.length);
	StreamResult(result,o);
	o.flush();
	long size1 = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at end of Request = " + size1);

	trace.endMethod();
    }

    public void onCreate(CATDialog iDialog, CATNotification iNotify, Object iUserObject){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onCreate()");

        _dialog   = iDialog;
		_session  = iDialog.getSession();

		// Same flow as request but with the dialog's document and token; a missing token is only
		// traced here.
		_token    = EV5Logon.getLogonToken(_dialog);
		if (_token == null)
		    trace.println("ERROR: Token is null!");

		String uuidList = CATDocumentManager.getDocument(iDialog);
		trace.println("UUIDs = "+uuidList);

		// An absent or empty list returns before init, so the dialog is neither unstacked nor
		// destroyed on this path.
		if ((uuidList == null) || (uuidList.length() < 1)) {
		    trace.println("No UUID specified.  A list of UUIDs is required for this opertation");
			trace.endMethod();
			return;
		}

		_uuids  = new Vector();
		StringTokenizer st = new StringTokenizer(uuidList, ";");
		while ( st.hasMoreTokens() ) {
		    String token = st.nextToken();

	        trace.println("Adding "+token+" to vector");

			_uuids.addElement(token);
		}

        init();

        // The bytes returned by execute are not used on the dialog path.
        execute();

		CATDocumentManager.getDocumentManager(iDialog).unstack();

        // Destroy the dialog to release its resources
        iDialog.requestDestruction();
		trace.endMethod();
    }

    public void onClose(CATDialog iDialog, CATNotification iNotify, Object iUserObject){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onClose()");

		CATDocumentManager.getDocumentManager(iDialog).unstack();

		trace.endMethod();
	}

	// User to fill in any specific info needed to complete command
	public abstract void init();

    public byte[] execute() {
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::execute()");

		ENOVICommand cmd = ENOVCommandFactory.getCommandEngine(_token);

		cmd.setCommandName(command);

		// Pass the UUID list as parameter
		cmd.addParameter("UUIDs", getUUIDs());

        // Execute command
        boolean status = cmd.execute();
		// Unlike the dialog-only controller, the outcome is converted to bytes and returned
		// instead of being sent to a dialog.
		byte[] result = processResults(status, cmd);

		trace.endMethod();
		return result;
	}

	private String getUUIDs(){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getUUIDs()");

		StringBuffer sb = new StringBuffer("");
		// A separator follows each UUID, so [a, b] becomes "a;b;".
		for (int i=0; i<_uuids.size(); i++){
		    sb.append( _uuids.elementAt(i) );
			sb.append( ";" );
		}
		trace.println("Returning uuid string of " + sb.toString());

		trace.endMethod();
	    return sb.toString();
	}

    /**
     * Reads only the first line of the request body, decoded as UTF-8. readLine gives null for an
     * empty body, and an IOException is traced and also yields null. The trace is ended in finally
     * whether or not reading failed.
     */
    private String processInput(CATServletRequest req){
	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::processInput()");
	String returnString=null;

	long size = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at start of Input = " + size);

	InputStreamReader theReader;
	try{
	    theReader = new InputStreamReader(req.getInput(),"UTF8");
		BufferedReader bufReader = new BufferedReader(theReader);

		String inputRead=bufReader.readLine();
		trace.println("Here is the input string read from the servlet request:" + inputRead );
		returnString=inputRead;
	}catch(IOException ioex){
	    trace.println("ERROR: IOException while reading input stream!");
	    
	}finally{
	    trace.endMethod();
	}

	long size1 = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at end of Input = " + size1);
	    
	return returnString;
    }

    public byte[] processResults(boolean status, ENOVICommand cmd){
	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::processResults()");

	String error = ImmersiveServices.processResultsForError(status, cmd);
	System.out.println("\n\tRHG: message = " + error);

	byte[] result = null;
	// The code treats an empty error string from processResultsForError as success.
	if (!error.equals("")){
	    System.out.println("\n\tsending error");
	    result = ImmersiveServices.getBytes(error);
	}else {

	    // On success, the "result" value from the command engine becomes the reply body.
	    String msg = (String)cmd.getResultValue("result");
	    if ((msg == null) || (msg.length() < 1)){
		// An empty or missing result becomes a single space, so the reply is non-empty on success;
		// StreamResult writes nothing for a zero-length array.
		msg = " ";
	    }
	    System.out.println("\n\tsending result >>>>>"+msg+"<<<<<");
	    trace.println("result = "+msg);
	    result=ImmersiveServices.getBytes(msg);
	}
	return result;
    }

    /**
     * Copies result through a ByteArrayOutputStream into o. A null or zero-length array writes
     * nothing, and the caller flushes o afterwards.
     */
    void StreamResult(byte[] result,OutputStream o) throws IOException{
	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::StreamResult()");
	long size = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at start of startStreamResult = " + size);
	// The buffer is sized to the result, or 0 when result is null.
	ByteArrayOutputStream outByte=new ByteArrayOutputStream(result == null ? 0 : result.length);
	System.out.println("-GJI:StreamResult");
	if( (result != null)&&(result.length>0) ){
	    System.out.println("-GJI:StreamResult--result!=null");
			    outByte.write(result,0, result.length);
			    outByte.writeTo(o);
			    outByte.flush();
			    outByte.close();
	}
	long size2 = Runtime.getRuntime().freeMemory();
	System.out.println("Memory size at end of StreamResult = " + size2);
	trace.endMethod();
    }

}
