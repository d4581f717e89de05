package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVNoSuchDefinitionException;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Servlet that reports the server memory size.
 */
public class MemorySize extends CATServlet
   {
   // Members

   protected static final String ClassName = "MemorySize";
   /**
    * Name of the server command that reports the memory size.
    */
   protected static final String _command = "ServerMemSize";
   protected Hashtable _parameters;
   protected CATDialog _dialog;
   private ENOVILogonToken _token;
   private String _document;

   private  com.lanvebex.catjsystem.CATSession _session = null;
   int ExpandAfterRefresh = 0;
   // Parameters

	private Vector 	  _uuidVector = null;
	private String [] _uuids;

	//  In the request method, we start the method runtime trace, then
	//  do a quick check for a valid token. If not found send a
	//  HttpServletResponse.SC_FORBIDDEN back to the caller. We process
	//  the input and write the output to the request.
	//     
	 
	public void request (String iPathInfo, 
						 CATSession			iSession, 
						 CATServletRequest	iRequest) 
					throws IOException
	{ 
		System.out.println("-GJI:MemorySize - request");
		WSTrace mt = WSTraceMgr.startMethod("MemorySize", "MemorySize::onCreate()");

		_token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
		// freeMemory is the free heap of this JVM in bytes. It is logged before and after the
		// request and is separate from the server value returned to the client.
		long memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Request = " + memSize);

		_session = iSession;
		if( _token == null )
		{
			iRequest.sendError(403);
			return;
		}
		// The output is written as UTF-8.
		Writer out = new OutputStreamWriter(iRequest.getOutput(), "UTF8");
		// If the path info data is unavailable, then fall back to the
		// processInput method.
	      
		if ((iPathInfo != null) && (iPathInfo.length() > 0))
		{
			// Path info starts with a slash, so "/abc" becomes "abc" and "/" becomes "".
			_document = iPathInfo.substring(1);  // Skip slash          
		}
		else
		{
			mt.println("iPathInfo was null or empty, trying to read from post data...");          
			// processInput always returns null, so this branch leaves the document null.
			_document = processInput(iRequest);
		}

		// Run the command.
		// execute dereferences the token, so it must run only after the null check above.
		String output = execute();
   	
		// Content length is the size of the UTF-8 encoded output.
		iRequest.setContentLength(output.getBytes("UTF8").length);
  
		// Stream the output of the process to the server 
		StreamResult(output,out);
		
		// Write out the result to web server
		out.flush();
   		mt.endMethod();
		memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Request = " + memSize);

		mt.endMethod();

	} // request

	// There is no input to read; always returns null.
	private String processInput(CATServletRequest iRequest){
		WSTrace mt = WSTraceMgr.startMethod("MemorySize", "MemorySize::processInput()");
		System.out.println("There is no input for getting server memory size.");
		return null;           
	}

	// Runs the server memory size command.
	public String execute()
	{
		WSTrace mt = WSTraceMgr.startMethod("MemorySize",  
								 "MemorySize::execute()"); 
								 
		long memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of Execute = " + memSize);


		ENOVIAppCommand cmd = ENOVAppCommandFactory.createCommand( _command, _token.getSessionToken());

		long startTime = 0;
		long endTime = 0;
		// Timing is taken only when tracing is on. startTime is moved to endTime so the second
		// figure covers processResults alone.
		if(mt.isEnabled()){
			startTime = System.currentTimeMillis();
		}
		 
		boolean wscom = cmd.execute();
		
		if(mt.isEnabled()){
			endTime = System.currentTimeMillis();
			mt.println("-------- Elapsed time for server cmd execution = " + (endTime-startTime) + " ms.");
			startTime = endTime;
		} 
		
		String output = processResults(wscom,cmd);

		if(mt.isEnabled()){
			endTime = System.currentTimeMillis();
			mt.println("-------- Elapsed time for processing results = " + (endTime-startTime) + " ms.");
		}

   		mt.endMethod();
		memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of Execute = " + memSize);
		return output;
	}

	public String processResults(boolean wscom, ENOVIAppCommand cmd)
	{         
		WSTrace mt = WSTraceMgr.startMethod("MemorySize", "MemorySize::processResults()");   
		mt.println("Command returned " + wscom);
		long memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startProcessResults = " + memSize);

		int memSizeInt = 0;
		try {
			// If the command has no "MemorySize" result, the value stays 0 and the client receives
			// "0".
			memSizeInt = cmd.getIntResult("MemorySize");
		} catch (ENOVNoSuchDefinitionException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		System.out.println("Server memory size = " + memSizeInt);
		memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of ProcessResults = " + memSize);
		mt.endMethod();
		// The reply is the decimal text of the int and is never empty. Example: 512 gives "512",
		// which is a content length of 3.
		Integer sizeInt = new Integer(memSizeInt);
		String memSizeStr = sizeInt.toString();
		System.out.println("String form of memory is: " + memSizeStr);
		return memSizeStr;
	}
	
	public void StreamResult(String iOpResult, Writer out) 
					throws IOException
	{
        WSTrace mt = WSTraceMgr.startMethod("MemorySize", "MemorySize::StreamResult()");
		long memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startStreamResult = " + memSize);

		// Send to the client
		if ((iOpResult != null) && (iOpResult.length() > 0)) 
		{
			out.write(iOpResult);
		}
		memSize = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of StreamResult = " + memSize);

		mt.endMethod();
	} //StreamResult

}
