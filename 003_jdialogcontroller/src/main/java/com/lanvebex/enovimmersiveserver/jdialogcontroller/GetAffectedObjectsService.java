/*
 * Serves a request whose body is one line of parameters separated by character code 17: it runs a
 * server command on them and returns the command's text with labels and dates localized. request
 * checks the session for a logon token and answers 403 without one. It then reads the line with
 * processInput, splits it into _inputParams with parseInput, and calls execute, which joins the
 * parameters into one "uuids" value and runs the command. processResults takes the result text, or
 * error text from ImmersiveServices, and passes it through translate and then translateDate before
 * StreamResult writes it as UTF-8. Request state is kept in instance fields, so processInput must
 * run before parseInput and parseInput before execute.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATDate;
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

public class GetAffectedObjectsService extends CATServlet
{  
  protected static final String        ClassName               = "GetAffectedObjectsService";
  /**
   * Name of the server command that execute creates with the session's logon token.
   */
  protected static final String        _command				   = "VPMNAV_GetAffObjCmd";
  protected static final String        TRACE_NAME			       = "ImmersiveLCAServer";

  /**
   * master token with which to instantiate the command and all calls back to the server
   */
  private ENOVILogonToken        _token;
  
  /**
   * Raw first line of the request body; parseInput reads it from this field rather than taking a
   * parameter.
   */
  private String 				 _document;
  /**
   * Tokens from the latest parseInput call; getUUIDs concatenates them in order.
   */
  protected String[]             _inputParams 	= null;

  private CATSession             _session 		= null;

  /**
   * Text enclosed by a pair of these characters is a label alias that translate replaces with
   * localized text.
   */
  private static final String TRANS_DELIMITER = String.valueOf((char)24);
  /**
   * Text enclosed by a pair of these characters is a count of seconds that translateDate replaces
   * with a formatted date.
   */
  private static final String DATE_DELIMITER = String.valueOf((char)21);

  /**
   * Reset to the JVM default locale at the start of each translate and translateDate call.
   */
  private Locale locale;
  
  public void request(String pathInfo, CATSession session, CATServletRequest req) throws IOException
  {
	  WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetAffectedObjectsService::request()" );
	  // Retrieve Authentication Token from CATSession
	  _token = (ENOVILogonToken)session.getProperty( "EV5.LogonToken" );
	  _session = session;

	  // Every command creation needs the token, so the request is rejected before any input is
	  // read.
	  if ( _token == null )
	  {
		  // no logon token, can't create an EVENOVITask object or anything else which requires auth

		  req.sendError( 403 );

		  return; 
	  }
	     
	  // The writer encodes in UTF-8, so the content length below counts UTF-8 bytes, not chars;
	  // for example "é" is one char but two bytes.
	  Writer out = new OutputStreamWriter(req.getOutput(), "UTF8");
	  System.out.println( "about to processInput" );
	  _document = processInput(req);
	  parseInput();
	      
	  String result = execute();
	     
	  //Send the result stream, specifying the result content length

	  req.setContentLength(result.getBytes("UTF8").length);

      StreamResult(result, out);
      out.flush();
      
      trace.endMethod();
  } // end request method

  public String execute()
  {
      WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
							        		 "GetAffectedObjectsService::execute()");
      
      ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand( _command, _token);
      
      //set the parameters in the command
      String uuids = getUUIDs();
      // Tokens are joined with no separator, so a body of "A", character 17, "B" sends the single
      // value "AB".
      cmd.setParameter("uuids", uuids );
      
      //execute the command and translate its result
      boolean success = cmd.execute();
      return processResults(success, cmd);
  }
  
  /**
   * Reads only the first line of the body; on an IOException the message is printed and null is
   * returned.
   */
  private String processInput( CATServletRequest request )
  {
	  WSTrace trace = WSTraceMgr.startMethod("GetAffectedObjectsService", 
	  										 "GetAffectedObjectsService::processInput()" );
	  System.out.println("STB in processInput");

      String input = null;
      BufferedReader br = null;
      InputStream inputPort = null;
      InputStreamReader reader;
            
      try{
			  inputPort = request.getInput();
			  reader = new InputStreamReader(inputPort, "UTF8");
			  br = new BufferedReader(reader);
              //Read input line
			  input = br.readLine();      	
	          System.out.println("Here is the input string read from the servlet request:" + input);
      }
	  catch (IOException e)
	  {   
		  System.out.println("ERROR: IOException while reading input stream!");
	  }
      finally
      {
    	  trace.endMethod();
      }
	  return input;
  } // end processInput method
  
  protected void parseInput()
  {
	    WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", "TransferService::processInput()" );

		Vector paramVector = new Vector(5);
		// StringTokenizer drops empty tokens, so two adjacent separators add no empty parameter to
		// the list.
		StringTokenizer stParams = new StringTokenizer(_document, String.valueOf((char)17));
		
		String param = null;
		while (stParams.hasMoreTokens()) 
		{
			param = stParams.nextToken();
			System.out.println("Input param: " + param);
			paramVector.addElement(param);
		}
		param = null;
		
		_inputParams = new String[paramVector.size()];
		_inputParams = (String[])paramVector.toArray(_inputParams);
		
		trace.endMethod();
	    return;
  }  // end of parseInput method
  
  private String getUUIDs() {
	  WSTrace trace = WSTraceMgr.startMethod("GetAffectedObjectsService", "GetAffectedObjectsService::getUUIDs()");

	  StringBuffer uuids  = new StringBuffer("");
	  for (int idx = 0; idx < this._inputParams.length; idx += 1) {
		  uuids.append(_inputParams[idx]);
	  }
      System.out.println("Returning uuid string of " + uuids.toString());
      trace.endMethod();
	  return uuids.toString();
  }

  /**
   * The failure branch's error text also goes through translate and translateDate, so any
   * delimited labels or dates in it are converted too.
   */
  public String processResults(boolean success, ENOVIClientCommand cmd)
  {
	  WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetAffectedObjectsService::processResults()" );
	  
	  String resultString = "";
	  
	  System.out.println( "Command returned " + success );

	  if ( !success )
      {
          resultString = ImmersiveServices.processResultsForError(success, cmd);
      }
      else
      {
    	  resultString = cmd.getStringResult("result");
      }
	  String translatedString = translate(resultString);
	  System.out.println("Result csv:" + translatedString);
      
      trace.endMethod();
      
      return translatedString;
  }  // end of method
    
  public String translate(String inputString)
  {
	  WSTrace trace = WSTraceMgr.startMethod("GetAffectedObjectsService", "GetAffectedObjectsService::Translate()");
	  
	  StringBuffer result = new StringBuffer();

	  int index2;
	  int index = 0;
	  int index3 = 0;
	  String _alias = null;
	  String tmpAlias = null;
	  String translation = null;
	  boolean done = false;
	  
      locale=Locale.getDefault();

	  while (!(done == true)) {
		  // Each pass copies the plain text up to the next opening delimiter and then replaces the
		  // enclosed alias; with no delimiter left, the rest is copied and the loop ends.
		  index2 = inputString.indexOf(TRANS_DELIMITER, index);
		  if (index2 == -1) {
			  result.append( inputString.substring(index, inputString.length()) );
			  done = true;
			  break;
		  } else {
			  // Each opening delimiter needs a closing one; otherwise index3 is -1 and substring
			  // throws.
			  index3 = inputString.indexOf(TRANS_DELIMITER, index2 + 1);
			  result.append( inputString.substring(index, index2) );
			  _alias = inputString.substring(index2 + 1, index3);
  
    /* Labels may carry a package prefix, e.g. Package.Label or Package.Prefix.Label.
       The segment before the first dot is first used as the package for the rest of the label.
       If that fails and a second dot exists, the part after the second dot is looked up in that
       package and then in ENOVLabelsCommon. If still nothing is found, the whole alias is looked
       up in ENOVLabelsCommon. Without any translation the stripped label text is sent back.
    */

			  translation = null;
			  // tmpAlias holds the text that is appended if no lookup succeeds.
			  tmpAlias = _alias;
				int firstDotInLabel, secondDotInLabel;
				firstDotInLabel = _alias.indexOf(".");
				if  (firstDotInLabel != -1) {
					System.out.println("_alias.substring( dot+1 ) = " + _alias.substring(firstDotInLabel + 1));
					System.out.println("_alias.substring( 0, dot ) = " + _alias.substring(0, firstDotInLabel));
					translation = VPMNLSUtils.getExternalValue(_alias.substring(firstDotInLabel + 1), _alias.substring(0, firstDotInLabel), locale);
					if (translation == null) {
						String strippedLabel = _alias.substring(firstDotInLabel + 1);
						secondDotInLabel = strippedLabel.indexOf(".");
						if (secondDotInLabel != -1) {
							System.out.println("_alias2.substring( dot2+1 ) = " + strippedLabel.substring(secondDotInLabel + 1));
							System.out.println("_alias.substring( 0, dot ) = " + _alias.substring(0, firstDotInLabel));
							// For "Pkg.Pre.Label", "Pre.Label" was just tried in Pkg, and now
							// "Label" is tried in Pkg and then in ENOVLabelsCommon; "Label" is the
							// fallback text.
							tmpAlias = strippedLabel.substring(secondDotInLabel + 1);
							translation = VPMNLSUtils.getExternalValue(strippedLabel.substring(secondDotInLabel + 1), _alias.substring(0, firstDotInLabel), locale);
							if (translation == null) {
								translation = VPMNLSUtils.getExternalValue(strippedLabel.substring(secondDotInLabel + 1), "ENOVLabelsCommon", locale);
							}
						}
						else {
							// With one dot, as in "Pkg.Label", the fallback text is "Label".
							tmpAlias = strippedLabel;
						}
					}
  				} 
			  
			  if (translation == null) {
				  // Last attempt: the full alias, dots included, in ENOVLabelsCommon.
				  translation = VPMNLSUtils.getExternalValue(_alias, "ENOVLabelsCommon", locale);
			  }
			  
			  if (translation != null) {
				  tmpAlias = translation;
			  }

			  // Both branches append tmpAlias and resume scanning just after the closing
			  // delimiter; the first assignment to index is replaced by the second.
			  if (translation != null) {
				  index = index2 + translation.length();
				  System.out.println("Translation1 = " + tmpAlias);
				  result.append(tmpAlias);
				  index = index3 + 1;
			  } else {
				  //label could not be found, so send back the label text instead
				  index = index2 + _alias.length();
				  System.out.println("Translation2 = " + tmpAlias);
				  result.append(tmpAlias);
				  index = index3 + 1;
			  }
    		
		  }
		  
	  }
	  System.out.println("STB tmpResult = " + result.toString());
	  
	  // Labels are resolved first, then the date markers in the resulting text are converted.
	  return translateDate(result.toString());
  }
 /**
  * Same scanning loop as translate, but each enclosed value is read as seconds and replaced with a
  * MEDIUM-style date in the default locale.
  */
 public String translateDate(String inputString)
  {
	  WSTrace trace = WSTraceMgr.startMethod("GetAffectedObjectsService", "GetAffectedObjectsService::Translate()");
	  
	  StringBuffer result = new StringBuffer();

	  int index2;
	  int index = 0;
	  int index3 = 0;
	  boolean done = false;
	  
      locale=Locale.getDefault();

	  while (!(done == true)) {
		 
		  index2 = inputString.indexOf(DATE_DELIMITER, index);
		  System.out.println("STB indexAlias = " + index2);
		  if (index2 == -1) {
			  result.append( inputString.substring(index, inputString.length()) );
			  done = true;
			  break;
		  } else {
			  // As in translate, a missing closing delimiter makes substring throw.
			  index3 = inputString.indexOf(DATE_DELIMITER, index2 + 1);
			  System.out.println("STB index 2 = " + index3);
			  result.append( inputString.substring(index, index2) );
			  
			  /* the value between the delimiters is a date in seconds */

			  String date = inputString.substring(index2 + 1, index3);
			  System.out.println("STB date = " + date);
			  Long tmpDate = null;
			  
			  // The enclosed text must parse as a long; otherwise a NumberFormatException leaves
			  // this method.
			  tmpDate = new Long( date );
			  System.out.println("STB LDate = " + tmpDate);
			  
			  // Date expects milliseconds since the epoch, so "86400" becomes 86,400,000 ms, one
			  // day after the epoch.
			  tmpDate = tmpDate * 1000;
			  CATDate da = new CATDate( 107, 2,13);

			  System.out.println("CATDate = " + da.getTime() );

			  System.out.println("STB tmpDate = " + tmpDate );

			  Date dt = new Date(tmpDate.longValue()); 
			  
			  String str;
			  // The date is formatted in the JVM's default time zone, so the day shown near
			  // midnight can differ between servers.
			  DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
				str = df.format(dt);
			  
			  tmpDate = null;
			  dt = null;
			  
			  index = index2 + str.length();
			  System.out.println("Translation1 = " + str);
			  result.append(str);
			  // Scanning resumes just after the closing delimiter; the value first assigned to
			  // index is replaced here.
			  index = index3 + 1;
    		
		  }
		  
	  }
	  
	  return result.toString();
  }
  /**
   * Writes nothing for null or empty text; the caller flushes the writer afterwards.
   */
  void StreamResult(String resultString, Writer out) throws IOException
  {
     WSTrace trace = WSTraceMgr.startMethod( TRACE_NAME, "GetAffectedObjectsService::StreamResult()" );

     if (resultString != null && resultString.length() > 0)
     {
         out.write(resultString);
     }
     
     trace.endMethod();
  }

}
