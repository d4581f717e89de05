/*
 * Runs the VPMNAV_GetAssociatedObjCmd client command for a list of identifiers sent in the request
 * body, then writes the command's text result back as UTF-8. request drives one call in order:
 * processInput reads the first body line, parseInput splits it on the 0x11 character, execute
 * sends the joined pieces as the "uuids" parameter, and processResults picks the result or error
 * text. Before it is written, translate replaces each label enclosed in a pair of 0x18 characters
 * with a localized string, and translateDate replaces each number enclosed in a pair of 0x15
 * characters with a formatted date. The steps pass data through instance fields, so they only work
 * in that order within one request.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class GetAssociatedObjsService extends CATServlet
{
	protected static final String ClassName = "GetAssociatedObjsService";
	protected static final String _command = "VPMNAV_GetAssociatedObjCmd";
	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	/**
	 * Logon token read from the session by request and used by execute to create the command; when
	 * it is null, request answers 403 and does nothing else.
	 */
	private ENOVILogonToken _token;
	private String _document;

	/**
	 * Tokens produced by parseInput and read by getUUIDs, so parseInput must run before execute.
	 */
	protected String[] _inputParams = null;

	private CATSession _session = null;

    /**
     * In the command result, each label key sits between two TRANS_DELIMITER characters and each
     * date value between two DATE_DELIMITER characters.
     */
    private static final String TRANS_DELIMITER = String.valueOf( ( char ) 0x18 );
    private static final String DATE_DELIMITER = String.valueOf( ( char ) 0x15 );
    /**
     * Reset to the JVM default locale at the start of translate and translateDate, so labels and
     * dates follow the server's locale, not anything in the request.
     */
    private Locale locale;


	public void request(String name, CATSession session, CATServletRequest req)
		throws IOException
	{

		WSTrace trace =	WSTraceMgr.startMethod(TRACE_NAME, "GetAssociatedObjsService::request()");

		// The token is looked up under "EV5.LogonToken"; without it the body is never read and the
		// command is never run.
		_token = (ENOVILogonToken)session.getProperty("EV5.LogonToken");

		// Save the session in a class global
		_session = session;

		if( _token == null)
		{
			req.sendError(403);
			return;
		}

		// Set up our writer
		OutputStreamWriter writer = new OutputStreamWriter(req.getOutput(), "UTF8");

		// Extract the document object. 
		System.out.println("about to processInput");
		_document = processInput( req); // returns input string

		parseInput();

		// Call the command
		String ret = execute();

		// The length counts UTF-8 bytes to match the writer's encoding; counting characters would
		// be too small for any non-ASCII text, such as translated labels.
		req.setContentLength(ret.getBytes("UTF8").length);

		StreamResult( ret, writer );

		writer.flush(); // flush data to output, don't close it

		trace.endMethod();

	} // end request()

	/**
	 * Builds the command from _command and _token, so request must already have stored the token;
	 * the boolean returned by command.execute decides in processResults whether the result or the
	 * error text is used.
	 */
	public String execute()
	{


		WSTraceMgr.startMethod(TRACE_NAME, "GetAssociatedObjsService::execute()");

		// Create and set up the client command
		ENOVIClientCommand command = ENOVCommandFactory.createClientCommand(_command, _token);

		command.setParameter( "uuids", getUUIDs() );

		// Execute the command on the server
		return( processResults(command.execute(), command) );
	}

	/**
	 * Only the first line of the body is read and any later lines are ignored; on IOException a
	 * message is printed and null is returned.
	 */
	private String processInput(CATServletRequest req){


		WSTrace trace =	WSTraceMgr.startMethod("GetAssociatedObjsService", "GetAssociatedObjsService::processInput()");
		String line = null;

		System.out.println("STB in processInput");

		try
		{
			// Get the input stream.
			InputStream instream = req.getInput();

			InputStreamReader is = new InputStreamReader(instream,"UTF8");

			BufferedReader br = new BufferedReader(is);

			// Pull out the first line
			line = br.readLine();

			System.out.println("Here is the input string read from the servlet request:" + line);

		}
		catch (IOException e) {
			// Bail if this fails.
			System.out.println( "ERROR: IOException while reading input stream!" );
		} // end catch()
		finally
		{
			trace.endMethod();
		} // end finally

		return( line );
	}

	/**
	 * StringTokenizer skips runs of delimiters, so no empty tokens appear: the text A, 0x11, 0x11,
	 * B yields just A and B.
	 */
	protected void parseInput()
	{
		WSTrace trace =	WSTraceMgr.startMethod(TRACE_NAME,"TransferService::processInput()");

		// Create a vector to hold all of the input parameters.
		Vector v = new Vector( 5 );

		// Create a tokenizer with the appropriate delimeter character
		StringTokenizer tokens = new StringTokenizer( _document, String.valueOf( (char) 0x11));

		// Walk throug all the tokens and add them to the vector
		while( tokens.hasMoreTokens() )
		{
			String input = tokens.nextToken();
			System.out.println("Input param: " + input);
			v.addElement( input );
		}

		// Set the input parameters
		_inputParams = (String[])v.toArray( new String[ v.size() ] );

		trace.endMethod();
	}

	/**
	 * Joins the tokens with no separator, so body text A, 0x11, B is sent as "AB" in the "uuids"
	 * parameter.
	 */
	private	String getUUIDs(){
		
		WSTrace trace =	WSTraceMgr.startMethod("GetAssociatedObjsService", "GetAssociatedObjsService::getUUIDs()");
		StringBuffer sbUUIDs = new StringBuffer("");
		
		for (int z = 0; z< _inputParams.length; z++){
			sbUUIDs.append(_inputParams[z]);}
		
		System.out.println("Returning uuid string of " + sbUUIDs.toString());
		
		trace.endMethod();
		return(sbUUIDs.toString());
		
	}
	
	/**
	 * The error text from ImmersiveServices on failure also goes through translate, so it gets the
	 * same label and date handling as a normal result.
	 */
	public String processResults(boolean bResult, ENOVIClientCommand command)
	{
		WSTrace trace =	WSTraceMgr.startMethod(TRACE_NAME,"GetAssociatedObjsService::processResults()");

		String strCsv = "";
		String strResults = "";

		System.out.println("Command returned " + bResult);

		if( !bResult )
		{
			strResults = ImmersiveServices.processResultsForError(bResult,command);
		}

		else
		{
			strResults = command.getStringResult("result");
		}

		// Translate the csv to Strings instead of keys
		strCsv = translate(strResults);

		System.out.println("Result csv:" + strCsv);
	
		trace.endMethod();
        return strCsv;

	}//end processResults

	/**
	 * Copies plain text from st unchanged and replaces each delimited label; every opening
	 * TRANS_DELIMITER needs a matching closing one.
	 */
	public String translate( String st ) {


        WSTrace trace =
            WSTraceMgr.startMethod(
                "GetAssociatedObjsService",
                "GetAssociatedObjsService::Translate()");

        StringBuffer tmpResult = new StringBuffer();

        int indexAlias;
        int start = 0;
        locale = Locale.getDefault();

        boolean endFound = false;
        while( !endFound ) {
            // Each pass searches from start; when no delimiter remains, the rest of st is copied
            // and the loop ends.
            indexAlias = st.indexOf( TRANS_DELIMITER, start );

            if ( indexAlias == -1 ) {
                tmpResult.append( st.substring( start, st.length() ) );
                endFound = true;
                break;
            }

            int index2 = st.indexOf( TRANS_DELIMITER,
                                     indexAlias + 1 );

            tmpResult.append( st.substring( start, indexAlias ) );

            String _alias = st.substring( indexAlias + 1, index2 );

            String translation2 = null;
            String _alias2 = _alias;
            // Try the part after the first dot as key in the dictionary named by the part before it
		int dot = _alias.indexOf(".");
 		if(dot != -1){
			System.out.println("_alias.substring( dot+1 ) = " +_alias.substring( dot+1 ) );
			System.out.println("_alias.substring( 0, dot ) = " + _alias.substring( 0, dot) );

			translation2 = VPMNLSUtils.getExternalValue(_alias.substring( dot+1 ),_alias.substring( 0, dot),locale	);

 			if(translation2 == null){
				String aliasTail = _alias.substring( dot+1 );
				int dot2 = aliasTail.indexOf(".");
 				if(dot2 != -1){
					System.out.println("_alias2.substring( dot2+1 ) = " +aliasTail.substring( dot2+1 ) );
					System.out.println("_alias.substring( 0, dot ) = " + _alias.substring( 0, dot) );

					// _alias2 is the text used when every lookup fails: the whole alias if it has
					// no dot, the part after the first dot if it has one, the part after the
					// second dot if it has more. For example, an untranslated "Dict.Key" is shown
					// as "Key".
					_alias2 = aliasTail.substring( dot2+1 );
					
					translation2 = VPMNLSUtils.getExternalValue(aliasTail.substring( dot2+1 ),_alias.substring( 0, dot),locale	);
 					if(translation2 == null){
						translation2 = VPMNLSUtils.getExternalValue(aliasTail.substring( dot2+1 ),"ENOVLabelsCommon", locale);
					}
				}
				else{
					_alias2 = aliasTail;
				}
			}
		}

            //Now try getting the En converted value
            if(translation2 == null)
            	translation2 = VPMNLSUtils.getExternalValue( _alias ,"ENOVLabelsCommon", locale );

            if ( translation2 != null)  _alias = translation2;

            if ( translation2 != null) {

                indexAlias += translation2.length();
                System.out.println("Translation1 = " + _alias);
                tmpResult.append( _alias );
                // Moving start past the closing delimiter removes both delimiters from the output.
                start = index2 + 1;
            }

            else {

                indexAlias += _alias.length();
                System.out.println("Translation2 = " + _alias2);
                tmpResult.append( _alias2 );
                start = index2 + 1;
            }
        }

        System.out.println("STB tmpResult = " + tmpResult.toString());

        // Labels are replaced first, and the combined text is then scanned again for date markers.
        return ( translateDate( tmpResult.toString() ) );

    }

 /**
  * Uses the same scan as translate, but each value enclosed in DATE_DELIMITER characters becomes a
  * date.
  */
 public String translateDate( String st ) {

            WSTrace trace =  WSTraceMgr.startMethod("GetAssociatedObjsService","GetAssociatedObjsService::Translate()");

            StringBuffer tmpResult = new StringBuffer();

            int indexAlias;
            int start = 0;
            locale = Locale.getDefault();

            boolean endFound = false;
            while( !endFound ) {
                indexAlias = st.indexOf( DATE_DELIMITER, start );
                System.out.println("STB indexAlias = " + indexAlias);

                if ( indexAlias == -1 ) {
                    tmpResult.append( st.substring( start, st.length() ) );
                    endFound = true;
                    break;
                }

                int index2 = st.indexOf( DATE_DELIMITER,
                                         indexAlias + 1 );
                System.out.println("STB index 2 = " + index2);

                tmpResult.append( st.substring( start, indexAlias ) );

                String _dateString = st.substring(indexAlias + 1, index2 );

                 // The value is in seconds since the epoch
                 long dataLong;
                 String dataString = null;
                 Long dataLongO;
                 dataLongO = new Long( _dateString);
                 // Seconds are multiplied by 1000 because Date takes milliseconds. For example,
                 // "86400" becomes 86400000 ms, one day after the epoch, formatted in MEDIUM style
                 // for the default locale and time zone. The enclosed text must parse as a long,
                 // or new Long throws NumberFormatException.
                 dataLong = dataLongO.longValue() * 1000;
                 Date curDate = new Date(dataLong);
                 DateFormat mediumFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                 dataString = mediumFormat.format(  curDate );

                 indexAlias += dataString.length();
                 System.out.println("Translation1 = " + dataString);
                 tmpResult.append( dataString );
                 start = index2 + 1;
             }
            return ( tmpResult.toString() );
      }

	



	/**
	 * Writes nothing when the text is null or empty and does not flush; request flushes
	 * afterwards.
	 */
	void StreamResult( String strResult, Writer writer )
		throws IOException {
		WSTrace trace =
			WSTraceMgr.startMethod(
				TRACE_NAME,
				"GetAssociatedObjsService::StreamResult()");

		// First Argument is the result as buffer 
       //  Second argument is the output in writer . 

		if (strResult != null && strResult.length() >0 ){

		writer.write(strResult);
		}

		trace.endMethod();
		return;
	}//end StreamResult
	
	

	

}//end class GetAssociatedObjsService
