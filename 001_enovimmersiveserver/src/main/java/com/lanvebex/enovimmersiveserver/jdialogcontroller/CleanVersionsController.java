package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATFrame;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.GC;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Does the bulk of the work of version cleaning.
 *
 */

public class CleanVersionsController {

    /* The messages are in a catalog*/
    private final static String MSG_CATALOG = "ImmersiveLCAServer";

    /* The dialog whose focus was active when the command was selected */
    private CATDialog m_dialog = null;

    /*  Our session */
    private CATSession m_session = null;

    /* User's logon token */
    private ENOVILogonToken m_token = null;

    /* uuid(s) of object(s) to clean */
    private String document = null;

    private CATMessageCatalog _msgCatalog = null;
    private CATFrame _mainFrame = null;

    /* Get locale on start up so messages are properly localized */
    private Locale locale;

    /**
     * All state is set up in onCreate, not here.
     */
    public CleanVersionsController() 
    {

    }

    /**
     * 
     * @param dialog The CATJDialog instance of the dialog being controller by this controller.
     * @param actionID The CATNotification object id that invoked this controller.
     * @param userData An optional object required by some invoking objects.
     */
    public void onCreate(CATDialog dialog, CATNotification actionID, Object userData)
    {
        WSTraceMgr.println("CleanVersionsController.onCreate(...)");

        // Store dialog and session
        m_dialog = dialog;
        m_session = dialog.getSession();

        // This is the server JVM's default locale, so catalog messages follow the server's
        // language rather than the client's.
        locale = Locale.getDefault();
        _msgCatalog = new CATMessageCatalog(dialog.getSession().getEnv(), locale.getLanguage());
        document = CATDocumentManager.getDocument(dialog);
        WSTraceMgr.println("document: "+document);

        // With no object to clean, the dialog is unstacked at once and no frame or labels are
        // built.
        if(document == null || document.length() == 0)
        {
            // If no object returns null document
            onCancel(dialog, actionID, userData);
        } else {
            // Authorize
            authorize();

            // Update dialog box title
            ((CATDialogBox) m_dialog).setTitle(_msgCatalog.get(MSG_CATALOG,"CleanVersions.Confirm.Title"));

             // The top level layout frame
            _mainFrame = new CATFrame(m_dialog, "mainFrame");
            
            // labels
            CATLabel msg1 = new CATLabel(_mainFrame, "msg1");
            CATLabel msg2 = new CATLabel(_mainFrame, "msg2");
            
            // message1
            msg1.setTitle(_msgCatalog.get(MSG_CATALOG, "CleanVersions.Confirm.Msg1"));
            msg2.setTitle(_msgCatalog.get(MSG_CATALOG, "CleanVersions.Confirm.Msg2"));
            _mainFrame.setConstraints(msg1, new GC(0,0,1,1,1,1));
            _mainFrame.setConstraints(msg2, new GC(0,1,1,1,1,1));
        }
    }

    public void onCancel(CATDialog dialog, CATNotification actionID, Object userData) 
    {
        WSTraceMgr.println ("CleanVersionsController.onCancel(...)");

        // Pop this dialog now our work is done
        CATDocumentManager.getDocumentManager(dialog).unstack();
    }

    /**
     * 
     * @param dialog The CATJDialog instance of the dialog being controller by this controller.
     * @param actionID The CATNotification object id that invoked this controller.
     * @param userData An optional object required by some invoking objects.
     */
    public void onOK(CATDialog dialog, CATNotification actionID, Object userData)
    {
        WSTraceMgr.println("CleanVersionsController.onOK(...)");
        // The dialog is popped only when every command succeeded. After a failure it stays open,
        // so the error already sent to it can be shown.
        boolean successful = this.clean();

        if(successful)
        	// Pop this dialog now our work is done
        	this.onCancel(dialog, actionID, userData);
    }


    private boolean clean() 
    {
        WSTraceMgr.println("CleanVersionsController.clean(...)");
        ENOVIDataResolutionObject dataResolution = ENOVDataResolutionFactory.getDataResolutionEngine(m_token);

        // uuid(s) separated by ;
        StringTokenizer tok= new StringTokenizer(this.document, ";");
        while(tok.hasMoreTokens())
        {
            String s = tok.nextToken();
            WSTraceMgr.println("uuid = " +s );
            ENOVIDataObject object = dataResolution.getObjectFromUUID(s,ENOVTypeMask.READ_MASK);
            // A uuid that cannot be resolved is logged and skipped. It does not count as a failure
            // and does not stop the loop.
            if ( object == null) {
                WSTraceMgr.printError("Failed to get object for uuid: " +s );
                continue;
            }

            // Use ENOVCommandFactory to construct a new command based on the "PSApplyTransition" command
            ENOVICommand cmd = ENOVCommandFactory.getCommandEngine( m_token);
            cmd.setCommandName("PSApplyTransition");
            cmd.addParameter("object", object);
            cmd.addParameter("transition", "Clean");

            boolean rc = cmd.execute();

            // Get any error messages from command as a string and notify the shell
            String formattedErrors = ImmersiveServices.processResultsForError( rc, cmd );
            // On success processResultsForError answers the result or " ", so only a failed
            // command's errors are sent to the dialog, each object's separately.
            if(!rc && !formattedErrors.equals(""))
            {
                // Send the error message to the dialog
                byte[] ba = ImmersiveServices.getBytes(formattedErrors);
                CATXMLRenderer.sendMessage( m_dialog, "CleanVersionsControllerError", ba );
            }
            // The first failing command stops the loop. Objects earlier in the list have already
            // been cleaned, and later ones are not attempted.
            if(!rc) {
                return false;
            }

        }
        return true;
    }


    private void authorize() 
    {
        WSTraceMgr.println ("CleanVersionsController.authorize(...)");
        
        // Look for a token. If found we are authorized and should return
        m_token = EV5Logon.getLogonToken(m_dialog);

        if( m_token != null )
            return;

        WSTraceMgr.println ("ERROR: Token is null!");

        // No token found. Let's log ourselves back in
        CATDocumentManager.getDocumentManager(m_dialog).unstack();

        // Redirect in
        CATDocumentManager.getDocumentManager(m_dialog).stack(
                "EV5Logon",
                "Redirect=CleanVersions;Document=" + this.document.replace(';', '\u001D'));
    }
}
