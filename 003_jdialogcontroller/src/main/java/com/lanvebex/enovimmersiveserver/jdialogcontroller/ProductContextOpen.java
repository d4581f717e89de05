/*
 * Serves an OpenContext request. It takes an ampersand-separated list of name=value pairs from the
 * path info or, failing that, from the first line of the request body, and turns them into
 * parameters of a server command built by ENOVCommandFactory. It then runs that command and writes
 * seven of its string results back as one semicolon-joined line in UTF-8. request fills the fields
 * _token, _session and _document, and execute then reads them, so execute only works after request
 * has set them. A Filter parameter is parsed as XML and rewritten through EnhancedQueryController
 * before it is passed on. Per-request state lives in instance fields, and request is synchronized
 * so that concurrent calls on one instance run one at a time.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ProductContextOpen extends CATServlet
{
    protected static final String   ClassName = "ProductContextOpen";
    protected static final String   _command = "OpenContext";
    protected Hashtable             _parameters;
    protected CATDialog             _dialog;
    /**
     * Logon token read from the session under "EV5.LogonToken"; null means not logged in, and
     * execute passes it both to the command factory and to the Filter conversion.
     */
    private ENOVILogonToken         _token;
    /**
     * Parameter string for the current request, without the leading character of the path info;
     * execute tokenizes it, so it must be non-null before execute runs.
     */
    private String                  _document;
    /**
     * Session of the current request, kept so execute can hand it to the Filter type conversion.
     */
    private CATSession              _session = null;
    int	ExpandAfterRefresh = 0; 

    /**
     * Handles an OpenContext request.
     */
    public synchronized void request(String iPathInfo, CATSession iSession, CATServletRequest iRequest) throws IOException
    {
        // Handles one request: check the token, find the parameter string, run the command, then
        // send its length and body. The free-memory prints here and below are diagnostics only and
        // change no result.
        System.out.println ("-DEV:ProductContextOpen - request");
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::onCreate()");
         // Get Logon Token
        _token = (ENOVILogonToken)iSession.getProperty("EV5.LogonToken");
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of Request = " + FreeMem);
	_session = iSession;
        // Make sure we don't continue if user is not logged in
        if (_token == null) {
            iRequest.sendError(403);
            return;
        }

        // Open a Writer for UTF8 encoding
        Writer writer = new OutputStreamWriter(iRequest.getOutput(), "UTF8");
   
        // The first character of the path info is dropped, so "/PRCUUID=abc&DomainID=7" yields
        // "PRCUUID=abc&DomainID=7". A one-character path info yields an empty string, which is
        // still non-null and so still runs execute with no parameters.
        if (iPathInfo != null && iPathInfo.length() > 0) {
            _document  = iPathInfo.substring(1);
        }
        else { // (if we got nothing on our query string)
            wstrace.println("iPathInfo was null or empty, trying to read from post data...");
           // Only reached when path info is null or empty; a null result here (empty body or read
           // failure) skips execute entirely.
           _document = processInput(iRequest); //from request we get a string
        }

        // Stays null when there was no parameter string, in which case the response gets content
        // length 0 and an empty body.
        String dialogXMLStream = null;
        if (_document != null) {
                dialogXMLStream = execute();
        }

        // set content length
        iRequest.setContentLength(dialogXMLStream == null ? 0 : dialogXMLStream.getBytes("UTF8").length);

        // stream result
        StreamResult(dialogXMLStream, writer);
        // The writer wraps the response output, so flushing here pushes the UTF-8 bytes counted by
        // setContentLength out to the client.
        writer.flush();
        wstrace.endMethod();
        FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of Request = " + FreeMem);

        wstrace.endMethod();
    }
    /**
     * Reads only the first line of the body as UTF-8, so a body with line breaks loses everything
     * after the first one. Returns null at end of stream or on IOException, which is logged to the
     * trace and not rethrown.
     */
    private String processInput(CATServletRequest iRequest) {

        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::processInput()");
        String inputStr = null;
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of Input = " + FreeMem);
        // Open an InputStream to get the contents of this possible post request
        try {
            InputStreamReader is = new InputStreamReader(iRequest.getInput(), "UTF8");
            BufferedReader bufferedReader = new BufferedReader(is);
            // readLine strips the line terminator and returns null for an empty stream.
            inputStr= bufferedReader.readLine();
            wstrace.println("Here is the input string read from the servlet request:" + inputStr);
        }
        catch (IOException e) {
            wstrace.println("ERROR: IOException while reading input stream!");
        }
        finally {
            wstrace.endMethod();
        }
         FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of Input = " + FreeMem);
        return inputStr;
    }
	
    /**
     * ProductContextOpen::execute
     */
    public String execute() {
        // Builds, runs and reads one OpenContext command. It relies on request having set _token,
        // _session and _document, and returns either the semicolon line or the error text from
        // ImmersiveServices.
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::execute()");
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of Execute = " + FreeMem);

        // create concrete instance of ENOVIClientCommand
        ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand(_command, _token);
        // set command parameters
        Hashtable cmdParameters = getCommandParams(this._document, _session, _token);
        setCommandParams2(cmdParameters, cmd);

        // let the command execute on server
        boolean status=false;
        // Timing is taken only when tracing is on; the start time is moved forward after each
        // phase, so the second trace line measures result processing alone.
        long cmdExecutionTimeStart=0, cmdExecutionTimeEnd=0;

        // WST
        if (wstrace.isEnabled())
            cmdExecutionTimeStart = System.currentTimeMillis();

        // The boolean outcome decides in processResults whether the normal results or the error
        // text are returned.
        status = cmd.execute();

        // WST
        if (wstrace.isEnabled()) {
            cmdExecutionTimeEnd = System.currentTimeMillis();
            wstrace.println("-------- Elapsed time for server cmd execution = " + (cmdExecutionTimeEnd-cmdExecutionTimeStart) + " ms.");
            cmdExecutionTimeStart = cmdExecutionTimeEnd;

        }

        // /WST

        // process command results
        String resultCSV = processResults(status, cmd);

        // WST
        if (wstrace.isEnabled()) {
            cmdExecutionTimeEnd = System.currentTimeMillis();
            wstrace.println("-------- Elapsed time for processing results = " + (cmdExecutionTimeEnd-cmdExecutionTimeStart) + " ms.");
            cmdExecutionTimeStart = cmdExecutionTimeEnd;

        }
        // /WST

        wstrace.endMethod();
	FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of Execute = " + FreeMem);
        return resultCSV;
    }

    /**
     * Splits iDocument on '&' and each pair on '='. StringTokenizer skips empty tokens, so
     * "a=1&&b=" gives a=1 and b="", and "=x" is read as name "x" with an empty value. iDocument
     * must be non-null, which request ensures, and a repeated name keeps only its last value
     * because put replaces it.
     */
    public static Hashtable getCommandParams(String iDocument, CATSession iSession, ENOVILogonToken iToken)
    {
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::getCommandParams()");
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of Param = " + FreeMem);

        //    parse document into string array
        StringTokenizer st = new StringTokenizer(iDocument,"&");

        Hashtable cmdParameters = new Hashtable();

        wstrace.println("Parameters to OpenContext : ");
        while (st.hasMoreTokens()) {
            String paramPair = st.nextToken();
            wstrace.println("	"+paramPair);
            StringTokenizer strtok = new StringTokenizer(paramPair, "=");
            String paramName = strtok.nextToken();
            // For names other than Filter only the text up to the second '=' survives: "Q=a=b"
            // stores "a".
            String paramValue = strtok.hasMoreTokens() ? strtok.nextToken() : "";

		if(paramName.equals("Filter"))
		{
			// the filter XML may itself contain '=' characters
			while(strtok.hasMoreTokens())
			{
				// Rejoins the '='-split pieces, so "Filter=<f t=\"x\"/>" splits into "Filter", "<f
				// t" and "\"x\"/>" and is rebuilt as "<f t=\"x\"/>". A run such as "==" comes back
				// as a single '=' because empty tokens are skipped.
				paramValue = paramValue + "=" +strtok.nextToken();
			}

			String sFilter = paramValue;
                	System.out.println("The new XML:"+sFilter);
		
			String NewXmlFilterStr = null;
			System.out.println("Creating XMLReader");
			XMLReader xmlReader= new XMLReader();
			System.out.println("Creating StringBufferInputStream from xml string");
			StringReader strReader = new StringReader(sFilter);
			if(strReader==null)
			{
				System.out.println("StringReader is null!");
				continue;
			} else{
				InputSource Xmlsource= new InputSource(strReader);
				if(Xmlsource== null)
				{
					System.out.println("InputSource is null!");
					continue;
				} else {
					System.out.println("Calling parseDocument to get DOM Document");
					try {
						// When parsing fails, continue skips the put below, so the command gets no
						// Filter parameter at all rather than the raw text.
						xmlReader.parse(Xmlsource);
					} catch(Exception e) {
						System.out.println("Exception occured while parsing input, skip filter");
						e.printStackTrace();
						continue;
					}
					Document rootDoc = xmlReader.getDocument();

					// The parsed DOM, the session and the token go to EnhancedQueryController, and
					// its returned string replaces the raw XML as the Filter value.
					NewXmlFilterStr = EnhancedQueryController.ConvertWFTypesToRealTypes(rootDoc, iSession, iToken);
					System.out.println("The new XML:"+NewXmlFilterStr);
					paramValue=NewXmlFilterStr;
				}
			}

		}
            System.out.println ("-DEV:paramName="+paramName+"   paramValue="+paramValue);
            cmdParameters.put(paramName, paramValue);
        }

        wstrace.println("Hastable is now :\n" + cmdParameters.toString());
        WSTraceMgr.endMethod(ClassName+"::setCommandParams()");
	FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of Param = " + FreeMem);
        return cmdParameters;
    }
    /**
     * ProductContextOpen::setCommandParams2
     */
    public static void setCommandParams2(Hashtable iCmdParameters, ENOVIClientCommand iCmd)
    {
        // Copies every table entry onto the command as a string parameter; Hashtable enumeration
        // follows no insertion order, so setParameter does not see them in the order of the input
        // string.
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::setCommandParams2()");
        Enumeration keys = null;
        String pName = null;
        String pValue = null;
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of startSetParam = " + FreeMem);
 
        keys = iCmdParameters.keys();
        while (keys.hasMoreElements()) {
            pName = (String)keys.nextElement();
            pValue = (String)iCmdParameters.get(pName);
            if (wstrace.isEnabled())
                wstrace.println("### "+pName+" = "+pValue);
            try {
            // An exception from one setParameter is printed and the loop goes on, so one rejected
            // parameter does not stop the others.
            iCmd.setParameter (pName, pValue);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
	FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of SetParam = " + FreeMem);
        wstrace.endMethod();
    }

    /**
     * ProductContextOpen::processResults
     */
    public String processResults(boolean iResult, ENOVIClientCommand iCmd) {
        // On success returns seven command results in fixed order, each followed by ';', e.g.
        // "<filter/>;P1;A2;Z3;C4;D5;2;". A result the command returns as null appears as the text
        // "null" through string concatenation.
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::processResults()");
        String resultCSV="";
        // semicolon delimited
        String sep = ";";

        boolean result = iResult;

        wstrace.println("Command returned " + result);

        String PRCUUID = "";
        String PartUUID = "";
        String QueryFilter = "";
        String ZoneUUID = "";
        String CHUUID = "";
        String DomainID = "";
        String ActivePage = "";
        long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of startProcessResults = " + FreeMem);
        // error handling
        if (!result) {
            // On failure, whatever ImmersiveServices builds from the command is returned in place
            // of the semicolon line.
            resultCSV = ImmersiveServices.processResultsForError(result, iCmd);

        } else {
            QueryFilter = iCmd.getStringResult("QueryFilter");
            PRCUUID = iCmd.getStringResult("PRCUUID");
            PartUUID = iCmd.getStringResult("PartUUID");
            ZoneUUID = iCmd.getStringResult("ZoneUUID");
            CHUUID = iCmd.getStringResult("CHUUID");
            DomainID = iCmd.getStringResult("DomainID");
            ActivePage = iCmd.getStringResult("ActivePage");


            // The position of each value in this line is its only label, so reordering these terms
            // changes the meaning of the response; the trailing separator means seven values
            // produce seven semicolons.
            resultCSV = QueryFilter+sep
                    +PRCUUID+sep
                    +PartUUID+sep
                    +ZoneUUID+sep
		            +CHUUID+sep
                    +DomainID+sep
                    +ActivePage+sep;
        }

        System.out.println ("Result csv:"+resultCSV);
	FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of ProcessResults = " + FreeMem);
        wstrace.endMethod();

        return resultCSV;
    }
	
    /**
     * Writes the text as-is through the caller's writer and leaves flushing to request; null or
     * empty text writes nothing, matching the zero content length that request sets for null.
     */
    void StreamResult(String iDocument, Writer iWriter) throws IOException
    {
        WSTrace wstrace = WSTraceMgr.startMethod(ClassName, "ProductContextOpen::StreamResult()");
	long FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at start of startStreamResult = " + FreeMem);
	    // lets stream the raw data to client
        if (iDocument != null && iDocument.length()>0){
            iWriter.write(iDocument);

         }
	FreeMem = Runtime.getRuntime().freeMemory();
        System.out.println ("Memory size at end of StreamResult = " + FreeMem);
        wstrace.endMethod();
    }
}
