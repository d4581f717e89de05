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
 * Base for servlets that take a document, let the subclass parse it in processInput() and build a
 * reply in execute(), then write that reply as UTF-8. ClassName is static, so every subclass shares
 * one value; _command is the servlet's own. A servlet serves one request at a time, since the token
 * and document are fields of the one instance.
 */
public abstract class GenericBaseServlet extends CATServlet
{
  protected static String ClassName = "GenericBaseServlet";
  protected String _command;

  protected static final String TRACE_NAME = "ImmersiveLCAServer";
  protected ENOVILogonToken _token;
  protected String _document;
  private CATSession _session = null;

  public synchronized void processRequest( String ipathInfo, CATSession iSession, CATServletRequest iRequest )
    throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::onCreate()" );

    _token = (ENOVILogonToken) iSession.getProperty( "EV5.LogonToken" );
    _session = iSession;

    if( _token == null )
    {
      // No logon token!
      iRequest.sendError( 403 );
      return;
    }

    _token.getLocale();

    Writer writer = new OutputStreamWriter( iRequest.getOutput(), "UTF8" );

    System.out.println( "iPathInfo= " + ipathInfo );

    // Path info starts with "/", which is dropped: "/abc" becomes "abc". When path info is
    // non-empty, the body is not read.
    if( ( ipathInfo != null ) && ( ipathInfo.length() > 0 ) )
    {
      _document = ipathInfo.substring( 1 );
    }
    else
    {
      String document = processInput( iRequest );

      // A null or empty first line gives an empty document, never the previous request's one.
      if( ( document != null ) && ( document.length() > 0 ) )
      {
        _document = document;
      }
      else
      {
        _document = "";
      }
    }

    // Read input
    processInput();

    // Execute the Requested functionality...
    // execute must not return null, because getBytes below would throw.
    String result = execute();

    iRequest.setContentLength( result.getBytes( "UTF8" ).length );

    StreamResult( result, writer );

    writer.flush();

    trace.endMethod();

  }

  /**
   * Reads only the first line of the body and ignores the rest. Returns null for an empty body or
   * an IOException.
   */
  private String processInput( CATServletRequest iRequest )
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::processInput()" );

    String inputString = null;

    long memVal = Runtime.getRuntime().freeMemory();
    System.out.println( "Memory size at start of Input = " + memVal );

    try
    {
      // Read the first line of the request body.
      InputStreamReader inStream = new InputStreamReader( iRequest.getInput(), "UTF8" );
      BufferedReader bufreader = new BufferedReader( inStream );
      inputString = bufreader.readLine();
      trace.println( "Here is the input string read from the servlet request:" + inputString );
    }
    catch( IOException ex )
    {
      trace.println( "ERROR: IOException while reading input stream!" );
    }
    finally
    {
      trace.endMethod();
    }

    memVal = Runtime.getRuntime().freeMemory();
    System.out.println( "Memory size at end of Input = " + memVal );

    return inputString;
  }

  abstract void processInput();

  abstract String execute();

  /**
   * On failure, returns the error text from ImmersiveServices; otherwise returns the string result
   * under resultsStrToLookFor.
   */
  public String processResults( boolean check, ENOVIClientCommand query, String resultsStrToLookFor )
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::processResults()" );

    String result = "";

    trace.println( "Command returned " + check );

    if( !check )
    {
      // log error info.
      result = ImmersiveServices.processResultsForError( check, query );
    }
    else
    {
      result = query.getStringResult( resultsStrToLookFor );
    }

    System.out.println( "Result csv:" + result );

    trace.endMethod();

    return result;
  }

  void StreamResult( String pResult, Writer iWriter ) throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::StreamResult()" );

    if( ( pResult != null ) && ( pResult.length() > 0 ) )
    {
      iWriter.write( pResult );
    }

    trace.endMethod();
  }

}
