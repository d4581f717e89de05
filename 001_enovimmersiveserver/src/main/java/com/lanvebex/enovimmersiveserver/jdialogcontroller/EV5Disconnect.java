/*
 * Tears down a disconnect dialog and ends the user's session. onCreate pops the current document
 * and requests the dialog's destruction. When the session holds a logon token, onCreate also
 * invalidates that session. onOK destroys the dialog and invalidates the session that onCreate
 * stored, so onCreate must run first. onCancel just pops the document.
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

/** *****************************************************************************
 * Controller that closes the dialog and, when a logon token is present,
 * invalidates the session.
 ******************************************************************************
 */
public class EV5Disconnect
{

   /**
    * Trace category that is passed to every WSTraceMgr.startMethod call in this class.
    */
   private static final String TRACE_NAME = "ImmersiveLCAServer." + EV5Disconnect.class.getSimpleName();

   public CATDialogBox _dialogBox;
   private CATSession _session;
   private CATDialog _dialog;
   private ENOVILogonToken _token;

   private String _iDialogRedirect = null;
   private String _iDialogDocument = null;

   public void onCreate(CATDialog requestor, CATNotification notif, Object userData)
   {
      WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Disconnect::onCreate()");
      System.out.println("IN: onCreate()");

      _dialog = requestor;

      _session = requestor.getSession();
      // The token is read straight from the session property rather than through EV5Logon; null
      // means nobody is logged on.
      _token = (ENOVILogonToken) _session.getProperty("EV5.LogonToken");

      if (_token == null)
      {
         System.out.println("Requesting destruction of dialog...");
         CATDocumentManager.getDocumentManager(requestor).unstack();

         requestor.requestDestruction();
      }
      else
      {
         // The dialog is unstacked and destroyed before the session is invalidated; with no token,
         // the session stays valid.
         System.out.println("Requesting destruction of dialog...");
         CATDocumentManager.getDocumentManager(requestor).unstack();
         requestor.requestDestruction();

         System.out.println("Invalidating the session...");
         _session.invalidate();
      }

      trace.endMethod();
   }



   public void onOK(CATDialog requestor, CATNotification notif, Object userData)
   {
      WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,"EV5Disconnect::onOK()");
      requestor.requestDestruction();
      // Uses the session captured in onCreate; the dialog is not unstacked here, unlike onCreate
      // and onCancel.
      _session.invalidate();
      trace.endMethod();
   }


   public void onCancel(CATDialog requestor,
                        CATNotification  notif,
                        Object userData)
   {

      WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,"EV5Disconnect::onCancel()");
      // Cancel leaves both the dialog and the session alive.
      CATDocumentManager.getDocumentManager( requestor ).unstack();
      trace.endMethod();
   }

}
