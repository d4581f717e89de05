/*
 * Runs a named command on a list of UUIDs taken from a dialog. onCreate splits the dialog's
 * document on semicolons into _uuids, then calls the subclass's init to set command before execute
 * runs it through the command engine for the logon token. Error text from the outcome goes back to
 * the dialog as a LockBaseError message; success sends nothing. After execute returns, the dialog
 * is unstacked and destroyed.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class LockBase extends ControllerBase {
    protected CATDialog     _dialog;
    protected CATSession    _session;
    protected Vector        _uuids;
    protected ENOVILogonToken _token;
    protected ENOVIDataObject _dataObj;

    /**
     * Command name given to the engine; it stays null until a subclass's init assigns it.
     */
    protected String     command;

    public void onCreate(CATDialog iDialog, CATNotification iNotify, Object iUserObject){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onCreate()");

        _dialog   = iDialog;
		_session  = iDialog.getSession();

		_token    = EV5Logon.getLogonToken(_dialog);
		// A missing token is only traced and does not stop the method.
		if (_token == null)
		    trace.println("ERROR: Token is null!");

		String uuidList = CATDocumentManager.getDocument(iDialog);
		trace.println("UUIDs = "+uuidList);

		System.out.println("\n\n\t%%%%%% Locking uuids: "+uuidList+"\n\n");

		// An absent or empty document ends the method early: _uuids stays unset, no command runs,
		// and the dialog is neither unstacked nor destroyed here.
		if ((uuidList == null) || (uuidList.length() < 1)) {
		    trace.println("No UUID specified.  A list of UUIDs is required for this opertation");
			trace.endMethod();
			return;
		}

		_uuids  = new Vector();
		// StringTokenizer skips empty pieces, so "a;;b;" yields the two elements a and b.
		StringTokenizer st = new StringTokenizer(uuidList, ";");
		while ( st.hasMoreTokens() ) {
		    String token = st.nextToken();

	        trace.println("Adding "+token+" to vector");

			_uuids.addElement(token);
		}

        // init must come before execute, because execute reads command to name the engine call.
        init();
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

    public void execute() {
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::execute()");

		ENOVICommand cmd = ENOVCommandFactory.getCommandEngine(_token);

		cmd.setCommandName(command);

		// Pass the UUID list as parameter
		cmd.addParameter("UUIDs", getUUIDs());

        // Execute command
        boolean status = cmd.execute();
		String error = ImmersiveServices.processResultsForError(status, cmd);

		// The code treats an empty error string as success, so only non-empty text produces a
		// LockBaseError message.
		if (!error.equals("")){
			byte[] bytes = ImmersiveServices.getBytes(error);
		    CATXMLRenderer.sendMessage(_dialog, "LockBaseError", bytes);
		}
		trace.endMethod();
	}


	/**
	 * Rejoins the UUIDs with a separator after each one, including the last, so [a, b] gives
	 * "a;b;" and an empty vector gives "".
	 */
	private String getUUIDs(){
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getUUIDs()");

		StringBuffer sb = new StringBuffer("");

		for (int i=0; i<_uuids.size(); i++){
		    sb.append( _uuids.elementAt(i) );
			sb.append( ";" );
		}
		trace.println("Returning uuid string of " + sb.toString());
		trace.endMethod();
	    return sb.toString();
	}
}
