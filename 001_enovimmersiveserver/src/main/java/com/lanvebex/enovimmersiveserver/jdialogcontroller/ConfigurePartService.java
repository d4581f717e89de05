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
import java.util.StringTokenizer;
import java.util.Vector;

/*
* class  ConfigurePartService
* applies configuratio to  part.
*/
public class ConfigurePartService extends CATServlet  
{

 	/** Document to be operated on if we need to be redirected. */
    private String _document;

    /** Parameters passed by client when requesting this servlet */
    protected String[] _inputParams = null;

    /** The handlt to the CATSession passed to request */
     private CATSession _session = null;

	/** Tracing contants. */
	protected static final String ClassName = "ConfigurePartService";

	/** Contst to be used by traceMgr */
    protected static final String TRACE_NAME = "ImmersiveLCAServer";
 
 	/** The command to be executed by dispatcher. */
	protected static final String _command = "VPMNAV_ConfigurePartsCmd";

    /** The token for session. */
	private ENOVILogonToken _token;

   public synchronized void request(String inputString, CATSession httpSession, CATServletRequest httpRequest) throws IOException
	{
		WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::request()");
		_token = (ENOVILogonToken) (httpSession.getProperty("EV5.LogonToken"));
		_session = httpSession;
    	// Without a logon token in the session, the response is a 403 and nothing is read or
    	// written.
    	if(_token == null)
    	{
    		httpRequest.sendError(403);
    		return;
    	}

    	// Instantiate a writer for the output stream
    	Writer	writer	= new OutputStreamWriter(httpRequest.getOutput(), "UTF8");
    	System.out.println("about to processInput");
		_document = processInput(httpRequest);
		parseInput();
		String result = execute();
		// The length is counted in UTF-8 bytes, the same encoding the writer uses, so non-ASCII
		// text is measured correctly. For example, "é" counts as 2 bytes, not 1 character.
		httpRequest.setContentLength(result.getBytes("UTF8").length);
    	StreamResult(result,writer);
    	writer.flush();
		methodTrace.endMethod();
    }

	public String execute() 
	{
		WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");
		ENOVIClientCommand cmdEngine = ENOVCommandFactory.createClientCommand(_command, _token);
		cmdEngine.setParameter("uuids", getUUIDs());
		boolean rc = cmdEngine.execute();
	    return processResults(rc, cmdEngine);
	}


	private String processInput(CATServletRequest httpRequest)
	{
		WSTrace methodTrace = WSTraceMgr.startMethod("ConfigurePartService", "ConfigurePartService::processInput()");
	    String document=null;
		try
		{
	        InputStreamReader inStream = new InputStreamReader(httpRequest.getInput(), "UTF8");
	        BufferedReader bufReader = new BufferedReader(inStream);
	        // Only the first line of the request body is read. An IOException leaves document
	        // null.
	        document = bufReader.readLine();
	        methodTrace.println("Here is the input string read from the servlet request:"+document);
		}
		catch(IOException ioEx)
		{
		     methodTrace.println("ERROR: IOException while reading input stream!");
		}
	finally	{
		methodTrace.endMethod();
	}
	return document;
   }

     /** 
	 * Coverts data in the document attribute into arguments in the
	 * Vector of arguments.  See processInput() and getUUIDs() below
	 * to know what goes in the document form request
	 * 
	 */
    protected void parseInput() 
    {
		WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME, "TransferService::processInput()");
	    StringTokenizer token = null;
	    Vector args = new Vector(5);
		token = new StringTokenizer(_document == null ? "" : _document,String.valueOf('\u0011'));
		String value = null;
		while(token.hasMoreTokens())
		{
		    value = token.nextToken();
		    System.out.println("Input param: "+value);
		    args.addElement(value);
    	}
    	token = null;
    	_inputParams = new String[args.size()];
    	args.toArray(_inputParams);
	    args = null;
	    methodTrace.endMethod();
    }

    /**
     * Joins the input parameters into a uuid string, each followed by ;
     */
    private String getUUIDs()
    {
		WSTrace methodTrace = WSTraceMgr.startMethod("ConfigurePartService", "ConfigurePartService::getUUIDs()");
   		// Each uuid is followed by ';', so {"a","b"} becomes "a;b;" and an empty parameter list
   		// becomes "".
   		StringBuffer uuidArray = new StringBuffer("");
   		for(int i=0;i<_inputParams.length;i++)
   		{
	    	uuidArray.append(_inputParams[i]);
	    	uuidArray.append(";");
		}
		methodTrace.println ("Returning uuid string of "+uuidArray.toString());
 		methodTrace.endMethod();
		return uuidArray.toString();
	}


    /**
	 * processResults
	 * Produces the output string for the request by processing the result from the command
	 * Prior to calling this we have the identity of who for and logon info in the request.
     */
    public String processResults(boolean commandresult, ENOVIClientCommand genericCmd)
    {
		WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processResults()");
		/* get stringified output and send it back */
	    String document = "";
	    methodTrace.println ("Command returned "+ commandresult);
	    // On failure, the formatted error text is returned in place of the command result and goes
	    // out through the same response body.
	    if( !commandresult )   // command was not successful
	    {
	    	document = ImmersiveServices.processResultsForError(commandresult, genericCmd);
		}
		else
		{
		    document = genericCmd.getStringResult("result");
	    }
	    System.out.println("Result csv:"+document);
	    methodTrace.endMethod();
	    return document;
    }

    /**
     * Streams string to output
     */
    void StreamResult(String Result, Writer pWriter) throws IOException
    {
		WSTrace methodTrace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");
		// A null or empty result writes nothing to the stream.
		if ( Result != null && Result.length() > 0 )
			pWriter.write(Result);
		methodTrace.endMethod();
	}
}
