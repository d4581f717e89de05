package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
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
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs the AssyReuse server command on a list of UUIDs and returns
 * the concatenated error list, or "0" when there is none.
 */
public class AssemblyReuse extends CATServlet {

	protected static final String ClassName = "AssemblyReuse";
	protected static final String _command  = "AssyReuse";
	protected Hashtable _parameters;
	protected CATDialog _dialog;

	private ENOVILogonToken _token;
	private String _document;
	private CATSession _session = null;
	int ExpandAfterRefresh = 0;
	private Vector _uuidVector = null;	// Vector to hold context uuids 
	private String[] _uuids;

	/**
	 * REQUIRED.  This method is called each time the servlet is invoked.
	 * 
	 * @param iPathInfo      Any information following the servlet name in the URI
	 * @param iSession       The distributed session object assigned to this servlet
	 * @param iRequest       The request object containing all user interaction data collected up to this point
	 * 
	 * NOTE:  Any data returned to the client application MUST be sent on the response stream
	 *        associated with the servlet request object  (iRequest.getOutput())
	 */
	public synchronized void request( String iPathInfo, CATSession iSession, CATServletRequest iRequest) throws java.io.IOException
	{
System.out.println("-DEV:AssemblyReuse - request");
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse","AssemblyReuse::onCreate()");

		// Get the token from the session object and ensure we've been validated
		_token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Request = "+freeMem1);
		_session = iSession;
		// Without a logon token in the session the reply is HTTP 403 and nothing is written.
		if (_token == null) {
			iRequest.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		}

		// Get the output stream from the request
		Writer cOut = new OutputStreamWriter(iRequest.getOutput(), "UTF8");

		if (iPathInfo != null && iPathInfo.length() > 0)
		{
			// A non-empty path info wins over the POST body. Its first character is dropped.
			_document = iPathInfo.substring(1);
		} 
		else
		{
			trace.println ("iPathInfo was null or empty, trying to read from post data...");
			_document = processInput(iRequest);
		}
		String  csv_data = "";
		// execute() runs only when a document was found; without one the reply is empty.
		if (_document != null)
		{
			csv_data = execute();
		}
		
		// The length is counted in UTF-8 bytes to match the writer, so "é" counts as 2.
		iRequest.setContentLength(csv_data.getBytes("UTF8").length);
		StreamResult(csv_data, cOut);
		cOut.flush();
		trace.endMethod();
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of Request = "+freeMem2);
		trace.endMethod();
	}

	/**
	 * Get the data from the servlet request
	 */
	private String processInput(CATServletRequest request)
	{
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse","AssemblyReuse::processInput()");

		String document = null;
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Input = "+freeMem1);
		try 
		{
			InputStreamReader din   = new InputStreamReader(request.getInput(), "UTF8");
			BufferedReader bin = new BufferedReader(din);
			// Only the first line of the body is used. An empty stream or an IOException yields
			// null.
			document = bin.readLine();
			trace.println("Here is the input string read from the servlet request:"+document);
		}
		catch (IOException e) {
			trace.println("ERROR: IOException while reading input stream!");
		}        
		finally       
		{
			trace.endMethod();
		}
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of Input = "+freeMem2);
		return document;
	}

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse", "AssemblyReuse::execute()");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Execute = "+freeMem1);
		ENOVIClientCommand cClientCommand = ENOVCommandFactory.createClientCommand(_command, _token);

		// This must run before setParameter, because it is what fills _uuids from _document.
		processInput();
		cClientCommand.setParameter("IncomingUUIDList", _uuids);

		long ElapsedTime = 0L;
		long startTime = 0L;
		// Timings are taken only when tracing is on. startTime is reset after the command, so the
		// second figure covers processResults alone.
		if(trace.isEnabled()) {
			startTime = System.currentTimeMillis();
		}

		boolean success = cClientCommand.execute();
		if (trace.isEnabled()) {
			long currentTime = System.currentTimeMillis();
			ElapsedTime = currentTime - startTime;
			startTime = currentTime;

			trace.println("-------- Elapsed time for server cmd execution = " + ElapsedTime + " ms.");
		}
		String csv = processResults(success, cClientCommand);
		if (trace.isEnabled()) {
			long currentTime = System.currentTimeMillis();
			ElapsedTime = currentTime - startTime;

			trace.println("-------- Elapsed time for processing results = " + ElapsedTime + " ms.");
		}
		trace.endMethod();
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of Execute = "+freeMem2);		
		return csv;
	}

	public String processResults(boolean iSuccess, ENOVIClientCommand iCommand) 
	{
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse", "AssemblyReuse::processResults()");

		String csv = "";
		trace.println("Command returned " + iSuccess);
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of startProcessResults = "+freeMem1);

		String[] errorList = iCommand.getStringResults("OutGoingErrorList");
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of ProcessResults = "+freeMem2);

		trace.endMethod();

		// Error strings are joined with no separator, so "a" and "b" give "ab". A null or empty
		// list gives "0".
		if (errorList != null && errorList.length > 0) 
		{
			int errorCount = errorList.length;
			for (int i = 0; i < errorCount; i++)
			{
				csv = csv + errorList[i];
System.out.println("The result csv is" +csv);				
			}

		}

		else
			csv = "0";
		return csv;
	}
	public void StreamResult(String iResult, Writer iWriter) throws IOException
	{
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse", "AssemblyReuse::StreamResult()");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of startStreamResult = "+freeMem1);
		// A null or empty result writes nothing to the stream.
		if (iResult != null && iResult.length() > 0)
			iWriter.write(iResult);
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of StreamResult = "+freeMem2);
		trace.endMethod();
	}
	public void processInput() 
	{
		WSTrace trace = WSTraceMgr.startMethod("AssemblyReuse", "TransferService::processInput()");
		_parameters = new Hashtable(10);

		// Sizes the vector at one UUID per 250 characters, plus one so it is never zero. For
		// example, 600 characters gives 3.
		int capacity = _document.length()/250 + 1;
		_uuidVector = new Vector(capacity);
		StringTokenizer docStringTok = new StringTokenizer(_document,"&");
		while (docStringTok.hasMoreTokens()) {
			String nextToken = docStringTok.nextToken();
			// Each pair splits at its first "=". A pair without a value gets "", text after a
			// second "=" stays in the value, and a repeated key overwrites the earlier value.
			StringTokenizer st =new StringTokenizer(nextToken,"=");
			String key = st.nextToken();
			String val = nextToken.indexOf('=') < 0 ? "" : nextToken.substring(nextToken.indexOf('=') + 1);
			_parameters.put(key,val);
			key = null; val = null; nextToken = null; st = null;
		}

		docStringTok = null;
		// "uuidList" must be present. A null string makes the StringTokenizer constructor throw
		// NullPointerException.
		String uuids = (String)_parameters.get("uuidList");
		_parameters.remove("uuidList");
		// Empty segments are skipped, so "a;;b" yields two UUIDs.
		StringTokenizer StringTok =new StringTokenizer(uuids,";");
		while (StringTok.hasMoreTokens()) {
			String uuid = StringTok.nextToken();
			_uuidVector.addElement(uuid);
		}
		StringTok = null;
		_uuids = new String[_uuidVector.size()];
		for(int k=0; k<_uuidVector.size(); k++)
			_uuids[k] = _uuidVector.elementAt(k).toString();
		trace.endMethod();
	}

}
