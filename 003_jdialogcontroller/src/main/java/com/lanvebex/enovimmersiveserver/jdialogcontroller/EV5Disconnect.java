/*
 * Handles the disconnect dialog. onCreate unstacks the dialog from its document manager and
 * requests its destruction at once. It invalidates the session only when the session holds an
 * EV5.LogonToken, and both paths end by clearing the SingleIDLCmdBase statics. onOK and onCancel
 * handle the buttons. onOK uses _session, which only onCreate assigns, so onCreate must run first.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.single_idl.SingleIDLCmdBase;

/**
 * Dialog controller that closes the dialog and invalidates the ENOVIA session.
 */

public class EV5Disconnect
{
    
    private static final String TRACE_NAME = "ImmersiveLCAServer.EV5Disconnect";
	
    private String   _iDialogRedirect = null;
    private String   _iDialogDocument = null;
	
        public CATDialogBox _dialogBox      ;
    private CATDialog       _dialog         ;
    private CATSession      _session        ;
    private ENOVILogonToken _token          ;

    public void onCreate( CATDialog dialog, CATNotification cdn, Object obj )
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Disconnect::onCreate()");
        System.out.println("IN: onCreate()");
        
        _dialog = dialog;
        _session = _dialog.getSession();
        
        ENOVILogonToken token = ( ENOVILogonToken ) _session.getProperty("EV5.LogonToken");
        // With no token there is no session to invalidate, but the dialog is still unstacked and
        // destroyed the same way as in the other branch.
        if (token == null) 
        {
	        // No logon token in the session: only close the dialog
	        System.out.println("Requesting destruction of dialog...");
	        CATDocumentManager.getDocumentManager(_dialog).unstack();
            _dialog.requestDestruction();
        }
        else {
	        System.out.println("Requesting destruction of dialog...");
	        CATDocumentManager.getDocumentManager(_dialog).unstack();
            _dialog.requestDestruction();
            
            System.out.println("Invalidating the session...");
            _session.invalidate();
        } 
                
        // Runs after both branches, so the static command state is cleared even when no token was
        // found.
        SingleIDLCmdBase.clearStatics();
        trace.endMethod();
    }
  
    public void onOK ( CATDialog dialog, CATNotification cdn, Object obj )
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Disconnect::onOK()");

        // Unlike onCreate, this destroys the dialog without unstacking it and invalidates the
        // session whether or not a token is present.
        dialog.requestDestruction();
        _session.invalidate();
        
        SingleIDLCmdBase.clearStatics();
        trace.endMethod();
    }

    public void onCancel( CATDialog dialog, CATNotification cdn, Object obj )
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Disconnect::onCancel()");

        // Cancel only unstacks the dialog: it does not destroy it, invalidate the session or clear
        // the statics.
        CATDocumentManager.getDocumentManager(dialog).unstack();
        
        trace.endMethod();
	}
	
}
