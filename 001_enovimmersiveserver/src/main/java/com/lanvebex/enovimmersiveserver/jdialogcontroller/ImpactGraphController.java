/*
 * Runs the ImpactGraph command on a document string of '&'-separated key=value pairs and turns the
 * command's result into bytes. There are two entry points, and each fills the shared _token and
 * _document fields before calling execute. request reads them from the session and the URL and
 * streams the bytes into the HTTP response. onCreate reads them from a dialog, then unstacks the
 * document and destroys the dialog. execute parses the document, fills defaults and renames keys,
 * copies every pair onto the command, runs it, and converts success or failure into bytes.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*******************************************************************************
 * 
 * Description: Runs the ImpactGraph command for a document and returns
 * or streams back its result.
 * 
 * Parameters :CATDialog or request whose document holds the command parameters
 * 
 * Outputs :None
 * 
 * Exceptions : None
 * 
 *******************************************************************************/

public class ImpactGraphController extends CATServlet
{
    // ---------------------------------------------------
    //
    // M e m b e r D a t a
    //
    // ---------------------------------------------------
    protected static final String ClassName = "ImmersiveLCAServer";
    
    /**
     * Command name passed to ENOVAppCommandFactory.createCommand in execute.
     */
    protected static final String _command = "ImpactGraph";
    
    protected Hashtable _parameters;
    
    /**
     * Logon token for the current call, set by request or onCreate; execute uses its session token
     * to create the command, so it must be set before execute runs.
     */
    private ENOVILogonToken _token;
    
    /**
     * Filled by request from the URL or by onCreate from the dialog's document, then parsed by
     * getCommandParams inside execute.
     */
    private String _document; //The root VPLM Object Id
    
    /**
     * Set by onCreate to the dialog it is handling; request leaves it unchanged.
     */
    protected CATDialog _dialog;
    
    //Direction
    private static final String IMPACTED_BY = "ImpactedBy";
    
    private static final String IMPACTS_ON = "ImpactedBy";
    
    //Level
    private static final String ALL_LEVELS = "999";
    
    //HideConn
    private static final String WITHOUT_CONN = "0";
    
    /**
     * HideConn values written by checkCommandParams: WITH_CONN when the input is missing or "0",
     * WITHOUT_CONN for any other input.
     */
    private static final String WITH_CONN = "1";
    

    // ---------------------------------------------------
    //
    // C r e a t i o n / D e s t r u c t i o n
    //
    // ---------------------------------------------------
    
    // ---------------------------------------------------
    // Request
    // ---------------------------------------------------
    public synchronized void request(String iUrl, CATSession iSession, CATServletRequest iRequest) throws IOException
    {
        // The synchronized modifier serializes calls on this servlet instance, so another request
        // cannot overwrite this request's _token and _document before execute reads them.
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::onCreate()");
        _token = (ENOVILogonToken) iSession.getProperty("EV5.LogonToken");
        // Without the session property "EV5.LogonToken" the caller gets a 403 and no body is
        // written.
        if (_token == null)
        {
            // Forbidden
            iRequest.sendError(403);
            return;
        }
        System.out.println("IN request >>>>> ");
        
        // Drops the URL's first character, e.g. "/Depth=2&Type=T" becomes "Depth=2&Type=T", which
        // execute then parses.
        _document = iUrl.substring(1);
        
        OutputStream lOutput = iRequest.getOutput();
        
        byte[] lResult = execute();
        
        // The length is taken from the full result before any byte is streamed, so the header
        // matches the body that StreamResult writes.
        iRequest.setContentLength(lResult.length);
        
        StreamResult(lResult, lOutput);
        
        lOutput.flush();
        
        trace.endMethod();
    }
    
    // ---------------------------------------------------
    // onCreate
    // ---------------------------------------------------
    public void onCreate(CATDialog iDialog, CATNotification iNotification, Object iData)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::onCreate()");
        
        // Without a token it activates the EV5Logon document and keeps this dialog; with a token
        // it runs the command on the dialog's document.
        _token = EV5Logon.getLogonToken(iDialog);
        
        _dialog = iDialog;
        
        System.out.println("IN onCreate >>>>> ");
        
