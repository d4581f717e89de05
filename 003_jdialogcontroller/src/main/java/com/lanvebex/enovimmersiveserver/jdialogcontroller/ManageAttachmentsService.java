package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

		/**
		 * Servlet that sends a semicolon-separated body to the VPMNAV_ManageAttachCmd server
		 * command. It has the same request layout and reply rules as the associated-objects
		 * servlet.
		 */
		public class ManageAttachmentsService extends CATServlet
		{
	// Members
	protected static final String ClassName = "ManageAttachmentsService";
	protected static final String _command = "VPMNAV_ManageAttachCmd";
	protected static final String TRACE_NAME = "ImmersiveLCAServer";                     
	private ENOVILogonToken _token;                    
	private String _document;

	// Parameters

	//0 is UUID in question, 1:n are a list of associated uuids, n+1 is the mode
	protected String[] _inputParams = null;

	private CATSession _session = null;


	private Locale locale;         /* Locale */
	private String actUUID;		/* Id of target object */
	private String mode;  		/* Mode of operation */

	//
	//  In the request method, we start the method runtime trace, then
	//  do a quick check for a valid token. If not found send a
	//  HttpServletResponse.SC_FORBIDDEN back to the caller. We process
	//  the input and write the output to the request.
	//     
	public void request(String iPathInfo, CATSession iSession, CATServletRequest iRequest) throws IOException
	{
		WSTrace mt = WSTraceMgr.startMethod(TRACE_NAME, "ManageAttachmentsService::request()");

		// With no logon token in the session, the caller gets 403 and the body is never read.
		_token = (ENOVILogonToken) iSession.getProperty("EV5.LogonToken");
		_session = iSession;

		if (_token == null) 
		{
			iRequest.sendError(403);
			return;
		}

		Writer out = new OutputStreamWriter(iRequest.getOutput(), "UTF8");

		mt.println("about to processInput");

		// Reads a single line of UTF-8. Text after the first line break is ignored, and an I/O
		// error leaves the document null.
		_document = processInput(iRequest);

		//set the input parameters
		parseInput();

		//execute the command
		String output = execute();

		//final result
		iRequest.setContentLength(output.getBytes("UTF8").length);

		StreamResult(output, out);

		out.flush();

		mt.endMethod();

	} // request


	//  Update the server objects.
	public String execute()
	{
		WSTrace mt = WSTraceMgr.startMethod(TRACE_NAME, "ManageAttachmentsService::execute()");
		
		ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command, _token);
		
		// First token is the target id and the last token is the mode. Example: "T;X;Y;remove"
		// gives actUUID "T", affUUIDs "XY" and mode "remove".
		String actUUID = _inputParams[0];
		mt.println("input " + _inputParams.length);

		String mode = _inputParams[_inputParams.length - 1];    
		mt.println("actUUID = " + actUUID);
		mt.println("mode = " + mode);
		
		cmd.setParameter("actUUID",  actUUID);
		cmd.setParameter("affUUIDs",  getUUIDs());        
        cmd.setParameter("mode",  mode); 
		
		return processResults(cmd.execute(), cmd);
	}

	//Reads from input stream and builds the csv string of inputs for the parser
	private String processInput(CATServletRequest iRequest){
		WSTrace mt = WSTraceMgr.startMethod("ManageAttachmentsService", "ManageAttachmentsService::processInput()");
		String line = null;
		try {
			InputStreamReader reader = new InputStreamReader(iRequest.getInput(), "UTF8");          
			BufferedReader br = new BufferedReader(reader);
			line=br.readLine();
			System.out.println("Here is the input string read from the servlet request:" + line);

		} catch ( IOException e ) {
			mt.println("ERROR: IOException while reading input stream!");
		}
		finally {
			mt.endMethod();
		}
		return line;           
	}

	//separate the string into parameters
	protected void parseInput(){
		WSTrace     mt  = WSTraceMgr.startMethod("ImmersiveLCAServer",  "ManageAttachments::processInput()");
		Vector v = new Vector(5);
		
		// Consecutive semicolons collapse because StringTokenizer skips empty tokens, which shifts
		// the positions getUUIDs relies on.
		StringTokenizer st = new StringTokenizer(_document,String.valueOf(";"));
		while (st.hasMoreTokens()) {
			String delimToken = st.nextToken();
			System.out.println("Input param: "+delimToken);
			v.addElement(delimToken);
		}
		
		_inputParams = (String[]) v.toArray(new String[v.size()]);
		mt.endMethod();
	}

	/**
	 * Covers indexes 1 through length-2 and appends them with no separator. Fewer than three
	 * tokens give an empty string.
	 */
	private String getUUIDs() {
		WSTrace mt = WSTraceMgr.startMethod("ManageAttachmentsService", "ManageAttachmentsService::getUUIDs()");
		StringBuffer sb = new StringBuffer("");

		//0 is UUID in question, 1:n is affected UUIDs, n+1 is the mode
		for (int i = 1; i < _inputParams.length - 1; i++)
		{
			sb.append(_inputParams[i]);
		
		}
		
		mt.println("Returning uuid string of " + sb.toString());    
		mt.endMethod();
		return sb.toString();  	  
	}
	
	//returns an empty result on success, or an error message XML on failure
	public String processResults(boolean wscom, ENOVIClientCommand cmd)
	{         
		WSTrace mt = WSTraceMgr.startMethod("ImmersiveLCAServer", "ManageAttachmentsService::processResults()");   
		String result = "";

        CATSession        session =  CATSession.getCurrentSession();
        // The catalog language follows the JVM default locale, not the client.
        CATMessageCatalog messCat = new CATMessageCatalog(session.getEnv(), java.util.Locale.getDefault().getLanguage());
		String messageParam[] = new String[1];
		messageParam[0] = messCat.get("ActionServices", "AttachGenError");

		mt.println("Command returned " + wscom);

		//This is an error case, so compose an error message XML and return
		if (!wscom) {
			result = ImmersiveServices.processResultsForError(wscom, cmd);
			if (result == "") {
				result = ImmersiveServices.getErrorMessageXML(messageParam);
			}
			return result;                    
		}
		
		System.out.println("Result csv:" + result);

		mt.endMethod();
		return result;
	}

	//  Writes the result to the client.
	void StreamResult(String iOpResult, Writer out) 
					throws IOException
	{
        WSTrace mt = WSTraceMgr.startMethod("ImmersiveLCAServer", "ManageAttachmentsService::StreamResult()");

		// Send to the client
		if ((iOpResult != null) && (iOpResult.length() > 0)) 
		{            
			out.write(iOpResult);
		}
		mt.endMethod();
	} //StreamResult
}
