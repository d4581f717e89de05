package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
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

public class GetSpecificationsService extends CATServlet {
    
   protected	    static final String  ClassName	    =  "GetSpecificationsService";
   protected	    static final String  TRACE_NAME	    =  "ImmersiveLCAServer";
   private          ENOVILogonToken _token;    
   
   protected        String                 _document;	    // raw input line read from the request	/////
      protected     String[]               _inputParams        = null;

   
   /**
    * Handles each incoming web services request.
    * @param iPath The partial URL path to the service (from the host)
    * @param iSession The session associated with the service
    * @param iRequest The request associated with the service
    */
   public void request( String iPath, CATSession iSession, CATServletRequest iRequest ) throws IOException
   {
       
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME, "GetSpecificationsService" + "::onCreate()");
           
       // find the logon token first
       _token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
       
       // check to see that we're still logged on...
       if(_token == null)
       {
           iRequest.sendError( 403 );
           return;
       }
       
       //Read in values from iRequest
       _document = processInput( iRequest );
        
        //Parse the input
       parseInput();
        
       //Make sure there are the expected number of input arguments...
       if( _inputParams.length < 2 )
       {
           iRequest.sendError(403);
           return;
       }

       String outResult = "";
       String[]       result;
       if( _inputParams.length == 2 )
       {
           result = getSpecifications( _token, UUIDToBytes(_inputParams[0]), _inputParams[1] );
       }
       else
       {
           result = getSpecifications( _token, _inputParams );
       }
       
        ///// concatenating the results
       if( result != null )
       {
           for(int i=0;i<result.length;i++)
           {
               outResult = outResult + result[i];
               outResult = outResult + String.valueOf( (char) 17 );
           }
       }

       ////// Set the results.	//////
       Writer writer = new OutputStreamWriter(iRequest.getOutput(), "UTF8");
       
       // This sets the length property of the header so that you do not see the
       // Transfer-Encoding: chunked property when using the web form or a browser
       iRequest.setContentLength(outResult.getBytes("UTF8").length);
       
       // Output the string
       StreamResult(outResult, writer );
       writer.flush();
       
