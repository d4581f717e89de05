/*
 * Servlet that runs the server command VDO_GenericTransfer on a list of object ids together with
 * any other request parameters, and returns text describing errors. request sets the trace and
 * command names and hands over to processRequest. processInput parses _document into _parameters
 * and _uuids. execute turns the ids into object keys, copies the remaining parameters onto the
 * command, runs it and formats the outcome. The result text uses ';' between columns, '$' between
 * rows and '#' before a user message.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.UuidUtils;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TransferService extends GenericBaseServlet
{
	protected static final String TRACE_NAME = "ImmersiveLCAServer";
	/**
	 * Name/value pairs from the request document other than uuidList, which setCommandParams
	 * copies onto the command.
	 */
	protected Hashtable _parameters;

	private ENOVILogonToken _token;
	private CATSession		_session = null;
	private Vector _uuidVector = null;
	/**
	 * Ids taken from uuidList, in the order they appear in the document.
	 */
	private String[] _uuids = null;

	private char COL_SEP = ';';
	private char ROW_SEP = '$';
	private char SEC_SEP = '#';

	/**
	 * ClassName is static, since the static setCommandParams reads it, so the name set here is
	 * shared by every instance.
	 */
	public void request(String name, CATSession session, CATServletRequest request) throws IOException 
	{
		ClassName = "TransferService";
		_command =	"VDO_GenericTransfer";

		processRequest(name, session, request);
	}

	/**
	 * Splits _document into name=value pairs joined by '&'. The value is all after the first '=', so
	 * "a=b=c" gives "b=c"; a pair without a value, such as "a" or "a=", gets "". A repeated name
	 * keeps its last value.
	 */
	void processInput()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processInput()");

		_parameters = new Hashtable(10); 

		/* initial capacity estimated from the document length */
		_uuidVector = new Vector(_document.length()/250 + 1);

		StringTokenizer st = new StringTokenizer(_document, "&");
		while( st.hasMoreTokens() )
		{
			String pair = st.nextToken();
			String name, value;
			StringTokenizer toks = new StringTokenizer(pair, "=");
			name = toks.nextToken();
			value = pair.indexOf('=') < 0 ? "" : pair.substring(pair.indexOf('=') + 1);
			_parameters.put(name, value ); 
		}
		// uuidList is removed so that setCommandParams doesn't pass it as a plain string. setUUIDs
		// sets its ids as object keys instead.
		String value = (String) _parameters.get("uuidList");
		_parameters.remove("uuidList"); 
		// Ids are split on ';' and empty entries are skipped, so "a;;b;" yields a and b.
		st = new StringTokenizer(value, ";");    
		while( st.hasMoreTokens() )
		{
			String uuid = st.nextToken();
			_uuidVector.addElement(uuid);
		}  
		_uuids = (String[])_uuidVector.toArray(new String[_uuidVector.size()]);
		trace.endMethod();
	}

	public String execute()
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::execute()");

		ENOVIAppCommand cmd = ENOVAppCommandFactory.createCommand( _command );
		setUUIDs("uuidList", _uuids, cmd);
		setCommandParams(_parameters, cmd);

		boolean cmdRet = cmd.execute();
		String result = processResults( cmdRet, cmd );

		trace.endMethod();
		return result;
	}

	/**
	 * The values "true" and "false", in any case, are passed as booleans and all others as
	 * strings. A value can't be null because Hashtable rejects null values. A parameter that fails
	 * to set is traced, and the loop moves on to the next one.
	 */
	public static void setCommandParams(Hashtable params, ENOVIAppCommand command)
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::setCommandParams()");

		String value = null;
		String name = null;

		Enumeration e = params.keys();
		while( e.hasMoreElements() )
		{
			name = (String)e.nextElement();
			value = (String)params.get( name );
			if ( trace.isEnabled() )
				trace.println("### " + name + " = " + value );
			try
			{
				if( value.equalsIgnoreCase("true") )
					((ENOVIBaseCommand) command).setParameter(name, true);
				else if( value.equalsIgnoreCase("false") )
					((ENOVIBaseCommand) command).setParameter(name, false);
				else
					((ENOVIBaseCommand) command).setParameter(name, value);
			}
			catch( Exception ee )
			{    
				trace.println("### ERROR setting parameter:   " + ee);
			}
		}

		trace.endMethod();
	}

	/**
	 * The result is the error text from processErrorResults when the command fails, followed by
	 * '#' and the user message if processResultsForError returns one. A success with no message
	 * gives "", and a success with message M gives "#M".
	 */
	public String processResults(boolean cmdRet, ENOVIAppCommand cmd)
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::processResults()");

		String res = "";
		BObjectKey[] objectKeyResult = null;
		trace.println("Command returned " + cmdRet);
		if(cmdRet == false)
		{
			trace.println("Processing error messages!");
			objectKeyResult = cmd.getBObjectKeySeqResult("errorInfo");
			res = processErrorResults(objectKeyResult);
		}

		String userMsg = ImmersiveServices.processResultsForError( cmdRet, cmd);
		if( userMsg.length() > 0 )
		{
			res = res + SEC_SEP + userMsg;
		}

		System.out.println("Result CSV: " + res);

		trace.endMethod();
		return res;
	}


	/**
	 * Builds ";$" and then, for each key, the encoded id, ';', an <ERROR> element holding one
	 * <MSG> per message, ';' and '$'. One key with type "A$_$B" gives
	 * ";$<id>;<ERROR><MSG>A</MSG><MSG>B</MSG></ERROR>;$". A null array gives "" and an empty one
	 * gives ";$".
	 */
	public String processErrorResults(BObjectKey[] objectKeyResult )
	{
		String res = "";
		StringBuffer sb = new StringBuffer();
		if( objectKeyResult != null )
		{
			sb.append(COL_SEP);
			sb.append(ROW_SEP);

			for(int i = 0; i < objectKeyResult.length; i++) 
			{
				String messages = objectKeyResult[i].object_type;
				String uuidStr = UuidUtils.encodeBytes(objectKeyResult[i].UUID); 
				// Messages are separated by the three-character "$_$", which becomes one '\0' for
				// the tokenizer. So a type "A_B$_$C" yields the messages A_B and C.
				StringTokenizer st = new StringTokenizer(messages.replace("$_$", "\0"), "\0");

				sb.append(uuidStr);
				sb.append(COL_SEP);
				sb.append("<ERROR>");

				while(st.hasMoreTokens())
				{
					String message = st.nextToken();
					sb.append("<MSG>");
					sb.append(message);
					sb.append("</MSG>");
				}

				sb.append("</ERROR>");
				sb.append(COL_SEP);
				sb.append(ROW_SEP);
			}
			res = sb.toString();
		}
		return res;
	}

	void StreamResult(String text, Writer writer) throws IOException 
	{
		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, ClassName + "::StreamResult()");

		if( text != null && text.length() > 0 )
		{
			writer.write(text);
		}

		trace.endMethod();
	}

	/**
	 * Converts each id into a key with an empty type and its decoded bytes, then sets all the keys
	 * as one sequence parameter. If any id fails to decode, the error is logged and nothing is
	 * set, so execute still runs the command without this parameter.
	 */
	public void setUUIDs( String param_name, String[] uuids, ENOVIAppCommand cmd )
	{
		BObjectKey[] objectKeyValue = new BObjectKey[uuids.length];

		String typeString = "";
		byte[] binUuid = null;
		for(int k = 0; k < objectKeyValue.length; k++)
		{
			binUuid = UuidUtils.decodeBytes(uuids[k]);
			if (binUuid == null || binUuid.length == 0)
			{
				WSTraceMgr.printError("Failed to decode uuid[" + k + "]: " + uuids[k]);
				return;
			}
			else
				objectKeyValue[k] = new BObjectKey(typeString,binUuid);
		}
		cmd.setBObjectKeySeqParameter( param_name, objectKeyValue );
	}	  
}
