package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The servlet to check whether the save under action is authorized for a given uuid. Calls the
 * VPMNAV_CheckSaveUnderActionAuth command and returns its result.
 */
public class CheckSaveUnderActionAuth extends
		GenericBaseServlet {
	/**
	 * Holds the first '&'-separated token of the request content. If the content has no token, it
	 * keeps whatever it held before.
	 */
	private String _prcUuid;
	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	/**
     * Performs the requested action
     */
	public void request(String name, CATSession session, CATServletRequest request) throws IOException {
		// These are set before processRequest because execute builds its command from _command,
		// and the trace names use ClassName.
		ClassName = "CheckSaveUnderActionAuth";
		_command = "VPMNAV_CheckSaveUnderActionAuth";
		processRequest(name, session, request);
	}


	void processInput() {
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::processInput()");
		StringTokenizer tokens;

		// the uuid is the first '&'-separated token of the request content
		tokens = new StringTokenizer(_document, "&");
		// Only the first token is used. For "abc&x=1" the uuid is "abc". Empty content, or content
		// made only of '&', leaves _prcUuid unchanged.
		if (tokens.countTokens() != 0) {
			_prcUuid = tokens.nextToken();
			System.out.println("_uuid=" + _prcUuid);   // DEBUG
		}
		tokens = null;
		trace.endMethod();
	}

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::execute()");
		// Create a command to check save under action authority
		ENOVIClientCommand clientCmd = ENOVCommandFactory.createClientCommand(_command, _token);
		// Set the parameters into the command
		clientCmd.setParameter("uuid", _prcUuid);
		// Execute the command
		boolean jcmdStatus = clientCmd.execute();
		String result = null;
		// If the command succeeded, set the result to be the value to be sent back to the front end
		if (jcmdStatus) {
			result = clientCmd.getStringResult("Result");
		}
		else { // If the command did not succeed, set the result to an error, handling it appropriately in respect to the type of error
			// jcmdStatus is always false on this branch.
			result = ImmersiveServices.processResultsForError(jcmdStatus, clientCmd);
		}
		System.out.println("Result=" + result); // DEBUG
		trace.endMethod();
		return result;
	}
}
