/*
 * Servlet that forwards a list of ids posted by the client to the server command SynchronizeCmd
 * and writes the command's text result back as UTF-8. request checks the session's logon token,
 * reads the body and then calls execute. execute builds the command from the token and document
 * and passes the outcome to processResults. _token and _document are instance fields filled by
 * request and read by execute, so request must run first.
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

public class SynchronizeService extends CATServlet 
{
	protected static final String ClassName = "SynchronizeService";
	protected static final String _command = "SynchronizeCmd";

	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	private ENOVILogonToken _token;
	/**
	 * Kept between calls, so when a request body is empty or unreadable, the value from an earlier
	 * request is sent again, or null if there was none.
	 */
	private String				_document;
	private CATSession		_session = null;

	public void request(String pathInfo, CATSession session, CATServletRequest request) throws IOException 
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::onCreate()");

		_token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");
		_session = session;
		// Without a logon token in the session, the call ends with HTTP 403 and no command runs.
		if (_token == null) 
		{
			request.sendError(403);
			return;
		} 
		Writer writer = new OutputStreamWriter(request.getOutput(), "UTF8");

		String input = processInput(request);
		if(input != null && input.length() > 0)
		{
			System.out.println("Using HTTP-POST input");
			_document = input;
		}
		String result = execute();

		// Content length is counted in UTF-8 bytes rather than characters, to match what the
		// writer sends.
		request.setContentLength(result.getBytes("UTF8").length);
		StreamResult(result,  writer);
		writer.flush();

		trace.endMethod();
	}		

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");

		ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand( _command, _token );
		cmd.setParameter("uuidList", _document);
		boolean cmdRet = cmd.execute();
		String result = processResults( cmdRet, cmd );

		trace.endMethod();
		return result;
	}

	/**
	 * Reads only the first line of the body. On an IOException the error is traced and null is
	 * returned.
	 */
	private String processInput( CATServletRequest request)
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName, "SynchronizeService::processInput()");

		BufferedReader reader = null;
		String s_doc=null;

		long free_mem1 = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Input = " + free_mem1);

		try
		{	
			InputStreamReader isr =  new InputStreamReader( request.getInput(),  "UTF8");
			reader = new BufferedReader(isr);
			s_doc = reader.readLine();
			trace.println("Here is the input string read from the servlet request:" + s_doc);
		}
		catch (IOException e) 
		{
			trace.println("ERROR: IOException while reading input stream!");
		}
		finally 
		{
			trace.endMethod();
		}

		long free_mem2 = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Input = " + free_mem2);
		return s_doc;
	}

	/**
	 * On failure the text comes from ImmersiveServices.processResultsForError; on success it is
	 * the command's string result named "result".
	 */
	public String processResults(boolean cmdRet, ENOVIClientCommand cmd)
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processResults()");

		String result = "";
		trace.println("Command returned " + cmdRet);
		if(cmdRet == false)
		{
			result = ImmersiveServices.processResultsForError(cmdRet, cmd);
		}
		else
		{
			result = cmd.getStringResult("result");
		}

		System.out.println("Result csv:" + result);

		trace.endMethod();
		return result;
	}

	/**
	 * Writes nothing for a null or empty text. The caller flushes the writer.
	 */
	void StreamResult(String text, Writer writer) throws IOException 
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");

		if( text != null && text.length() > 0 )
		{
			writer.write(text);
		}

		trace.endMethod();
	}
}
