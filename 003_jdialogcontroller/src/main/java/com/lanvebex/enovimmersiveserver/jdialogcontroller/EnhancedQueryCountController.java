/*
 * Counts the rows matched by an XML query and returns the count, through either of two entry
 * points. request() is the servlet path: it takes the query from the path info, or from the
 * request body when the path is 15 characters or shorter. It writes the count as UTF-8 text.
 * onCreate() is the dialog path: it takes the query from the dialog's document, sends the count as
 * an "EnhancedQueryCount" message, then unstacks and destroys the dialog. Both paths parse and
 * convert the query in processInput, call clearCache, and then run VDQ_PPRQLSelectCount through
 * execute (dialog) or execute2 (servlet). All of these methods pass the token, session, query text
 * and writer through instance fields, not through arguments.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catweb.base.xml.XMLReader;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Each entry point overwrites the fields it needs before calling the shared methods, so those
 * methods read whatever values the current call has set.
 */
public class EnhancedQueryCountController extends CATServlet
{
  protected static final String ClassName = "EnhancedQueryCount";

  private CATSession _session = null;
  private CATDialog _dialog;
  private ENOVILogonToken _token;
  /**
   * Holds the query at each stage: first the raw input, then the quote-replaced text, then the
   * string from ConvertWFTypesToRealTypes, which execute and execute2 send as Param0.
   */
  private String _xmlQueryStr = null;

  private String command;

  private CATServletRequest _request;
  /**
   * UTF-8 writer over the reply, created anew by each request() call; it is a field so
   * processInputFromServletRequest can write its error XML through it.
   */
  private Writer writer;
  // Set when processInputFromServletRequest has already written an error XML as the reply.
  private boolean errorWritten;