       // Done.
       trace.endMethod();
       
    }
   
   /**
    * Generalized service method to read in input values from the client
    * @param iRequest The request holding incoming values
    * @return The first line of the input, or null on error
    */
   protected String processInput( CATServletRequest iRequest )
   {
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( "GetSpecificationsService", "GetSpecificationsService" + "::processInput()");
    
       String               aString                 = null;
       InputStreamReader    inputStreamReader       = null;
       BufferedReader       inputReader             = null;
     
       try
       {
           
           //Read in the input.
           inputStreamReader   = new InputStreamReader( iRequest.getInput(), "UTF8" );
           inputReader         = new BufferedReader( inputStreamReader );
           aString             = inputReader.readLine();
           
           trace.println("Here is the input string read from the servlet request:" + aString );
           
           
       }
       catch( IOException ioException )
       {
           trace.println("ERROR: IOException while reading input stream!" );
       }
       finally
       {
           trace.endMethod();
               
       }
        
       return aString;
    }
    
      /**
    * Parse the raw input from the client into individual chunks of data
    */
   protected void parseInput()
   {
       WSTrace               trace           = WSTraceMgr.startMethod( TRACE_NAME,  "TransferService" + "::processInput()");
       Vector                inputVect       = new Vector( 5 );
       StringTokenizer       sbuidParser;
       String                tmpStr;
       
       // Parse the objects out.
       sbuidParser = new StringTokenizer( _document, String.valueOf( (char)17 ) );
       
       while ( sbuidParser.hasMoreTokens() )
       {
           tmpStr       =   sbuidParser.nextToken();
           System.out.println("Input param: " + tmpStr);
           
           inputVect.addElement( tmpStr );
       }
     
       sbuidParser  =   null;
       _inputParams = ( String[] ) inputVect.toArray( new String[inputVect.size()] );
  
       
       trace.endMethod();
       
   }
   
   protected byte[] UUIDToBytes( String iUUIDString )
   {
       byte[]   results = null;
       
       // Convert it from a string of char array sets into a byte array.
       char[]    chars = iUUIDString.toCharArray();
       int       len = chars.length / 2;
       
       results = new byte [len];
       
       int j = 0;
       for(int i=0;i<len;i++)
       {                                                                                
           j = i*2;
           results[i] = (Integer.valueOf(new String ("" + chars[j] + chars[j+1]), 16).byteValue());
       }
       return results;
   }
    
    
   /**
    * Generalized service method to write data back onto the stream
    * @param iString The string that will be written out to the stream
    * @param iWriter The writer object associated with the stream
    */
   protected void StreamResult( String iString, Writer iWriter ) throws IOException
   {
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME,   "GetSpecificationsService" + "::StreamResult()");
       
       // Check to see if we have any components to write
       if( iString != null && iString.length() > 0)
       {
           // Write into the stream
           iWriter.write( iString );
       }
       
       trace.endMethod();
           
       
   }
   
   /////// Runs LCANAV_GetSpecificationsCmd for a context given as UUID bytes and a where clause	///////
   public String[] getSpecifications(ENOVILogonToken token, byte[] iContextId, String iWhereClause )
   {
      WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME, "GetConfigDomainsService" + "::getSpecifications");
       
      String   retResults[]           = null;
        
      try{
          
          // Create the specifications command
          ENOVIClientCommand 	command 	= ENOVCommandFactory.createClientCommand("LCANAV_GetSpecificationsCmd",_token);
          
          String sqlWhereClause = iWhereClause.replace('*', '%');
          
          // Set the input and output parameters.
          
          command.setParameter( "Param0", iContextId );
          command.setParameter( "Param1", sqlWhereClause );

          boolean        exec        =   command.execute();
          
          trace.println( "Command -GetSpecificationsCmd- execution result = " + exec );
          
          
          if (exec)
          {

              retResults = command.getStringResults("result");
              trace.println( "retObjects = " + retResults );
              
              // what about the result?
              if(retResults == null || retResults.length < 1)
              {
                  trace.println( "No results from GetSpecificationsCmd command" );
                  
              }
              
          }
          
          return retResults;

      }
      finally
      {
          trace.endMethod();
      }
      
  }
   

   /////// Runs LCANAV_GetSpecificationsCmd for context UUID strings; the last element is the where clause	///////
   public String[] getSpecifications(ENOVILogonToken token, String iInputParams[] )
   {
      WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME, "GetConfigDomainsService" + "::getSpecifications");
       
      String   retResults[]           = null;
      String[] contextObjs = new String [ iInputParams.length - 1];
      String   whereClause;
      
      System.arraycopy( iInputParams, 0, contextObjs, 0, iInputParams.length - 1 );
      whereClause = iInputParams[iInputParams.length - 1];
             
      try{
          
          // Create the specifications command
          ENOVIClientCommand 	command 	= ENOVCommandFactory.createClientCommand("LCANAV_GetSpecificationsCmd",_token);
          
          String sqlWhereClause = whereClause.replace('*', '%');
          
          // Set the input and output parameters.
          
          command.setUUIDParameter( "Param0", contextObjs );
          command.setParameter( "Param1", sqlWhereClause );

          boolean        exec        =   command.execute();
          
          trace.println( "Command -GetSpecificationsCmd- execution result = " + exec );
          
          
          if (exec)
          {

              retResults = command.getStringResults("result");
              trace.println( "retObjects = " + retResults );
              
              // what about the result?
              if(retResults == null || retResults.length < 1)
              {
                  trace.println( "No results from GetSpecificationsCmd command" );
                  
              }
              
          }
          
          return retResults;

      }
      finally
      {
          trace.endMethod();
      }
      
  }
}
