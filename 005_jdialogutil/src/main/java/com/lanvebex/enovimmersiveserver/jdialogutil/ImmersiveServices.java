/*
 * Static helpers for immersive server dialogs. They convert strings to UTF-8 bytes and bytes to
 * and from hex text, and they check date attributes, returning tagged error text when a check
 * fails. Lock queries run "GetLockOwnerCmd" through a command engine obtained from the logon
 * token. Several processResultsForError variants turn a command's status, messages and "result"
 * value into ERROR/MSG strings. Each method opens a trace under one trace name and ends it before
 * returning, so a return placed before endMethod would leave the trace unbalanced.
 */
package com.lanvebex.enovimmersiveserver.jdialogutil;

import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All members are static and the only fields are constants, so calls share no mutable state and
 * may be made in any order.
 */
public class ImmersiveServices
{
    /**
     * Serves as both the trace component name and the catalog section from which validateAttr
     * reads its localized message.
     */
    private static final String TRACE_NAME = "ImmersiveLCAServer";
    private static final String BEGIN_ERROR_TAG = "<ERROR>";
    private static final String END_ERROR_TAG = "</ERROR>";
    private static final String BEGIN_MESSAGE_TAG = "<MSG>";
    private static final String END_MESSAGE_TAG = "</MSG>";
    /**
     * Column and row separators are single control characters; processResultsForError2 splits its
     * input on the column one and rebuilds the output with both.
     */
    private static final String COL_DELIMETER = String.valueOf('\u0011');
    private static final String ROW_DELIMETER = String.valueOf('\u0012');


    /**
     ** get a byte array with UTF-8 encoding for a string
     */
    public static byte[] getBytes (String sIn)
    {
        /* Start Trace */
        WSTrace         oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "getBytes(String)");

        /* Init */
        byte []            byteMsg = null;

        // A null input is only logged, and null is returned, so callers must handle a null array.
        if (sIn != null)
        {
            try 
            {
                // If the "UTF8" charset name is rejected, the platform default charset is used
                // instead, so the bytes may then not be UTF-8.
                byteMsg = sIn.getBytes("UTF8");
            } 
            catch (UnsupportedEncodingException e) 
            {
                oTrace.println("ERROR: UTF8 Unsupported Encoding Exception, returning default encoding!");
                byteMsg = sIn.getBytes();
            }
        }
        else
        {
            oTrace.println("ERROR: Input string buffer is null!");
        }

        /* End trace */
        oTrace.endMethod();

