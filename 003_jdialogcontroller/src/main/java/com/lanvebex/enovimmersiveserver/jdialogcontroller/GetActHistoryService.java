/*
 * Answers an activity-history request. It reads the first line of the request body, splits it at
 * the character with code 17, joins the parts with no separator into the "uuids" parameter of
 * VPMNAV_GetActHistoryCmd, and runs that command with the logon token. The command's "result"
 * string, or its error text on failure, then passes through translate. translate replaces each
 * alias between TRANS_DELIMITER markers with a label found through VPMNLSUtils. translateDate then
 * replaces each seconds value between DATE_DELIMITER markers with a medium-style date. request
 * must call processInput, parseInput and execute in that order, because each fills the field
 * (_document, then _inputParams) that the next one reads.
 */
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
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class GetActHistoryService extends CATServlet
{
  protected static final String ClassName = "GetActHistoryService";

  protected static final String _command = "VPMNAV_GetActHistoryCmd";

  protected static final String TRACE_NAME = "ImmersiveLCAServer";
  private ENOVILogonToken _token;

  private String _document;
  /**
   * Parts of the document split by parseInput; read only by getUUIDs.
   */
  protected String[] _inputParams = null;
  private CATSession _session = null;
  /**
   * Single-character marker placed before and after each alias; markers are taken in pairs, so an
   * alias cannot contain one.
   */
  private static final String TRANS_DELIMITER = "" + ( (char) 24 );
  /**
   * Single-character marker placed around each seconds value that translateDate turns into a date.
   */
  private static final String DATE_DELIMITER = "" + ( (char) 21 );
  /**
   * Set again to the server's default locale at the start of translate and of translateDate; used
   * for both label and date lookups.
   */
  private Locale locale;

  /**
   * Replies 403 when the session has no "EV5.LogonToken"; otherwise it sends the translated
   * command result as UTF-8.
   */
  public void request( String ipathInfo, CATSession iSession, CATServletRequest iRequest )
    throws IOException
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::request()" );

    _token = (ENOVILogonToken) iSession.getProperty( "EV5.LogonToken" );
    _session = iSession;

    if( _token == null )
    {
      // No logon token!
      iRequest.sendError( 403 );
      return;
    }

    Writer writer = new OutputStreamWriter( iRequest.getOutput(), "UTF8" );

    System.out.println( "about to processInput" );
    // Read the first line of the request body.
    _document = processInput( iRequest );

    // Read input
    parseInput();

    // Execute the Requested functionality...
    String result = execute();

    // The length is counted in UTF-8 bytes, which can exceed the character count once labels or
    // dates contain non-ASCII text.
    iRequest.setContentLength( result.getBytes( "UTF8" ).length );

    // Send the results.
    StreamResult( result, writer );

    writer.flush();

    trace.endMethod();
  }

  /**
   * The command's boolean decides whether processResults reads the "result" entry or the error
   * text; both are translated and returned.
   */
  public String execute()
  {
    boolean ok = true;
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::execute()" );

    ENOVIClientCommand query = ENOVCommandFactory.createClientCommand(
      _command, _token );

    // parseInput must have run first, because getUUIDs reads _inputParams.
    String uuids = this.getUUIDs();

    query.setParameter( "uuids", uuids );

    ok = query.execute();
    return processResults( ok, query );
  }

  /**
   * Returns only the first line, without its line terminator; it returns null when the body is
   * empty or the read throws.
   */
  private String processInput( CATServletRequest iRequest )
  {
    WSTrace trace = WSTraceMgr.startMethod( "GetActHistoryService", "GetActHistoryService::processInput()" );

    System.out.println( "STB in processInput" );
    String inputString = null;

    try
    {
      // Read the first line of the request body.
      InputStreamReader inStream = new InputStreamReader( iRequest.getInput(), "UTF8" );
      BufferedReader bufreader = new BufferedReader( inStream );
      inputString = bufreader.readLine();
      System.out.println( "Here is the input string read from the servlet request:" + inputString );
    }
    catch( IOException ex )
    {
      System.out.println( "ERROR: IOException while reading input stream!" );
    }
    finally
    {
      trace.endMethod();
    }

    return inputString;
  }

  /**
   * StringTokenizer skips empty tokens, so A, code 17, B, code 17, code 17, C yields the three
   * parts A, B and C, with no empty part.
   */
  protected void parseInput()
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "AssociatedObjService::processInput()" );

    // Split up the document string into delimited part set.
    Vector inputs = new Vector( 5 );
    StringTokenizer partDelimits = new StringTokenizer( _document,
                                                        "" + ( (char) 17 ) );

    while( partDelimits.hasMoreTokens() )
    {
      String part = partDelimits.nextToken();
      System.out.println( "Input param: " + part );
      inputs.addElement( part );
    }

    _inputParams = (String[]) inputs.toArray( new String[ inputs.size() ] );

    trace.endMethod();
  }

  /**
   * Joins the parts with no separator, so the result equals _document with every code-17 character
   * removed; for example, the parts A and B give "AB".
   */
  private String getUUIDs()
  {
    WSTrace trace = WSTraceMgr.startMethod( "GetActHistoryService", "GetActHistoryService::getUUIDs()" );

    StringBuffer uuids = new StringBuffer( "" );
    for( int i = 0; i < _inputParams.length; i++ )
    {
      uuids.append( _inputParams[ i ] );
    }

    System.out.println( "Returning uuid string of " + uuids.toString() );
    trace.endMethod();
    return uuids.toString();
  }

  public String processResults( boolean check, ENOVIClientCommand query )
  {
    WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "" + ClassName + "::processResults()" );

    final String resultsStrToLookFor = "result";

    String result = "";

    System.out.println( "Command returned " + check );

    if( !check )
    {
      // log error info.
      result = ImmersiveServices.processResultsForError( check, query );
    }
    else
    {
      result = query.getStringResult( resultsStrToLookFor );
    }

    // Error text from a failed command also goes through translation before it is returned.
    String tmpResult = this.translate( result );

    System.out.println( "Result csv:" + tmpResult );

    trace.endMethod();

    return tmpResult;
  }

  /**
   * Loops over marker pairs. It copies the text before each opening marker, takes the text up to
   * the next marker as the alias, appends the alias's translation or a fallback, and resumes just
   * past the closing marker. Text after the last pair is copied unchanged.
   */
  public String translate( String tmpResult )
  {
    WSTrace trace = WSTraceMgr.startMethod( "GetActHistoryService", "GetActHistoryService::Translate()" );
    StringBuffer transResult = new StringBuffer();

    int indexStart = 0;
    int indexAlias = 0;
    int indexClosing = 0;
    String alias = "";
    boolean done = false;
    int endAlias = 0;

    // for the moment get the Locale for the server
    locale = Locale.getDefault();

    while( !done )
    {
      indexAlias = tmpResult.indexOf( TRANS_DELIMITER, indexStart );

      if( indexAlias == -1 )
      {
        // We are done...
        transResult.append( tmpResult.substring( indexStart,
                                                 tmpResult.length() ) );
        done = true;
      }
      else
      {
        // The closing marker is searched for only after the opening one, so the alias is the text
        // strictly between the two.
        indexClosing = tmpResult.indexOf( TRANS_DELIMITER, indexAlias + 1 );

        // First record everything before the delimiter.
        // This will include the previous translation that just occurred.
        transResult.append( tmpResult.substring( indexStart, indexAlias ) );

        // Get the alias that needs to be translated.
        alias = tmpResult.substring( indexAlias + 1, indexClosing );

        // Now do the translation
        String translation = null;
        String fixAlias2 = alias;

        // For an alias "a.b.c", the first lookup passes ("b.c", "a"): the text after the first
        // dot, then the text before it.
        int firstDotIndex = alias.indexOf( "." );

        if( firstDotIndex != -1 )
        {
          //generate the field to translate

          System.out.println( "_alias.substring( dot+1 ) = " + alias.substring( firstDotIndex + 1 ) );
          System.out.println( "_alias.substring( 0, dot ) = " + alias.substring( 0, firstDotIndex ) );

          translation = VPMNLSUtils.getExternalValue( alias.substring( firstDotIndex + 1 ),
                                                      alias.substring( 0, firstDotIndex ),
                                                      locale );

          // try against the preamble
          if( translation == null )
          {
            // If that lookup fails and a second dot follows, it tries ("c", "a") and then ("c",
            // "ENOVLabelsCommon"); fixAlias2 becomes "c", or "b" for an alias "a.b".
            String alias2 = alias.substring( firstDotIndex + 1 );
            int secondDotIndex = alias2.indexOf( "." );

            if( secondDotIndex != -1 )
            {
              //generate the field to translate

              System.out.println( "_alias2.substring( dot2+1 ) = " + alias2.substring( secondDotIndex + 1 ) );
              System.out.println( "_alias.substring( 0, dot ) = " + alias.substring( 0, firstDotIndex ) );

              fixAlias2 = alias2.substring( secondDotIndex + 1 );
              translation = VPMNLSUtils.getExternalValue( alias2.substring( secondDotIndex + 1 ),
                                                          alias.substring( 0, firstDotIndex ),
                                                          locale );

              // try against the labels
              if( translation == null )
              {
                translation = VPMNLSUtils.getExternalValue( alias2.substring( secondDotIndex + 1 ),
                                                            "ENOVLabelsCommon",
                                                            locale );
              }
            }
            else
            {
              fixAlias2 = alias2;
            }

          }
        }

        // The whole alias is the last resort: first against "ENOVLabelsCommon", then against
        // "HISTORY".
        if( translation == null )
        {
          translation = VPMNLSUtils.getExternalValue( alias,
                                                      "ENOVLabelsCommon",
                                                      locale );
          if( translation == null )
          {
            translation = VPMNLSUtils.getExternalValue( alias,
                                                        "HISTORY",
                                                        locale );
          }
        }

        if( translation != null )
        {
          alias = translation;
        }

        // If no translation found then just use the alias w/o delimiters.
        if( translation == null )
        {
          endAlias = indexAlias + alias.length();
          System.out.println( "Translation2 = " + fixAlias2 );
          // For an alias that no lookup matched, "a.b.c" gives "c", "a.b" gives "b", and an alias
          // without a dot is kept whole; so x, marker, a.b, marker, y becomes "xby".
          transResult.append( fixAlias2 );
        }
        else
        {
          endAlias = indexAlias + alias.length();
          System.out.println( "Translation1 = " + alias );
          transResult.append( alias );
        }

        // Continue after the closing delimiter.
        indexStart = indexClosing + 1;
      }
    }

    String translatedInput = transResult.toString();
    System.out.println( "STB tmpResult = " + translatedInput );

    // The text with its labels translated then has its date markers replaced.
    return translateDate( transResult.toString() );
  }

  /**
   * Uses the same pair scan as translate. Each value must parse as a long, or the
   * NumberFormatException escapes to the caller.
   */
  public String translateDate( String tmpResult )
  {
    WSTrace trace = WSTraceMgr.startMethod( "GetActHistoryService", "GetActHistoryService::Translate()" );
    StringBuffer transResult = new StringBuffer();

    int indexStart = 0;
    int indexAlias = 0;
    int indexClosing = 0;
    String alias = "";

    boolean done = false;
    int endAlias = 0;

    // for the moment get the Locale and the server
    locale = Locale.getDefault();

    while( !done )
    {
      indexAlias = tmpResult.indexOf( DATE_DELIMITER, indexStart );

      System.out.println( "STB indexAlias = " + indexAlias );

      if( indexAlias == -1 )
      {
        // We are done...
        transResult.append( tmpResult.substring( indexStart,
                                                 tmpResult.length() ) );
        done = true;
      }
      else
      {

        indexClosing = tmpResult.indexOf( DATE_DELIMITER, indexAlias + 1 );

        System.out.println( "STB index 2 = " + indexClosing );
        // First record everything before the delimiter.
        // This will include the previous translation that just occurred.
        transResult.append( tmpResult.substring( indexStart, indexAlias ) );

        // Get the alias that needs to be translated.
        alias = tmpResult.substring( indexAlias + 1, indexClosing );
        // The value counts seconds; it is multiplied by 1000 because Date takes milliseconds, so
        // 60 becomes 60000. It is then formatted in DateFormat.MEDIUM style for the default
        // locale.
        String translation = null;

        // Now do the translation
        //alias should contain now the seconds


        long millis = new Long( alias ).longValue() * 1000;
        Date uDate = new Date( millis );
        String defDate = DateFormat.getDateInstance( DateFormat.MEDIUM,
                                                     locale ).format( uDate );

        translation = defDate;

        endAlias = indexAlias + defDate.length();
        System.out.println( "Translation1 = " + translation );
        transResult.append( translation );

        // Continue after the closing delimiter.
        indexStart = indexClosing + 1;
      }
    }

    return transResult.toString();
  }

  /**
   * Writes nothing for null or empty text, and leaves flushing to the caller.
   */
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
