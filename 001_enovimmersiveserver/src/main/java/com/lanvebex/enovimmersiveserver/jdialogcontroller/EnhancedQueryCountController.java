/*
 * Counts the objects matched by an XML query, answering either an HTTP request or a dialog. The
 * request path takes the query from its argument or from the request body, and the dialog path
 * takes it from the dialog's document. Both paths run processInput, which swaps single quotes for
 * double quotes, parses the text and replaces it with the type-converted query. After a successful
 * parse, clearCache runs a refresh command, then execute2 (request) or execute (dialog) runs
 * "VDQ_PPRQLSelectCount" with the query as Param0. The count goes back as decimal text in the
 * response body or as an "EnhancedQueryCount" message, and the token, session, query and writer
 * are instance fields shared by these methods.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catweb.base.xml.XMLReader;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class EnhancedQueryCountController extends CATServlet {
    protected static final String ClassName = "EnhancedQueryCount";
    /**
     * Set only by the first onCreate call; execute sends its error messages to this dialog, so it
     * needs onCreate to have set it first.
     */
    private CATDialog _dialog;
    private ENOVILogonToken _token = null;
    private String command;
    private CATSession _session = null;
    /**
     * Holds the query text; processInput rewrites it in place, and execute or execute2 send the
     * rewritten text as Param0.
     */
    private String _xmlQueryStr = null;
    private CATServletRequest _request;
    /**
     * UTF-8 writer over the response output, created at the start of request before any input is
     * read, because processInputFromServletRequest writes its error reply through it.
     */
    private Writer writer;
    // Set when processInputFromServletRequest has already written an error XML as the reply.
    private boolean errorWritten;


    /**
     * Synchronized because the token, request, query and writer are kept in fields that the helper
     * methods read. Without a logon token it answers 403 and writes nothing else.
     */
    public synchronized void request(String i_inputEQuery,
            CATSession i_caSession,
            CATServletRequest request)
    throws IOException 
    {
        WSTrace TRACE = WSTraceMgr.startMethod(ClassName, "EnhancedQueryCount::onCreate()");
        // A missing "EV5.LogonToken" session property means there is no logged-on user, which
        // leads to the 403 below.
        _token = (ENOVILogonToken)i_caSession.getProperty("EV5.LogonToken");
        _request = request;
        _session = i_caSession;
        errorWritten = false;
        int queryCount = 0;
        String queryCountText = "";
        _xmlQueryStr = i_inputEQuery;
        writer = new OutputStreamWriter(request.getOutput(), "UTF8");
        
        if (_token == null) {
            request.sendError(403);
            return;
        }

        _token.getLocale();
        boolean ok2processQuery = false;
        
        // An argument longer than 15 characters is taken as the query; a null or shorter argument,
        // for example one of 10 characters, makes the body be read instead.
        if (_xmlQueryStr != null && _xmlQueryStr.length() > 15){
        	ok2processQuery = processInput();
        }else {
        	ok2processQuery = processInputFromServletRequest(request);
        }

        // An input error has been answered with its error XML; no count follows it.
        if (errorWritten) {
            writer.flush();
            return;
        }
        
        // The cache is refreshed before each count. If the query could not be parsed,
        // queryCount stays 0 and the reply is "0".
        if (ok2processQuery) {
        	clearCache();
        	queryCount = execute2();
        }
        
        String queryText = "";
        // -1 is the only error marker, and execute2 returns it only when the command failed with a
        // non-empty error text or threw.
        if (queryCount != -1) {
        	Integer queryCountInt = new Integer(queryCount);
        	// The count becomes decimal text, for example 42 gives "42".
        	queryCountText = queryCountInt.toString();
            if (queryCountText.equals("")){
            	queryText = "Unknown ERROR occurred while converting query count !!!";
            }else
            	queryText = queryCountText;
        } else {
        	queryText = "Unknown ERROR occurred while processing query count !!!";
        }

        // Content length is the UTF-8 byte count of the reply, set before writing; "42" gives 2.
        request.setContentLength(queryText.getBytes("UTF8").length);
        StreamResult(queryText, writer);
        writer.flush();
        TRACE.endMethod();
        
    } // END of request
    
    
    /**
     * Dialog entry point. Without a token it activates the "EV5Logon" document and keeps this
     * dialog; with a token it counts the dialog's document, sends the count unless it is -1, then
     * unstacks and requests destruction whether or not the count succeeded.
     */
    public void onCreate (   CATDialog  i_caDialog,
            CATNotification i_caNotification,
            Object          i_caInputData) 
    {

        WSTrace TRACE = WSTraceMgr.startMethod(ClassName, "EnhancedQueryCount::onCreate()");

        // Dialog, session and token are captured only on the first call; later calls reuse them.
        if ( _dialog == null )  {

            _dialog = i_caDialog;
            _session = i_caDialog.getSession();
            _token = EV5Logon.getLogonToken(i_caDialog);
        }

        if (_token == null) {
        	System.out.println("No logon token - returning no data.");
        	CATDocumentManager.getDocumentManager(i_caDialog).activate("EV5Logon", "");
        }
        else {
            _xmlQueryStr = CATDocumentManager.getDocument(i_caDialog);
            boolean parsed = processInput();
            System.out.println("STB ok2 = " + parsed);
            int queryCount = 0;
            if (parsed) {
            	clearCache();
            	queryCount = execute();
            }
         
            // At -1, execute has already sent an "EnhancedQueryCountError" message, so no count
            // message follows; a query that failed to parse sends "0".
            if (queryCount != -1) {
            	
                Integer queryCountInt = new Integer(queryCount);
                String countStr = queryCountInt.toString();
                CATXMLRenderer.sendMessage(i_caDialog, "EnhancedQueryCount", ImmersiveServices.getBytes(countStr));
            }

            CATDocumentManager.getDocumentManager(i_caDialog).unstack();
            i_caDialog.requestDestruction();
        }
        TRACE.endMethod();
        
    } //end onCreate
    
    
    /**
     * Needs _xmlQueryStr non-null and _session and _token set, since the text is changed directly
     * and both are passed to the type conversion. Every single quote becomes a double quote first,
     * so <q a='x'/> is parsed as <q a="x"/>. On a parse exception it returns false and leaves the
     * quote-swapped text unconverted; on success the text is replaced by the output of
     * EnhancedQueryController.ConvertWFTypesToRealTypes.
     */
    public boolean processInput() {

        System.out.println("Replacing the single quotes with doubles");
        _xmlQueryStr = _xmlQueryStr.replace('\'', '\"');
        System.out.println("The new XML:" + _xmlQueryStr);
        System.out.println("Creating XMLReader");
        XMLReader reader = new XMLReader();
        System.out.println("Creating StringBufferInputStream from xml string");
        StringReader strReader = new StringReader(_xmlQueryStr);
        if (strReader == null) {
            System.out.println("StringReader is null!");
            return false;
        }
        InputSource inputSource = new InputSource(strReader);
        if (inputSource == null) {
            System.out.println("InputSource is null!");
            return false;
        }
        System.out.println("Calling parseDocument to get DOM Document");
        try {
        	reader.parse(inputSource);
        } catch (Exception parseExc) {
            System.out.println("Exception occured while parsing input");
            parseExc.printStackTrace();
            return false;
        }

        // The DOM comes from the parse just done and is the input to the type conversion below.
        Document inputXMLDoc = reader.getDocument();

        //Convert Physical Product types to Real Product types
        _xmlQueryStr = EnhancedQueryController.ConvertWFTypesToRealTypes(inputXMLDoc, _session, _token);
        
        return true;
    }

    /**
     * Reads the whole body as UTF-8 and returns true only when reading and closing succeeded and
     * processInput parsed the text. On an I/O or encoding error, an error XML built from errors is
     * written to the response as the whole reply, with its length, and false is returned.
     */
    public boolean processInputFromServletRequest(CATServletRequest request) {
        WSTrace TRACE = WSTraceMgr.startMethod(ClassName, "EnhancedQueryCount::processInputFromServletRequest()");

        TRACE.println("\n\tRHG: STARTING processInputFromServletRequest\n");

        StringBuffer inputBuffer = new StringBuffer();

        int inputError = 0;
        boolean ok2processQuery = false;
        // Two slots so that a read error (slot 0) and a close error (slot 1) can both be reported.
        String[] errors = new String[2];
        errors[0] 		= "";
        errors[1] 		= "";
        InputStreamReader reader = null;

        try {
            InputStream input = request.getInput();
            reader = new InputStreamReader( input,"UTF8" );
            int    inChar 		= 0;

            // Reads until the end of the body, waiting for bytes that have not arrived yet.
            while ( (inChar = reader.read()) != -1 ) {
                inputBuffer.append( (char)inChar );
            }

        } catch (UnsupportedEncodingException e)
        {
            final String errorMsg = "Error with encoding type";
            errors[0] 		= errorMsg;
            inputError  	= 1;
        } catch (IOException e) {
            final String errorMsg = "Problem with input";
            errors[0] 		= errorMsg;
            inputError  	= 1;

        } finally {
        	// Closing runs whether or not reading failed; a close failure marks the input as bad
        	// even when the whole body was read.
        	if(reader != null) {
        		try {
        			reader.close();
        		} catch (IOException e) {
        			final String errorMsg = "Problem closing stream";
            		errors[1] 		= errorMsg;	
            		inputError  	= 1;

        		}
        	}
        }

        if (inputError != 0) {
            String xmlErr = ImmersiveServices.getErrorMessageXML(errors);
            // Set before writing so that request returns after this reply even if the write fails.
            errorWritten = true;
            try {
            	request.setContentLength(xmlErr.getBytes("UTF8").length);
            	StreamResult(xmlErr, writer);
            } catch (IOException e) {
            	// A write failure is only traced; the method still returns false.
            	TRACE.println("ERROR: Writer failure ");
            }
        } else {
            _xmlQueryStr = inputBuffer.toString();
            ok2processQuery = processInput();
        }

        return ok2processQuery;
    }
    
    /**
     * Runs the client command "RefreshCmd" with the logon token and ignores its outcome; both
     * count paths call it just before counting.
     */
    public void clearCache(){
        ENOVIClientCommand refresh = ENOVCommandFactory.createClientCommand("RefreshCmd", _token);
        refresh.execute();
    }


    /**
     * Dialog variant. It returns the integer "result" of the command run with the query as Param0.
     * On failure with a non-empty error text, it sends that text as "EnhancedQueryCountError" to
     * _dialog and returns -1; any exception sends an error XML the same way. A failure with empty
     * error text returns 0.
     */
    public int execute() {
    	
        WSTrace TRACE = WSTraceMgr.startMethod("EnhancedQueryCount", "EnhancedQueryCount::execute()");
       
        int iResultCount = 0;
        String strQuery = _xmlQueryStr;
 
        try {
        	
            ENOVIAppCommand LCEQuery=null;
            System.out.println("Creating command");
            String cmdname = "VDQ_PPRQLSelectCount";
            // The command is created with the session token taken from the logon token.
            LCEQuery = (ENOVAppCommandFactory.createCommand(cmdname, _token.getSessionToken()));
            
            TRACE.println("Setting Param0:" + strQuery);
            ((ENOVIBaseCommand)LCEQuery).setParameter("Param0", strQuery);
            
            TRACE.println("Executing command");
            boolean executed = LCEQuery.execute();
            if(!executed) {
				TRACE.println("Request to LCA failed.");
				// processResultsForError builds the error text; when it is empty, no message is
				// sent and the count stays 0.
				String xmlStr = ImmersiveServices.processResultsForError(executed, LCEQuery);
	    		if (!xmlStr.equals("")) {
	    			byte[] xmlBuf = ImmersiveServices.getBytes(xmlStr);
	    			CATXMLRenderer.sendMessage(_dialog, "EnhancedQueryCountError", xmlBuf);
	    	        iResultCount = -1;
	    		}
			}else{
				TRACE.println("Getting command results");
				// The count is the command's integer result named "result".
				iResultCount = ((ENOVIBaseCommand)LCEQuery).getIntResult("result");
				System.out.println("Getting result count =" + iResultCount);
			}
        }catch (Exception e) {
            System.err.println("Exception : "+e.getMessage());
            e.printStackTrace();
            String[] errors = { "Unknown ERROR occurred while processing query count !!!" };
            // The error XML is built from this single message.
            CATXMLRenderer.sendMessage(_dialog, "EnhancedQueryCountError", ImmersiveServices.getBytes(ImmersiveServices.getErrorMessageXML(errors)));
            iResultCount = -1;
        }
        
        TRACE.endMethod();
        
        return iResultCount;
    } // END of execute()
    
    /**
     * Same as execute, but sends nothing to a dialog, so the servlet path does not need _dialog;
     * an exception returns -1.
     */
    public int execute2() {
    	
        WSTrace TRACE = WSTraceMgr.startMethod("EnhancedQueryCount", "EnhancedQueryCount::execute()");
       
        int iResultCount = 0;
        String strQuery = _xmlQueryStr;
 
        try {
        	
            ENOVIAppCommand LCEQuery=null;
            System.out.println("Creating command");
            String cmdname = "VDQ_PPRQLSelectCount";
            LCEQuery = (ENOVAppCommandFactory.createCommand(cmdname, _token.getSessionToken()));
            
            TRACE.println("Setting Param0:" + strQuery);
            ((ENOVIBaseCommand)LCEQuery).setParameter("Param0", strQuery);
            
            TRACE.println("Executing command");
            boolean executed = LCEQuery.execute();
            if(!executed) {
				TRACE.println("Request to LCA failed.");
				String xmlStr = ImmersiveServices.processResultsForError(executed, LCEQuery);
	    		if (!xmlStr.equals("")) {
	    	        // Same rule as execute: only a non-empty error text turns the failure into -1.
	    	        iResultCount = -1;
	    		}
			}else{
				TRACE.println("Getting command results");
				iResultCount = ((ENOVIBaseCommand)LCEQuery).getIntResult("result");
				System.out.println("Getting result count =" + iResultCount);
			}
        }catch (Exception e) {
            System.err.println("Exception : "+e.getMessage());
            e.printStackTrace();
            iResultCount = -1;
        }
        
        TRACE.endMethod();
        
        return iResultCount;
    } // END of execute2()
    
    /**
     * Writes the text unchanged and writes nothing for null or empty text; it does not flush, so
     * callers flush the writer afterwards.
     */
    void StreamResult(String i_strResultXML, Writer os)
    throws IOException {

        WSTrace TRACE = WSTraceMgr.startMethod("EnhancedQueryCount", "QueryCountController::StreamResult()");
        
        if (i_strResultXML != null && i_strResultXML.length() > 0) {
            os.write(i_strResultXML);
        }
        TRACE.endMethod();
    }

 } // END of class
