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

/**
 * Cancels the checkout of one document by UUID. execute() returns "1" on success, "0" when an
 * error message comes back, and "-1" when no resolution engine is available.
 */
public class DocCancelCheckout extends GenericBaseServlet {

	//Tokens
	private String _docUuid;

	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	public void request(String thePathInfo, CATSession theSession, CATServletRequest theRequest) throws IOException {
		//Assign class name here
		ClassName = "DocCancelCheckout";
		_command = "";
		processRequest(thePathInfo, theSession, theRequest);
	}

	void processInput() {

		// Trace method
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processInput()");
		trace.println("_document = " + _document);

		// Tokenize based on the separator character.
		StringTokenizer st = new StringTokenizer(_document, String.valueOf('\u0011') );

		// If the token count is not zero, retrieve the value for doc UUID.
		if (st.countTokens() != 0) {
			_docUuid = st.nextToken();
			trace.println("DocCancelCheckout --> _docUuid= " + _docUuid);
		}
		trace.endMethod();
	}

	public String execute() {
		//Trace method
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");

		ENOVIDataObject objectImpl;
		String message=null;

		// Return -1 in case if the execution fails at some stage.
		String retStr = "-1";

		// The document is resolved with READ_MASK before the checkout call.
		ENOVIDataResolutionObject resolutionObj = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		if (null != resolutionObj) {
			objectImpl = resolutionObj.getObjectFromUUID(_docUuid, ENOVTypeMask.READ_MASK);
		} else {
			WSTraceMgr.printError("Failed to get ENOVIDataResolutionObject ");
			trace.endMethod();
			return retStr;
		}

		// A null message means success; any other text is treated as failure.
		message = DocExtractServices.checkoutDocumentEnv(objectImpl, _token, true, null);

		if (null != message) {
			trace.println("DocCancelCheckout Failed with Error Msg  ----> " + message);

			//Return 0 to the CLIENT indicating a condition where, there is an Error/Exception. 
			retStr = "0";
		} else {
			retStr = "1";
			trace.println("DocCancelCheckout Sucessful ----> retObj is NULL ");
		}
		return retStr;
	}
}
