/*
 * Creates a zone from a dialog's document of the form
 * uuid;id;name;description;xmin;ymin;zmin;xmax;ymax;zmax and reports the result to the client.
 * createZone gets a logon token, passes the fields as named parameters to the generic CreateZone
 * command, then sends either the command's result or error XML and closes the dialog. The uuid and
 * id are read as tokens, while name and description are found by character offsets, which lets
 * them be empty. getZoneDescription stores endOfDesc and getZoneCoordinates reads from that
 * offset, so the description must be read first.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CreateZoneController {
	
	private static final String		TRACE_NAME			= "ImmersiveLCAServer";
	
	public static final String		CREATEZONE_LATETYPE_CMD		= "CreateZone";
	
	private static final String		EV5_LOGON_CMD			= "EV5Logon";
	
	private static final String		THIS_CMD			= "CreateZone";
	
	private static final String		DELIMITER 			= ";";
	
	private CATMessageCatalog       _msgCatalog;

	protected CATSession _session = null;

	private Locale locale = null;
	
	private int endOfDesc;

	/**
	 * Method which creates a zone.
	 */
	public void createZone(CATDialog theDlg, CATNotification theNotif, Object theuserData) {
		WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateZoneController.getZones(CATDialog, CATNotification, Object)");
		
		//my application must have a logon token to execute a command
		//Get server session
		_session = theDlg.getSession();

		// Authorizing; without a token the logon document is stacked and nothing is created.
		ENOVILogonToken aToken = authorize(theDlg);
		// On this early return the dialog is not unstacked or destroyed, unlike after a command
		// run.
		if (aToken == null) {
			aTrace.endMethod();
			return;
		}
		
		//Message Catalog
		locale = Locale.getDefault();
	    _msgCatalog = new CATMessageCatalog(theDlg.getSession().getEnv(), locale.getLanguage());


		//Create a command engine of type Generic command
		ENOVICommand aCmd = ENOVCommandFactory.getCommandEngine(aToken);
	
		//Set the command name
		aCmd.setCommandName(CREATEZONE_LATETYPE_CMD);
	
		//Set parameters
		setCommandParameters(aCmd, theDlg);
	
		//execute the command
		boolean commandStatus = aCmd.execute();

		if (!commandStatus) {
			aTrace.println("Command failed!");
			

			// Send message back to client
	        String message = ImmersiveServices.processResultsForError(commandStatus, aCmd);

	        // An empty error message falls back to the catalog's CreateFailed text wrapped as
	        // error XML.
	        if (message.equals("")) {
	        	String[] params = { _msgCatalog.get(TRACE_NAME, "CreateZoneError.CreateFailed") };
	            message = ImmersiveServices.getErrorMessageXML(params);
	        }
			aTrace.println("createZoneController:createZone   message=" + message);
			
            System.out.println("createZoneController:createZone   message=" + message);
            CATXMLRenderer.sendMessage(theDlg, "CreateZoneError", ImmersiveServices.getBytes(message));
			
		} else {
			//result string (OK for now)
			String result = (String) aCmd.getResultValue("result");

			// A null or empty result is replaced by a single space, so the success payload is
			// never empty.
			if (result == null || result.length() < 1) {
				result = " ";
			}

			aTrace.println("result = " + result);

			// Create Zone was successful.
			CATXMLRenderer.sendMessage(theDlg, "CreateZoneCommand", ImmersiveServices.getBytes(result));
		}
		// An exception thrown above, such as IllegalArgumentException from the parsers, skips this
		// exit and endMethod, since createZone catches nothing.
		exit(theDlg);
		aTrace.endMethod();
	}
	
	/**
	* Set the command parameters. 
	* @param theCmd
	* @param theDlg
	*/
	private void setCommandParameters(ENOVICommand theCmd, CATDialog theDlg) {
		WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateZoneController.setCommandParameters(ENOVICommand, CATDialog)");

		theCmd.addParameter("Uuid", getUuid(theDlg));
		theCmd.addParameter("Id", getZoneId(theDlg));
		theCmd.addParameter("Name", getZoneName(theDlg));
		theCmd.addParameter("Description", getZoneDescription(theDlg));
		// Description is added before this call because getZoneDescription sets endOfDesc, the
		// offset the coordinates are read from.
		String[] coordinates = getZoneCoordinates(theDlg);
		theCmd.addParameter("Xmin", coordinates[0]);
		theCmd.addParameter("Ymin", coordinates[1]);
		theCmd.addParameter("Zmin", coordinates[2]);
		theCmd.addParameter("Xmax", coordinates[3]);
		theCmd.addParameter("Ymax", coordinates[4]);
		theCmd.addParameter("Zmax", coordinates[5]);
		aTrace.endMethod();
	}

	/**
	 * Authorize the user with security data.
	 */
	private ENOVILogonToken authorize(CATDialog theDlg) {
		WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateZoneController.authorize(CATDialog)");
		ENOVILogonToken aToken = EV5Logon.getLogonToken(theDlg);

		// Without a token the logon command is pushed on the document manager's stack with this
		// command's name, and null is returned.
		if (aToken == null) {
			aTrace.println("While authorizing could not find valid security token. Will be redirected to logon.");
			CATDocumentManager aManager = CATDocumentManager.getDocumentManager(theDlg);
			aManager.stack(EV5_LOGON_CMD, THIS_CMD);
		} 
		aTrace.endMethod();
		return aToken;
	}

	private void exit(CATDialog theDlg) {
		WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateZoneController.exit(CATDialog)");
		//exit by unstacking and destroying the dialog.
		CATDocumentManager aManager = CATDocumentManager.getDocumentManager(theDlg);
		aManager.unstack();
		theDlg.requestDestruction();
		aTrace.endMethod();
	}
	
	private String getUuid(CATDialog theDlg) {
		String uuid = null;
		StringTokenizer st = new StringTokenizer(CATDocumentManager.getDocument(theDlg) , DELIMITER);
		try {
			uuid = st.nextToken();
			if (uuid.length() > 0) {
			} else {
				throw new IllegalArgumentException();
			}
		} catch(NoSuchElementException nse) {
			throw new IllegalArgumentException();
		}
		return uuid;
	}
	
	private String getZoneName(CATDialog theDlg) {
		// Name and description are found by character offsets from the id's first occurrence after the uuid.
		// For "u1;Z7;Hall;desc;...", indexOf("Z7") is 3, start is 3+2+1=6, finish is 10, and the
		// name is "Hall".
		int start = CATDocumentManager.getDocument(theDlg).indexOf(getZoneId(theDlg), getUuid(theDlg).length()) + getZoneId(theDlg).length() + DELIMITER.length();
		// If no ';' follows the name, finish is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int finish = CATDocumentManager.getDocument(theDlg).indexOf(';', start);
		return CATDocumentManager.getDocument(theDlg).substring(start, finish);
	}
	
	/**
	 * StringTokenizer skips empty fields, so for "u1;;Z7" the id is "Z7".
	 */
	private String getZoneId(CATDialog theDlg) {
		String zoneId = null;
		StringTokenizer st = new StringTokenizer(CATDocumentManager.getDocument(theDlg) , DELIMITER);
		try {
			st.nextToken(); // Skip uuid
			zoneId = st.nextToken();
			if (zoneId.length() > 0) {
			} else {
				throw new IllegalArgumentException();
			}
		} catch(NoSuchElementException nse) {
			throw new IllegalArgumentException();
		}
		return zoneId;
	}
	
	/**
	 * Continuing the getZoneName example, "u1;Z7;Hall;desc;1" gives start 3+2+1+4+1=11, endOfDesc
	 * 15 and "desc"; "u1;Z7;Hall;;1" gives start 11, endOfDesc 11 and an empty description.
	 */
	private String getZoneDescription(CATDialog theDlg) {
		int start = CATDocumentManager.getDocument(theDlg).indexOf(getZoneId(theDlg), getUuid(theDlg).length()) + getZoneId(theDlg).length() + DELIMITER.length() + getZoneName(theDlg).length() + DELIMITER.length();
		endOfDesc = CATDocumentManager.getDocument(theDlg).indexOf(';', start);
		return CATDocumentManager.getDocument(theDlg).substring(start, endOfDesc);
	}
	
	private String[] getZoneCoordinates(CATDialog theDlg) {
		String [] r = { "0.0", "0.0", "0.0", "0.0", "0.0", "0.0" };
		// endOfDesc points at the ';' after the description, which the tokenizer skips; at its
		// initial 0 the whole document, uuid first, would be read as coordinates.
		StringTokenizer st = new StringTokenizer(CATDocumentManager.getDocument(theDlg).substring(endOfDesc) , DELIMITER);
		try {
			for (int i = 0; i < 6; ++i) {
				try {
					String vertex = st.nextToken();
					if (vertex.length() > 0) {
						r[i] = vertex;
					} else {
						r[i] = "0.0";
					}
				} catch(NoSuchElementException nse) {
					// Fewer than six tokens leave the remaining entries at "0.0"; tokens after the
					// sixth are never read.
					break;
				}
			}
		} catch(NoSuchElementException nse) {
			// Nop.
		}
		return r;
	}
}
