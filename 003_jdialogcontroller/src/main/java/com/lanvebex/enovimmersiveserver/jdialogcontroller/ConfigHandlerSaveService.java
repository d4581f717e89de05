/*
 * Serves a request to save a config handler. The first line of the request body is passed
 * unchanged as the effStr parameter of the VPMNAV_SaveCHCmd client command, and the command's
 * result or error text is written back as UTF-8. request drives the steps in order: processInput
 * fills _document, parseInput fills _inputParam, then execute and StreamResult run, with the
 * instance fields carrying data between them. Unlike the load service, no parameter count is
 * checked before the command runs.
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

public class ConfigHandlerSaveService extends CATServlet
{
	protected static final String ClassName = "ConfigHandlerSaveService";
	protected static final String _command = "VPMNAV_SaveCHCmd";
	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	private ENOVILogonToken _token;
	private String _document;
    protected String[] _inputParams = null;
	protected String _inputParam = null;
	private CATSession _session = null;

	public void request(String servletName, CATSession session, CATServletRequest request) throws IOException
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::request()");

		_token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");
		_session = session;
		// Requests whose session lacks a logon token get 403, and no command is run.
		if (_token == null) {
			request.sendError(403);
			return;
		}
		Writer writer = new OutputStreamWriter(request.getOutput(), "UTF8");

		String result;
		// _document is null when the body has no line or reading failed, and that null flows
		// through parseInput into effStr unchanged.
		_document = processInput(request);
		parseInput();

        result = execute();
		// The content length is the UTF-8 byte count of the result, so multi-byte characters are
		// counted correctly before the body is written.
		request.setContentLength(result.getBytes("UTF8").length);
		StreamResult(result, writer);
		writer.flush();
        trace.endMethod();
	}

	public String execute()
	{
        WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::execute()");
        // Create a command to save the config handler
		ENOVIClientCommand clientCmd = ENOVCommandFactory.createClientCommand(_command, _token);
		// Set the parameters into the command
        clientCmd.setParameter("effStr", _inputParam);
        // Execute the command
        boolean jcmdStatus = clientCmd.execute();
        // Return the result to be given back to the front end
        return processResults(jcmdStatus, clientCmd);

	}

	private String processInput(CATServletRequest request)
	{
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::processInput()");
        String retValue = null;
		InputStreamReader in;
		try {
				in = new InputStreamReader(request.getInput(), "UTF8");
				BufferedReader breader = new BufferedReader(in);
				// Only the first line of the body is read. An IOException is traced and leaves the
				// return value null.
				retValue = breader.readLine();
				trace.println("Here is the input string read from the servlet request:" + retValue);
		} catch (IOException e1) {
            trace.println("ERROR: IOException while reading input stream!");
		} finally {
            trace.endMethod();
        }
        return retValue;
    }

	protected void parseInput()
	{
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "TransferService::processInput()");

		// The whole first line is kept as one parameter. Nothing is split on control character 17
		// here, so any separators stay inside the effStr value.
		_inputParam = _document;
		trace.endMethod();
	}

    public String processResults(boolean statusReturned, ENOVIClientCommand clientCmd)
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::processResults()");
        String retValue = "";
        // If the command succeeded, take its result, otherwise set to an error, handling the nature of the error as necessary.
        trace.println("Command returned " + statusReturned);
        if (! statusReturned) {
            retValue = ImmersiveServices.processResultsForError(statusReturned, clientCmd);
        }
        else {
            // On success the reply is the command's "result" string. On failure the error text
            // comes from ImmersiveServices.
            retValue = clientCmd.getStringResult("result");
        }
        System.out.println("Result csv:" + retValue); // DEBUG
        trace.endMethod();
        return retValue;
    }

    void StreamResult(String content, Writer writer) throws IOException
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName+"::StreamResult()");
        // Null or empty content writes nothing, consistent with a zero content length.
        if (content != null && content.length() > 0) {
            writer.write(content);
        }
        trace.endMethod();
    }

}
