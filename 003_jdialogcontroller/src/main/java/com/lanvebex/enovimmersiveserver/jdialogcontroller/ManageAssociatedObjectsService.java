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
		 * Servlet that sends a semicolon-separated request body to the
		 * VPMNAV_ManageAssociatedObjCmd server command. It answers with an empty body on success
		 * or with error XML on failure.
		 */
		public class ManageAssociatedObjectsService extends CATServlet
		{
	// Members
	protected static final String ClassName = "ManageAssociatedObjectsService";
	protected static final String _command = "VPMNAV_ManageAssociatedObjCmd";
	protected static final String TRACE_NAME = "ImmersiveLCAServer";                     
	private ENOVILogonToken _token;                    
	private String _document;

	// Parameters

	//0 is UUID in question, 1:n are a list of associated uuids, n+1 is the mode
	protected String[] _inputParams = null;

	private CATSession _session = null;


	private Locale locale;  		/* Locale */
	private String actUUID;			/* Id of target object */
	private String mode;  			/* Mode of operation */

	//
	//  In the request method, we start the method runtime trace, then
	//  do a quick check for a valid token. If not found send a
	//  HttpServletResponse.SC_FORBIDDEN back to the caller. We process
	//  the input and write the output to the request.
	//     
	public synchronized void request(String iPathInfo, CATSession iSession, CATServletRequest iRequest) throws IOException
	{
		WSTrace mt = WSTraceMgr.startMethod(TRACE_NAME, "ManageAssociatedObjectsService::request()");

		// The logon token comes from the session. Without one the request ends with 403 before any
		// input is read.
		_token = (ENOVILogonToken) iSession.getProperty("EV5.LogonToken");
		_session = iSession;

		if (_token == null) 
		{
			iRequest.sendError(403);
			return;
		}

		Writer out = new OutputStreamWriter(iRequest.getOutput(), "UTF8");

		mt.println("about to processInput");

		// Only the first line of the body is used and later lines are ignored. A failed read is
		// traced and gives null.
		_document = processInput(iRequest);

		//set the input parameters
		parseInput();

		//execute the command
		String output = execute();

		// The length counts UTF-8 bytes, not characters, so each "é" in the result adds two. It is
		// set before anything is written. On success the result is empty and the length is 0.
		iRequest.setContentLength(output.getBytes("UTF8").length);

		StreamResult(output, out);

		out.flush();

		mt.endMethod();

	} // request


	//  Update the server objects.
	public String execute()
	{
		WSTrace mt = WSTraceMgr.startMethod(TRACE_NAME, "ManageAssociatedObjectsService::execute()");
		ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command, _token);
		// Example: body "A;B;C;add" gives actUUID "A", affUUIDs "BC" and mode "add". At least one
		// token is expected. With exactly one token, that token is both actUUID and mode.
		String actUUID = _inputParams[0];

		System.out.println("STB input " + _inputParams.length);

		String mode = _inputParams[_inputParams.length - 1];    
		System.out.println("STB actUUID = " + actUUID);
		System.out.println("STB mode = " + mode);
		cmd.setParameter("actUUID",  actUUID);
		System.out.println("STB affUUIDs = " + getUUIDs());
		cmd.setParameter("affUUIDs",  getUUIDs());        
        cmd.setParameter("mode",  mode); 
	
		return processResults(cmd.execute(), cmd);
	}

	//Reads from input stream and builds the csv string of inputs for the parser
	private String processInput(CATServletRequest iRequest){
		WSTrace mt = WSTraceMgr.startMethod("ManageAssociatedObjectsService", "ManageAssociatedObjectsService::processInput()");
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
		WSTrace     mt  = WSTraceMgr.startMethod("ImmersiveLCAServer",  "ManageAssociatedObjects::processInput()");
		Vector v = new Vector(5);
		
		// StringTokenizer drops empty tokens, so "A;;add" gives two parameters, not three. The
		// affected list then shrinks to match.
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
	 * Joins every token between the first and the last with no separator. With fewer than three
	 * tokens the result is empty.
	 */
	private String getUUIDs() {
		WSTrace mt = WSTraceMgr.startMethod("ManageAssociatedObjectsService", "ManageAssociatedObjectsService::getUUIDs()");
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
		WSTrace mt = WSTraceMgr.startMethod("ImmersiveLCAServer", "ManageAssociatedObjectsService::processResults()");   
		String result = "";

        CATSession        session =  CATSession.getCurrentSession();
        // The message language comes from the JVM default locale, not from the request or the
        // session.
        CATMessageCatalog messCat = new CATMessageCatalog(session.getEnv(), java.util.Locale.getDefault().getLanguage());
		String messageParam[] = new String[1];
		messageParam[0] = messCat.get("ActionServices", "AssocGenError");

		mt.println("Command returned " + wscom);

		//This is an error case, so compose an error message XML and return
		if (!wscom) {
			result = ImmersiveServices.processResultsForError(wscom, cmd);
			if (result.length() == 0) {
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
        WSTrace mt = WSTraceMgr.startMethod("ImmersiveLCAServer", "ManageAssociatedObjectsService::StreamResult()");

		// Send to the client
		if ((iOpResult != null) && (iOpResult.length() > 0)) 
		{            
			out.write(iOpResult);
		}
		mt.endMethod();
	} //StreamResult
}
