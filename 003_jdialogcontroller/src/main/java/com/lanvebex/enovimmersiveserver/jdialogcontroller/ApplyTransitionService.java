/*
 * Sends state transitions for a list of objects to the ImmApplyTransitionCmd client command and
 * returns its "ApplyTransition" string result. request sets the class name and command name, then
 * hands over to the inherited processRequest. processInput splits _document into two parallel
 * arrays of UUIDs and transition names. execute sends both arrays whole, so processInput must have
 * filled them before execute runs.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.io.IOException;
import java.util.StringTokenizer;

public class ApplyTransitionService extends GenericBaseServlet
{
	/**
	 * Filled by processInput and sent unchanged as the "object" UUID parameter in execute.
	 */
	private String[] _uuid;
	private String[] _transName;
	
	
	public void request( String iPathInfo, CATSession session, CATServletRequest iRequest) throws IOException
	{
		// ClassName also prefixes the trace method name in execute, and _command picks which
		// client command execute creates.
		ClassName = "ApplyTransitionService";
		_command = "ImmApplyTransitionCmd";
		processRequest(iPathInfo, session, iRequest);
                                }
                                
	void processInput()
	{
		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", "ApplyTransitionService::processInput()");
		System.out.println("ApplyTransitionService::processInput()");
		StringTokenizer docStringTok = new StringTokenizer(_document,"&");
		
		// Both arrays are sized by the entry count, so index i stays in bounds and slot i of
		// each array belongs to the same entry.
		int capacity = docStringTok.countTokens();
		_transName= new String[capacity];
		_uuid= new String[capacity];
		
		// Each "&"-separated entry is "uuid;transitionName"
		int i=0;
		do
		{
			String nextToken = docStringTok.nextToken();
			// Only the first two ";" parts of an entry are kept. For "u1;approve;x", u1 goes to
			// _uuid and approve goes to _transName, and x is dropped.
			StringTokenizer st =new StringTokenizer(nextToken,";");
			String uuid = st.nextToken();
			_uuid[i]=uuid;
			System.out.println("_uuid[=" +i+ "]= " + _uuid[i]);
			uuid = null;
			String transname = st.nextToken();
			_transName[i]=transname;
			System.out.println("_transName[=" +i+ "]= " + _transName[i]);
			
			transname = null; i++;
		} while (docStringTok.hasMoreTokens());
		
		docStringTok = null;
		trace.endMethod();
	}
	
	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", ClassName + "::execute()");
		// A new command is created on each call, bound to the logon token.
		ENOVIClientCommand    cClientCommand = ENOVCommandFactory.createClientCommand(_command, _token);
		cClientCommand.setUUIDParameter("object", _uuid);
		trace.println("The object UUID:"+_uuid);
		cClientCommand.setParameter("transitionName", _transName);
		cClientCommand.execute();
		// The reply is the command's "ApplyTransition" string, read after execute has run.
		String tempStr = cClientCommand.getStringResult("ApplyTransition");

		trace.endMethod();
		cClientCommand = null;

		return tempStr;
	}
}
