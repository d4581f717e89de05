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
 * Servlet service class that enables clients to
 * manage the affected objects of an action on the server.
 * 
 */

public class ManageAffectedObjectsService extends CATServlet
{
    protected static  final String              ClassName      = "ManageAffectedObjectsService";
    protected static  final String              _command        = "VPMNAV_ManageAffObjCmd";
    protected static  final String              TRACE_NAME     = "ImmersiveLCAServer";
    private ENOVILogonToken _token;
 

    private String _document;
    protected String [] _inputParams  = null;
    private   CATSession        _session    = null;
    private Locale          		locale;

    private String actUUID;
    private String mode;
    
    /* 
     * As in servlets, request receives the requests from the client
     * servletName identifies the servlet ID
     * session is the storage space for the servlet
     * request contains the client request
     */
    @SuppressWarnings("deprecation")						 
    public void request(String servletName,
        				CATSession session,
        				CATServletRequest request)
        throws IOException
    {      
        WSTrace 				trace 			= 	WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::request()");
        OutputStreamWriter 		outputStream 	= 	null;


        // Retrieve the logon token from the HttpSession.
        _token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");
        _session = session;		

        //checking the logon token
        //
        if (_token == null)
        {
            // If token does not exist, return an HTTP 403 (Forbidden) error.
            request.sendError(403);
            return ;
        }		

        //getting the output stream
        outputStream = new OutputStreamWriter(request.getOutput(), "UTF8");

        //retrieving the document (input string passed as arguments)
        trace.println("about to processInput");
        // Flow: check the token, read one ';'-separated line, set the command parameters, run the
        // command, then write the resulting text.
        _document = processInput(request);

        //parsing the input string corresponding to the document 
        parseInput();

        //executing the command
        String result = execute();

        // Write the result back to the OutputStreamWriter.
        request.setContentLength(result.getBytes("UTF8").length);
        // The content length was set from the UTF-8 byte count of this same string, which matches
        // what the UTF-8 writer emits.
        StreamResult(result, outputStream);

        // Without this flush, encoded bytes can remain in the writer's buffer.
        outputStream.flush();
        trace.endMethod();


    }

    /** 
     * Executes the actual command
     */

    public String execute() 
    {    
        WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");

        //create client command
        ENOVIClientCommand command = ENOVCommandFactory.createClientCommand(_command, _token);    	
        //actUUID is the first parameter, mode and type are the last two
        String actUUID = _inputParams[0];
        System.out.println("STB input " + _inputParams.length);
        // The token layout is actUUID, any number of affected UUIDs, then mode and type as the
        // last two. At least two tokens are needed, or a negative index throws. For example,
        // "A;U1;U2;M;T" gives actUUID A, mode M and type T.
        String mode = _inputParams[_inputParams.length-2];
        String type = _inputParams[_inputParams.length-1];
        System.out.println("STB actUUID = " + actUUID);
        System.out.println("STB mode = " + mode);
        command.setParameter("actUUID",actUUID);
        // The middle tokens become one parameter value; see getUUIDs.
        command.setParameter("affUUIDs",getUUIDs());
        command.setParameter("mode", mode);
        command.setParameter("type", type);
        return processResults(command.execute(), command);

    }

    // I n p u t

    /** 
     * Processes the HTTP request input
     * 
     * Reads the first line of the servlet input stream.
     * 
     * @param request  Servlet request
     * 
     * @return      first line of the HTTP stream, or null if it could not be read
     */

    private String processInput(CATServletRequest request)
    {
        WSTrace 			 trace = WSTraceMgr.startMethod(ClassName, ClassName + "::processInput()");
        String               buffer        = null;

        try
        {
            InputStreamReader in = new InputStreamReader(request.getInput(), "UTF8");
            BufferedReader reader = new BufferedReader(in);
            buffer = reader.readLine();

            System.out.println("Here is the input string read from the servlet request:" + buffer);
        }
        catch (IOException e) 
        {
            trace.println("ERROR: IOException while reading input stream!");
        }
        finally
        {
            trace.endMethod();
        }

        return buffer;    
    }

    /**
     *Separates the inputString into an array of strings.
     */
    protected void parseInput()
    {
        WSTrace 	trace    	 = WSTraceMgr.startMethod(TRACE_NAME, "ManageAffectedObjects::processInput()");
        // The input is split on ';', and empty tokens are skipped, so "A;;M;T" yields three tokens
        // and no affected UUIDs.
        Vector  	inputParams  = new Vector(5);


        //separator for input parameters
        String splitter = String.valueOf(";");
        //Splitting on the basic of splitter set above.
        StringTokenizer inputStrTokenizer = new StringTokenizer( _document, splitter);

        while(inputStrTokenizer.hasMoreTokens())
        {
            String nextToken = inputStrTokenizer.nextToken();
            System.out.println("Input param: " + nextToken);
            inputParams.addElement(nextToken);	
        }
        // Convert the vector into a string array for easier processing.
        _inputParams = (String[]) inputParams.toArray(new String[inputParams.size()]);                    
        trace.endMethod();
    }
    
    private String getUUIDs()
    {
        WSTrace 	trace    	=
            WSTraceMgr.startMethod(ClassName, ClassName + "::getUUIDs()");
        StringBuffer buffer = new StringBuffer("");
        // Indexes 1 to length-3 are the middle tokens, concatenated with no separator. For
        // example, U1 and U2 give "U1U2". With exactly three tokens the result is "".
        for (int i= 1;i< _inputParams.length-2; i++)
        {
            buffer.append(_inputParams[i]);
        }
        trace.println("Returning uuid string of " + buffer.toString());
        
        trace.endMethod();
        return buffer.toString();
    }

    /**
     * Checks the command execution result.
     */

    public String processResults(boolean commandResult, ENOVIClientCommand command)
    {

        WSTrace             trace       = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processResults()");
        String               csv        = "";
        System.out.println("Command returned " + commandResult);
        CATMessageCatalog                     msgCatalog;
        // The message language follows the JVM default locale, not the client's.
        msgCatalog =                           new CATMessageCatalog(CATSession.getCurrentSession().getEnv(), Locale.getDefault().getLanguage());


        String params[] = new String[1];
        // This generic message is prepared on every call but used only as the failure fallback.
        params[0] = msgCatalog.get("ActionServices", "AffGenError");

        trace.println("Command returned " + commandResult);
        
        if ( ! commandResult )
        {
            /*
             * Build a result string indicating a failure.
             */
              csv =ImmersiveServices.processResultsForError(commandResult, command);
              
              // If the error text is null or empty, the generic catalog message is wrapped
              // instead, so a failure never returns an empty body.
              if (( csv == null) || (csv.equals("")))
              {
                csv  = ImmersiveServices.getErrorMessageXML(params);
              }
              return csv;
         
        }
       
        System.out.println("Result csv:" + csv);
        trace.endMethod();

        return csv;
    }

    void StreamResult(String result, Writer outputStreamWriter)
        throws IOException
    {
        WSTrace         trace               = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");
        // Null or empty input writes nothing, which matches a content length of 0.
        if (result != null && result.length() > 0 )
        {
            outputStreamWriter.write(result);
        }

        trace.endMethod();
    }
	}