        if (_token == null)
        {
            trace.println("No logon token - returning no data.");
            
            CATDocumentManager.getDocumentManager(iDialog).activate("EV5Logon", "");
        }
        else
        {
            _document = CATDocumentManager.getDocument(iDialog);
            execute();
            
            // Once the command has run, the document is popped and the dialog released, so each
            // created dialog serves one request.
            CATDocumentManager.getDocumentManager(iDialog).unstack();
            iDialog.requestDestruction();
        }
        trace.endMethod();
    }
    
    // ---------------------------------------------------
    //
    // Unstack
    //
    // ---------------------------------------------------
    public void onClose(CATDialog iDialog, CATNotification iNotification, Object iData)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::onClose()");
        
        // Only pops the document; unlike onCreate, it does not request the dialog's destruction.
        CATDocumentManager.getDocumentManager(iDialog).unstack();
        trace.endMethod();
    }
    
    // ---------------------------------------------------
    //
    // E x e c u t i o n M e t h o d s
    //
    // ---------------------------------------------------
    
    // ---------------------------------------------------
    // execute: runs the ImpactGraph command and returns its result
    // ---------------------------------------------------
    public byte[] execute()
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::execute()");
        
        // The command is bound to the session of _token, which request or onCreate must already
        // have set along with _document.
        ENOVIAppCommand lCommand = ENOVAppCommandFactory.createCommand(_command, _token.getSessionToken());
        Hashtable lParams = getCommandParams(_document);
        // perform necessary checks
        if (!checkCommandParams(lParams, _token))
        {
            trace.println("Incorrect parameters supplied.");
            return null;
        }
        
        
        // Parameters are copied onto the command only after checkCommandParams has filled defaults
        // and renamed Depth to Level.
        setCommandParams(lParams, lCommand);
        long fromTime = 0;
        long toTime = 0;
        // Times are read only when tracing is on; fromTime is then moved to toTime, so the second
        // figure measures processResults alone.
        if (trace.isEnabled())
        {
            fromTime = System.currentTimeMillis();
        }
        boolean bSuccess = lCommand.execute();
        
        if (trace.isEnabled())
        {
            toTime = System.currentTimeMillis();
            trace.println("-------- Elapsed time for server cmd execution = " + (toTime - fromTime) + " ms.");
            fromTime = toTime;
        }
        
        byte[] outbuf = processResults(bSuccess, lCommand);
        
        if (trace.isEnabled())
        {
            toTime = System.currentTimeMillis();
            trace.println("-------- Elapsed time for processing results = " + (toTime - fromTime) + " ms.");
        }
        
        trace.endMethod();
        
        return outbuf;
    }
    
    // ---------------------------------------------------
    // getCommandParams: will parse the string and to create a hash table
    // Will return the filled hashtable
    // ---------------------------------------------------
    public static Hashtable getCommandParams(String iDocument)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::setCommandParams()");
        
        /*
         * Parse the document into key=value pairs separated by '&'
         */
        StringTokenizer lToken = new StringTokenizer(iDocument, "&");
        // For example, "Depth=3&Direction=ImpactsOn" yields {Depth=3, Direction=ImpactsOn}, and an
        // empty document yields an empty table. For duplicate keys the last one wins, since each
        // put replaces the earlier value: "Type=A&Type=B" stores Type=B.
        Hashtable lHashCommandParams = new Hashtable();
        String tmp;
        trace.println("Parameters to ImpactGraph : ");
        
        while (lToken.hasMoreTokens())
        {
            tmp = lToken.nextToken();
            trace.println("\t" + tmp);
            StringTokenizer lParam = new StringTokenizer(tmp, "=");
            // A piece with no value, such as "Depth" or "Depth=", is skipped, so its default
            // applies. A value containing '=' is cut there: "a=b=c" stores "b".
            if (lParam.countTokens() < 2)
                continue;
            String key = lParam.nextToken();
            String value = lParam.nextToken();
            lHashCommandParams.put(key, value);
            
        }
        
        trace.println("Hastable is now :\n" + lHashCommandParams.toString());
        WSTraceMgr.endMethod(ClassName + "::setCommandParams()");
        
        return lHashCommandParams;
    }
    
    // ---------------------------------------------------
    // checkCommandParams: will check for correct parameters
    // ---------------------------------------------------
    public boolean checkCommandParams(Hashtable iHashCommandParams, ENOVILogonToken iLogonToken)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::setCommandParams()");
        
        // Never set to false below, so the method returns true on every path; its real work is
        // rewriting the caller's table in place.
        boolean result = true;
        //Default param values
        // HideConn is inverted for the command; default value: 1
        String lHideConnValue = (String) iHashCommandParams.get("HideConn");
        // Removing the key and putting it back leaves exactly one HideConn with an inverted value:
        // absent or "0" becomes "1", and any other value, e.g. "1", becomes "0".
        iHashCommandParams.remove("HideConn");
        if (lHideConnValue != null && !lHideConnValue.equals(WITHOUT_CONN))
        {
            iHashCommandParams.put("HideConn", WITHOUT_CONN);
        }
        else
        {
            iHashCommandParams.put("HideConn", WITH_CONN);
        }
        
        // Depth, or Level default value: 1
        String lLevelValue = (String) iHashCommandParams.get("Depth");
        // Depth is sent to the command as Level: "Depth=3" becomes Level=3, and a missing Depth
        // gives Level=1. Either way, any Level key from the document is overwritten.
        iHashCommandParams.remove("Depth");
        if (lLevelValue == null)
        {
            iHashCommandParams.put("Level", "1");
        }
        else
        {
            iHashCommandParams.put("Level", lLevelValue);
        }
        
        // Direction default value: "ImpactedBy"
        String lDirectionValue = (String) iHashCommandParams.get("Direction");
        // Direction and Type are removed and put back, so a given value passes through unchanged
        // and a missing one gets its default; keys not named in this method reach the command
        // exactly as parsed.
        iHashCommandParams.remove("Direction");
        if (lDirectionValue == null)
        {
            iHashCommandParams.put("Direction", "ImpactedBy");
        }
        else
        {
            iHashCommandParams.put("Direction", lDirectionValue);
        }
        
        // Type default value: "VPMTPDependence"
        String lTypeValue = (String) iHashCommandParams.get("Type");
        iHashCommandParams.remove("Type");
        if (lTypeValue == null)
        {
            iHashCommandParams.put("Type", "VPMTPDependence");
        }
        else
        {
            iHashCommandParams.put("Type", lTypeValue);
        }
        
        trace.endMethod();
        
        return result;
    }
    
    // ---------------------------------------------------
    // setCommandParams: Parses the hashtable passed to add
    // A list of command parameters to the command passed in second param
    // ---------------------------------------------------
    public static void setCommandParams(Hashtable iHashCommandParams, ENOVIAppCommand iCommand)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::setCommandParams()");
        
        // Hashtable enumeration order is unspecified, so the parameters may be set on the command
        // in any order.
        Enumeration key = iHashCommandParams.keys();
        
        while (key.hasMoreElements())
        {
            try
            {
                String sKey = (String) key.nextElement();
                String sValue = (String) iHashCommandParams.get(sKey);
                if (trace.isEnabled())
                    trace.println("### " + sKey + " = " + sValue);
                ((ENOVIBaseCommand) iCommand).setParameter(sKey, sValue);
            }
            catch (ENOVDefinitionAlreadyExistsException e)
            {
                // A key the command already defines is reported here and skipped; the loop carries
                // on with the remaining keys.
                e.printStackTrace();
            }
        }
        
        trace.endMethod();
    }
    
    // ---------------------------------------------------
    // processResults
    // ---------------------------------------------------
    public byte[] processResults(boolean bSuccess, ENOVIAppCommand lCommand)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName,
                                               ClassName + "::processResults()");
        
        byte[] aBytes = null;
        
        System.out.println("Command returned " + bSuccess);
        // On failure the bytes are the error text from ImmersiveServices.processResultsForError,
        // encoded as UTF-8; on success they are the command's "result" byte array.
        if (!bSuccess)
        {
            try
            {
                String strBytes = ImmersiveServices.processResultsForError(bSuccess, lCommand);
                aBytes = strBytes.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println("Getting byte array");
            aBytes = lCommand.getByteArrayResult("result"); // result
        }
        
        System.out.println("Byte size = " + aBytes.length);
        
        if (trace.isEnabled())
        {
            try
            {
                
                System.out.println("#### Expand Results [" + aBytes.length + "] {#####");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            System.out.println(aBytes);
            System.out.println("#### Expand Results }#####");
        }
        return (aBytes);
    }
    
    // ---------------------------------------------------
    // StreamResult takes temp byte array into servlet response stream as specified
    // ---------------------------------------------------
    void StreamResult(
                      byte[] iBytes, OutputStream iOutputStream)
                    throws IOException
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName
                                                          + "::StreamResult()");
        
        // Free heap before and after the copy goes to standard output for diagnostics only and
        // does not affect what is written.
        long memSize = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startStreamResult = "
                           + memSize);
        
        //Stream it
        ByteArrayOutputStream baos = new ByteArrayOutputStream(iBytes.length);
        System.out.println("-GJI:StreamResult");
        // An empty array writes nothing, which still matches the content length of 0 that request
        // has already set.
        if (iBytes != null && iBytes.length > 0)
        {
            System.out.println("-GJI:StreamResult--result!=null");
            baos.write(iBytes, 0, iBytes.length);
            
                // The bytes are copied once into the buffer, and writeTo passes them to the
                // response stream; closing a ByteArrayOutputStream has no effect on iOutputStream.
                baos.writeTo(iOutputStream);
                baos.flush();
                baos.close();
        }
        
        memSize = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of StreamResult = " + memSize);
        
        trace.endMethod();
    }
    
   
}
