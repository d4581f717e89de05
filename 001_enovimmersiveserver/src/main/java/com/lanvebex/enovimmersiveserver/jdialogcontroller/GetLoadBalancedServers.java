/*
 * Dialog that finds LoadBalancing.properties under the install path, gets an ordered server list
 * from it and sends the list as text in an "EV5Logon" message, then closes itself. onCreate
 * captures dialog, session and token, then calls initHostList, which fills _buffer, before
 * notifyCATIA, which sends it; that order matters because _buffer is null until initHostList runs.
 * The finally block unstacks the document and requests destruction even when a step throws.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catweb.base.catlet.model.LoadBalancingBox;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.File;
import java.util.Locale;

public class GetLoadBalancedServers {
    
	private static final String TRACE_NAME = "ImmersiveLCAServer";
    private CATDialog  _dialog;
    private CATSession _session;
    private CATMessageCatalog  _msgCatalog   = null;
	private StringBuffer _buffer = null;
    private Locale locale = null;
    
    /**
     * Appended after every server name, so "a" and "b" give "a;b;".
     */
    static String COL_SEPARATOR = ";";
    
    private ENOVILogonToken  _token      = null;

    /**
     * Creation callback of the dialog.
     *
     * @param i_caDialog The dialog.
     * @param i_caNotification The notification sent to this dialog.
     * @param i_caInputData The input data.
     */
    public void onCreate (   CATDialog           i_caDialog,
                             CATNotification     i_caNotification,
                             Object              i_caInputData)
    {
    	WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::onCreate()");
 
        try {
	    	TRACE.println ("IN: onCreate()");
	        _dialog     = i_caDialog;
	        _session    = _dialog.getSession();
	        _token      = EV5Logon.getLogonToken(_dialog);
	        this.locale = Locale.getDefault();
	        _msgCatalog = new CATMessageCatalog(_session.getEnv(), locale.getLanguage());
	        initHostList();
	        notifyCATIA();

        }
		 finally {
			 CATDocumentManager.getDocumentManager(i_caDialog).unstack();
			 i_caDialog.requestDestruction();
			 TRACE.endMethod();
		}
	}
    
    private void initHostList() {
    	WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::initHostList");
		_buffer = new StringBuffer();

		String catInstallPath = _session.getEnv().getValue("CATInstallPath", null);
		TRACE.println ("CATInstallPath= "+ catInstallPath);

		// Relative path searched for under the CATInstallPath value, with backslash separators.
		String lburl = "\\docs\\java\\" + "LoadBalancing.properties";
		TRACE.println("lburl = " + lburl);

		File fullFile = CATUtilities.searchFile(catInstallPath,lburl);
         if (fullFile != null) {
			TRACE.println ("**File Path= " + fullFile.getPath());

			TRACE.println("Begining load balancing scan...");
			LoadBalancingBox lbb = new LoadBalancingBox();
			// The found file is passed as a "file:" URL, and names are appended in the order
			// returned.
			String[] list = lbb.getOrderedServerList("file:" + fullFile);
			TRACE.println("Finished load balancing scan...");

			for (int i = 0; i < list.length; i++) {
				_buffer.append(list[i]);
				_buffer.append(COL_SEPARATOR);
			}
		}
		else {
			// With no file found, _buffer stays empty and notifyCATIA sends an empty message.
			TRACE.println ("**ERROR: File is null!");
		}
    }
    
    private void notifyCATIA() {
    	WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::notifyCATIA");
    	try {
    		TRACE.println("The Server String is: " + _buffer);
	        byte[] buf = ImmersiveServices.getBytes(_buffer) ;
	        TRACE.println("Calling sendMessage...");
			CATXMLRenderer.sendMessage(_dialog, "EV5Logon", buf);
    	}
    	finally {
    		TRACE.endMethod();
		}
	}
}
