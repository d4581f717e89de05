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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Servlet that runs the VPMNAV_GetActionMods command with two ids taken from one posted line, and
 * writes the command's string result back as UTF-8.
 */
public class GetActionModsService extends CATServlet
{

	protected static final String TRACE_NAME       = "ImmersiveLCAServer";

	/**
	 * master token with which to instantiate the command and all calls back to the server
	 */
	private ENOVILogonToken        _token;
	/**
	 * _token, _session and _msgCatalog are reassigned on every request, and execute() and
	 * SendError() read them, so request() must set them before calling either.
	 */
	private CATSession             _session = null;
	
	/**
	 * command name
	 */
	private static final String	   CMD            = "VPMNAV_GetActionMods" ;
	private CATMessageCatalog      _msgCatalog 	  = null ;

	  /**
	   * This is the entry point by which a servlet is invoked by the webdispatcher.
	   * @param servletName  the name of the servlet to be invoked
	   * @param session the user session
	   * @param request the servlet request
	   * @exception IOException if unable to read from or write to the streams.
	   */
	  public void request( String servletName,
	                       CATSession session,
	                       CATServletRequest request  ) throws IOException
	  {
		// The finally block ends this trace on every path, including the early returns after
		// sendError.
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::request()" );

          try
          { 
                // Retrieve Authentication Token from CATSession
                _token = (ENOVILogonToken)session.getProperty( "EV5.LogonToken" );
                
                // _session has to be stored before the catalog is built, because the catalog takes
                // its environment.
                _session = session;
        
                // message catalog
                _msgCatalog = new CATMessageCatalog(_session.getEnv(),Locale.getDefault().getLanguage());
                
                // A missing token gets a 403 with no body.
                if ( _token == null )
                {
                   // no logon token: forbidden
                
                   request.sendError( 403 );
			 
                   return; 
                }

			  //get input from request into an array of strings.
			  String[] input = parseInput(getInput(request));
   	 
              // Exactly two tokens are required. StringTokenizer drops empty tokens, so "a", char
              // 17, char 17, "b" still counts as two. A null first line makes parseInput throw
              // NullPointerException, which ends in SendError.
              if (input.length != 2){
                   trace.println("ERROR: GetActionmodsService did not get two required uuids.");
			 	   request.sendError( 500 );
				   return;
              }
      
               Writer out = new OutputStreamWriter(request.getOutput(),"UTF8");

               // execute() throws when the command fails with no error text. The catch below then
               // sends the catalog error body instead.
               String result = execute(input);

               System.out.println( "Boooya 2!" );
			 
               // The content length is the UTF-8 byte count, not the character count ("é" is 1
               // char but 2 bytes). It is set before any body is written.
               request.setContentLength(result.getBytes("UTF8").length);
 
               StreamResult(result, out);
               out.flush();
           }
           
           catch ( Exception e )
           {
				   //send error
				    SendError(request);
                    
                    return;
           }
	 	  finally
	 	  {
	 		  trace.endMethod();
	 	  }

	  }
		
  
		/**
	   * private method to send error to the request if
	   * cant do the actual processing
	   * @param request the servlet request
	   */
		private void SendError(CATServletRequest request)
		{
				WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::getInput()" );

		    	try
			{
		    	Writer out = new OutputStreamWriter(request.getOutput(),"UTF8");
		    	// This uses the _msgCatalog built earlier in request(), with key
		    	// ErrorGetActionMods under TRACE_NAME.
		    	String errorResult = ImmersiveServices.getErrorMessageXML(new String[]{_msgCatalog.get(TRACE_NAME,"ErrorGetActionMods")});
		    	
			request.setContentLength(errorResult.getBytes("UTF8").length);
		    	
			StreamResult(errorResult,out);
		    	out.flush();
			} 
			catch (IOException e)
			{
		    	// Only IOException is absorbed here. Other exceptions leave request().
		    	trace.println("Encounter IOException trying to stream error message.");
			}   
		    	finally
			{
		    	trace.endMethod();
			}
		    	return;
		}
		
	  
	  /**
	   * private method to read from the request, if any data has been posted.
	   * @param request ServletRequest object
	   * @return String input
	   * @exception IOException */
	  private String getInput( CATServletRequest request ) 
	    throws IOException
	  {
            // Only the first line of the body is read and the rest is ignored. An empty body
            // returns null. IOException is logged and rethrown.
            WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::getInput()" );

	    String input = null;
	    BufferedReader br         = null;
	    InputStream    inputPort  = null;
	    InputStreamReader reader;
            
	    try{
	        inputPort = request.getInput();

	        reader = new InputStreamReader(inputPort, "UTF8");

                br = new BufferedReader(reader);
	              
		input = br.readLine();
                trace.println( "Input request: " + input);
	    }
	    catch (IOException e)
	    {   trace.println( "ERROR: IOException while reading input stream!");
                throw e;
		
	    }
	    finally
	    {
	        trace.endMethod();
	    }
	    return input;
	  }

	/**
	 * Splits on char 17. Empty tokens never appear, and a null input throws NullPointerException.
	 */
	private String[] parseInput(String input)
	{
		WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::processInput()" );

		//parameters are separated by character 17
		Vector paramVector = new Vector(2);
		StringTokenizer stParams = new StringTokenizer(input, String.valueOf((char)17));

		while (stParams.hasMoreTokens()) 
		{
			String param = stParams.nextToken();

			trace.println("Input param: " + param);

			paramVector.addElement(param);
		}
		trace.endMethod();
		String[]  inputParams = new String[paramVector.size()];
		inputParams = (String[])paramVector.toArray(inputParams);
		
		return inputParams;
	}

      /**
       * Execute the command with the action and process uuids
       * taken from the input array.
       *
       * @return the execution results
       */
      public String execute( String [] inputArray ) throws Exception
      {
    	  WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::execute()" );
    	  
    	  String              result     = "";
          ENOVIClientCommand  command    = null;
          boolean             success    = true;

          try
          {
      
    		  //create the command
        	  command = ENOVCommandFactory.createClientCommand( CMD, _token);

			  // set the parameters
			  command.setParameter("action", inputArray[0]);
			  command.setParameter("prc", inputArray[1]);

        // execute the command
        success = command.execute();
         
			  // On failure the error text itself becomes the response body. Empty error text is
			  // turned into an exception so the caller sends the catalog message.
			  if ( !success )
			  {
				  result = ImmersiveServices.processResultsForError(success, command);

				  if (result.length() <= 0)
				      throw new Exception();
			  }
			  else
			  {
                		// On success the "result" string is returned untranslated.
                		result = command.getStringResult("result");
			  }

    	  } // end try

          catch ( Exception e )
          {
        	  throw e;
          }
          finally
          {
        	  trace.endMethod();
          }
          return result;
      } // end execute method

		/**
		 * Null or empty text writes nothing. The caller has already set a content length of 0 for
		 * that case.
		 */
		void StreamResult(String resultString, Writer out) throws IOException
		{
	    	WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetActionModsService::StreamResult()" );

		    	if (resultString != null && resultString.length() > 0)
			{
             		out.write(resultString);
			}

	    	trace.endMethod();
		}

}
