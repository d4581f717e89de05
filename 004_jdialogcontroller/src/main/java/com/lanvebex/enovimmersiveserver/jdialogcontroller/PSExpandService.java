/*
 * Runs a product-structure expand for a client, reached either as a servlet request through
 * request or as a dialog start through onCreate. Both entry points fill the shared fields _token,
 * _session and _document and then call execute. execute splits the parameter string with
 * getCommandParams, rewrites the table with checkCommandParams (which also sets
 * ExpandAfterRefresh), optionally runs a refresh command, copies every entry onto the CATPSExpand
 * command, runs it and turns its result or error text into bytes with processResults. The servlet
 * path streams those bytes back through StreamResult, while the dialog path sends them as a
 * "PSExpand" message, unstacks the document and destroys the dialog.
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
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * PSExpandService services ENOVServlet Expand request in immersive mode
 */
public class PSExpandService extends CATServlet {

    /**
     * Name of the service, same as Class Name
     */
    protected final static java.lang.String ClassName = "PSExpandService";
    /**
     * Name of the server command like "CATExpand"
     */
    protected final static String _command = "CATPSExpand";
    /**
     * Parameters passed to the server command
     */
    protected java.util.Hashtable _parameters;
    /**
     * Dialog to which returned data must be sent back
     */
    protected com.lanvebex.catjdialog.CATDialog _dialog;

    /**
     * Logon token used by execute, clearCache and the type lookups; execute calls getSessionToken
     * on it without a check, so both entry points skip execute when it is null.
     */
    private ENOVILogonToken _token;
    /**
     * Raw '&'-separated parameter string such as "Depth=2&WithDoc=0", taken from the path, the
     * POST body or the dialog's document and split by getCommandParams.
     */
    private String _document;
    /**
     * Written to Level by checkCommandParams when the client sends no Depth; ALL_LEVELS carries
     * the same "-1" a client can send as Depth to expand every level.
     */
    private final static String ONE_LEVEL = "1";
    private final static String ALL_LEVELS = "-1";
    /**
     * checkCommandParams writes one of these two constants to Flags, choosing by the client's
     * WithDoc value.
     */
    private final static String WITH_DOCS = "31";
    private final static String WITHOUT_DOCS = "16";

    // 1 means reset the cache, 0 no reset
    private final static String RESET = "1";
    /**
     * checkCommandParams compares ExpandAfterRefresh only against NO_RESET, so any other value
     * sent, such as "2" or "yes", also clears the cache.
     */
    private final static String NO_RESET = "0";
    private final static String SHEET_MODE = "1";
    /**
     * Default written to SheetMode by checkCommandParams when the client sends none.
     */
    private final static String NO_SHEET_MODE = "0";
    /**
     * Passed to getCommandParams so the Filter XML can be converted with session context.
     */
    private CATSession _session = null;

    /**
     * 1 if the cache must be cleared before expanding, 0 otherwise.
     */
    int ExpandAfterRefresh = 0;

