/*
 * Resolves a document UUID to the UUID of its preferred document for a servlet request. request
 * sets the class name and hands the call to processRequest. processInput takes the source UUID
 * from _document. execute resolves that UUID with READ_MASK, passes the object to
 * DocExtractServices.getDocument_new and returns a status code or the preferred UUID. execute
 * reads _docUuid, so processInput must run first.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.DocExtractServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.util.StringTokenizer;

public class GetPreferredDocument extends GenericBaseServlet {
	// ---------------------------------------------------------------------
	//
	// DECLARATION OF FIELDS
	//
	// ---------------------------------------------------------------------
	private String _docUuid;	
	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	// -------------------------------------------------------------------------
	//
	// Entry point of a servlet request.
	//
	public void request(String params, CATSession session,
			CATServletRequest request) throws IOException {

		// ClassName is set on each request and used in the trace names of processInput and
		// execute.
		ClassName = "GetPreferredDocument";
		_command = "";
		//
		// Do the request processing and general class work..
		//
		processRequest(params, session, request);
	}

	// -------------------------------------------------------------------------

	void processInput() {
		WSTrace classTrc = WSTraceMgr.startMethod(TRACE_NAME, ClassName
				+ "::processInput()");
		// Only the first token is used, with the 0x11 character as separator; if _document has no
		// tokens, _docUuid is not assigned.
		StringTokenizer st = new StringTokenizer(_document, String.valueOf( (char) 0x11 ) );

		if (st.countTokens() != 0) {
			_docUuid = st.nextToken();
			classTrc.println("GetPreferredDocument --> _docUuid= " + _docUuid);
		}
		classTrc.endMethod();
	}

	// -------------------------------------------------------------------------

	public String execute() {
		WSTrace classTrc = WSTraceMgr.startMethod(TRACE_NAME, ClassName
				+ "::execute()");

		int resUUIDFailFlag = 1;
		String resUuid = null;

		// Possible results: "-1" when no resolution engine is available, "0" when no preferred
		// document is found, "1" when one is found without a UUID, and otherwise that document's
		// UUID.
		String result = "-1";		

		ENOVIDataResolutionObject dataResolution = ENOVDataResolutionFactory
				.getDataResolutionEngine(_token);
		if (dataResolution == null) {
			WSTraceMgr.printError("Failed to get ENOVIDataResolutionObject ");
			classTrc.endMethod();

			return result;
		}

		ENOVIDataObject dataObj = dataResolution.getObjectFromUUID(_docUuid, ENOVTypeMask.READ_MASK);

		resUUIDFailFlag = 0;
		if (resUUIDFailFlag == 0) {

			dataObj = DocExtractServices.getDocument_new(dataObj, _token);
			if (null != dataObj) {
				resUuid = dataObj.getObjectUUID();
				classTrc.println("GetPreferredDocument ----> resUUID = "
						+ resUuid);
				if (null != resUuid) {
					result = resUuid;	
				} else {
					result = "1";
				}

			} else {
				classTrc.println("GetPreferredDocument Failed with Error Msg  ----> "
						+ dataObj);
				result = "0"; // Fail
			}
		}

		classTrc.println("GetPreferredDocument ----> resUUID = " + resUuid);
		classTrc.endMethod();

		return result;
	}

}
