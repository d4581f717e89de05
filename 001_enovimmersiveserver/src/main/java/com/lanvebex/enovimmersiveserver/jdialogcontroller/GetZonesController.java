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

import java.io.UnsupportedEncodingException;

/***************************************************************************
 * Description:This is invoked when there is a request to the server
 *             for the list of zones of an entity
 *
 * Parameters :CATDialog whose document is the entity "uuid"
 *
 * Outputs    :None
 *
 * Exceptions : IllegalArgumentException when the uuid is missing
 *
 ***************************************************************************/
public class GetZonesController
{
	/**
	 * Trace category for every method trace in this class; it is the class's toString() text, not
	 * a plain name.
	 */
	private static final String TRACE_NAME    = GetZonesController.class.toString();
	// Command names
	public	static final String GETZONES_LATETYPE_CMD = "GetZones";
	private static final String EV5_LOGON_CMD         = "EV5Logon";
	private static final String THIS_CMD              = "GetZones";

	public GetZonesController()
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetZonesController.getZones()" );
		trace.endMethod();
	}

	/**
	 * Handles one zones request: sends the GetZones command with the dialog's document as Uuid,
	 * then closes the dialog whether or not a message was sent. Without a logon token it only
	 * stacks EV5Logon over this dialog.
	 */
	public void getZones(CATDialog iDialog, CATNotification iNotification, Object iData)
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME,
				"GetZonesController.getZones(CATDialog, CATNotification, Object)" );

		ENOVILogonToken oToken =authorize(iDialog) ;
		if (oToken == null)
		{
			trace.endMethod();
			return;
		}

		// Sending command
		ENOVICommand lCommand = ENOVCommandFactory.getCommandEngine(oToken);
		lCommand.setCommandName(GETZONES_LATETYPE_CMD);

		setCommandParameters(lCommand, iDialog);

		boolean lExecuteVal = lCommand.execute();

		// On failure the error text goes out as a "LockBaseError" message; on success the "Zones"
		// string result goes out as a "GetZones" message.
		if (lExecuteVal == false)
		{
			trace.println("Request to LCA failed.");
			String lOutMessage = ImmersiveServices.processResultsForError(lExecuteVal, lCommand);
			// An empty error text sends no message; the dialog is still closed below.
			if (!lOutMessage.equals(""))
				CATXMLRenderer.sendMessage(iDialog, "LockBaseError", ImmersiveServices.getBytes(lOutMessage));
		}
		else 
		{
			//Retrieving results out of command
			String result =  CommandServices.getStringResultValue(lCommand, "Zones");

			// A null "Zones" result sends no message; the dialog is still closed below.
			if (result != null) 
			{
				trace.println("Response from LCA is "+result);

				//Managing Messages to LCA	    
				byte[]		xResult = null;

				try 
				{
					xResult = result.getBytes("UTF8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					trace.println("ERROR: UTF8 Unsupported Encoding Exception, returning default encoding!");
					// Falls back to the platform default charset, so non-ASCII zone text may then
					// not reach the client as UTF-8.
					xResult = result.getBytes();
				}

				CATXMLRenderer.sendMessage(iDialog,"GetZones",xResult);
			}
		}

		// Runs on every path once the command has run, so each request pops its document and
		// releases its dialog exactly once.
		exit(iDialog);
		trace.endMethod();  
	}

	/**
	 * Returns null when the dialog has no logon token; before that it stacks EV5Logon with this
	 * command's name on the dialog's document manager.
	 */
	private ENOVILogonToken authorize(CATDialog iDialog)
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetZonesController.authorize(CATDialog)" );

		ENOVILogonToken oToken = EV5Logon.getLogonToken(iDialog);

		//Case where the user is not logged on: redirect to logon
		if (oToken== null)
		{
			trace.println("While authorizing could not find valid security token. Will be redirected to logon.");
			CATDocumentManager.getDocumentManager(iDialog).stack(EV5_LOGON_CMD,THIS_CMD);
		}
		trace.endMethod();
		return oToken;
	}

	private void setCommandParameters(ENOVICommand iCommand, CATDialog iDialog)
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, 
				"BoundingBoxController.setCommandParameters(ENOVICommand, CATDialog)" );
		String rootUuid = getUuid(iDialog);    	 

		iCommand.addParameter("Uuid", rootUuid);

		trace.endMethod();
	}

	private String getUuid(CATDialog iDialog)
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
				"GetZonesController.getUuid(CATDialog)");    	
		String returnedUuid=CATDocumentManager.getDocument(iDialog);
		// A null or empty document throws before any command parameter is set; the trace is ended
		// first so the method trace stays balanced.
		if (returnedUuid==null || returnedUuid.length()<=0)
		{
			trace.endMethod(); 
			throw new IllegalArgumentException();
		}
		else
		{
			trace.println("Entity for which a list of zones will be retrieved has a uuid of "+returnedUuid);
			trace.endMethod();
			return returnedUuid;
		}
	}


	private void exit(CATDialog iDialog)
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetZonesController.exit(CATDialog)" );    	

		CATDocumentManager.getDocumentManager(iDialog).unstack();
		iDialog.requestDestruction();
		trace.endMethod(); 
	}
}
