/*
 * Turns the request's key=value pairs into a single boolean LoadCGR setting for the CatSettings
 * application command. It replies "0" when the command succeeds and "1" when it fails. request
 * takes the document from the path info or, when that is empty, from the first line of the body.
 * execute then calls processInput() to parse _document into _parameters, so _document must be set
 * first. Free-memory figures are printed to standard output around each step, and elapsed times
 * are traced only when tracing is enabled.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CatSettingsService extends CATServlet {

	protected static final String ClassName = "CatSettingsService";
	protected static final String _command  = "CatSettings";
	/**
	 * Rebuilt from scratch on each processInput() call. Only the LoadCGR entry is read.
	 */
	protected Hashtable _parameters;
	protected CATDialog _dialog;

	private ENOVILogonToken _token;
	private String _document;
	private CATSession _session = null;
	int ExpandAfterRefresh = 0;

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
		// request is synchronized because each call overwrites the instance fields _token,
		// _document and _parameters, which execute and processInput then read. Holding the
		// instance lock stops another call on the same servlet from replacing them midway.
		System.out.println("-DEV:CatSettingsService - request");
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService","CatSettingsService::onCreate()");

		// Get the token from the session object and ensure we've been validated
		_token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Request = "+freeMem1);
		_session = iSession;
		// With no logon token, only a 403 is sent and nothing else is written.
		if (_token == null) {
			iRequest.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		}

		// Get the output stream from the request
		Writer cOut = new OutputStreamWriter(iRequest.getOutput(), "UTF8");

		if (iPathInfo != null && iPathInfo.length() > 0)
		{
			// The first character is dropped, so path info "/LoadCGR=1" becomes the document
			// "LoadCGR=1".
			_document = iPathInfo.substring(1);
		} 
		else
		{
			trace.println ("iPathInfo was null or empty, trying to read from post data...");
			_document = processInput(iRequest);
		}
		// When no document is found, execute is skipped and the reply is empty, with a content
		// length of 0.
		String  csv_data = "";
		if (_document != null)
		{
			csv_data = execute();
		}
		
		// Byte count in UTF-8, matching the encoding of cOut.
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
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService","CatSettingsService::processInput()");

		String document = null;
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Input = "+freeMem1);
		try 
		{
			InputStreamReader din   = new InputStreamReader(request.getInput(), "UTF8");
			BufferedReader bin = new BufferedReader(din);
			// Only the first line is used. It is null at end of stream or after an IOException,
			// which makes request skip execute.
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
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService", "CatSettingsService::execute()");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of Execute = "+freeMem1);
		// Unlike the client-command services, this uses the application command factory with the
		// session token taken from the logon token.
		ENOVIAppCommand cClientCommand = ENOVAppCommandFactory.createCommand(_command, _token.getSessionToken());

		// This must run before _parameters is read below, because it replaces the map with the
		// pairs parsed from the current _document.
		processInput();

		String strLoadCgr = (String)_parameters.get("LoadCGR");
		boolean boolLoadCgr = false;
		// Only the exact strings "1" and "true" count. "TRUE", "yes" or a missing key all leave
		// boolLoadCgr false.
		if (strLoadCgr != null &&
			(strLoadCgr.equals("1") ||
			 strLoadCgr.equals("true")))
		{
			boolLoadCgr = true;
		}
		try
		{
			// If setParameter throws ENOVDefinitionAlreadyExistsException, the stack trace is
			// printed and the command still executes.
			cClientCommand.setParameter("LoadCGR", boolLoadCgr);
		}
		catch (ENOVDefinitionAlreadyExistsException e)
		{
			e.printStackTrace();
		}

		long ElapsedTime = 0L;
		long startTime = 0L;
		if(trace.isEnabled()) {
			startTime = System.currentTimeMillis();
		}

		boolean success = cClientCommand.execute();
		if (trace.isEnabled()) {
			long currentTime = System.currentTimeMillis();
			ElapsedTime = currentTime - startTime;
			// startTime is reset here, so the second measurement covers only processResults. For
			// example, 120 ms and then 5 ms.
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

	public String processResults(boolean iSuccess, ENOVIAppCommand iCommand) 
	{
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService", "CatSettingsService::processResults()");

		String csv = "";
		trace.println("Command returned " + iSuccess);
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of startProcessResults = "+freeMem1);

long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of ProcessResults = "+freeMem2);

		trace.endMethod();

		// Only the success flag shapes the reply. No result values are read from the command.
		if (iSuccess)
		{
			csv = String.valueOf(0);
		}
		else
		{
			csv = String.valueOf(1);
		}
		return csv;
	}
	public void StreamResult(String iResult, Writer iWriter) throws IOException
	{
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService", "CatSettingsService::StreamResult()");
long freeMem1 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at start of startStreamResult = "+freeMem1);
		// An empty result writes nothing, matching the content length of 0 set in request.
		if (iResult != null && iResult.length() > 0)
			iWriter.write(iResult);
long freeMem2 = Runtime.getRuntime().freeMemory();
System.out.println("Memory size at end of StreamResult = "+freeMem2);
		trace.endMethod();
	}

	/**
	 * Splits "&"-separated key=value pairs at their first "=". A pair without a value gets "", and
	 * a repeated key keeps its last value.
	 */
	public void processInput() 
	{
		WSTrace trace = WSTraceMgr.startMethod("CatSettingsService", "TransferService::processInput()");
		_parameters = new Hashtable(10);

		// StringTokenizer treats runs of "&" as one separator, so "a=1&&b=2" yields just two
		// pairs.
		StringTokenizer docStringTok = new StringTokenizer(_document,"&");
		while (docStringTok.hasMoreTokens()) {
			String nextToken = docStringTok.nextToken();
			StringTokenizer st =new StringTokenizer(nextToken,"=");
			// The tokenizer skips a leading "=", so a pair "=x" stores the key "x" with the value
			// "x".
			String key = st.nextToken();
			// The value is everything after the first "=", so "k=a=b" stores "a=b" under k, and a
			// pair with no "=" stores "".
			String val = nextToken.indexOf('=') < 0 ? "" : nextToken.substring(nextToken.indexOf('=') + 1);
			_parameters.put(key,val);
			key = null; val = null; nextToken = null; st = null;
		}
		trace.endMethod();
	}
}
