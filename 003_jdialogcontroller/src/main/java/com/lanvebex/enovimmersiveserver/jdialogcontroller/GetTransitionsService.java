package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

public class GetTransitionsService extends GenericBaseServlet
{
	private String[]	_uuid;
	private Locale locale;

	/**
	 * Control characters 19 and 23 mark the section and value boundaries inside the command
	 * result.
	 */
	private static final String SEC_DELIMITER 	= String.valueOf ((char) 19);
	private static final String BOOL_DELIMITER 	= String.valueOf ((char) 23);
	
	/**
	 * Sets the service name and command on the inherited fields, then hands off to processRequest.
	 */
	public void request(	String				document,
                            CATSession 			session,
                            CATServletRequest 	request) throws IOException
	{
		this.ClassName = "GetTransitionsService";
		this._command = "GetTransitions";

		processRequest(document, session, request);
	}

	void processInput()
	{
		WSTrace wsTrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::processInput()");			
		// Splits the document on ';'. Consecutive separators yield no empty tokens, and an empty
		// document gives a zero-length array.
		StringTokenizer st1 = new StringTokenizer(_document,";");

		// Sized from countTokens before reading, so the array holds exactly one entry per token.
		_uuid = new String[st1.countTokens()];
		int i=0;
		while(st1.hasMoreTokens())
		{
			_uuid[i] = st1.nextToken();
			System.out.println("UUID is ->" + _uuid[i]);
			i++;
		}
		
		locale = _token.getLocale();
		
	    wsTrace.endMethod();
	}

	public String execute()
	{
		WSTrace wsTrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::execute()");

        ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command,_token);
		cmd.setUUIDParameter("object" , _uuid);
		String sResult = processResults(cmd.execute(), cmd, _command);
		sResult = addExternVals2String(sResult);
		wsTrace.endMethod();
		return sResult;
	}

	// Replaces each internal value (between BOOL delimiters) with its NLS external value,
	// placing it inside the SEC-delimited section and removing the delimiters.
	public String addExternVals2String(String sResult)
	{
		WSTrace wsTrace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::addExternVals2String()");

		int start = 0,boolEnd = 0,secStart = 0,secEnd = 0;
		int boolStart = 0;
		int q=0;
		int z = 0;

		String sResultRead = sResult;
		StringBuffer saveit= new StringBuffer(sResultRead);
		String sOrig = null;
		String sExt = null;


	    // z is set only just before the break, so the loop in effect runs until no SEC delimiter
	    // remains. Each pass removes one SEC pair.
	    while(((sResultRead.indexOf(SEC_DELIMITER) != -1) || z!=1))
	    {
	
	    	if (sResultRead.indexOf(SEC_DELIMITER) == -1)//checking for indicator saved info is all fixed
	    	{
	    		z = 1;
	
	             	break;
	        }
		

	    	// StringBuffer.delete clamps an end past the length, so this empties the buffer before
	    	// the current text is copied in.
	    	saveit.delete(start,saveit.capacity());  //Go back to clean SB
	    	saveit.append(sResultRead); //append to SB
	
			// start stays 0, so each pass handles the first remaining BOOL pair. Whenever a SEC
			// delimiter remains, a BOOL pair is expected too.
			boolStart = sResultRead.indexOf(BOOL_DELIMITER, start); //search for first bool delemiter
			boolEnd = sResultRead.indexOf(BOOL_DELIMITER, boolStart+1);  //search for secondbool deliminter
			sOrig = sResultRead.substring(boolStart+1,boolEnd); //get substring with internal value
			System.out.println("Morgan: internal value is ->" +  sOrig);
	
			sExt = VPMNLSUtils.getExternalValue(sOrig, "ENOVLabelsCommon", locale);
	
			System.out.println("Morgan: external value is ->" +  sExt);
			// With no NLS entry, the internal value itself is used as the external value.
			if(sExt == null)
			{
				System.out.println("No external value found. Make sure internal var is defined in ENOVLabelsCommon_en.properties file");
				System.out.println("Using internal Value");
				sExt = sOrig;
			}
	

			saveit.deleteCharAt(boolStart);  //delete 1st bool deliminter
			// The first deletion shifted later characters left by one, so the second delimiter now
			// sits at boolEnd-1.
			saveit.deleteCharAt(boolEnd -1); //delete 2nd bool deliminter
			String sInsert = saveit.toString(); //convert buffer to string
	

	    	secStart = sInsert.indexOf(SEC_DELIMITER, q); //search for first occurance of sec del
	    	secEnd = sInsert.indexOf(SEC_DELIMITER, secStart+1); //search for second occurance of sec del
			saveit.replace(secStart+1,secEnd,sExt);
			sInsert = saveit.toString(); //convert buffer to string

	    	// The replace changed the length, so both SEC positions are found again.
	    	secStart = sInsert.indexOf(SEC_DELIMITER, q); //search for first occurance of sec del
	    	secEnd = sInsert.indexOf(SEC_DELIMITER, secStart+1); //search for second occurance of sec del

	    	// With S=SEC and B=BOOL, "aSxSBkB" becomes "aSxSk", then "aSextSk", then "aextk".
	    	saveit.deleteCharAt(secStart);  //delete 1st sec deliminter
			saveit.deleteCharAt(secEnd -1); //delete 2nd sec deliminter
			
			sResultRead = saveit.toString();  //move back into string for testing
	    	saveit.delete(start,saveit.capacity());  //Go back to clean SB

	    }
	
	    return sResultRead;
	}
}