        return (byteMsg);
    }

    /**
     ** get a byte array with UTF-8 encoding for a string buffer
     */
    public static byte[] getBytes(StringBuffer sb)
    {
        /* Start Trace */
        WSTrace oTrace = WSTraceMgr.startMethod(TRACE_NAME, "getBytes(StringBuffer)");
        
        /* Init */
        byte [] byteBuffer = null;
        
        // Same contract as the String overload: null in gives null out, and the default charset is
        // the fallback.
        if (sb != null)
        {
            try 
            {
                byteBuffer = sb.toString().getBytes("UTF8");
            } 
            catch (UnsupportedEncodingException e) 
            {
                oTrace.println("ERROR: UTF8 Unsupported Encoding Exception, returning default encoding!");
                byteBuffer = sb.toString().getBytes();
            }
        }
        else
        {
            oTrace.println("ERROR: Input string buffer is null!");
        }
        
        /* End trace */
        oTrace.endMethod();
        
        return byteBuffer;
    }
    
    //
    // Tranform a byte[] sequence into a hexadecimal character string
    public static final String encodeBytes(byte[] bytes)
    {
        // Each byte becomes two uppercase hex digits, so the output is twice the input length; for
        // example {0x0A, (byte)0xFF} gives "0AFF".
        return _toHexString(bytes);
    }
    
    public static byte [] decodeBytes(String buffer)
    {
        // Inverse of encodeBytes, reading the text two characters at a time; "0AFF" gives {0x0A,
        // (byte)0xFF}.
        return _hexToBytes(buffer);
    }
    
    // Validate the date for attributes. If the date is not a valid format then return an error tagged string.
    public static String validateAttr (ENOVIType oType, String sAttr, String sParam)
    {
        // Without a session no message catalog is built, so a bad date always yields the built-in
        // English ERROR/MSG text.
        return( validateAttr(oType, sAttr, sParam, (CATSession)null) );
    }

    // Validate the date for attributes. If the date is not a valid format then return an error tagged string.
    public static String validateAttr (ENOVIType oType, String sAttr, String sParam, CATSession cpSession)
    {
        /* Start trace */
        WSTrace oTrace = WSTraceMgr.startMethod(TRACE_NAME, "validateDate(String)");

        // Get the attribute
        ENOVIAttribute oAttr = oType.getAttribute(sAttr);
        // Only attributes of DATE_TYPE are checked; an unknown attribute or any other type falls
        // through to the null return, which callers treat as valid.
        if( oAttr!=null && oAttr.getType()==ENOVAttributeType.DATE_TYPE )
        {
            try
            {
                // The value must parse as a MEDIUM-style date in the default locale. A parse
                // failure, including the exception a null value raises, is caught below and
                // becomes an error string.
                DateFormat      oDF     = DateFormat.getDateInstance(DateFormat.MEDIUM);
                oDF.parse(sParam);
            }
            catch( Exception oException )
            {
                // build some sample example text of a legal date.
                Calendar        oCal    = Calendar.getInstance();
                // A fixed sample date is formatted in the same style as the parse, so the message
                // shows the user a date in the accepted form.
                oCal.set(2003,Calendar.JANUARY,21);
                DateFormat      oDF     = DateFormat.getDateInstance(DateFormat.MEDIUM);
                String sDate = oDF.format(oCal.getTime());

                // Get the internationalized text
                CATMessageCatalog   oCatalog = null;
                String sError = null;
                // The catalog uses the session environment and the language of the JVM default
                // locale, not a per-user locale.
                if( cpSession != null )
                {
                    oCatalog = new CATMessageCatalog( cpSession.getEnv(), Locale.getDefault().getLanguage() );
                }
                if( oCatalog != null )
                {
                    // The lookup uses key "INVALID_DATE.text" in the TRACE_NAME section; a null
                    // result selects the built-in message below.
                    sError = oCatalog.get(TRACE_NAME, "INVALID_DATE.text");
                }
                if( sError!=null )
                {
                    // The first "/P1" placeholder is replaced by the sample date, skipping its
                    // three characters. For "Use /P1 please", the result is "Use " + sDate + "
                    // please". Text without the placeholder is returned unchanged, and catalog
                    // text is not wrapped in ERROR tags.
                    int     iInsert = sError.indexOf("/P1");
                    if( iInsert == 0)
                    {
                        sError = sDate + sError.substring(3);
                    }
                    else if( iInsert > 0 )
                    {
                        sError = sError.substring(0,iInsert) + sDate + sError.substring(iInsert+3);
                    }
                }
                else
                {
                    // build the default error message
                    StringBuffer    oSB     = new StringBuffer();
                    oSB.append(ImmersiveServices.BEGIN_ERROR_TAG);
                    oSB.append(ImmersiveServices.BEGIN_MESSAGE_TAG);
                    oSB.append("Invalid date format. Example: ");
                    oSB.append(sDate);
                    oSB.append(ImmersiveServices.END_MESSAGE_TAG);
                    oSB.append(ImmersiveServices.END_ERROR_TAG);
                    sError = oSB.toString();
                }

                // A non-null return means the date was rejected; the trace must be closed here
                // because this path leaves the method early.
                oTrace.endMethod();
                return(sError);
            }
        }

        oTrace.endMethod();

        return(null);
    }

    /**
    * This method checks whether the object passed in is locked or not.
    */
    public static boolean isLocked(ENOVIDataObject objIn, ENOVILogonToken loginToken)
    { 
        /* Start Trace */
        WSTrace oTrace = WSTraceMgr.startMethod(TRACE_NAME, "isLocked()");

        /* Init */
        boolean bRet = false;

        // Product root and component nodes are reported as locked without contacting the server.
        ENOVWebType oWebType = objIn.getWebType();
        if ( oWebType.isA( "ProductRootClass" ) ||
             oWebType.isA( "ProductComponent" ) )
        {
            // Top level product nodes are treated as locked.
            oTrace.println("It's a PRC or GCO!");
            bRet = true;
        }
        else
        {
            // Any other object is checked by its UUID through the String overload.
            String strDBID = objIn.getObjectUUID();
            bRet = isLocked(strDBID, loginToken);
        }
        
        /* End Trace */
        oTrace.endMethod();

        return (bRet);
    }

    /**
    * This method checks whether the object passed in is locked or not.
    */
    public static boolean isLocked(String strDBID, ENOVILogonToken loginToken)
    {
        /* Start Trace */
        WSTrace oTrace = WSTraceMgr.startMethod(TRACE_NAME, "isLocked()");
    
        boolean bRet = false;
    
        oTrace.println("UUID is " + strDBID);
    
        // A new command engine is taken from the logon token on each call, with a single UUID
        // passed as the "UUIDs" parameter.
        ENOVICommand cmd = ENOVCommandFactory.getCommandEngine(loginToken);
    
        cmd.setCommandName("GetLockOwnerCmd");
    
        cmd.addParameter("UUIDs", strDBID);
    
        // The execute status is only traced; the "result" value is read either way, so a failed
        // command with no result reads as unlocked.
        boolean cstatus = cmd.execute();
    
        oTrace.println("Command returned " + cstatus);
    
        String strLockOwner = (String)cmd.getResultValue("result");
    
        // Any non-empty owner string counts as locked, whoever the owner is.
        if ((strLockOwner != null) && (strLockOwner.length() >= 1))
        {
            oTrace.println("This object is locked! owner = " + strLockOwner);
            bRet = true;
        }
        else
        {
            oTrace.println("empty lock owner...This object is not locked!");
        }
    
        /* End Trace */
        oTrace.endMethod();
    
        return bRet;
    }

    /**
     * getLockOwner
     *
     * This method returns the lock owner of the object passed in.
     */
    public static String getLockOwner (ENOVIDataObject objIn,ENOVILogonToken loginToken)
    {
        // Delegates to the UUID overload, so the result follows that method's rules: an empty
        // string, never null, when unlocked or on failure.
        String           strLockOwner = null;

        /* Start Trace */
        WSTrace         oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "::getLockOwner()");

        String           strDBID      = objIn.getObjectUUID();

        strLockOwner = getLockOwner (strDBID,loginToken);

        /* End Trace */
        oTrace.endMethod();

        return (strLockOwner);
    }

    /**
     * Runs the same lock command as isLocked but returns the owner text. The empty string
     * initialized below is what survives when the command fails.
     */
    public static String getLockOwner (String strDBID,ENOVILogonToken loginToken)
    {
        /* Start Trace */
        WSTrace         oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "::getLockOwner()");

        /* Initialize */
        String           strLockOwner = new String();
        boolean          cstatus      = false;
        ENOVICommand    cmd          = null;
        StringBuffer     sbErrorMsg   = new StringBuffer("");
        String           strErrorMsg  = "Message";
        int              iMsgLevel    = 0;

        oTrace.println("UUID is " + strDBID); 

        cmd = ENOVCommandFactory.getCommandEngine(loginToken);
        cmd.setCommandName("GetLockOwnerCmd");

        cmd.addParameter("UUIDs", strDBID);
        cstatus = cmd.execute();

        oTrace.println("Command returned " + cstatus);

        // Server messages are gathered and traced line by line; the returned value does not depend
        // on them.
        String[] strArray = cmd.getMessages();
        int iErrCnt = strArray == null ? 0 : strArray.length;
        oTrace.println("Command returned " + iErrCnt + " messages.");

        if(strArray != null)
        {
            for (int i=0; i<strArray.length; i++)
            {
                sbErrorMsg.append(strArray[i]);
                sbErrorMsg.append("\n");

                oTrace.println("\t"+strArray[i]);
            }
        }

        // On failure no result is read, so the empty initial value is returned.
        if(!cstatus)
        {
            iMsgLevel = 2;
            strErrorMsg = "Error";
        }
        else
        {
            strLockOwner = (String)cmd.getResultValue("result");

            // A missing result is normalized to "", so callers such as isLockedByCurrentUser can
            // call string methods without a null check.
            if ((strLockOwner == null) || (strLockOwner.length() < 1))
            {
                strLockOwner = "";
            }

            oTrace.println("result = " + strLockOwner);
            
            if( strLockOwner.length() > 1 )
            {
                iMsgLevel = 1;
                oTrace.println("This object is locked by " + strLockOwner);
            }
            else
            {
                oTrace.println("This object is not locked");
            }
        }

        /* End Trace */
        oTrace.endMethod();

        return (strLockOwner);
    }

    /**
     * Product root objects always count as locked by the caller. For other objects the owner text
     * is searched for the login name from the "EV5.Login" session property, so an owner string
     * only needs to contain the login. The lock query runs before the type test, even for product
     * roots.
     */
    public static boolean isLockedByCurrentUser (ENOVIDataObject objIn,ENOVILogonToken loginToken,CATSession cpSession)
    {

        String      strLockOwner = ImmersiveServices.getLockOwner (objIn, loginToken);
        boolean    isLockedByMe = false;

        String cUserName = (String) cpSession.getProperty("EV5.Login");

        if (!objIn.getObjectType().equals("ProductRootClass"))
        {
            int iStringPos = strLockOwner.indexOf(cUserName);
            if ( iStringPos != -1 )
            {
                isLockedByMe = true;
            }
        }
        else
        {
            isLockedByMe = true;
        }
        return (isLockedByMe);
    }

    /**
     * Each message gets its own MSG element: {"a","b"} gives
     * <ERROR><MSG>a</MSG><MSG>b</MSG></ERROR>. A null array gives "", and an empty array gives
     * "<ERROR></ERROR>".
     */
    public static String getErrorMessageXML(String strErrorMsgs[])
    {
        /* Start Trace */
        WSTrace     oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "getErrorMessageXML()");

        StringBuffer sbImgError  = new StringBuffer();

        /* Validate */
        if (strErrorMsgs != null)
        {
            sbImgError.append("<ERROR>");
            for (int i=0; i<strErrorMsgs.length; i++)
            {
                sbImgError.append("<MSG>" );
                sbImgError.append(strErrorMsgs[i]);
                sbImgError.append("</MSG>");

            }
            sbImgError.append("</ERROR>");
        }

        /* End trace */
        oTrace.endMethod();

        return (sbImgError.toString());
    }

    /**
     * On failure this returns the messages as per-message XML, or "" if there are none. On success
     * it returns the "result" value, or a single space when that is missing, so a success never
     * yields the empty string.
     */
    public static String processResultsForError(boolean cstatus,ENOVICommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResults()");

        String           strErrorMsg = "";

        oTrace.println("Command returned " + cstatus);

        if(!cstatus)
        {
            String[] strArray = cmd.getMessages();

            int iErrCnt = strArray == null ? 0 : strArray.length;
            oTrace.println("Command returned " + iErrCnt + " messages.");

            if(strArray != null && strArray.length > 0)
            {
                for (int i=0; i<strArray.length; i++)
                {
                    oTrace.println("message = " + strArray[i]);
                }
                strErrorMsg = getErrorMessageXML(strArray);
            }
        }
        else
        {
            strErrorMsg = (String)cmd.getResultValue("result");
            if ((strErrorMsg == null) || (strErrorMsg.length() < 1))
            {
                strErrorMsg = " ";
            }

            oTrace.println("result = " + strErrorMsg);
        }
        /* End Trace */
        oTrace.endMethod();

        return (strErrorMsg);
    }

    /**
     * Client-command variant that copies server messages into strings and joins them in one MSG
     * element through getErrorMessagesXML. On success it returns "" and does not read a result.
     */
    public static String processResultsForError3(boolean cstatus,ENOVIClientCommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResultsForError3()");

        String           strErrorMsg = "";

        oTrace.println("Command returned " + cstatus);

        if(!cstatus)
        {
            String[] strArray = null;
            ENOVIServerMessage[] oServMess = cmd.getMessages();
            if( oServMess != null )
            {
                // copy to String array
                int iCount = oServMess.length;
                strArray = new String[iCount];
                for( int ii=0; ii<strArray.length; ii++ )
                {
                    strArray[ii] = oServMess[ii].getMessage();
                }
            }

            int iErrCnt = strArray == null ? 0 : strArray.length;
            oTrace.println("Command returned " + iErrCnt + " messages.");


            if(strArray != null && strArray.length > 0)
            {
                for (int i=0; i<strArray.length; i++)
                {
                    oTrace.println("message = " + strArray[i]);
                }
                strErrorMsg = getErrorMessagesXML(strArray);
            }
        }

        /* End Trace */
        oTrace.endMethod();

        return (strErrorMsg);
    }

    /**
     * Same as processResultsForError for ENOVICommand, except that failure messages are joined in
     * one MSG element rather than one element each.
     */
    public static String processResultsForError3(boolean cstatus,ENOVICommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResultsForError3()");

        String           strErrorMsg = "";

        oTrace.println("Command returned " + cstatus);

        if(!cstatus)
        {
            String[] strArray = cmd.getMessages();

            int iErrCnt = strArray == null ? 0 : strArray.length;
            oTrace.println("Command returned " + iErrCnt + " messages.");


            if(strArray != null && strArray.length > 0)
            {
                for (int i=0; i<strArray.length; i++)
                {
                    oTrace.println("message = " + strArray[i]);
                }
                strErrorMsg = getErrorMessagesXML(strArray);
            }
        }
        else
        {
            strErrorMsg = (String)cmd.getResultValue("result");
            if ((strErrorMsg == null) || (strErrorMsg.length() < 1))
            {
                strErrorMsg = " ";
            }

            oTrace.println("result = " + strErrorMsg);
        }
        /* End Trace */
        oTrace.endMethod();

        return (strErrorMsg);
    }

    /**
     * Every message, the last included, is followed by a newline inside a single MSG: {"a","b"}
     * gives <ERROR><MSG>a\nb\n</MSG></ERROR>. A null array gives "".
     */
    public static String getErrorMessagesXML(String strErrorMsgs[])
    {
        /* Start Trace */
        WSTrace     oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "getErrorMessagesXML()");

        StringBuffer sbImgError  = new StringBuffer();

        /* Validate */
        if (strErrorMsgs != null)
        {
            sbImgError.append("<ERROR>");
            sbImgError.append("<MSG>" );
            for (int i=0; i<strErrorMsgs.length; i++)
            {
                sbImgError.append(strErrorMsgs[i]);
                sbImgError.append("\n");
            }
            sbImgError.append("</MSG>");
            sbImgError.append("</ERROR>");
        }

        /* End trace */
        oTrace.endMethod();

        return (sbImgError.toString());
    }

    /**
     * Client-command variant with one MSG element per server message; success and message-less
     * failure both return "".
     */
    public static String processResultsForError(boolean cstatus,ENOVIClientCommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResults()");

        String           strErrorMsg = "";

        oTrace.println("Command returned " + cstatus);

        if(!cstatus)
        {
            String[] strArray = null;
            ENOVIServerMessage[] oServMess = cmd.getMessages();
            if( oServMess != null )
            {
                // copy to String array
                int iCount = oServMess.length;
                strArray = new String[iCount];
                for( int ii=0; ii<strArray.length; ii++ )
                {
                    strArray[ii] = oServMess[ii].getMessage();
                }
            }

            int iErrCnt = strArray == null ? 0 : strArray.length;
            oTrace.println("Command returned " + iErrCnt + " messages.");


            if(strArray != null && strArray.length > 0)
            {
                for (int i=0; i<strArray.length; i++)
                {
                    oTrace.println("message = " + strArray[i]);
                }
                strErrorMsg = getErrorMessageXML(strArray);
            }
        }
        /* End Trace */
        oTrace.endMethod();

        return (strErrorMsg);
    }

    /**
     * Application-command variant. Messages are collected through a Vector so that a null message
     * array yields an empty list. Success and message-less failure both return "".
     */
    public static String processResultsForError(boolean cstatus,ENOVIAppCommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResults()");

        String           strErrorMsg = "";

        oTrace.println("Command returned " + cstatus);

        if(!cstatus)
        {
            ENOVIMessage[] EMsg  = cmd.getMessages();

            Vector vMessages = new Vector();
            for(int i=0; EMsg != null && i < EMsg.length; i++)
            {
                vMessages.addElement(EMsg[i].getMessage());
            }

            String[] strArray = new String[vMessages.size()];
            vMessages.copyInto(strArray);

            int iErrCnt = strArray.length;
            oTrace.println("Command returned " + iErrCnt + " messages.");

            if(strArray != null && strArray.length > 0)
            {
                for (int i=0; i<strArray.length; i++)
                {
                    oTrace.println("message = " + strArray[i]);
                }
                strErrorMsg = getErrorMessageXML(strArray);
            }
        }
        /* End Trace */
        oTrace.endMethod();

        return (strErrorMsg);
    }

    /**
     * Rebuilds a delimited status list, pairing each "1" status with the next server message in
     * order. Example with one message "bad": the tokens ROW+"1" and "x" produce COL ROW1 COL
     * <ERROR><MSG>bad</MSG></ERROR> COL x COL ROW. The output always starts with a column
     * separator and ends with a row separator.
     */
    public static String processResultsForError2(String sTempResults, ENOVIClientCommand cmd)
    {
        /* Start Trace */
        WSTrace          oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "processResultsForError2()");

        // Initialize
        StringBuffer     sbTempResults = new StringBuffer("");
        // StringTokenizer drops empty tokens, so adjacent column separators produce no empty field
        // in the output.
        StringTokenizer  stTokens      = new StringTokenizer(sTempResults, COL_DELIMETER);
        String           sCurTok       = "";

        ENOVIServerMessage[] oServMessages = cmd.getMessages();
        int              iServMessageCount = oServMessages == null ? 0 : oServMessages.length;
        
        int              iServMessageIndx  = 0;

        oTrace.println("Num of SrvMsgs = " + iServMessageCount);

        // process the results: each status token is followed by its error message XML
        
        // add the first delim
        sbTempResults.append(COL_DELIMETER);

        while (stTokens.hasMoreTokens())
        {
            sCurTok = stTokens.nextToken();

            // A token that is only the row separator is dropped; every other token is copied,
            // followed by a column separator.
            if( !sCurTok.equalsIgnoreCase( ROW_DELIMETER ) )
            {
                // get currentToken
                oTrace.println("Token = " + sCurTok);
    
                // add to return string
                sbTempResults.append(sCurTok);
                sbTempResults.append(COL_DELIMETER);

                // if it's a 0, need to add ERROR.MSG
                if (sCurTok.equalsIgnoreCase(ROW_DELIMETER + "0"))
                {
                    // A "0" status gets an empty error element, <ERROR><MSG></MSG></ERROR>, so
                    // each status keeps a paired field.
                    String sTempErrorMsg = new String("");
                    sTempErrorMsg = getErrorMessageXML2(sTempErrorMsg);
                    sbTempResults.append(sTempErrorMsg);
                    sbTempResults.append(COL_DELIMETER);
                }
    
                // if it's 1, need to get the next message
                if (sCurTok.equalsIgnoreCase(ROW_DELIMETER + "1"))
                {
                    // When server messages run out, the paired field is left empty. The index
                    // still advances, so later "1" statuses also find no message.
                    if( iServMessageCount > iServMessageIndx )
                    {
                        String sErrMsg  = oServMessages[iServMessageIndx].getMessage();
                        oTrace.println("Errmsg = " + sErrMsg);
    
                        String sFinalErrorMsg = null;
                        // An empty server message is replaced by fixed text without ERROR tags.
                        if ( sErrMsg.equalsIgnoreCase( "" ) )
                        {
                            sFinalErrorMsg = "SrvMsg = null";
                        }
                        else
                        {
                            sFinalErrorMsg = getErrorMessageXML2(sErrMsg);
                        }
                        sbTempResults.append(sFinalErrorMsg);
                    }
                    // The message index advances once for every "1" status, whether or not a
                    // message was available.
                    iServMessageIndx++;
                    sbTempResults.append(COL_DELIMETER);
                }
            }
        }
        
        sbTempResults.append( ROW_DELIMETER );

        /* End Trace */
        oTrace.endMethod();

        return (sbTempResults.toString());
    }

    public static String getErrorMessageXML2(String strErrorMsg)
    {
        /* Start Trace */
        WSTrace     oTrace      = WSTraceMgr.startMethod(TRACE_NAME, "getErrorMessageXML2()");

        StringBuffer sbImgError  = new StringBuffer();

        // The text is inserted verbatim between the tags; an empty string gives
        // <ERROR><MSG></MSG></ERROR>.
        sbImgError.append("<ERROR>");
        sbImgError.append("<MSG>" );
        sbImgError.append(strErrorMsg);
        sbImgError.append("</MSG>");
        sbImgError.append("</ERROR>");

        /* End trace */
        oTrace.endMethod();

        return (sbImgError.toString());
    }

    private static final byte [] _hexToBytes(String sHex) 
    {
        char[] achars = sHex.toCharArray();
        // Two characters form one byte, so an odd trailing character is ignored.
        byte[] results = new byte[achars.length / 2];

        for (int iCtr = 0; iCtr < results.length; iCtr++) 
        {
            // parse each pair of characters as a hexadecimal byte
            Integer myInt = 
                Integer.valueOf(new String("" + achars[iCtr * 2] + achars[iCtr * 2 + 1]
                                      ), 16);
            results[iCtr] = myInt.byteValue();
        }
        return results;
    }

    private static final String _toHexString(byte[] abByteCode)
    {
        StringBuffer oBuffer = new StringBuffer(abByteCode.length*2);

        for(int iCtr=0; iCtr < abByteCode.length; iCtr++)
        {
            // Integer.toHexString sign-extends negative bytes: (byte)-1 gives "ffffffff", trimmed
            // below to "ff". 0x0A gives "a", which is padded to "0a"; both end up uppercase.
            String sHex = Integer.toHexString(abByteCode[iCtr]);
            if( sHex.length()==1 )
            {
                sHex = "0" + sHex;
            }
            else if( sHex.length() > 2 )
            {
                sHex = sHex.substring(sHex.length()-2);
            }
            oBuffer.append(sHex.toUpperCase());
        }

        return(oBuffer.toString());
    }
}
