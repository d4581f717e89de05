package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovia.pubsub.catlet.model.VPMPubSubModel;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.util.AppliOctetSeq;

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
 * retrieve filtered subscriptions from the server.
 * 
 */

public class IDSubscriptionController extends CATServlet
{
    protected static  final String              ClassName      = "GetSubscriptions";
    protected static  final String              TRACE_NAME     = "ImmersiveLCAServer";
    protected ENOVILogonToken _token;
    private CATMessageCatalog 		_msgCatalog;
	private Locale          		locale;
    private String who = "";
    private String typ = "";
    private String evt = "";
    
    /**
	 * A servlet string identifying the document. In the simplest implementation,
	 * the name of the document identifies the document in the context of the
	 * controller connection.
	 */  
    private String _document;
    
    /**
	* Input string containing input Parameters 
	*/
    protected String _inputParam = null;
    protected String [] _inputParams  = null;
    private   CATSession        _session    = null;
	
    
	/* 
	 * As in servlets, request receives the requests from the client
	 * servletName identifies the servlet ID
	 * session is the storage space for the servlet
	 * request contains the client request
	 */
    @SuppressWarnings("deprecation")						 
	public synchronized void request(String servletName,
        				CATSession session,
        				CATServletRequest request)
        throws IOException
    {      
		// Flow: check the token, read one input line, split it into fields, query subscriptions,
		// then write the joined records as UTF-8.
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
			// Returns before any input is read or any body is written, so a request without a
			// logon token gets only the 403.
			return ;
		}		
		
		//getting the output stream
        outputStream = new OutputStreamWriter(request.getOutput(), "UTF8");
				
		//retrieving the document (input string passed as arguments)
		_document = processInput(request);
		
		//parsing the input string corresponding to the document 
		parseInput();
		
		//executing the command
		String [] result = execute();
		
		String resultString = "";
		for (int i=0;i<result.length;i++)
		{
			resultString +=result[i];
			String sep = String.valueOf((char)17);
			resultString += sep;			
		}
		
		// Write the result back to the OutputStreamWriter.
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(request.getOutput(), "UTF8");
		// The length counts UTF-8 bytes, not characters, so it matches what the UTF-8 writer
		// emits. For example, "é" is one char but two bytes.
		request.setContentLength(resultString.getBytes("UTF8").length);
		StreamResult(resultString, outputStreamWriter);
		
		// The writer buffers its encoded output, so without this flush the body may never reach
		// the request output.
		outputStreamWriter.flush();
		trace.endMethod();
    }

	/** 
   	 * Executes the actual command
   	 */

	public String[] execute() 
	{    
	    
    	WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");
		// At least three tokens are required, or an ArrayIndexOutOfBoundsException is thrown. Only
		// the first three are used.
		
		who = _inputParams[0];
		typ = _inputParams[1];
		evt = _inputParams[2];
		
		// The literal placeholders "TYPE" and "EVENT" (exact, case-sensitive match) mean "no
		// filter" and are replaced by an empty string. The first field has no placeholder.
		int typ_compar = typ.compareTo("TYPE");
		int evt_compar = evt.compareTo("EVENT");
		
		if (typ_compar==0)
		{
			typ = "";
		}
		if (evt_compar==0)
		{
			evt = "";
		}
		SubscriptionDetails[] subscriptionDetails = VPMPubSubModel.getAllFiltSubscriptions(who,typ, evt, _token.getSessionToken());
		
		
		int dimen = subscriptionDetails.length;
		// One string per subscription, in the same order. With no subscriptions the array is empty
		// and the response body is empty.
		String[] subscriptions = new String[dimen];
		StringBuffer buffer = new StringBuffer();
    	//build the result
    	int fieldSeparator = 18;//S3
		int recordSeparator = 17;//S2
		for( int i = 0; i < subscriptionDetails.length; i++)
		{
			System.out.println(subscriptionDetails[i].toString());
			
			buffer.append((char)recordSeparator);
			
			buffer.append(subscriptionDetails[i].eventName);
			buffer.append((char)fieldSeparator);
			
			buffer.append(subscriptionDetails[i].publisherType);
			buffer.append((char)fieldSeparator);
			
			buffer.append(subscriptionDetails[i].publisherNickname);
			buffer.append((char)fieldSeparator);
			
			buffer.append(AppliOctetSeq.toHexString(subscriptionDetails[i].publisherID));
			
		
			
			subscriptions[i] = buffer.toString();
			// Clearing the buffer keeps each record to its own fields instead of accumulating
			// earlier ones.
			buffer.delete(0, buffer.length());
		}
    	
    	return subscriptions;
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
		String                   buffer        = null;
		
		try
		{
			// Only the first line is read and its terminator is stripped. The result is null at
			// end of stream or after an IOException.
			InputStreamReader in = new InputStreamReader(request.getInput(), "UTF8");
			BufferedReader reader = new BufferedReader(in);
			buffer = reader.readLine();
			
			trace.println("Here is the input string read from the servlet request:" + buffer);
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
		WSTrace 	trace    	 = WSTraceMgr.startMethod(TRACE_NAME, "TransferService::processInput()");
		Vector  	inputParams  = new Vector(3);
				
		_inputParam = _document;
		//separator for input parameters
		String splitter = String.valueOf((char)18);//S3
		//Splitting on the basic of splitter set above.
		StringTokenizer inputStrTokenizer = new StringTokenizer( _document, splitter);
		
		while(inputStrTokenizer.hasMoreTokens())
		{
 			inputParams.addElement(inputStrTokenizer.nextToken());	
		}
		// Convert the vector into a string array for easier processing.
		_inputParams = (String[]) inputParams.toArray(new String[inputParams.size()]);                    
		trace.endMethod();
    }
    
    /**
     * The resultString string is written to the servlet output stream.
     */
    protected void StreamResult(String string, Writer writer)
    throws IOException
	{
         WSTrace         trace         = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");
         
         // Null or empty input writes nothing, which matches a content length of 0.
         if (string != null && string.length() > 0 )
         {
         	writer.write(string);
      
         }
         
         trace.endMethod();
    }
}