  /**
   * Synchronized because the per-call state lives in fields of this one instance. It replies 403
   * when the session has no "EV5.LogonToken"; otherwise it replies with the count in decimal, or
   * with a fixed error sentence when the count is -1.
   */
  public synchronized void request( String iCommand, CATSession iSession, CATServletRequest iRequest ) throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, EnhancedQueryCountController.ClassName + "::onCreate()" );

    _token = (ENOVILogonToken) iSession.getProperty( "EV5.LogonToken" );
    _request = iRequest;
    _session = iSession;
    errorWritten = false;
    // Drops the first character of the path info, so "/<query>" becomes "<query>"; a null or empty
    // value stays as it is and leads to the request-body branch below.
    _xmlQueryStr = iCommand == null || iCommand.length() == 0 ? iCommand : iCommand.substring( 1 );

    String StringResult = "";

    int ResultCount = 0;

    writer = new OutputStreamWriter( iRequest.getOutput(), "UTF8" );

    if( _token == null )
    {
      // No logon token!
      iRequest.sendError( 403 );
      return;
    }

    _token.getLocale();

    boolean ok = false;

    //if passed in command string is greater than 15 characters then assume it is a valid command string
    if( _xmlQueryStr != null && _xmlQueryStr.length() > 15 )
    {
      // A parse failure returns false and leaves ResultCount at 0, so a malformed query gets the
      // reply "0", not the error sentence.
      ok = processInput();
    }
    else
    {
      // otherwise read the query from the request body
      ok = processInputFromServletRequest( iRequest );
    }

    // An input error has been answered with its error XML; no count follows it.
    if( errorWritten )
    {
      // The content length was already set to the error XML's byte count, so only a flush remains.
      writer.flush();
      return;
    }

    if( ok )
    {
      // Execute...
      clearCache();
      // execute2 returns the count, 0 for a failed command with empty error text, or -1.
      ResultCount = execute2();
    }

    // Only -1 means failure here; for example, a count of 42 goes through String.valueOf and is
    // sent as "42".
    if( ResultCount != -1 )
    {
      String tempString = String.valueOf( ResultCount );

      if( !tempString.equals( "" ) )
        StringResult = tempString;
      else
        StringResult = "Unknown ERROR occurred while converting query count !!!";
    }
    else
      StringResult = "Unknown ERROR occurred while processing query count !!!";

    // The length is taken in UTF-8 bytes; for the digits and the fixed ASCII sentences used here,
    // that equals the character count.
    iRequest.setContentLength( StringResult.getBytes( "UTF8" ).length );

    // StreamResult only writes; the flush below is what pushes the text to the reply.
    StreamResult( StringResult, writer );

    writer.flush();

    trace.endMethod();
  }

  public void onCreate( com.lanvebex.catjdialog.CATDialog iDialog, CATNotification notification, Object unused )
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, EnhancedQueryCountController.ClassName + "::onCreate()" );
    // Only the first call binds _dialog, _session and _token; later calls on the same instance
    // keep those values.
    if( _dialog == null )
    {
      _dialog = iDialog;
      _session = iDialog.getSession();

      _token = EV5Logon.getLogonToken( iDialog );

    }

    if( _token == null )
    {
      System.out.println( "No logon token - returning no data." );
      // Without a token, this opens the "EV5Logon" document instead and neither unstacks nor
      // destroys this dialog.
      CATDocumentManager.getDocumentManager( iDialog ).activate( "EV5Logon", "" );
    }
    else
    {
      // The query comes from the dialog's document, not from a request.
      _xmlQueryStr = CATDocumentManager.getDocument( iDialog );

      // Read input
      boolean ok = processInput();

      int result = 0;

      System.out.println( "STB ok2 = " + ok );

      if( ok )
      {
        // Execute...
        clearCache();
        // When execute returns -1, it has already sent an "EnhancedQueryCountError" message, so
        // only results other than -1 are sent below; a parse failure still sends "0".
        result = execute();
      }

      if( result != -1 )
      {
        String sendResultMessage = "EnhancedQueryCount";
        // The count is sent as its decimal text, turned into bytes by ImmersiveServices.getBytes.
        byte[] pMessage = ImmersiveServices.getBytes( new Integer( result ).toString() );
        CATXMLRenderer.sendMessage( iDialog, sendResultMessage, pMessage );
      }

      // Unstack and destruction run whether or not a count was sent, so the dialog handles exactly
      // one query.
      CATDocumentManager.getDocumentManager( iDialog ).unstack();
      iDialog.requestDestruction();
    }
    trace.endMethod();
  }

  /**
   * Requires _xmlQueryStr to be non-null, and returns false only when the XML parser throws. Every
   * single quote becomes a double quote before parsing; for example, <q a='1'/> becomes <q
   * a="1"/>.
   */
  public boolean processInput()
  {
    System.out.println( "Replacing the single quotes with doubles" );
    _xmlQueryStr = _xmlQueryStr.replace( '\'', '"' );
    System.out.println( "The new XML:" + _xmlQueryStr );

    //Create the XMLReader object
    System.out.println( "Creating XMLReader" );
    XMLReader xr = new XMLReader();

    System.out.println( "Creating StringBufferInputStream from xml string" );
    StringReader saxstream = new StringReader( _xmlQueryStr );

    if( saxstream == null )
    {
      System.out.println( "StringReader is null!" );
      return false;
    }

    InputSource inputSource = new InputSource( saxstream );

    if( inputSource == null )
    {
      System.out.println( "InputSource is null!" );
      return false;
    }

    System.out.println( "Calling parseDocument to get DOM Document" );
    try
    {
      xr.parse( inputSource );
    }
    catch( Exception e )
    {
      System.out.println( "Exception occured while parsing input" );
      e.printStackTrace();
      return false;
    }

    // The parsed DOM goes to EnhancedQueryController.ConvertWFTypesToRealTypes, and its string
    // result replaces the query text that the execute methods send.
    Document doc = xr.getDocument();
    // Convert WF magic to real values.
    _xmlQueryStr = EnhancedQueryController.ConvertWFTypesToRealTypes( doc, _session, _token );

    return true;
  }

  /**
   * Reads the whole body as UTF-8. On a read or close error it writes error XML to writer as the
   * whole reply, with its length, and returns false.
   */
  public boolean processInputFromServletRequest( CATServletRequest iRequest )
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, EnhancedQueryCountController.ClassName + "::processInputFromServletRequest()" );

    trace.println( "\n\tRHG: STARTING processInputFromServletRequest\n" );

    // The whole body is collected here, line breaks included, not just its first line.
    StringBuffer inStr = new StringBuffer();
    int ch;
    boolean error = false, parsed = false;
    // Slot 0 holds a read error and slot 1 a close error; both slots go to getErrorMessageXML, and
    // a slot with no error stays empty.
    String errors[] = { "", "" };

    InputStreamReader inStream = null;
    try
    {
      InputStream in = iRequest.getInput();
      inStream = new InputStreamReader( in, "UTF8" );

      while( ( ch = inStream.read() ) != -1 )
      {
        inStr.append( (char) ch );
      }
    }
    catch( UnsupportedEncodingException e )
    {
      error = true;
      errors[ 0 ] = "Error with encoding type";
    }
    catch( IOException e )
    {
      error = true;
      errors[ 0 ] = "Problem with input";
    }
    finally
    {
      // A failed close marks an error even after a complete read, so the body is then thrown away
      // and the error XML is sent.
      if( inStream != null )
      {
        try
        {
          inStream.close();
        }
        catch( IOException e )
        {
          error = true;
          errors[ 1 ] = "Problem closing stream";
        }
      }
    }

    //test for error in previous try block
    if( error )
    {
      String errXML = ImmersiveServices.getErrorMessageXML( errors );
      // The flag is set before writing, so request() returns without a count even if the write
      // below fails.
      errorWritten = true;

      try
      {
        iRequest.setContentLength( errXML.getBytes( "UTF8" ).length );
        StreamResult( errXML, writer );
      }
      catch( IOException e )
      {
        // A write failure is only traced; parsed stays false.
        trace.println( "ERROR: Writer failure " );
      }
    }
    else
    {
      _xmlQueryStr = inStr.toString();
      // A body read without error goes through the same processInput as a query taken from the
      // path.
      parsed = processInput();
    }

    // False after any read or close error; otherwise it is processInput's result.
    return parsed;
  }

  /**
   * Needs _token to be set, and ignores the boolean returned by execute.
   */
  public void clearCache()
  {
    // Clear the cache.
    ENOVIClientCommand comm_clear = ENOVCommandFactory.createClientCommand( "RefreshCmd", _token );
    // if the command fails, not much we can do about it.
    comm_clear.execute();
  }

  /**
   * Dialog-path execution; requires a non-null _token. If the command fails with non-empty error
   * text, that text is sent to _dialog as "EnhancedQueryCountError" and -1 is returned; an
   * exception sends an error XML the same way. A failure with empty error text returns 0.
   */
  public int execute()
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, EnhancedQueryCountController.ClassName + "::execute()" );

    final String RESULT_KEY = "result";

    int resultCount = 0;
    String xmlQuery = _xmlQueryStr;

    try
    {
      ENOVIAppCommand query = null;

      System.out.println( "Creating command" );

      // The command runs under the session token, and the converted query is its only parameter,
      // Param0.
      query =
        ENOVAppCommandFactory.createCommand( "VDQ_PPRQLSelectCount",
                                             _token.getSessionToken() );

      trace.println( "Setting Param0:" + xmlQuery );
      query.setParameter( "Param0",
                          xmlQuery );

      trace.println( "Executing command" );
      boolean check = query.execute();

      if( !check )
      {
        trace.println( "Request to LCA failed." );

        // processResultsForError turns the failed command into error text; when that text is
        // empty, resultCount stays 0.
        String errMsg = ImmersiveServices.processResultsForError( check, query );

        if( !errMsg.equals( "" ) )
        {
          // send string.

          byte[] pMessage = ImmersiveServices.getBytes( errMsg );
          final String sendMessageTo = "EnhancedQueryCountError";
          CATXMLRenderer.sendMessage( _dialog, sendMessageTo, pMessage );

          resultCount = -1;
        }
      }
      else
      {
        trace.println( "Getting command results" );

        // The count is read as an int from the command's "result" entry.
        resultCount = query.getIntResult( RESULT_KEY );
        System.out.println( "Getting result count =" + resultCount );
      }
    }
    catch( Exception e )
    {
      System.err.println( "Exception : " + e.getMessage() );
      e.printStackTrace();
      String[] errMsg = { "Unknown ERROR occurred while processing query count !!!" };
      // The exception path sends a fixed sentence wrapped in error XML, unlike the plain error
      // text sent for a failed command.
      CATXMLRenderer.sendMessage( _dialog, "EnhancedQueryCountError", ImmersiveServices.getBytes( ImmersiveServices.getErrorMessageXML( errMsg ) ) );
      resultCount = -1;
    }

    trace.endMethod();

    return resultCount;
  }

  /**
   * Same as execute, but it sends no dialog message, because request() runs without a dialog. It
   * returns -1 for a failure with non-empty error text or an exception.
   */
  public int execute2()
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, EnhancedQueryCountController.ClassName + "::execute()" );

    final String RESULT_KEY = "result";

    int resultCount = 0;
    String xmlQuery = _xmlQueryStr;

    try
    {
      ENOVIAppCommand query = null;

      System.out.println( "Creating command" );

      query =
        ENOVAppCommandFactory.createCommand( "VDQ_PPRQLSelectCount",
                                             _token.getSessionToken() );

      trace.println( "Setting Param0:" + xmlQuery );
      query.setParameter( "Param0",
                          xmlQuery );

      trace.println( "Executing command" );
      boolean check = query.execute();

      if( !check )
      {
        trace.println( "Request to LCA failed." );

        // Empty error text leaves resultCount at 0, which request() then replies with as "0".
        String errMsg = ImmersiveServices.processResultsForError( check, query );

        if( !errMsg.equals( "" ) )
          resultCount = -1;
      }
      else
      {
        trace.println( "Getting command results" );

        resultCount = query.getIntResult( RESULT_KEY );
        System.out.println( "Getting result count =" + resultCount );
      }
    }
    catch( Exception e )
    {
      System.err.println( "Exception : " + e.getMessage() );
      e.printStackTrace();
      // Any exception, including one from getIntResult, gives -1, which request() turns into the
      // processing error sentence.
      resultCount = -1;
    }

    trace.endMethod();

    return resultCount;
  }

  /**
   * Writes nothing for null or empty text, and leaves flushing to the caller.
   */
  void StreamResult( String iResult, Writer iWriter ) throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod( EnhancedQueryCountController.ClassName, "QueryCountController::StreamResult()" );

    if( ( iResult != null ) && ( iResult.length() > 0 ) )
    {
      iWriter.write( iResult );
    }

    trace.endMethod();
  }
}
