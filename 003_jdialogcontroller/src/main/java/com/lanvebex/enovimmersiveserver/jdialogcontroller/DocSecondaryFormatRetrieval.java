/*
 * Serves a request for a part's secondary-format file: request sets the command name and reads the
 * session's logon token, then hands control to processRequest. processInput takes the part number
 * from _document. execute runs the CES_GetSecondaryFormat client command with that part number to
 * get a vault id, downloads the file from the vault with the session token, and returns its
 * content as text. execute reads _partNumber and enoviaToken, so it must run after request and
 * processInput have set them. Each failure path returns the text from
 * ImmersiveServices.processResultsForError instead.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.VaultUtilities;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;

public class DocSecondaryFormatRetrieval extends GenericBaseServlet
{
	private String _partNumber ;
	/**
	 * Session logon token used only for the vault download, separate from the inherited _token
	 * that the client command is created with.
	 */
	private ENOVILogonToken  enoviaToken       ;

	protected static final String TRACE_NAME = "ImmersiveLCAServer";
    
    public void request( 	String              pathInfo,
                            CATSession          session,
                            CATServletRequest   request)     throws IOException
    {
    	ClassName = "DocSecondaryFormatRetrieval";
    	_command = "CES_GetSecondaryFormat";
    	// When the session holds no such property this stays null, and execute then returns error
    	// text instead of downloading.
    	enoviaToken       = (ENOVILogonToken)session.getProperty("EV5.LogonToken");
    	System.out.println("Enovia token being retrieved is : " + (enoviaToken != null ? "present" : "null"));
        processRequest( pathInfo, session, request );

    }
   

    void processInput( )
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processInput()");

			                
        // The incoming document value is used unchanged as the part number, with no trimming or
        // checks here.
        _partNumber = _document;
         System.out.println("_partNumber : " + _partNumber);

        trace.endMethod();
       
    }  

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");
		java.lang.String returnedString = null;
		// Create the command
        ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command, _token);

        cmd.setParameter("part_number", _partNumber);
        boolean success = cmd.execute();
		if (success)
		{
			// Get the result of the call
			String vaultUIdstring = cmd.getStringResult("result");
			System.out.println("Vault UID retrieved is =" + vaultUIdstring);
			// A null or empty result counts as a failure even though the command ran, so success
			// is still true when the error text is built.
			if( (vaultUIdstring == null) || (vaultUIdstring.length() <= 0)){
				System.out.println("Failed Trying to retrieve the vault id ");
				returnedString = ImmersiveServices.processResultsForError( success, cmd );
			}
			 else {
				// getBytes uses the platform default charset to give the vault id in the byte form
				// that getFileFromVault takes.
				byte[] vaultByteStream = vaultUIdstring.getBytes();
				if(enoviaToken != null){
					System.out.println("Trying to retrieve the file from the vault");
					byte[] fileDataResult = VaultUtilities.getFileFromVault(vaultByteStream, enoviaToken);
					if(fileDataResult == null){
					System.out.println("Failed Trying to retrieve the Image from the vault");
					}
					else{
						try {
			     			// Decodes the downloaded bytes with the platform default charset, so
			     			// binary content is returned as text.
			     			returnedString = new String(fileDataResult);
			     		}
				         catch(Exception e){
				          System.out.println("GOT A BIG EXCEPTION");
				     		e.printStackTrace();
				         }
					}		    	
					// returnedString is still null here if the vault gave no data or decoding
					// threw, and both cases fall back to the error text.
					if(returnedString == null){
						System.out.println("Failed Trying to retrieve the file from the vault");
						returnedString = ImmersiveServices.processResultsForError( success, cmd );
					}
				}
				else{
						System.out.println("Failed Trying to retrieve the enovia token");
						returnedString = ImmersiveServices.processResultsForError( success, cmd );
				}
			}
		}
		else {
			System.out.println("Failed to reach the server");
			returnedString = ImmersiveServices.processResultsForError( success, cmd );
		}
		
		System.out.println("The final result being sent to wintop is : "  + returnedString);
		trace.endMethod();
		return returnedString;
	}
}
