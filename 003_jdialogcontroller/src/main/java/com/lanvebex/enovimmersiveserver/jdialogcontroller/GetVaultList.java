/*
 * Lists the vault names available to the logged-on user. The request method reads the logon token
 * from the session and answers 403 when none is present. Otherwise it runs the vault-names client
 * command through execute and processResults and writes the resulting text as UTF-8. On success
 * the result is each name followed by a char 17 separator; on failure, building the error text is
 * left to ImmersiveServices. The token and session fields are set only by request, so execute
 * relies on request having run first.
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

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class GetVaultList  extends CATServlet 
{
	protected static final String ClassName = "GetVaultList";
	protected static final String _command = "DocumentGetVaultNames";

	protected static final String TRACE_NAME = "ImmersiveLCAServer";

	private ENOVILogonToken		_token;
	private CATSession 			_session = null;

	public void request(	String				document, 
                            CATSession 			session, 
                            CATServletRequest 	request) throws IOException
	{ 
		WSTrace wsTrace = WSTraceMgr.startMethod(TRACE_NAME, "GetVaultList::request()");
		

		// The token is kept in a field because execute builds the client command from it.
		_token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");
		_session = session;
		if(_token == null)
		{ 
			// if Token doesn't exist then user is not authenticated 
			request.sendError( 403 ); 
			return; 
		}

		Writer writer = new OutputStreamWriter(request.getOutput(),"UTF8");
		String sResult = execute();
		// The content length counts UTF-8 bytes, not characters, so a name holding one two-byte
		// character adds two to the length for that one character.
		request.setContentLength(sResult.getBytes("UTF8").length);
		StreamResult(sResult,writer);
		writer.flush();

		wsTrace.endMethod();
    }

	// ************************* execute *********************
	public String execute()
	{
		WSTrace wsTrace = WSTraceMgr.startMethod(TRACE_NAME, "GetVaultList::execute()");

     	ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command,_token);

		return processResults(cmd.execute(), cmd);
	}

	// ************************* processResults *********************
	public String processResults(boolean bSuccess, ENOVIClientCommand cmd)
	{
		WSTrace wsTrace = WSTraceMgr.startMethod(TRACE_NAME, "GetVaultList::processResults()");
		StringBuffer sBuf = new StringBuffer("");
		String sResult = "";

    	wsTrace.println("Command returned " + bSuccess);
		if(bSuccess==false)
		{ 	
			// Something went wrong return error.
			// Call ImmersiveServices Static to process error.
			sResult = ImmersiveServices.processResultsForError(bSuccess, cmd);
		}
		else
		{
			// A null array gives an empty string rather than an error; names "A" and "B" give "A",
			// char 17, "B", char 17, with the separator trailing the last name too.
			String [] vaultNames = cmd.getStringResults("VaultNames");

			if (vaultNames != null)
			{
				for (int i = 0; i < vaultNames.length; i++)
				{
					sBuf.append(vaultNames[i]);
					sBuf.append((char)17);
				}
			}
		
			sResult = sBuf.toString();
		}

		wsTrace.println("Result Vault:" + sResult);
		wsTrace.endMethod();
		return sResult;
	}


	void StreamResult(String sResult, Writer writer) throws IOException
	{
		WSTrace wsTrace = WSTraceMgr.startMethod(TRACE_NAME, "GetVaultList::StreamResult()");
		// An empty result writes no body, which matches the content length of zero set before
		// streaming.
		if(sResult!=null && sResult.length()>0)
		{
			writer.write(sResult);
		}
		wsTrace.endMethod();
	}

}
