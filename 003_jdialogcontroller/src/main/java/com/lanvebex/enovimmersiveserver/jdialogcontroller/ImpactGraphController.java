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
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
**
**      Description
**
**          This class runs the ImpactGraph command by putting parameters to a hashtable and calling
**          com.lanvebex.vpm.infrastructure.ENOVIAppCommand.execute().
**  
**          Listed below are the parameters that we can pass to the Impact Graph command.
**  
**  	   	   Depth - Level to go down (passed on as Level)
**  	   	   Direction - ImpactedBy
**  	   	   Type - type of graph
**  	   		HideConn - shows or hides connectors
**  
** 	    Defaults for parameters that are not supplied:
**  	 	Direction = ImpactedBy
**  	 	Depth = 1
**  	 	Type = VPMTPDependence
**
*/

public class ImpactGraphController extends CATServlet
{
    protected final static String       ClassName      = "ImmersiveLCAServer";
    protected final static String       _command        = "ImpactGraph";

	protected Hashtable _parameters;

    private ENOVILogonToken _token;
 /**
 * A servlet string identifying the document. In the simplest implementation,
 * the name of the document identifies the document in the context of the
 * controller connection.
 */  
  private String _document;
  protected CATDialog _dialog;
  /*
   * The following strings are defined as static variables to avoid "magic number"s
 */
	
  private static final String  IMPACTED_BY = "ImpactedBy";
  private static final String  IMPACTS_ON  = "ImpactedBy";
  private static final String ALL_LEVELS   = "999";
  private static final String WITHOUT_CONN = "0";
  private static final String WITH_CONN    = "1";
  
  /* 
   * As in servlets, request receives the requests from the client
   * servletName identifies the servlet ID
   * session is the storage space for the servlet
   * request contains the client request
   */
 						 
    public synchronized void request(String servletName, CATSession session, CATServletRequest request)
        throws IOException
    {

		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::onCreate()");

		// Retrieve the logon token from the HttpSession.
		_token = (ENOVILogonToken) session.getProperty("EV5.LogonToken");	
		//checking the logon token

		if (_token == null)
		{
			// If token does not exist, return an HTTP 403 (Forbidden) error.
			request.sendError(403);
			return ;
		}		
		
		//retrieving the document (input string passed as arguments)
	    System.out.println("IN request >>>>> ");
        // The parameters come from the servlet name minus its first character. For example,
        // "/Depth=2&Type=X" becomes "Depth=2&Type=X".
        _document = servletName.substring(1);
        OutputStream outputStream = request.getOutput();
		byte[] result = execute();

		// The content length is set from the byte count before the body is written, so the two
		// must come from the same array.
		request.setContentLength(result.length);
       	StreamResult(result, outputStream);
       	outputStream.flush();
        trace.endMethod();
				
    }

    // C r e a t i o n   C a l l b a c k s

    public void onCreate(CATDialog dialog, CATNotification o, Object c)
    {
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::onCreate()");

		// Retrieve the logon token from the HttpSession.
       _token = EV5Logon.getLogonToken(dialog);
       _dialog = dialog;   
	       
       System.out.println("IN onCreate >>>>> ");
       
        // Check to see whether the logon token exists
        if ( _token == null )
        {	
           trace.println("No logon token - returning no data.");
           // Without a token the logon document is activated and no command runs.
           CATDocumentManager.getDocumentManager(dialog).activate("EV5Logon", "");
        }
        else
        {
        
           // Get a reference to the input document manager:
           _document		 = CATDocumentManager.getDocument(dialog);

           // The result bytes are discarded here. The dialog is then unstacked and destroyed.
           execute();
           CATDocumentManager.getDocumentManager(dialog).unstack();
           dialog.requestDestruction();
        }
        trace.endMethod();
	}

  
   // C l o s i n g   C a l l b a c k s
    
    public void onClose(CATDialog dialog, CATNotification o, Object c)
    {
	    	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::onClose()");
	    	CATDocumentManager.getDocumentManager(dialog).unstack();
    	trace.endMethod();
	}
    
    
    // C o m m a n d   E x e c u t i o n
   

  /** 
   * Executes the actual command and returns the result bytes.
   */

	public byte[] execute() 
	{  
	  byte[] 		  result   = null;
	  long start = 0, elapsed = 0;
    
    	WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::execute()");
            
    	// _token must be non-null. Both callers check it before reaching this point.
    	ENOVIAppCommand command = ENOVAppCommandFactory.createCommand(_command, _token.getSessionToken());
    	Hashtable parametersTable = getCommandParams(_document);

    	// A failed check returns null before the command is created or run.
    	if ( ! checkCommandParams(parametersTable, _token) )
    	{
    		trace.println("Incorrect parameters supplied.");
    		return result;
    	}

    	setCommandParams(parametersTable, command);
    		
    	// Timing is taken only when tracing is enabled. Otherwise start stays 0 and nothing is
    	// printed.
    	if ( trace.isEnabled() )
    		start = System.currentTimeMillis();
    	
    	boolean commandResult = command.execute();
           
        if ( trace.isEnabled() )
        {
        	elapsed = System.currentTimeMillis();
        	trace.println("-------- Elapsed time for server cmd execution = " + (elapsed - start) + " ms.");
        	// Resetting start makes the second measurement cover result processing only.
        	start = elapsed;
        }
        
       	result = processResults(commandResult, command);
       	
       	if (trace.isEnabled())
       	{
       		elapsed = System.currentTimeMillis();
       		trace.println("-------- Elapsed time for processing results = " + (elapsed - start) + " ms.");
       	}
       	
       	trace.endMethod();
       
       return result;
   }
   // P r o c e s s   I n p u t   P a r a m e t e r 
   
