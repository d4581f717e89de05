/*
 * Takes an XML query from the request argument or the request body, rewrites the object types in
 * it, runs it as an application command and writes the command's string result or an error XML
 * back as UTF-8. request drives the flow: it stores the session, logon token, message catalog,
 * writer and request in instance fields, then calls processInput (directly or through
 * processInputFromServletRequest) and finally execute. processInput parses the query, records
 * whether the root element carries a complete range, and replaces _xmlQueryStr with the converted
 * XML that execute sends as Param0. Every step reads and writes these shared fields, so request is
 * synchronized and the instance helpers depend on it having set them first. The static helpers
 * convert catalog type names, serialize DOM nodes, strip a type prefix and escape pattern
 * characters.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catweb.base.xml.XMLReader;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Locale;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * EnhancedQueryController - Servlet Execute Query Handling
 */
public class EnhancedQueryController extends CATServlet {

	/**
	 * Class name given to WSTraceMgr so that each trace entry names this handler.
	 */
	protected final static String ClassName = "EnhancedQueryController";

	private CATDialog _dialog = null;
	private CATSession _session = null;
	private ENOVILogonToken _token = null;
	/**
	 * Query text: first the raw input, then, after processInput, the XML rewritten by
	 * ConvertWFTypesToRealTypes, which execute passes as the command parameter.
	 */
	private String _xmlQueryStr = null;
	/**
	 * Set by processInput from filterXMLHasRange and read by execute to choose between the
	 * fetched-query execute and init commands.
	 */
	private boolean _filterHasRange = false;

	private CATMessageCatalog _msgCatalog = null;

	private String command = null;
	/**
	 * The request of the current call, kept so the helpers can set the content length before they
	 * write error or result XML.
	 */
	private CATServletRequest _request = null;

	/**
	 * UTF-8 writer over the request output; StreamResult writes to it without flushing, so each
	 * method that writes a reply flushes it itself.
	 */
	private Writer _writer = null;
	private Locale locale = null;
	// Set when processInputFromServletRequest has already written an error XML as the reply.
	private boolean _errorWritten = false;


	//=======================================================================
	//					CONSTANTS
	//=======================================================================
    private static final String TRANS_DELIMITER = "^";



	//=======================================================================
	//					FUNCTIONS
	//=======================================================================

	/**
		Request method used to load element data and return
		the xml response in the given servlet request.
	 */
	public synchronized void request( String xmlQuery,
						 CATSession session,
						 CATServletRequest request )
						 throws IOException
	{
		WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::request()" );
		boolean processed = false;
		_request = request;

		// Get session information
		_session = session;
		// Reset on each call because one servlet instance serves successive requests, and a stale
		// flag would suppress the no-information reply.
		_errorWritten = false;

		// Get the logon token
		_token = (ENOVILogonToken)session.getProperty("EV5.LogonToken");

		// Messages use the language of the JVM default locale, not the locale held by the token.
		locale = Locale.getDefault();
		_msgCatalog = new CATMessageCatalog(_session.getEnv(),  locale.getLanguage());

		_writer = new OutputStreamWriter(request.getOutput(), "UTF8");

		// The first character of a non-empty argument is dropped, while null and empty strings are
		// kept as they are; e.g. "x<A/>" becomes "<A/>".
		_xmlQueryStr = xmlQuery == null || xmlQuery.length() == 0 ? xmlQuery : xmlQuery.substring(1);

		String results = "";

		// Without a logon token the call ends with HTTP 403, and nothing is written through
		// _writer.
		if( _token == null ) {
            request.sendError(HttpURLConnection.HTTP_FORBIDDEN);
            return;
		}
		else {
			Locale pLocale = _token.getLocale();
		}

		// An argument longer than 15 characters after trimming is parsed as the query; anything
		// shorter, including null or empty, makes the query come from the request body instead.
		if (_xmlQueryStr!=null && _xmlQueryStr.length()>15)
			processed = processInput();
		else
			processed = processInputFromServletRequest(request);

		if( processed ) {
			/*
			 * Execute QueryReponse action
			 */
			results = execute();
			// A null result means execute failed and has already written and flushed its own error
			// reply, so nothing more is sent here.
			if (results!=null) {
			  if (results.equals("")) results = "No results returned from execution of command.";
			    // The content length is the UTF-8 byte count, so a character such as "é" counts as
			    // 2.
			    request.setContentLength(results.getBytes("UTF8").length);
                StreamResult(results, _writer);
                _writer.flush();
			}
		}
		else if (_errorWritten) {
			// the input error has been answered with its error XML
			_writer.flush();
		}
		else {
		    // Reached when input was obtained but processing returned false, for example after a
		    // parse failure; the client gets the catalog no-information message wrapped as error
		    // XML.
		    String[] str = {""};
		    //Error : No information returned
            str[0] = _msgCatalog.get("ImmersiveLCAServer", "CleanVersions.Error.NoInfoMsg");
			results = ImmersiveServices.getErrorMessageXML( str );
			_request.setContentLength(results.length());
            StreamResult(results, _writer);
            _writer.flush();
		}

		tracer.endMethod();
	}