    /**
     * Handles a servlet request and streams the result back to the client.
     */
    public synchronized void request( String pathInfo, CATSession session, CATServletRequest request ) throws IOException {
        System.out.println( "-GJI:PSExpandService - request" );
    	WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::onCreate()" );
        _token = (ENOVILogonToken) session.getProperty( "EV5.LogonToken" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Request = " + freeMemoryAtStart);
        _session = session;

        // Without a token in the session property "EV5.LogonToken" the client gets HTTP 403,
        // nothing is written to the output and no command is run.
        if( _token == null ) {
            request.sendError( 403 );
            return;
        }

        java.io.OutputStream output = request.getOutput();
        // A path such as "/Depth=2&WithDoc=1" loses its leading slash through substring(1) and
        // becomes the parameter string "Depth=2&WithDoc=1".
        if( pathInfo != null && pathInfo.length() > 0 ) {
            _document = pathInfo.substring( 1 );
        } else {
            trace.println( "iPathInfo was null or empty, trying to read from post data..." );
            _document = processInput( request );
        }

        byte[] result = null;

        // processInput returns null on a read error or an empty body; the expand is then skipped,
        // result stays null and the response gets content length 0 and no body.
        if( _document != null ) {
            result = execute();
        }

        // The length must be set before StreamResult writes, and it matches exactly what
        // StreamResult writes: the full array, or nothing when result is null.
        request.setContentLength( result != null ? result.length : 0 );
        StreamResult( result, output );
        //flush the stream!
        output.flush();

        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Request = " + freeMemoryAtEnd);    
        trace.endMethod();
    }
    
    /**
     * Dialog entry point: with a token it expands the document and closes itself at once; without
     * one it only activates the logon document.
     */
    public void onCreate(CATDialog iDialog, CATNotification iNotification, Object iUserObject)
    {
        System.out.println("-GJI:PSExpandService - onCreate");
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::onCreate()");
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Create = " + freeMemoryAtStart);            
        // When no token is found, EV5Logon is activated and this dialog is neither unstacked nor
        // destroyed here.
        _token = EV5Logon.getLogonToken(iDialog);
        _dialog = iDialog;
        _session = _dialog.getSession();

        if (_token == null)
        {
            trace.println("No logon token - returning no data.");
            // Activate EV5Logon
            CATDocumentManager.getDocumentManager(iDialog).activate("EV5Logon", "");
        }
        else
        {
            // The document string held by the document manager serves as the '&'-separated
            // parameter string for getCommandParams.
            _document = CATDocumentManager.getDocument(iDialog);
            long freeMemoryBefore = Runtime.getRuntime().freeMemory();
            System.out.println("Memory size at BeforeExecute = " + freeMemoryBefore);                        
            byte[] result = execute();
            long freeMemoryAfterExecute = Runtime.getRuntime().freeMemory();
            System.out.println("Memory size at AfterExecute = " + freeMemoryAfterExecute);            
             long freeMemoryBeforeMessages = Runtime.getRuntime().freeMemory();
             System.out.println("Memory size at BeforeMessages = " + freeMemoryBeforeMessages);            
            //Send an XML message back to the dialog
            byte[] messageBytes = result;
              long freeMemoryAfterMessages = Runtime.getRuntime().freeMemory();
               System.out.println("Memory size at afterMessages = " + freeMemoryAfterMessages);   
               long freeMemoryBeforeXML = Runtime.getRuntime().freeMemory();
               System.out.println("Memory size at BeforeXML = " + freeMemoryBeforeXML);
            // Sends the bytes from execute, which may be the expand result, the UTF-8 error text
            // or null, to the dialog under the message name "PSExpand".
            CATXMLRenderer.sendMessage(iDialog,"PSExpand", messageBytes);
            long freeMemoryAfterXML = Runtime.getRuntime().freeMemory();
            System.out.println("Memory size at afterXML = " + freeMemoryAfterXML);   
            // The dialog does one expand per creation: after the message is sent, its document is
            // unstacked and its destruction is requested.
            CATDocumentManager.getDocumentManager(iDialog).unstack();
            _dialog.requestDestruction();
        }
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Create = " + freeMemoryAtEnd);          
        trace.endMethod();
    }

    /**
     * Process client input
     * 
     * @param request request to process
     */
    private String processInput( CATServletRequest request ) {
    	// Reads just the first line of the POST body as UTF-8, so parameters sent over several
    	// lines are cut at the first line break.
    	WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::processInput()" );

        InputStreamReader isr = null;
        BufferedReader br = null;
        String inputString = null;
        long freeMemoryBefore = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Input = " + freeMemoryBefore);  
        try {
            isr = new InputStreamReader( request.getInput(), "UTF8" );
            br = new BufferedReader( isr );

            //Read only the first line
            inputString = br.readLine();
            trace.println( "Here is the input string read from the servlet request:" + inputString );

        } catch( IOException ex ) {
            // The exception is only traced; inputString stays null, which makes request skip
            // execute.
            trace.println( "ERROR: IOException while reading input stream!" );
        } finally {
            trace.endMethod();
        }
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Input = " + freeMemoryAtEnd);     
        return inputString;
    }

    /**
     * Callback on dialog close: unstacks the document.
     */
    public void onClose( CATDialog iDialog, CATNotification iNotification, Object iUserObject ) {
    	WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::onClose()" );
        // Unstacks the document of the dialog being closed, the same step onCreate takes after
        // sending its message.
        com.lanvebex.catjdialog.CATDocumentManager.getDocumentManager( iDialog ).unstack();
        trace.endMethod();
    }

    /**
     *******************************************************************************************************
     * Execute the command that is passed in
     * 
     * @return the result bytes, or null if the parameters are invalid
     ********************************************************************************************************
     */
    public byte[] execute() {
    	// The order of steps is needed: checkCommandParams sets ExpandAfterRefresh, so it must run
    	// before the cache test, and it rewrites the table that setCommandParams2 then copies onto
    	// the command.
    	WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::execute()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Execute = " + freeMemoryAtStart);

        // Create instance of the appropriate command
        ENOVIAppCommand appCommand = ENOVAppCommandFactory.createCommand( _command,
                _token.getSessionToken() );

        // Get the parameters to be passed to command and validate them if necessary
        java.util.Hashtable parms = getCommandParams( _document, _session, _token );
        // As written in this class checkCommandParams returns true every time; a false result
        // would make execute return null before the command runs.
        boolean parmsAreOk = checkCommandParams( parms, _token );
        if( !parmsAreOk ) {
            trace.println( "Incorrect parameters supplied." );
            return null;
        }
        
        // The field was just set from the client's ExpandAfterRefresh parameter during
        // checkCommandParams in this same call.
        if( ExpandAfterRefresh == 1 ) {
            clearCache();   
        }
        else 
        { trace.println("ExpandAfterRefresh !=1 not clearing the cache");
        }

        // Copies every entry left after checkCommandParams, including the renamed and defaulted
        // ones, onto the app command.
        setCommandParams2( parms, appCommand );

        long startTime = 0;
        long endTime = 0;

        // Timing runs only while tracing is on; startTime is moved to endTime after the command so
        // the second figure covers processResults alone.
        if( trace.isEnabled() ) {
            startTime = System.currentTimeMillis();
        }
        // Execute the command
        boolean bExecuted = appCommand.execute();

        if( trace.isEnabled() ) {
            endTime = System.currentTimeMillis();
            trace.println( "-------- Elapsed time for server cmd execution = " + (endTime - startTime) + " ms." );
            startTime = endTime;
        }
        // processResults replaces the result with the error text when bExecuted is false.
        byte[] result = processResults( bExecuted, appCommand );
       

        if( trace.isEnabled() ) {
            endTime = System.currentTimeMillis();
            trace.println( "-------- Elapsed time for processing results = " + (endTime - startTime) + " ms." );
        }
        trace.endMethod();
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Execute = " + freeMemoryAtEnd);     
        return result;
        
    }

    public void clearCache() {
        // Runs the client-side "RefreshCmd" with the current logon token before the expand; its
        // return value is ignored.
        ENOVIClientCommand refreshNav = ENOVCommandFactory.createClientCommand( "RefreshCmd", _token );        
           refreshNav.execute();
           
    }

    /*************************************************************************************************************************************************
     *************************************************************************************************************************************************
     * Get a Hashtable containing the Command parms
     * 
     * @param iCommandToken
     *            '&'-separated list of name=value parameters
     *************************************************************************************************************************************************
     *************************************************************************************************************************************************
     */
    public static java.util.Hashtable getCommandParams( String iCommandToken, CATSession iSession, ENOVILogonToken iToken ) {

        String paramName = null;
        String paramValue = null;
        java.util.Hashtable htParms;
        StringTokenizer tokParms;
        StringTokenizer tokAllParms;
        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::getCommandParams()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of Param = " + freeMemoryAtStart);        
        // For example "Depth=2&WithDoc=0" gives {Depth=2, WithDoc=0}; empty segments from "&&" are
        // skipped by StringTokenizer, and a name that appears twice keeps its last value, since
        // put overwrites.
        tokAllParms = new StringTokenizer( iCommandToken, "&" );
        htParms = new java.util.Hashtable();

        trace.println( "Parameters to PSExpand : " );

        while( tokAllParms.hasMoreTokens() ) {

            String line = tokAllParms.nextToken();
            trace.println( "\t" + line );

            // StringTokenizer skips empty tokens, so "Depth==2" gives name "Depth" and value "2".
            // A segment without both a name and a value, such as "Depth=", is skipped, so its
            // default applies. For every parameter except Filter, anything after a second '=' is
            // dropped: "Depth=2=3" gives "2".
            tokParms = new StringTokenizer( line, "=" );
            if( tokParms.countTokens() < 2 ) {
                continue;
            }

            paramName = tokParms.nextToken();
            paramValue = tokParms.nextToken();
            
            // A '&' inside the filter would already have split the segment at the outer tokenizer,
            // so only '=' signs are restored here.
            if( paramName.equals( "Filter" ) ) {
                // The filter XML may itself contain '=' signs: rejoin the remaining tokens
                while( tokParms.hasMoreTokens() ) {
                    // For "Filter=<a b='1'/>" the tokens are "<a b" and "'1'/>", and joining them
                    // gives back "<a b='1'/>"; "==" inside the XML comes back as a single '='
                    // because empty tokens are dropped.
                    paramValue += "=";
                    paramValue += tokParms.nextToken();
                }
                String xml = paramValue;
                System.out.println( "The new XML:" + xml );

                System.out.println( "Creating XMLReader" );
                XMLReader reader = new XMLReader();

                System.out.println( "Creating StringBufferInputStream from xml string" );
                StringReader xmlStringReader = new StringReader( xml );
                if( xmlStringReader == null ) {
                    System.out.println( "StringReader is null!" );
                    continue;
                }

                InputSource domInput = new InputSource( xmlStringReader );
                if( domInput == null ) {
                    System.out.println( "InputSource is null!" );
                    continue;
                }

                System.out.println( "Calling parseDocument to get DOM Document" );
                try {
                    reader.parse( domInput );
                } catch( Exception ex ) {
                    System.out.println( "Exception occured while parsing input, skip filter" );
                    ex.printStackTrace();
                }
                Document filterDoc = reader.getDocument();

                // The table keeps the string returned by this conversion, not the client's XML,
                // and checkCommandParams later treats that string as the Filter value.
                paramValue = EnhancedQueryController.ConvertWFTypesToRealTypes( filterDoc, iSession, iToken );
                System.out.println( "The new XML:" + paramValue );

            }

            System.out.println( "-GJI:paramName=" + paramName + "   paramValue=" + paramValue );

            htParms.put( paramName, paramValue );
        }

        trace.println( "Hastable is now :\n" + htParms.toString() );

        WSTraceMgr.endMethod( ClassName + "::setCommandParams()" );
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of Param = " + freeMemoryAtEnd);         

        return htParms;
    }

    /**
     *************************************************************************************************************************************************
     *************************************************************************************************************************************************
     * Check the Command parms
     * 
     * @param htParms
     *            The Hastable of command parms
     *************************************************************************************************************************************************
     *************************************************************************************************************************************************
     */
    public boolean checkCommandParams( java.util.Hashtable htParms, ENOVILogonToken token ) {

        String paramName = null;
        String paramValue = null;
        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::checkCommandParams()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startCheckParam = " + freeMemoryAtStart);  
        ENOVIType type = null;

        boolean returnFlag = true;

        // Handle WithDoc: it is mapped to the Flags parm

        paramName = "WithDoc";
        // WithDoc is removed and mapped to Flags: absent or "1" gives WITH_DOCS, any other value
        // such as "0" gives WITHOUT_DOCS.
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        if( paramValue != null && ( !paramValue.equals( "1" ) ) ) {
        	htParms.put( "Flags", WITHOUT_DOCS );
        } else {
        	htParms.put( "Flags", WITH_DOCS );
        }

        // Removed from the table, so it only drives the cache clearing in execute: absent or "0"
        // gives 0, any other value gives 1.
        paramName = "ExpandAfterRefresh";
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        if( paramValue != null && ( !paramValue.equals( NO_RESET ) ) ) {
            ExpandAfterRefresh = 1; 
        } else {
            ExpandAfterRefresh = 0;
        }

        
        // Any value other than "false", including "0", gives "true"; only an absent or "false"
        // value gives "false".
        paramName = "WithDomain";
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        if( paramValue != null && ( !paramValue.equals( "false" ) ) ) {
        	htParms.put( "WithDomain", "true" );
        } else {
        	htParms.put( "WithDomain", "false" );
        }

        paramName = "WithPSInfo";
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        // Only "1" or "true" give "true"; the comparison is case-sensitive, so "TRUE" or "yes"
        // give "false".
        if( paramValue != null && ( paramValue.equals( "1" ) || paramValue.equals( "true" ) ) ) {
        	htParms.put( "WithPSInfo", "true" );
        } else {
        	htParms.put( "WithPSInfo", "false" );
        }

        // handle "Level" parm - server expects either a specific depth or -1 for all levels
        paramName = "Depth";
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        // Depth is passed on under the name Level without any range check, so "-1" means all
        // levels and "3" means three.
        if( paramValue == null ) {
        	htParms.put( "Level", ONE_LEVEL );
        } else {
        	htParms.put( "Level", paramValue );
        }

        // Set SheetMode to "0" if it is not set.
        if( !htParms.containsKey( "SheetMode" ) ) {
        	htParms.put( "SheetMode", NO_SHEET_MODE );
        }

        // get attributeFltr from hashtable and translate it into Domain and AttributeFilter
        paramName = "AttributeFilter";
        paramValue = (String) htParms.get( paramName );
        // A blank AttributeFilter, such as one made only of spaces, is left in the table unchanged
        // and no Domain is set for it.
        if( paramValue != null && paramValue.trim().length() > 0 ) {
            String processedFilterString = paramValue;
            trace.println( "\t" + paramName + "\t<" + paramValue + ">" );
            // For example "Name~A*" becomes "Name=A%" after these two replacements.
            processedFilterString = processedFilterString.replace( '*', '%' ); // * is wildcard in the URL, but % in
                                                                              // search
            processedFilterString = processedFilterString.replace( '~', '=' ); // ~ is used in AttributeFilter as the
                                                                              // equal sign

            trace.println( "\t  translated to\t<" + processedFilterString + ">" );

            String typeName = "PartInstance";
            // Looks up the PartInstance type with the query mask through the token's type engine;
            // a null type is only traced.
            type = ENOVTypeFactory.getTypeEngine( token ).getType( typeName, ENOVTypeMask.QUERY_MASK );

            if( null == type ) {
            	trace.println( "Type " + typeName + " not found." );
            }

            // treatDates receives the already translated string, with '=' and '%' in place. Without
            // the type the filter goes out as it is and no Domain is set.
            processedFilterString = DMUQuery.treatDates( processedFilterString, type );

            // The translated string replaces the client's value under the same AttributeFilter
            // key.
            htParms.put( paramName, processedFilterString );
            if( null != type ) {
            	htParms.put( "Domain", type.getModelerName() );
            }
        }
        paramName = "Filter";
        // The Filter value was already converted in getCommandParams; here it stays as it is and
        // only decides whether Domain is set.
        paramValue = (String) htParms.get( paramName );

        if( paramValue != null && paramValue.trim().length() > 0 ) {
            trace.println( "\t" + paramName + "\t<" + paramValue + ">" );

            String typeName = "PartInstance";
            type = ENOVTypeFactory.getTypeEngine( token ).getType( typeName, ENOVTypeMask.QUERY_MASK );

            if( null == type ) {
            	trace.println( "Type " + typeName + " not found." );
            }

            // When both AttributeFilter and Filter are given, Domain is written twice with the
            // same PartInstance modeler name. Without the type no Domain is set.
            if( null != type ) {
            	htParms.put( "Domain", type.getModelerName() );
            }
        }
        // handle "WithCompress" parm
        paramName = "WithCompress";
        // WithCompress, WithConfig and WithPVR follow the WithPSInfo rule: only "1" or "true" give
        // "true", and absent or any other value gives "false".
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        if( paramValue != null && ( paramValue.equals( "1" ) || paramValue.equals( "true" ) ) ) {
        	htParms.put( "WithCompress", "true" );
        } else {
        	htParms.put( "WithCompress", "false" );
        }
        // handle "WithConfig" parm
        paramName = "WithConfig";
        paramValue = (String) htParms.get( paramName );
        htParms.remove( paramName );
        if( paramValue != null && ( paramValue.equals( "1" ) || paramValue.equals( "true" ) ) ) {
        	htParms.put( "WithConfig", "true" );
        } else {
            htParms.put( "WithConfig", "false" );
		
		}

		// handle "WithPVR" parm
        paramName = "WithPVR";
        paramValue = (String) htParms.get( paramName );
		htParms.remove( paramName );
		if( paramValue != null && ( paramValue.equals( "1" ) || paramValue.equals( "true" ) ) ) {
			htParms.put( "WithPVR", "true" );
		} else {
		            htParms.put( "WithPVR", "false" );

        }
        
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        trace.println("Memory size at end of CheckParam = " + freeMemoryAtEnd); 

        
        trace.endMethod();
        long freeMemoryAfterTrace = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of CheckParam = " + freeMemoryAfterTrace);         
        // The table has been changed in place; after this call Flags, WithDomain, WithPSInfo,
        // Level, SheetMode, WithCompress, WithConfig and WithPVR are always present in it.
        return returnFlag;
    }

    /**
     **************************************************************************************************************************
     * This method sets the parameters that are passed to the server method.
     * 
     * @param htParms
     *            Hashtable storing parms passed in from the client.
     ************************************************************************************************************************
     */
    public static void setCommandParams2( java.util.Hashtable htParms, ENOVIAppCommand appCommand ) {
        String paramName = null;
        String paramValue = null;
        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::setCommandParams2()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startSetParam = " + freeMemoryAtStart);  
        Enumeration ParmList;
        // Entries are set in Hashtable enumeration order, which has no link to the order the
        // client sent them in.
        ParmList = htParms.keys();

        while( ParmList.hasMoreElements() ) {
            paramName = (String) ParmList.nextElement();
            paramValue = (String) htParms.get( paramName );
            if( trace.isEnabled() )
            	trace.println( "### " + paramName + " = " + paramValue );
            try {
				appCommand.setParameter( paramName, paramValue );
			} catch (ENOVDefinitionAlreadyExistsException e) {
				e.printStackTrace();
			}
        }
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of SetParam = " + freeMemoryAtEnd);    
        trace.endMethod();
    }
    
    /**
     **************************************************************************************************************************
     * This method sets the parameters that are passed to the server method.
     * 
     * @param htParms
     *            Hashtable storing parms passed in from the client.
     ************************************************************************************************************************
     */
    public static void setCommandParams( java.util.Hashtable htParms, ENOVICommand appCommand ) {
        String paramName = null;
        String paramValue = null;
        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::setCommandParams()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startSetParam = " + freeMemoryAtStart);  
        Enumeration ParmList;
        // Same copy loop as setCommandParams2 but on an ENOVICommand through addParameter, with no
        // checked exception to catch.
        ParmList = htParms.keys();

        while( ParmList.hasMoreElements() ) {
            paramName = (String) ParmList.nextElement();
            paramValue = (String) htParms.get( paramName );
            if( trace.isEnabled() )
            	trace.println( "### " + paramName + " = " + paramValue );
            appCommand.addParameter( paramName, paramValue );
        }
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of SetParam = " + freeMemoryAtEnd);    
        trace.endMethod();
    }

    /**
     ******************************************************************************************************
     * This method processes the results that come back from the server method.
     * 
     * @return the result bytes, or the error message bytes if the command failed
     ******************************************************************************************************
     */
    public byte[] processResults( boolean bExecuted, ENOVIAppCommand appCommand ) {

        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::processResults()" );

        String[] errors = new String[1];
        byte[] resultBytes = null;
        String resultTable = "result";
        try {
            // The expand output is read from the byte table named "result"; any exception is
            // printed and leaves resultBytes null.
            resultBytes = appCommand.getByteArrayResult( resultTable );
        } catch( Exception ex ) {
            System.err.println( "Exception : " + ex.getMessage() );
            ex.printStackTrace();
        }
        if( resultBytes == null ) {
            System.err.println( "ERROR: No Result returned from server........." );
        } else {
            System.out.println( "-GJI: Results returned" + "-csv.length=" + resultBytes.length );
        }
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startProcessResults = " + freeMemoryAtStart);  
        System.out.println( "Command returned " + bExecuted );
        // Build error string......
        if (bExecuted == false) {
            System.out.println( "ERROR" );
            errors[0] = ImmersiveServices.processResultsForError( bExecuted, appCommand );
            try {
				resultBytes = errors[0].getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			};
        }

        trace.println( "#### Expand Results }#####" );
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of ProcessResults = " + freeMemoryAtEnd);       
        trace.endMethod();

        // Returns null only when the command succeeded but no "result" table could be read.
        return resultBytes;
    }


    /**
     * For a succesfull execution of the command this method streams back the result.
     * 
     * @param p_iResult
     *            byte array storing data to stream back
     * @param p_iOSStream
     *            Output stream
     * @throws IOException
     */
    void StreamResult( byte[] p_iResult, OutputStream p_iOSStream ) throws IOException {
        WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName + "::StreamResult()" );
        long freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at start of startStreamResult = " + freeMemoryAtStart);
        
        // The buffer is sized to the result so it never grows; a null or empty result writes
        // nothing, matching the content length of 0 set by request.
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream( p_iResult != null ? p_iResult.length : 0 );
        System.out.println( "-GJI:StreamResult" );
        if( p_iResult != null && p_iResult.length > 0 ) {
            System.out.println( "-GJI:StreamResult--result!=null" );

            bufferStream.write( p_iResult, 0, p_iResult.length );
            // The bytes are copied to the buffer and then to the output stream; the output stream
            // itself is left open and is flushed by request.
            bufferStream.writeTo( p_iOSStream );
            bufferStream.flush();
            bufferStream.close();
        } 
        long freeMemoryAtEnd = Runtime.getRuntime().freeMemory();
        System.out.println("Memory size at end of StreamResult = " + freeMemoryAtEnd);   
        trace.endMethod();
    }
}
