/*
 * Reads one UTF-8 line from the request body and passes it unchanged as "effStr" to the
 * VPMNAV_AssignEffCmd client command. It then writes back either the command's "result" string or
 * an error text built by ImmersiveServices. request checks the logon token first and answers 403
 * when it is missing. It then calls processInput, parseInput and execute in that order, because
 * parseInput copies _document into _inputParam and execute sends _inputParam. The content length
 * is set before the reply is written.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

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
import java.net.HttpURLConnection;

public class AssignEffectivityService extends CATServlet 
{
	protected static final String ClassName = "AssignEffectivityService";
	protected static final String _command  = "VPMNAV_AssignEffCmd";
	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	private ENOVILogonToken _token;
	private String _document;
	protected String[] _inputParams = null;
	protected String _inputParam = null;
	private CATSession _session = null;

	public void request( String iPathInfo, CATSession iSession, CATServletRequest iRequest) throws java.io.IOException
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "AssignEffectivityService::request()");

		// The token is stored in the session under "EV5.LogonToken". Without it, the request ends
		// with 403 before the body is read.
		_token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
		_session = iSession;

		if (_token == null) 
		{
			iRequest.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		}

		// The writer encodes as UTF-8, the same encoding used to count the content length below,
		// so the two agree.
		Writer cOut = new OutputStreamWriter(iRequest.getOutput(), "UTF8");

		_document = processInput(iRequest);

		parseInput();

		String  csv_data = execute();

		// This counts bytes, not characters. A reply "é" has a length of 1 but sends 2 UTF-8
		// bytes, so the header says 2.
		iRequest.setContentLength(csv_data.getBytes("UTF8").length);
		StreamResult(csv_data, cOut);
		cOut.flush();
		trace.endMethod();
	}

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", "AssignEffectivityService::execute()");

		ENOVIClientCommand cClientCommand = ENOVCommandFactory.createClientCommand(_command, _token);

		cClientCommand.setParameter("effStr", _inputParam);

		// This boolean decides in processResults whether the reply is the error text or the
		// "result" string.
		boolean success = cClientCommand.execute();

		return processResults(success, cClientCommand);
	}

	/**
	 * Get the data from the servlet request
	 */
	private String processInput(CATServletRequest iRequest)
	{
		WSTrace trace = WSTraceMgr.startMethod("AssignEffectivityService","AssignEffectivityService::processInput()");

		String document = null;

		try 
		{
			InputStreamReader din   = new InputStreamReader(iRequest.getInput(), "UTF8");
			BufferedReader bin = new BufferedReader(din);
			// Only the first line is read, so nothing after the first line break reaches the
			// command. If an IOException occurs, document stays null.
			document = bin.readLine();
			trace.println("Here is the input string read from the servlet request:"+document);
		}
		catch (IOException e) 
		{
			trace.println("ERROR: IOException while reading input stream!");
		}        
		finally       
		{
			trace.endMethod();
		}

		return document;
	}

	/**
	 * Uses the whole request document as the effectivity string parameter.
	 */
	protected void parseInput()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "AssignEffectivityService::processInput()");

		_inputParam = _document;
		trace.endMethod();
	}

	public String processResults(boolean iSuccess, ENOVIClientCommand iCommand) 
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "AssignEffectivityService::processResults()");

		String csv = "";

		trace.println("Command returned " + iSuccess);

		// On failure, the reply text comes from ImmersiveServices.processResultsForError. On
		// success, it is the command's "result" string.
		if (!iSuccess)
			csv = ImmersiveServices.processResultsForError(iSuccess, iCommand);
		else
			csv = iCommand.getStringResult("result");
		System.out.println("Result csv:"+csv);
		trace.endMethod();
		return csv;
	}

	void StreamResult(String iResult, Writer iWriter) throws IOException
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "AssignEffectivityService::StreamResult()");

		// A null or empty result writes nothing to the stream.
		if (iResult != null && iResult.length() > 0)
			iWriter.write(iResult);

		trace.endMethod();
	}

}
