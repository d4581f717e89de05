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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class GetRaisableEventsController extends CATServlet {

   protected           static final String  ClassName        =  "GetRaisableEvents";
   protected           static final String  TRACE_NAME       =  "ImmersiveLCAServer";
           
           protected   ENOVILogonToken      _token;
           private     CATMessageCatalog	_msgCatalog;
           private     Locale                    locale;
           
           private     String                who = "";
           private     String                typ = "";
           private     String                env = "";
           
           private     String         _document;		///< raw input line read from the request	/////
           protected   String         _inputParam         =   null;
           protected   String[]       _inputParams        =   null;
   
           private     CATSession     _session            =   null;

   /**
    * Handles each incoming web services request.
    * @param iPath The partial URL path to the service (from the host)
    * @param session The session associated with the service
    * @param iRequest The request associated with the service
    */
   public void request(String iPath, CATSession session, CATServletRequest iRequest ) throws IOException
   {
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME, ClassName + "::request()");
        
       // find the logon token first
       _token = (ENOVILogonToken) session.getProperty( "EV5.LogonToken" );

       _session = session;
       
       // check to see that we're still logged on...
       if(_token == null)
       {
           iRequest.sendError(403);
           return;
       }
      
       env = "PRODUCT";
       
       OutputStreamWriter  writer1   = new OutputStreamWriter( iRequest.getOutput(), "UTF8" );      
 
       // Read in values from iRequest
       _document = processInput( iRequest );
       
       parseInput();
       
       String[] result = execute();
       
       String strWrite = result[0];
       
       /////// Set the results.	///////
       Writer writer   =  new OutputStreamWriter( iRequest.getOutput(), "UTF8" );

       // This sets the length property of the header so that you do not see the
       // Transfer-Encoding: chunked property when using the web form or a browser
       iRequest.setContentLength( strWrite.getBytes("UTF8").length);

       /////// Output the string	///////
       StreamResult( strWrite, writer );
       writer.flush();
      
       trace.endMethod();
   }
   
   /**
    * Looks up the raisable events for the requested owner and type
    * @return A single string holding the delimited event names.
    */
   public String[] execute()
   {
    
       WSTraceMgr.startMethod( TRACE_NAME, ClassName + "::execute()");
       
       int         length         =       1;
       
       String[]    result          =       null;                                                                                       
       StringBuffer    buffer          =       null;                                                                                       
    
       int             i               =       0;
    
       int             typeSeparator   =       17;
       int             eventSeparator   =       18;
    
       who      =       _inputParams[0];
       typ      =       _inputParams[1];
    
    
       if ( typ.compareTo("ENOVIA_Action_Design") == 0)
       {
           env = "APLAFL";
       }
 
    
       
       // Call Pub Sub with the following parameters:
       SubscriptionDetails[] execRaisableEvents = VPMPubSubModel.getRaisableEvents(who, typ, env);

       // Write the result.
       length = execRaisableEvents.length;
    
       result = new String[ 1 ];
    
       buffer = new StringBuffer();                                                                                   
       buffer.append( ( char ) typeSeparator );  
    
       for( i = 0; i < length; i++ )
       {
         buffer.append( ( char ) eventSeparator );
         buffer.append( ( execRaisableEvents[i] ).eventName );
       }                                          
    
       result[ 0 ] = buffer.toString();
    
       // Release objects used during routine.
       buffer.delete( 0, buffer.length() );
                                                                                          
       return result;                                                                                          
   }
   
   
    /**
    * Generalized service method to read in input values from the client
    * @param iRequest The request holding incoming values
    * @return The first line of the input, or null on error
    */
   private String processInput( CATServletRequest iRequest )
   {
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( "GetRaisableEvents", "GetRaisableEvents::processInput()");

       String               str                     = null;
       InputStreamReader    reader                  = null;
       BufferedReader       buff                    = null;
       
       try{
        // Read in the input.
        reader          = new InputStreamReader( iRequest.getInput(), "UTF8" );
        buff            = new BufferedReader( reader );
        str             = buff.readLine();
       }
       catch(IOException ioe)
       {
           trace.println("ERROR: IOException while reading input stream!" );
       }
       finally
       {
           trace.endMethod();

       }
       return str;
   }
   /**
    * Parse the raw input from the client into individual chunks of data
    */
  protected void parseInput()
   {
       WSTrace               trace           = WSTraceMgr.startMethod( TRACE_NAME,  "TransferService" + "::processInput()");
       Vector                inputVect       = new Vector( 2 );
       StringTokenizer       sbuidParser;
       
       /// Keep a reference to the unparsed document.
       _inputParam = _document;
       
       // Parse the objects out.
       sbuidParser = new StringTokenizer( _document, String.valueOf( (char) 18 ) );
       
       while ( sbuidParser.hasMoreTokens() )
       {
           inputVect.addElement( sbuidParser.nextToken() );
       }
       
       sbuidParser = null;
       _inputParams = ( String[] ) inputVect.toArray( new String[inputVect.size()] );
       
       
       
       trace.endMethod();
       
   }
    
 /**
    * Generalized service method to write data back onto the stream
    * @param iString The string that will be written out to the stream
    * @param iWriter The writer object associated with the stream
    */
   protected void StreamResult( String iString, Writer iWriter ) throws IOException
   {
       // Get a reference to the trace manager
       WSTrace    trace           = WSTraceMgr.startMethod( TRACE_NAME,  "GetRaisableEvents" + "::StreamResult()");
       
       ///////// Check to see if we have any components to write///////////
       if( iString != null && iString.length() > 0){

           ///////// Write into the stream	///////////
           iWriter.write( iString );

       }

       trace.endMethod();
        
   }

}
