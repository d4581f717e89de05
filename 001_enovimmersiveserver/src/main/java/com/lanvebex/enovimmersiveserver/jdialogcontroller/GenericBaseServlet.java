package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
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
 * Base for servlets that answer with the string returned by execute(). Subclasses provide
 * processInput() and execute(). ClassName is static, so every subclass shares one value; _command
 * is the servlet's own. A servlet serves one request at a time, since the token and document are
 * fields of the one instance.
 */
public abstract class GenericBaseServlet extends CATServlet {
    private CATSession _session = null;
    protected static String ClassName;

    protected static final String TRACE_NAME = "ImmersiveLCAServer";
    protected                      String _command;
    protected ENOVILogonToken      _token;
    protected String        _document;

    /**
     * Answers 403 when there is no logon token. The document is the path info minus its first
     * character, or else the first line of the POST body. When both are empty, _document is empty.
     * execute() must not return null, because its byte length is taken.
     */
    public synchronized void processRequest(String iPathInfo, CATSession i_caSession, CATServletRequest request) throws IOException {
        WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::onCreate()");

        _token  = (ENOVILogonToken)i_caSession.getProperty("EV5.LogonToken");
        _session = i_caSession;
       
        if(_token == null) {
            request.sendError(403);
            return;
        }

        _token.getLocale();
        Writer output = new OutputStreamWriter(request.getOutput(), "UTF8");


        System.out.println("iPathInfo= " + iPathInfo);

        if (iPathInfo != null && iPathInfo.length() > 0) {
            // Drops the leading path separator, so "/abc" becomes "abc".
            _document = iPathInfo.substring(1);
        } else {
            //Get Post data
            String iInput = processInput(request);
            if(iInput != null && iInput.length() > 0) {
                _document = iInput;
            } else {
                _document = "";
            }
        }
        processInput();

        String result = execute();
        request.setContentLength(result.getBytes("UTF8").length);
        StreamResult(result, output);
        output.flush();
        TRACE.endMethod();
    } // END of processRequest
    
        

    /**
     * Only the first line of the body is read. Returns null on an IOException or an empty body.
     */
    private String processInput(CATServletRequest request) {

        WSTrace TRACE = WSTraceMgr.startMethod(ClassName, ClassName + "::processInput()");

        BufferedReader reader = null;
        String inStr = null;
        long mem = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Input = " + mem);

        try {
            reader = new BufferedReader(new InputStreamReader(request.getInput(), "UTF8"));
            inStr = reader.readLine();
            TRACE.println ("Here is the input string read from the servlet request:" + inStr);
        } catch ( IOException e ) {
            TRACE.println("ERROR: IOException while reading input stream!");
        } finally {
            TRACE.endMethod();
        }
        long mem2 = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Input = " + mem2);

        return inStr;
    }

    abstract void processInput();
    abstract String execute();

    /**
     * On failure, returns the error XML built by ImmersiveServices; on success, returns the string
     * result named i_Param.
     */
    public String processResults(boolean iResult, ENOVIClientCommand i_Command, String i_Param) {
        WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processResults()");
        String xmlStr = "";

        TRACE.println ("Command returned " + iResult);
        if (! iResult) {
            xmlStr = ImmersiveServices.processResultsForError(iResult, i_Command);
        }
        else {
            xmlStr = i_Command.getStringResult(i_Param);
        }
        System.out.println("Result csv:" + xmlStr);

        TRACE.endMethod();

        return xmlStr;
    } // END of processResults

    /**
     * Writes nothing for null or empty text and does not flush.
     */
    void StreamResult(String i_strResultXML, Writer os)
    throws IOException {

        WSTrace TRACE = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");
        if (i_strResultXML != null && i_strResultXML.length() > 0) {
            os.write(i_strResultXML);
        }
        TRACE.endMethod();
    } // END of StreamResults
 } // END of class
