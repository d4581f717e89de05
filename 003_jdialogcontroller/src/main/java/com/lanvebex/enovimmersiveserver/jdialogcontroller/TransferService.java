/*
 * Runs the VDO_GenericTransfer application command for the user's session and turns its errors
 * into a separator-delimited text. request checks only for the session's logon token, answering
 * 403 when it is missing, and then passes the request to processRequest. processInput splits the
 * inherited _document into &-separated key=value pairs, removes uuidList from them and splits that
 * value on ';' into _uuids. execute sends _uuids as a BObjectKey sequence and every remaining pair
 * as a parameter, so processInput must run before execute. processResults joins the per-object
 * error rows and any user message into the returned string.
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
    protected static final String        ClassName    = "TransferService";


    protected static final String  TRACE_NAME        = "ImmersiveLCAServer";
	protected static final String        _command    = "VDO_GenericTransfer";

    /**
     * Parameters parsed by processInput, without uuidList; setCommandParams passes each one to the
     * command.
     */
    protected Hashtable _parameters;
    private ENOVILogonToken  _token;
 
    private Vector _uuidVector = null;
    /**
     * Array form of _uuidVector, kept in parse order, that execute hands to setUUIDs.
     */
    private String[] _uuids = null;

    /**
     * Separators of the result text: ';' ends a column, '$' ends a row, and '#' opens the
     * user-message section after the error rows.
     */
    private char COL_SEP = ';';
    private char ROW_SEP = '$';
    private char SEC_SEP = '#';
    
    public
    TransferService()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanvebex.catjsystem.CATServlet#request(java.lang.String,
     * com.lanvebex.catjsystem.CATSession,
     * com.lanvebex.catjsystem.CATServletRequest)
     */
    public synchronized void
    request( String id, CATSession session, CATServletRequest request ) throws IOException
    {
		// request is synchronized, so while it runs no other request on this instance can replace
		// _token or the parsed fields.
		WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
	 	    "TransferService::onCreate()");

		// The finally block ends the trace both on the 403 return and on the normal path.
		try {
			// Get token.
			_token = ((ENOVILogonToken) session.getProperty("EV5.LogonToken"));

			if (_token == null){
        		// 403 Forbidden
        		request.sendError(403);
        		return;
			}
		} finally {
			eTrace.endMethod();
		}

		// Accept request.
		processRequest(id, session, request);
    }

    void
    processInput()
    {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "TransferService::processInput()");

        // Initialize tables.
        _parameters = new Hashtable(10);
        
        // Heuristic to intialize vector capacity.
        int nVectorSize = _document.length()/250;
        // The capacity guess is one slot per 250 characters plus one: a 600-character document
        // gives 600/250 = 2, then 3, and a document under 250 characters gives 1 instead of 0.
        nVectorSize++; // To avoid 0.
        
        _uuidVector = new Vector(nVectorSize); // Vector will grow if needed.

        // Separate commands.
        StringTokenizer pairs = new StringTokenizer(_document, "&");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            StringTokenizer st = new StringTokenizer(pair, "=");
            // The value is all after the first "=", so "k=a=b" keeps "a=b"; a pair without a value,
            // "k" or "k=", gets "". A repeated key overwrites the earlier value.
            String key = st.nextToken();
            String value = pair.indexOf('=') < 0 ? "" : pair.substring(pair.indexOf('=') + 1);
            _parameters.put(key, value);
        }

        // Check if any UUIDs are included in the parameters.
        pairs = null;
        // The pairs must include uuidList. It is removed so it is not also sent as a plain string
        // parameter, and "a;b;;c" yields the three UUIDs a, b and c because the tokenizer skips
        // empty tokens.
        String uuids = (String)_parameters.get("uuidList");
        _parameters.remove("uuidList");
        pairs = new StringTokenizer(uuids,";");
        while (pairs.hasMoreTokens()) {
            String uuid = pairs.nextToken();
            _uuidVector.addElement(uuid); // Add to the end of the Vector.
        }
        pairs = null;

        // Create UUID arrays and initialize with UUIDs in vector.
        _uuids = new String[_uuidVector.size()];
        _uuids = (String[])_uuidVector.toArray(_uuids);

        eTrace.endMethod();
    }
    
    public String
    execute()
    {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
            "TransferService::execute()");


        // Create command object.
        ENOVIAppCommand eCommand = ENOVAppCommandFactory
                .createCommand(_command, _token.getSessionToken());

        // Set UUID array parameter.
        setUUIDs("uuidList", _uuids, eCommand);

        // Set parameter list.
        setCommandParams(_parameters, eCommand);
        
        // Execute command.
        boolean success = eCommand.execute();
        // processResults runs whether or not the command succeeded; it returns "" when there are
        // neither error rows nor a user message.
        String szReturn = processResults(success, eCommand);
        eTrace.endMethod();
        return szReturn;
    }

    /**
     * Copies every entry to the command in Hashtable key order, which is unspecified. Values equal
     * to "true" or "false", ignoring case, are set as booleans, so "TRUE" becomes true; any other
     * value stays a string. A failing setParameter is traced, and the remaining entries are still
     * set.
     */
    public static void 
    setCommandParams( Hashtable ht, ENOVIAppCommand clientCmd)
    {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
            "TransferService::setCommandParams()");

      // iterate thru hashtable, setting everything; "true"/"false" become booleans
      Enumeration    allParams;
      Object         param        = null;
      Object         paramValue   = null;
      allParams = ht.keys();
      while (allParams.hasMoreElements()){
          param = allParams.nextElement();
          paramValue = ht.get(param);
          String pname      = (String)param;
          String pvalue     = (String)paramValue;

          if( eTrace.isEnabled() )
          {
            eTrace.println("### " + pname + " = " + pvalue);
          }
          try {
            if(pvalue.equalsIgnoreCase("true"))
              clientCmd.setParameter(pname,true);
            else if(pvalue.equalsIgnoreCase("false"))
              clientCmd.setParameter(pname,false);
            else
              clientCmd.setParameter(pname,pvalue);
          }
          catch (Exception err) {
            eTrace.println("### ERROR setting parameter:   " + err);
          }
      }
      eTrace.endMethod();
    }
    

    public String
    processResults(boolean bCommandResult, ENOVIAppCommand clientCmd) {
        WSTrace tFTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "TransferService::processResults()");

        String szCSVData      = "";
 
        tFTrace.println("Command returned " + bCommandResult);

        if (!bCommandResult) {
            tFTrace.println("Processing error messages!");
            // On failure the error rows come from the command's errorInfo keys; on success the
            // text starts as "".
            szCSVData  = processErrorResults(clientCmd.getBObjectKeySeqResult("errorInfo"));
        }
 
        String userMsg = ImmersiveServices.processResultsForError(bCommandResult, clientCmd);
        // Appends '#' and then the message: error rows ending in ";$" plus the message "m" end as
        // ";$#m", while a success with "m" gives "#m".
        if (userMsg.length() > 0)
            szCSVData += SEC_SEP + userMsg;

        System.out.println("Result CSV: " + szCSVData);

        tFTrace.endMethod();
        return(szCSVData);
    }

    /**
     * Returns "" for null input. Otherwise the text starts with ";$" and holds one row per key:
     * the encoded UUID, ';', an <ERROR> element with one <MSG> per message taken from object_type,
     * then ";$". A key with encoded UUID U and object_type "a$_$b" adds
     * "U;<ERROR><MSG>a</MSG><MSG>b</MSG></ERROR>;$", and an empty array gives ";$".
     */
    public String
    processErrorResults(BObjectKey[] bokErrorInfo)
    {
        String szResult = "";

        StringBuffer sbResult= new StringBuffer();

        // Make sure object is not null.
        if (bokErrorInfo != null)
        {
            sbResult.append(COL_SEP);
            sbResult.append(ROW_SEP);
            // Output error.
            for (int i=0; i<bokErrorInfo.length; i++) {
                String szMessage = bokErrorInfo[i].object_type;
                String szUuid = UuidUtils.encodeBytes(bokErrorInfo[i].UUID);
                // Messages are separated by the three-character "$_$", which becomes one '\0' for
                // the tokenizer. "a$_$b" gives the messages "a" and "b", "a_b" the one message "a_b".
                StringTokenizer errors = new StringTokenizer(szMessage.replace("$_$", "\0"), "\0");
                sbResult.append(szUuid);
                sbResult.append(COL_SEP);       // separator
                sbResult.append("<ERROR>");
                while (errors.hasMoreTokens()) {
                    szMessage = errors.nextToken();
                    sbResult.append("<MSG>");
                    sbResult.append(szMessage);
                    sbResult.append("</MSG>");
                }
                sbResult.append("</ERROR>");
                sbResult.append(COL_SEP);       // separator
                sbResult.append(ROW_SEP);
            }
            szResult = sbResult.toString();
        }
        
        return szResult;

    }

    void
    StreamResult(String xml, Writer out) throws IOException
    {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "TransferService::StreamResult()");

        // Null or empty text writes nothing, and flushing is left to the caller.
        if (xml != null && xml.length() > 0) {
            out.write(xml);
        }

        eTrace.endMethod();
    }
    
    /**
     * Decodes each UUID string into bytes, wraps the bytes in a BObjectKey with an empty type and
     * sets the whole array under strKeyword. If any UUID decodes to null or to no bytes, the error
     * is printed and the method returns before setting the parameter, so the command gets no keys
     * at all rather than a partial list.
     */
    public void
    setUUIDs( String strKeyword, String[] uuidArr, ENOVIAppCommand clientCmd)
    {
        WSTrace eTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "TransferService::setUUIDs()");

        // Create an array of BObjectKey.
        BObjectKey []bokKeys = new BObjectKey[uuidArr.length];
        
        String szType = "";

        for(int i = 0; i < bokKeys.length; i++) {

            // Decode the uuid.
            byte buuid[] = UuidUtils.decodeBytes(uuidArr[i]);
            if(null == buuid || 0 == buuid.length) {

                WSTraceMgr.printError("Failed to decode uuid[" + i + "]: " + uuidArr[i]);
                return;
            }

            // Create the BObjectKey.
            bokKeys[i] = new BObjectKey(szType, buuid);
        }

		clientCmd.setBObjectKeySeqParameter(strKeyword, bokKeys);

        eTrace.endMethod();

        return;
    }
}
