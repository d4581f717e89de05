/*
 * Answers a synchronize request by reading the first line of the request body, prefixing it with
 * "R17;" and passing it as the uuidList parameter of the SynchronizeCmd client command, which runs
 * under the session's logon token. The command's "result" string, or the error text from
 * ImmersiveServices when the command fails, is written back as UTF-8 with its byte length as the
 * content length. request stores the token and the built document in instance fields and then
 * calls execute, so execute depends on request having set them. A session without a logon token
 * gets a 403 answer and no command runs.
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

/**
 * ImmersiveLCAServer Synchronize servlet.
 * 
 * @see CATServlet
 * @see CATServletRequest
 * @see CATSession
 */
public class SynchronizeServiceR17 extends CATServlet {
    protected static final String        ClassName    = "SynchronizeServiceR17";
    protected static final String        _command = "SynchronizeCmd";

    protected static final String TRACE_NAME          = "ImmersiveLCAServer";

    /**
     * Logon token that request reads from the session and execute uses to create the command.
     */
    private ENOVILogonToken     _token;

    /**
     * Text sent as uuidList; request rebuilds it from "" on every call.
     */
    private String              _document;

    private CATSession          _session         = null;

    public SynchronizeServiceR17() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanvebex.catjsystem.CATServlet#request(java.lang.String,
     * com.lanvebex.catjsystem.CATSession,
     * com.lanvebex.catjsystem.CATServletRequest)
     */
    public void request(String id, CATSession session, CATServletRequest request) throws IOException {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "SynchronizeServiceR17::onCreate()");

        // Get token.
        _token = ((ENOVILogonToken) session.getProperty("EV5.LogonToken"));
        _session = session;
        // Without a token the request ends with 403 before any input is read or any command is
        // created.
        if (_token == null) {
            // 403 Forbidden
            request.sendError(403);
            return;
        }

        Writer out = new OutputStreamWriter(request.getOutput(), "UTF8");
        // Reset so that data from an earlier request on this servlet does not carry into this one.
        _document = "";
        String szData = processInput(request);
        // An empty or unreadable body leaves the document as "", so the command still runs with an
        // empty uuidList; a body line "u1;u2" gives "R17;u1;u2".
        if (szData != null && szData.length() >0) {
            System.out.println("Using HTTP-POST input");
            // HTTP-POST parameters
            _document = _document + "R17;";
            _document = _document + szData;
        }

        String excmsg = execute();

        // need to get the bytes with UTF8
        int len = excmsg.getBytes("UTF8").length;
        // The length is counted in UTF-8 bytes, not characters, because out encodes as UTF-8: "é"
        // is one char but two bytes.
        request.setContentLength(len);

        StreamResult(excmsg, out);
        out.flush();
        eTrace.endMethod();
    }

    public String execute() {
        // Start trace.
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "SynchronizeServiceR17::execute()");

        // Create command object.
        ENOVIClientCommand eCommand = ENOVCommandFactory.createClientCommand(
                _command, _token);

        // Set command parameters.
        eCommand.setParameter("uuidList", _document);

        // Execute command.
        boolean success = eCommand.execute();
 
        String szReturn = processResults(success, eCommand);

        eTrace.endMethod();
        return szReturn;
    }

    /**
     * Reads only the first line, as UTF-8, and ignores any further lines. Returns null when the
     * stream is empty or reading fails; the failure is traced, not thrown.
     */
    private String processInput(CATServletRequest request)
    // reads the first line of the input stream and returns it
    {
        WSTrace tFunctionTrace = WSTraceMgr.startMethod("SynchronizeServiceR17",
                "SynchronizeServiceR17::processInput()");
        String szData = null;
        long start = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Input = "+start);

        try {
            InputStreamReader readit = new InputStreamReader(request.getInput(), "UTF8");
            BufferedReader buff = new BufferedReader(readit);
            String readLine = buff.readLine();
            tFunctionTrace.println("Here is the input string read from the servlet request:"
                    + readLine);
            szData = readLine;
        } catch (IOException i) {
            tFunctionTrace.println("ERROR: IOException while reading input stream!");
        } finally {
            tFunctionTrace.endMethod();
        }

        long end = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Input = "+end);
        

        return szData;
    }

  public String processResults(boolean bSoapResult, ENOVIClientCommand clientCmd) {
    WSTrace tFTrace = WSTraceMgr.startMethod("ImmersiveLCAServer",
                                  "SynchronizeServiceR17::processResults()");

    tFTrace.println("Command returned " + bSoapResult);
    String result = null;
    // On failure the text comes from ImmersiveServices instead of the command's "result" string.
    if (!bSoapResult) {
      result = ImmersiveServices.processResultsForError(bSoapResult, clientCmd);
    } else {
      result = clientCmd.getStringResult("result");
    }
    System.out.println("Result csv:"+result);
    tFTrace.endMethod();
    return(result);

  }

  void StreamResult(String xml, Writer out) throws IOException {
    WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
        "SynchronizeServiceR17::StreamResult()");

    // Null or empty results write nothing, and flushing is left to request.
    if (xml != null && xml.length() > 0)
      out.write(xml);

    eTrace.endMethod();
    return;
  }
}