  /** 
   * Generates the Hashtable of command parameters.
   */

    public static Hashtable getCommandParams(String document)
    {
		WSTrace 				trace 		= 	WSTraceMgr.startMethod(ClassName, ClassName + "::setCommandParams()");
		
        // The format is "key=value&key=value", for example "Depth=2&Type=X" gives {Depth=2,
        // Type=X}. A pair without a value, such as "Depth" or "Depth=", is skipped, so its default
        // applies. Text after a second '=' is dropped, and a repeated key keeps its last value.
        StringTokenizer stk = new StringTokenizer(document,"&");
        Hashtable param=new Hashtable();

		trace.println("Parameters to " + _command + " : ");
        while(stk.hasMoreTokens())
        {
            String temp=stk.nextToken();
            trace.println("\t" + temp);
            StringTokenizer pair=new StringTokenizer(temp,"=");
            
            if (pair.countTokens() > 1)
                param.put(pair.nextToken(),pair.nextToken());
        }

		trace.println("Hastable is now :\n" + param.toString());
		WSTraceMgr.endMethod(ClassName + "::setCommandParams()");

        return param;

    }   
    
  /** 
   * Checks the command parameters for correctness -
   *  Be sure parameters exist.
   *  If param is not supplied, use default.
   */

	public boolean checkCommandParams(Hashtable params, ENOVILogonToken token)
	{ 
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::setCommandParams()");

		boolean result = true;
		String direction = null;
		String levels = null;
		String type = null;
		String hideConn = null;

		// Check parameters - for non-supplies parameters, using default values.

		hideConn = (String) params.get("HideConn");
		params.remove("HideConn");
		if ( (hideConn == null) ||  (hideConn.equals("0")) )
			params.put("HideConn", "1");
		else
			params.put("HideConn", "0");
		
		// The client's Depth is renamed to Level and passed on unchecked, defaulting to "1".
		// Removing the old key keeps Depth from reaching the command.
		levels = (String) params.get("Depth");
		params.remove("Depth");
		if ( levels == null )
			params.put("Level", "1");
		else
			params.put("Level", levels);

		// Direction defaults to IMPACTED_BY. Keys not handled here pass through unchanged, because
		// params is modified in place.
		direction = (String) params.get("Direction");
		params.remove("Direction");
		if ( direction == null )
			params.put("Direction", IMPACTED_BY);
		else
			params.put("Direction", direction);

		// Type defaults to "VPMTPDependence".
		type = (String) params.get("Type");
		params.remove("Type");
		if ( type == null )
			params.put("Type", "VPMTPDependence");
		else
			params.put("Type", type);
		
		trace.endMethod();
		
		return result;
	}

    /** 
     * Builds the command parameters.
     */

	public static void setCommandParams(Hashtable param, ENOVIAppCommand command)
	{ 
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName + "::setCommandParams()");

        String key, value;

        // Hashtable enumeration order is not defined, so parameters reach the command in no fixed
        // order.
        Enumeration enun = param.keys();

        while(enun.hasMoreElements())
        {
            try
	        {
            	key   = (String) enun.nextElement();
            	value = (String) param.get(key);
            	if ( trace.isEnabled() )
            		trace.println("### " + key + " = " + value);
            	command.setParameter(key, value);
            }
            catch ( ENOVDefinitionAlreadyExistsException e )
            {
            	// A duplicate definition for one key is logged, and the loop carries on with the
            	// remaining keys.
            	e.printStackTrace();
            }
        }   
        trace.endMethod();
	}

   // P r o c e s s   R e s u l t s 

  /** 
   * Interrogates the result of the command and returns it as bytes.
   */

	public byte[] processResults(boolean commandResult, ENOVIAppCommand command)
	{
		WSTrace             trace       = WSTraceMgr.startMethod(ClassName, ClassName + "::processResults()");
		byte[] result = null;
		
		System.out.println("Command returned " + commandResult);
		/*
		 * If the command didn't return a result, then build a result to send
		 * back to the user describing an error.
		 */

		if ( ! commandResult )
		{
			try
			{	
				// The error text is encoded as UTF-8. If the encoding is rejected, result stays
				// null.
				result = (ImmersiveServices.processResultsForError(commandResult, command)).getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();

			}
		}
		else
		{
			System.out.println("Getting byte array");
			// On success the bytes stored under "result" are returned as they are.
			result = command.getByteArrayResult("result");
		}
	
		
			System.out.println("Byte size = " + result.length);
		
		
		if (trace.isEnabled())
		{
			try
			{
				System.out.println("#### Expand Results [" + result.length + "] {#####");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			System.out.println(result);
			System.out.println("#### Expand Results }#####");
		}
		
		return result;
	}

	// R e s p o n s e
	void StreamResult(byte[] result, OutputStream outputStream)
		throws IOException
	{
		WSTrace         trace               = WSTraceMgr.startMethod(ClassName, ClassName + "::StreamResult()");
		long size0 = Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at start of startStreamResult = " + size0);
		
		// The buffer is presized to the result length, so writing never regrows it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(result.length);
		System.out.println("-ABC:"+"StreamResult");
		// An empty array writes nothing, matching a content length of 0.
		if (result != null && result.length > 0 )
		{
			System.out.println("-ABC:"+"StreamResult"+"--result!=null");
			baos.write(result,0,result.length);
			baos.writeTo(outputStream);
			baos.flush();
			baos.close();
		}
		
		long size1= Runtime.getRuntime().freeMemory();
		System.out.println("Memory size at end of StreamResult = " + size1);
		trace.endMethod();
		}

	}
