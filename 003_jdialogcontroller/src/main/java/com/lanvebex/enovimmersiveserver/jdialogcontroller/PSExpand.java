/*
 * Runs the CATPSExpand server command for one dialog and returns its result to the client.
 * onCreate needs a logon token from EV5Logon, and without one it activates the EV5Logon document
 * instead. With a token, init stores the command name and execute builds the command on the
 * session token. setCommandParams fills the command from the dialog's document string, and
 * processResults sends the result bytes, or an error text, to the client as a PSExpand message.
 * The dialog is then unstacked and destroyed, so each dialog serves one expand.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class PSExpand extends ControllerBase
{

	/**
	 * _dialog and _token are set in onCreate and read by execute, setCommandParams and
	 * processResults, so those methods must run after onCreate has stored them.
	 */
	private CATDialog _dialog;
	private String _uuid;
	private ENOVILogonToken _token; 
	private ENOVIDataObject _dataObj;
	/**
	 * Holds the server command name set by init. execute reads it as this.command because its
	 * local variable of the same name hides the field.
	 */
	private String command;
	
	private static final String ONE_LEVEL = "1";
	private static final String ALL_LEVELS = "-1";
	
	/**
	 * Flags value chosen by the document's third field: only "1" selects WITH_DOCS, and any other
	 * value selects WITHOUT_DOCS.
	 */
	private static final String WITH_DOCS = "31";
	private static final String WITHOUT_DOCS = "15";
	
	/**
	 * Default for ResetFilter. The document's fourth field replaces it as written, without being
	 * checked against these two values.
	 */
	private static final String RESET = "1";
	private static final String NO_RESET = "0";
	
	/**
	 * StepByStep and SheetMode are both always sent as NO_SHEET_MODE, because no document field
	 * changes them.
	 */
	private static final String SHEET_MODE = "1";
	private static final String NO_SHEET_MODE = "0";
	
	

	public void onCreate(CATDialog dialog, CATNotification notification, Object ob)
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::onCreate()");
			
		_dialog = dialog;
		
		_token = EV5Logon.getLogonToken(_dialog);
		if (_token == null) 
		{
			System.out.println("No logon token - returning no data.");
			CATDocumentManager.getDocumentManager(dialog).activate("EV5Logon","");					
		}
		else
		{
			init();
			execute();
			
			// The results were already sent inside execute, so the document is popped and the
			// dialog destroyed at once rather than waiting for a close.
			CATDocumentManager.getDocumentManager(dialog).unstack();
			dialog.requestDestruction();		
		}

		trace.endMethod();

	}
	
	public void onClose(CATDialog dialog, CATNotification notification, Object ob)
	{	
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::onClose()");
		
		// Pops this controller's document from the dialog's document manager when the dialog is
		// closed.
		CATDocumentManager.getDocumentManager(dialog).unstack();

		trace.endMethod();
	}
	
	public void init()
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::init()");
		
		command = "CATPSExpand";
		
		trace.endMethod();
	} 
	
	public void execute()
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::execute()");
		
		ENOVIAppCommand command = ENOVAppCommandFactory.createCommand(this.command, _token.getSessionToken());
		
		setCommandParams(command);
		
		// Execute the command
		long t0=0,t1=0;
		if (trace.isEnabled()) t0 = System.currentTimeMillis();
		
		boolean commandRes = command.execute();
		
		if (trace.isEnabled()) 
		{
			t1 = System.currentTimeMillis();
			System.out.println("-------- Elapsed time for server cmd execution = " + (t1-t0) + " ms.");
			// Resetting t0 makes the second timing cover only processResults, not the command run
			// as well.
			t0=t1;
		}

		// Process results
	    processResults(commandRes, command);
	    
	    if (trace.isEnabled())
	    {
	    	t1 = System.currentTimeMillis();
			System.out.println("-------- Elapsed time for processing results = " + (t1-t0) + " ms.");
	    }

	    trace.endMethod();
	}
	
	public void setCommandParams(ENOVIAppCommand command)
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::setCommandParams()");
		
		String stepByStep;
		/*
		 * Module document string is formatted as follows:
		 * 
		 * uuid; level; flags; ResetFilter & PRC & VolumeFilter & AttributeFilter
		 */
		
        String expandDocument = CATDocumentManager.getDocument(_dialog);

		// Segments after the first '&' are filters, in order PRC, VolumeFilter, AttributeFilter.
		// An empty segment keeps its place and sets no filter, so "p&&a" makes "a" the attribute
		// filter.
		String[] stk = expandDocument.split("&", -1);
		String params = stk[0];
		// StringTokenizer merges consecutive ';' and drops empty fields, so later fields shift
		// left. For example, "abc;;1" gives level "1" and leaves flags at its default, unlike the
		// '&' segments, which keep their places.
		StringTokenizer stk0 = new StringTokenizer(params,";");
		
        // Default parameter values
		stepByStep = NO_SHEET_MODE;
		String level = ALL_LEVELS;
		String flags = WITH_DOCS;
		String sheetMode = NO_SHEET_MODE;
		String resetFilter = NO_RESET;

		if (stk0.hasMoreTokens()) 
		{
			String uuid = stk0.nextToken();
			if (stk0.hasMoreTokens()) level = stk0.nextToken();
			if (stk0.hasMoreTokens())
			{
				// Tokens are not trimmed, so " 1" with a leading space, as in the documented
				// format, does not equal "1" and gives WITHOUT_DOCS.
				if (stk0.nextToken().equals("1"))	flags = WITH_DOCS; // We want to include documents
				else flags = WITHOUT_DOCS;
			}
			if (stk0.hasMoreTokens()) resetFilter = stk0.nextToken();
			
			System.out.println("Invoking <"+this.command+"> with following parameters:");
			System.out.println("\tUuid \t\t<" + uuid + ">");
			System.out.println("\tLevel\t\t<" + level + ">");
			System.out.println("\tFlags\t\t<" + flags + ">");
			System.out.println("\tStepByStep\t<" + stepByStep + ">");
			System.out.println("\tSheetMode\t<" + sheetMode + ">");
			System.out.println("\tResetFilter\t<" + resetFilter + ">");

	        // If a setParameter call throws, the stack trace is printed and the later parameters
	        // in this block are not set. execute still runs the command afterwards.
	        try
	        {
	        	command.setParameter("Uuid", uuid); 
	        	command.setParameter("Level", level);	      
	        	command.setParameter("Flags", flags);
		        command.setParameter("StepByStep", stepByStep);
		        command.setParameter("SheetMode", sheetMode);
		        command.setParameter("ResetFilter", resetFilter);
		        
		        // Set Filters
	            if (stk.length > 1 && stk[1].length() > 0)
	            {
	                String PRCFamFilter = stk[1];
	                System.out.println("\tPRC\t<" + PRCFamFilter + ">");
	                command.setParameter("PRC",PRCFamFilter);
	            }
	            if (stk.length > 2 && stk[2].length() > 0)
	            {
	                String VolFilter = stk[2];
	                System.out.println("\tVolumeFilter\t<" + VolFilter + ">");
	                command.setParameter("VolumeFilter",VolFilter);
	            }
	            if (stk.length > 3 && stk[3].length() > 0)
	            {
	                String AttrFilter = stk[3];
	                System.out.println("\tAttributeFilter\t<" + AttrFilter + ">");
					// Turns '*' wildcards into '%'. For example, "Name=AB*" becomes "Name=AB%".
					AttrFilter = AttrFilter.replace('*','%');
	 				System.out.println("\t  translated to\t<" + AttrFilter + ">");
	                
	                //---------------------------------------------------
					// Query type the attribute filter applies to
					//---------------------------------------------------
				    String type = "PartInstance";
				    // The attribute filter is always read against the PartInstance query type,
				    // which also gives the date handling and the Domain parameter; without that
				    // type the filter goes out as it is and no Domain is set.
				    ENOVIType _oType = ENOVTypeFactory.getTypeEngine(_token).getType(type, ENOVTypeMask.QUERY_MASK);
				    if (_oType == null)	{
				    	System.out.println("Type " + type + " not found.");
				    }
	                    
					command.setParameter("AttributeFilter",DMUQuery.treatDates(AttrFilter,_oType));
					if (_oType != null) command.setParameter("Domain",_oType.getModelerName());

	            }
		        
	        } catch(ENOVDefinitionAlreadyExistsException dae) {
	        	dae.printStackTrace();
	        	
	        }
		}
		else
		{
			// An empty document, or one made only of ';', has no tokens, so no parameter is set.
			// execute still runs the command afterwards.
			System.out.println("UUID is empty.  A UUID is required for this opertation");
			trace.printError("UUID is empty.  A UUID is required for this opertation");
		}

		trace.endMethod();
	}
	
	public void processResults(boolean commandRes, ENOVIAppCommand command)
	{
		WSTrace trace = WSTraceMgr.startMethod(ClassName,ClassName + "::processResults()");
		
		byte[] byteRes = null;
		
		System.out.println("Command returned " + commandRes);
		
		// On failure, the error text from ImmersiveServices is sent in place of a result. If the
		// UTF-8 encoding throws, byteRes stays null and null is what gets sent.
		if (!commandRes) 
		{
			try{
				String strRes = ImmersiveServices.processResultsForError(commandRes, command);
				byteRes = strRes.getBytes("UTF8");
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else 
		{
			byteRes = command.getByteArrayResult("result");
		}
		
		if (trace.isEnabled())
		{
			// The catch covers a null byteRes, whose length read would throw, so tracing does not
			// stop the send below.
			try {
				System.out.println("#### Expand Results [" + byteRes.length + "] {#####");
			} catch (Exception e) { e.printStackTrace(); } 
			System.out.println(byteRes);
			System.out.println("#### Expand Results }#####");
		}

		// Send results to client
		CATXMLRenderer.sendMessage(_dialog, "PSExpand", byteRes); 

		trace.endMethod();	
	}
	
}
