package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.enovimmersiveserver.jdialogutil.CommandServices;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

/**
 * Retrieves the bounding box of one or more instances. The main entry point of the
 * controller is getBoundingBox(...) which executes the command against the LCA server.
 *
 *  @see ImmersiveServices
 */

public class BoundingBoxController { 
    
    //Tracing
    private static final String TRACE_NAME = BoundingBoxController.class.toString();

    /** The late-type command to be executed. */
    public static final String GETBOUNDINGBOX_LATETYPE_CMD = "GetBoundingBox";

    /** The logon command. */
    private static final String EV5_LOGON_CMD = "EV5Logon";

    /** This command's name. */
    private static final String THIS_CMD = "BoundingBox";


    /**
     * The main entry point of this controller.
     * 
     * @param catjdg The CATJDialog instance of the dialog being controller by this controller.
     * @param actionID The CATNotification object id that invoked this controller.
     * @param obj An optional object required by some invoking objects.
     */
    public void getBoundingBox(CATDialog catjdg, CATNotification actionID, Object obj) {
	WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME,
		"BoundingBoxController.getBoundingBox(CATDialog, CATNotification, Object)");
	ENOVILogonToken token = authorize(catjdg);
	if (token == null) {
	    methodTrace.endMethod();
	    return;
	}
	ENOVICommand genericCmd = ENOVCommandFactory.getCommandEngine(token);
	genericCmd.setCommandName(GETBOUNDINGBOX_LATETYPE_CMD);
	setCommandParameters(genericCmd, catjdg);
	boolean cmdSuccess = genericCmd.execute();
	if (cmdSuccess) {
	    // The result is read under THIS_CMD ("BoundingBox"), not under the late-type command name
	    // used to run it.
	    String bBox = CommandServices.getStringResultValue(genericCmd, THIS_CMD);
	    // A successful command with no result sends nothing to the dialog, but the dialog is still
	    // exited below.
	    if (bBox != null) {
		methodTrace.println("Response from LCA is " + bBox);
		byte[] encodedResult = ImmersiveServices.getBytes(bBox);
		CATXMLRenderer.sendMessage(catjdg, THIS_CMD, encodedResult);
	    }
	}
	else {
	    methodTrace.println("Request to LCA failed.");
	    String error = ImmersiveServices.processResultsForError(cmdSuccess, genericCmd);
	    // A failure whose formatted error text is empty sends no message at all.
	    if (!error.equals("")) {
		CATXMLRenderer.sendMessage(catjdg, "BoundingBoxControllerError", ImmersiveServices.getBytes(error));
	    }
	}
	// Runs on both the success and failure paths. Only a missing logon token, which leaves the
	// stacked EV5Logon on top, or an exception, such as the IllegalArgumentException from
	// getUuids on a null document, skips the unstack and destroy.
	exit(catjdg);
	methodTrace.endMethod();
    }

    /**
     * Set the input parameters to the generic command.
     * 
     * @param command The ENOVICommand instance to get its parameters set.
     * @param catjdg The CATJDialog instance of the dialog being controller by this controller.
     */
    private void setCommandParameters(ENOVICommand command, CATDialog catjdg) {
	WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME,
		"BoundingBoxController.setCommandParameters(ENOVICommand, CATDialog)");
	// The self-addressed document is passed through unchanged as the Uuids value, with no
	// splitting or checking.
	command.addParameter("Uuids", getUuids(catjdg));
	methodTrace.endMethod();
    }

    /**
     * Attempts to get a token from memory. If no token exists will be redirected to logon servlet to get re-authenticated
     * via that mechanism.
     * 
     * @param catjdg The CATJDialog instance of the dialog being controller by this controller.
     * @return ENOVILogonToken instance.
     */
    private ENOVILogonToken authorize(CATDialog catjdg) {
	WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME,
		"BoundingBoxController.authorize(CATDialog)");
	ENOVILogonToken enovToken = EV5Logon.getLogonToken(catjdg);
	// When there is no token, the EV5Logon dialog is stacked with this command's name as its
	// argument, and null is returned so that the caller runs no command.
	if (enovToken == null) {
	    methodTrace.println("While authorizing could not find valid security token. Will be redirected to logon.");
	    CATDocumentManager.getDocumentManager(catjdg).stack(EV5_LOGON_CMD, THIS_CMD);
	}
	methodTrace.endMethod();
	return enovToken;
    }

    /**
     * Get the p/s parameter data from the manager self addressed document.
     * 
     * @param catjdg The CATJDialog instance of the dialog being controller by this controller.
     * @return String of parameter values from the manager self addressed document.
     */
    private String getUuids(CATDialog catjdg) {
	WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME,
		"BoundingBoxController.getUuids(CATDialog)");
	String document = CATDocumentManager.getDocument(catjdg);
	if (document == null) {
	    // The trace is closed before throwing, so the method trace stays balanced even when the
	    // exception propagates.
	    methodTrace.endMethod();
	    throw new IllegalArgumentException();
	}
	methodTrace.println("Instance(s) for which a bounding box will be retrieved has uuid(s) of "
		+ document);
	methodTrace.endMethod();
	return document;
    }

    /**
     * pops the manager and destroys the dialog.
     * 
     * @param catjdg The CATJDialog instance of the dialog being controller by this controller.
     */
    private void exit(CATDialog catjdg) {
	WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME,
		"BoundingBoxController.exit(CATDialog)");
	// The manager is popped first, and then the dialog is destroyed.
	CATDocumentManager.getDocumentManager(catjdg).unstack();
	catjdg.requestDestruction();
	methodTrace.endMethod();
    }
}