	/**
	 * Runs the client RefreshCmd with the token stored by the most recent request, so it relies on
	 * request having run first.
	 */
	public void clearCache()
	{
		ENOVIClientCommand tmpCmd = ENOVCommandFactory.createClientCommand("RefreshCmd", _token);
		tmpCmd.execute();
	}

	/**
	 * Reads the query xml from the request input and processes it.
	 */
	public boolean processInputFromServletRequest(CATServletRequest request)
	{
		WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::processInputFromServletRequest()" );
		tracer.println("\n\tDEV: STARTING processInputFromServletRequest\n");
		InputStream binStream = null;
		InputStreamReader reader = null;

		StringBuffer inbuf = new StringBuffer();
		boolean hasError = false;
		boolean result = false;
		// First slot for a read failure and second for a close failure, so both can be reported in
		// one error XML.
		String[] error = {"", ""};

		try
		{
			binStream = request.getInput();

			reader = new InputStreamReader(binStream, "UTF8");

			int c = 0;
			// Reads the body one character at a time until the end of the stream, decoding it as
			// UTF-8.
			while  ((c=reader.read())!=-1)
			{
				inbuf.append((char)c);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			error[0] = "Error with encoding type";
			hasError =true;
		}
		catch(IOException ioe)
		{
			error[0] = "Problem with input";
			hasError = true;

		}
		finally
		{
			// The reader is closed even after a read failure, and a failure to close also counts
			// as an error.
			if (reader!=null)
			{
				try
				{
					reader.close();

				}
				catch(IOException ioe)
				{
					error[1] = "Problem closing stream";
					hasError = true;

				}
			}
		}

		// On error the error XML is written but not flushed, and _errorWritten tells request to
		// flush it instead of sending its own message; false is returned.
		if (hasError)
		{
			String errorXML = ImmersiveServices.getErrorMessageXML(error);
			_errorWritten = true;
			_request.setContentLength(errorXML.length());
			StreamResult(errorXML, _writer);
		}
		else
		{
			// The body text replaces _xmlQueryStr and is then handled exactly like a query passed
			// as an argument.
			_xmlQueryStr = inbuf.toString();
			result = processInput();
		}

		return result;
	}

	/**
     * processInput : method to process the input data (string) from the client
     * @return boolean : flag indicating success status of function
     */
    public boolean processInput() {
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::processInput()" );
    	boolean retVal = true;

    	System.out.println("-DBG:_xmlQueryStr="+_xmlQueryStr);

    	tracer.println("Replacing the single quotes with doubles");

		// get xml dom document object from input buffer

    	tracer.println("Creating XMLReader");
    	XMLReader xmlReader = new XMLReader();
    	tracer.println("Creating StringBufferInputStream from xml string");
    	StringReader reader = new StringReader(_xmlQueryStr);
    	if (reader==null)
    	{
    		tracer.println("StringReader is null!");
    		return false;
    	}
    	InputSource sourceInputStream = new InputSource(reader);
    	if (sourceInputStream==null)
    	{
    		tracer.println("InputSource is null!");
    		return false;
    	}
    	tracer.println("Calling parseDocument to get DOM Document");
    	try
    	{
    		// Any parse exception ends processing with false, which request answers with the
    		// no-information message.
    		xmlReader.parse(sourceInputStream);
    	}
    	catch (Exception ex)
    	{
    		tracer.println("Exception occured while parsing input");
    		ex.printStackTrace();
    		return false;
    	}

    	Document xmlDOC = xmlReader.getDocument();

    	// The range check runs on the parsed DOM before the conversion rewrites the query string.
    	_filterHasRange = filterXMLHasRange(xmlDOC);

    	// The converted DOM, serialized from the document's first child, replaces the query text
    	// that execute will send.
    	_xmlQueryStr = ConvertWFTypesToRealTypes(xmlDOC, _session, _token);

    	// True whenever parsing succeeded, whatever the range check or the conversion found.
    	return retVal;
 	}

 	/**
     * execute : method to execute the query command using the query string data provided
     * @return string : return query result string
     */
    public String execute() {
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::execute()" );
    	tracer.println("IN:execute");
    	String results = null;
    	ENOVIAppCommand tmpCmd = null;
    	String param = null;
    	boolean success = false;

    	try
    	{
    		param = _xmlQueryStr;

    		// A root element with complete range attributes runs VDQ_PPRQLExecuteFetchedQuery,
    		// otherwise VDQ_PPRQLInitFetchedQuery; both receive the query XML as Param0.
    		if (_filterHasRange)
    		{
    			System.out.println("Creating ExecuteFetchedQuery");
    			tmpCmd = ENOVAppCommandFactory.createCommand("VDQ_PPRQLExecuteFetchedQuery",
    									_token.getSessionToken());
    		}
    		else
    		{
    			tracer.println("Creating InitFetchedQuery");
    			tmpCmd = ENOVAppCommandFactory.createCommand("VDQ_PPRQLInitFetchedQuery",
    				_token.getSessionToken());
    		}
    		tracer.println("Setting Param0:"+param);
    		tmpCmd.setParameter("Param0", param);
    		tracer.println("Executing command");
    		success = tmpCmd.execute();
    		// On failure the error XML from processResultsForError is sent if it is non-empty,
    		// otherwise a catalog no-information message; results stays null either way, so
    		// request writes nothing more.
    		if (!success)
    		{
    			tracer.println("Request to LCA failed.");
    			String errorXML = ImmersiveServices.processResultsForError(success, tmpCmd);
    			if (!errorXML.equals(""))
    			{
    				_request.setContentLength(errorXML.length());
    				StreamResult(errorXML, _writer);
    				_writer.flush();
    			}
    			else if (errorXML.equals("")) // stop from processing further but send string to client
    			{
					//Error : No information returned
		    		tracer.println("empty ERROR message returned from cmd");
					String[] str = new String[1];
                    str[0] = _msgCatalog.get("ImmersiveLCAServer", "CleanVersions.Error.NoInfoMsg");
					String errorMsg = ImmersiveServices.getErrorMessageXML( str );
    				_request.setContentLength(errorMsg.length());
		            StreamResult(errorMsg, _writer);
		            _writer.flush();
    			}
    		}
    		else
    		{
    			tracer.println("Getting command results");
    			// On success the command's "result" string is returned for request to stream.
    			results = tmpCmd.getStringResult("result");
    			tracer.println("The server result:"+results);
    		}
    	}
    	catch (Exception requestException) {
    		// Exceptions from creating or executing the command, or from writing, are only logged,
    		// and the method then returns null.
    		System.err.println("Exception : " + requestException.getMessage());
    		requestException.printStackTrace();
    	}

		tracer.endMethod();
		return results;
    }

    /**
     * Tells whether the filter element carries non-empty range attributes.
     */
    private boolean filterXMLHasRange(Document xmlDOC)
    {
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::filterXMLHasRange()" );
    	boolean filterHasRange =false;

    	if (xmlDOC==null)
    	{
    		tracer.println("ERROR: xmlDOC is null!");
    	}
    	else
    	{
    		tracer.println("Checking the elements");
    		Element rootElem = xmlDOC.getDocumentElement();   // from filter

    		// A document without a root element gets the no-information error XML written
    		// directly, and the method still returns false.
    		if( null == rootElem )
    		{
    			try
    			{
    				//Error : No information returned
                	String[] str = {""};
                	str[0] = _msgCatalog.get("ImmersiveLCAServer", "CleanVersions.Error.NoInfoMsg");
					String results = ImmersiveServices.getErrorMessageXML( str );
            		_request.setContentLength(results.length());
            		StreamResult(results, _writer);
            		_writer.flush();
    			}
    			catch (IOException e)
    			{
    				tracer.println("\tERROR with output writer");
    			}
    		}
    		else
    		{
    			// All three attributes must be present and non-empty; e.g. STARTRANGEVALUE="1",
    			// ENDRANGEVALUE="50" and MINORMAX="" yield false, so the init command is used.
    			if (rootElem.hasAttribute("STARTRANGEVALUE")
    					&& rootElem.hasAttribute("ENDRANGEVALUE")
    					&& rootElem.hasAttribute("MINORMAX"))
				{

    				if (rootElem.getAttribute("STARTRANGEVALUE").length()
    										   > 0	&&
    					rootElem.getAttribute("ENDRANGEVALUE").length()
    										   > 0	&&
    					rootElem.getAttribute("MINORMAX").length()
    										   > 0  )
    				{
    					filterHasRange = true;
    					tracer.println("Range info found, this is a fetch execute request");
    				}
    				else
    				{
    					// attributes might be there just for completeness but without values...
    					tracer.println("Range info not found, this is a fetch init request");
    				}
				}
    		}

    	}
    	tracer.println("Returning from check...");
    	tracer.endMethod();
	    return filterHasRange;
    }

    /**
     * Converts Web types(Wrapper Custom Types to the CATIA  real types)
     */
    public static String ConvertWFTypesToRealTypes(Document xmlDOC, CATDialog dialog) {
        // Resolves the session and logon token from the dialog, then delegates to the
        // three-argument overload.
        CATSession session = dialog.getSession();
        ENOVILogonToken token = EV5Logon.getLogonToken(dialog);

        return ConvertWFTypesToRealTypes(xmlDOC, session,token);
    }

    public static String ConvertWFTypesToRealTypes(Document xmlDOC,
    											   CATSession session,
    											   ENOVILogonToken token) {
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::ConvertWFTypesToRealTypes()" );
    	try{
	    	if (xmlDOC==null)
	    	{
	    		tracer.println("ERROR: xmlDOC is null!");
	    	}
	    	else
	    	{
	    		tracer.println("Checking the elements");
	    		Element rootElem = xmlDOC.getDocumentElement();   // from filter

	    		if (null==rootElem)
	    		{
	    			tracer.println("ERROR: filter element is null!");
	    		}
	    		else
	    		{
	    			tracer.println("Getting web types known by CATIA");
	    		    Locale locale = Locale.getDefault();

        			// The keys of the QueryObjects catalog, loaded in the default locale's
        			// language, are the type names that get replaced.
        			CATMessageCatalog msgCatalog = new CATMessageCatalog( session.getEnv(), locale.getLanguage() );
   			    	java.util.Vector svec = getSettingsFromPropertiesFile(msgCatalog);

	    			// iterate through the nodes converting the wrapper types to real types
	    			NodeList objectNodes = xmlDOC.getElementsByTagName("OBJECT");
	    			tracer.println("objectNodes:"+objectNodes.toString());
	    			tracer.println("There are " + objectNodes.getLength() + " OBJECT elements");

	    			// Every OBJECT element anywhere in the document is visited in document order;
	    			// elements without attributes are left unchanged.
	    			for(int i = 0; i < objectNodes.getLength(); i++) {
	    				Node objectNode = objectNodes.item(i);
	    				tracer.println(objectNode.toString());
	    				tracer.println("Node Name:"+objectNode.getNodeName());

	    				if (objectNode.hasAttributes()) {
	    					 NamedNodeMap objectAttrs = objectNode.getAttributes();
	    					 tracer.println("Attrs:");
	    					 int ix = 0;
	    					 int iNum = objectAttrs.getLength();
	    					 while (ix<iNum) {
	    						 tracer.println(objectAttrs.item(ix).getNodeName());
	    						 ix=ix+1;
	    					 }//endwhiledebugging

	    					 // NAME is cloned so its new value can be prepared on a detached node
	    					 // and swapped in after the original attribute is removed.
	    					 Node typeAttr = objectAttrs.getNamedItem("NAME").cloneNode(true);
	    					 String type_name = typeAttr.getNodeValue();
	    					 tracer.println("The object type="+type_name);
	    				    /*
	    				     * Find the type if it is one of the types known by CATIA, else it is an actual CATIA type
	    				     */

	    				     if (svec.contains(type_name)){
	    				    	// Catalog types are looked up through the token's type engine with
	    				    	// the query mask; the real type's name replaces NAME and its
	    				    	// modeler name replaces DOMAIN.
	    				    	ENOVIType realType = ENOVTypeFactory.getTypeEngine(token).getType(type_name, ENOVTypeMask.QUERY_MASK);
		    					String model = realType.getModelerName();
		    					String tname = realType.getName();

	    						tracer.println("MODELER:"+model +"   REALTYPE:"+tname);

	    						// set the name to the real type
		    					typeAttr.setNodeValue(tname);

		    					Node domainAttr = objectAttrs.getNamedItem("DOMAIN").cloneNode(true);

	    						domainAttr.setNodeValue(model);
	    						// Both original attributes are removed before the clones are set,
	    						// so the element ends with one NAME and one DOMAIN attribute.
	    						objectAttrs.removeNamedItem("DOMAIN");

	    						// Remove the attrs to reset them before setting the values
	    						objectAttrs.removeNamedItem("NAME");

	    						objectAttrs.setNamedItem(typeAttr);
	    						objectAttrs.setNamedItem(domainAttr);
	    					}
	    				     else {
	    				    	 // Types outside the catalog keep their name, except
	    				    	 // ENOVIA_VPMItemInstance in any letter case, which is renamed
	    				    	 // VPMBOPartInstance.
	    				    	 if (type_name.equalsIgnoreCase("ENOVIA_VPMItemInstance")) {
	    				    		 objectAttrs.removeNamedItem("NAME");
	    				    		 typeAttr.setNodeValue("VPMBOPartInstance");
	    				    		 objectAttrs.setNamedItem(typeAttr);
	    				    	 }

	    				    	 tracer.println("This is not a WEB TYPE object");
	    				     }
 	    				 }
	    			} // end for loop
	    		}
	    	}
    	}
    	catch (Exception e)
    	{
    		// Exceptions during conversion are only traced, and any changes made so far are still
    		// serialized.
    		tracer.println("Exception thrown");
    		e.printStackTrace();
    	}
    	finally {

    		// The return in finally overrides the normal exit and any caught exception; when the
    		// document starts with its root element, this serializes the whole converted query.
    		String res = toXML(xmlDOC.getFirstChild());
    		tracer.println("NEW XML:"+res);
    		return res;
    	}
    }

    /**
     * Serializes the given node to an xml string.
     */
    public static String toXML(Node n) {
    	String xml = null;
        Transformer tf = null;
        try {
        	// An identity transformer copies the node unchanged into a byte stream, which is then
        	// decoded as UTF-8.
        	tf = TransformerFactory.newInstance().newTransformer();
            Source s = new DOMSource(n);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            Result r = new StreamResult(o);
            tf.transform(s, r);
            xml = o.toString("UTF-8");
        }
        catch (Exception e) {
        	// On failure the exception message, which may be null, is returned in place of XML.
        	e.printStackTrace();
            xml = e.getMessage();
        }
        return xml;
    }



    /**
     * ConvertRealTypesToEntityTypes
     * @param realTypes
     * removes the ENOVIA_ prefix from every type name in the given string
     */
    public static String ConvertRealTypesToEntityTypes(String realTypes){
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::ConvertRealTypesToEntityTypes()" );
    	StringBuffer strTypesBuf = new StringBuffer();
		String _PREFIX_CATIA_TYPE = "ENOVIA_";;
		// copySrcFrom is one less than the start of the next copy; -1 makes the first copy start
		// at 0, and indexOf treats the negative start as 0.
		int copySrcFrom = -1;
    	int foundPos    =  0;

    	// Each round copies the text between the previous prefix and the next one; e.g.
    	// "ENOVIA_Part,ENOVIA_Doc" copies "" (0..0), sets copySrcFrom to 6, copies "Part,"
    	// (7..12), sets it to 18, then finds no prefix and copies "Doc", giving "Part,Doc". A
    	// string without the prefix is returned unchanged.
    	while(foundPos!=-1) {
    		foundPos = realTypes.indexOf(_PREFIX_CATIA_TYPE,copySrcFrom);
    		if (foundPos!=-1) {
    			tracer.println("start="+copySrcFrom+1+"    end="+foundPos);
		    	String strSub = realTypes.substring(copySrcFrom+1,foundPos);
		        tracer.println(strSub);
		        strTypesBuf.append(strSub);
		        // the next copy starts one past this position
		        copySrcFrom   = foundPos+_PREFIX_CATIA_TYPE.length()-1;
    		}
    		else {
    			tracer.println("start="+copySrcFrom);
    			String strSub = realTypes.substring(copySrcFrom+1);
    			tracer.println(strSub);
    			strTypesBuf.append(strSub);
    		}
    	}
    	return strTypesBuf.toString();
    }

    /**
     * getSettingsFromPropertiesFile
     * @param msgCatalog
     * returns the keys of the QueryObjects catalog, the web types known by CATIA
     */
    public static java.util.Vector getSettingsFromPropertiesFile(CATMessageCatalog msgCatalog){
    	WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::getSettingsFromPropertiesFile()" );

    	// read in db properties
    	java.util.Properties props = msgCatalog.getCatalog( "QueryObjects" );

    	// propertyNames also yields the keys of the catalog's default properties, if it has any.
    	java.util.Enumeration keysEnum = props.propertyNames();
    	String key = null;
    	String value = null;
    	java.util.Vector svec = new java.util.Vector();

    	tracer.println("Loading Properties file....");

    	while (keysEnum.hasMoreElements())
    	{
    	    key = (String)keysEnum.nextElement();
    	    // The value, which falls back to its key, is only traced; only the keys go into the
    	    // vector.
    	    value = props.getProperty(key, key);
    	    tracer.println("\t" + key + " = " + value + "");
    	    svec.addElement(key);
    	}
    	for (int wi=0; wi<svec.size();wi++) {
    		tracer.println("Result in Vector:"+(String)svec.elementAt(wi));
    	}
    	tracer.endMethod();
    	return svec;
    }

    /**
     * Writes the string unless it is null or empty; a write failure is only traced, and nothing is
     * flushed here, so callers flush.
     */
    void StreamResult(String outPutStr, Writer writer) {
        WSTrace tracer = WSTraceMgr.startMethod( ClassName, "EnhancedQueryController::StreamResult()" );
        try {
            if( outPutStr != null && outPutStr.length() > 0) {
            	writer.write(outPutStr);
            }
        } catch( IOException err ) {
            tracer.println("ERROR: Writer failure ");
        }
        tracer.endMethod();
    }

    /*
     * escapeNonValidChars - function to add \ before each of these characters:
     * 							"." "\" "?" "*" "+" "&" ":" "{" "}" "[" "]" "(" ")" "^" "$" "'"
     */
    static public String escapeNonValidChars( String str )
    {
      StringBuffer newStr = new StringBuffer();

      StringCharacterIterator sci = new StringCharacterIterator(str);

      // An empty string yields DONE at once and gives an empty result; e.g. "a.b(1)" becomes
      // "a\.b\(1\)", while unlisted characters such as '-' are copied unchanged.
      char c = sci.current();
      while ( c != CharacterIterator.DONE ) {
        if ( c == '.' ) {
          newStr.append( "\\." );
        } else if ( c == '\\' ) {
          newStr.append( "\\\\" );
        } else if (c == '?') {
          newStr.append( "\\?" );
        } else if ( c == '*' ) {
          newStr.append( "\\*" );
        } else if ( c == '+' ) {
          newStr.append( "\\+" );
        } else if ( c == '&' ) {
          newStr.append( "\\&" );
        } else if ( c == ':' ) {
          newStr.append( "\\:" );
        } else if ( c == '{' ) {
          newStr.append( "\\{" );
        } else if ( c == '}' ) {
          newStr.append( "\\}" );
        } else if ( c == '[' ) {
          newStr.append( "\\[" );
        } else if ( c == ']' ) {
          newStr.append( "\\]" );
        } else if ( c == '(' ) {
          newStr.append( "\\(" );
        } else if ( c == ')' ) {
          newStr.append( "\\)" );
        } else if ( c == '^' ) {
          newStr.append( "\\^" );
        } else if ( c == '$' ) {
          newStr.append( "\\$" );
        } else if ( c == '\'' ) {
          newStr.append( "\\'" );
        } else {
          newStr.append( c );
        }
        c = sci.next();
      }
      return newStr.toString();
    }

}
