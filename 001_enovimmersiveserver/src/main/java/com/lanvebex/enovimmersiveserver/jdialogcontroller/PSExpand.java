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
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Product Structure Expand command.
 * <P>
 * Translates the attached document string into a PS-expand-command for the WS backend and sends the
 * result to the dialog as a "PSExpand" message.
 * </P>
 */
public class PSExpand extends ControllerBase {
	
	/* 
	 * The dialog this controller is attached to.
	 */
	private CATDialog _dialog;
	private String _uuid;
	
	private ENOVILogonToken _token;
	private ENOVIDataObject _dataObj;
	
	private String command;

	private static final String ONE_LEVEL = "1";// Load a single-level of
	                                            // components under root
	private static final String ALL_LEVELS = "-1";// Load all levels of
	                                              // components under root
	private static final String WITH_DOCS = "31";// Load components and
	                                             // associated Document
	                                             // objects
	private static final String WITHOUT_DOCS = "15";// Load components w/o
	                                                // associated Documents
	private static final String RESET = "1"; // reset filters
	private static final String NO_RESET = "0"; // keep filters
	private static final String SHEET_MODE = "1"; // activates sheets in DInput
	private static final String NO_SHEET_MODE = "0"; // no sheets in DInput
	
	public void onCreate(CATDialog iDialog, CATNotification iNotification, Object iUserData) {

		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onCreate()");
		
		_dialog = iDialog;

		_token = EV5Logon.getLogonToken(_dialog);

		// Without a logon token the logon document is activated instead, and this dialog is
		// neither unstacked nor destroyed.
		if (_token == null) {
			System.out.println("No logon token - returning no data.");
			CATDocumentManager documentManager = CATDocumentManager.getDocumentManager(iDialog);
			documentManager.activate("EV5Logon", "");
		} else {
	
			// init must run first, because execute builds the command from the name it sets.
			init();
			execute();
	
			// The document is popped and the dialog destroyed right after the synchronous execute,
			// so this controller handles exactly one request.
			CATDocumentManager documentManager = CATDocumentManager.getDocumentManager(iDialog);
			documentManager.unstack();
			iDialog.requestDestruction();

		}
		
		trace.endMethod();
	}
	
	public void onClose(CATDialog iDialog, CATNotification iNotification, Object iUserData) {

		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onClose()");

		// Pops this controller's document on close, matching the unstack done after a completed
		// expand.
		CATDocumentManager documentManager = CATDocumentManager.getDocumentManager(iDialog);
		documentManager.unstack();
		
		trace.endMethod();
	}

	/**
	 * Initialize the arguments.  Use default for this implementation.
	 */
	public void init() {
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::init()");

		command = "CATPSExpand";
		
		trace.endMethod();
	}

	/**
	 * Start the Expand Command and then send the results of the query to
	 * processResults
	 */
	public void execute() {
		WSTrace trace = WSTraceMgr.startMethod( ClassName, ClassName+"::execute()");

		ENOVIAppCommand oCmd = ENOVAppCommandFactory.createCommand( command, _token.getSessionToken());
		
		setCommandParams(oCmd);
		long startTime = 0;
		long endTime = 0;
		
	    if (trace.isEnabled()) startTime = System.currentTimeMillis();
		
		boolean result = oCmd.execute();
		
	    if (trace.isEnabled()) {
	    	endTime = System.currentTimeMillis();
		    System.out.println("-------- Elapsed time for server cmd execution = " + (endTime-startTime) + " ms.");
		    // Resetting the start time makes the second measurement cover only processResults.
		    startTime = endTime;
	    }
		
		processResults(result, oCmd);

	    if (trace.isEnabled()) {
		    endTime = System.currentTimeMillis();
		    System.out.println("-------- Elapsed time for processing results = " + (endTime-startTime) + " ms.");
	    }
	    
		trace.endMethod();
	}

	public void setCommandParams(ENOVIAppCommand oCmd) {
		
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::setCommandParams()");
		
		String uuid = "";
		String prc = "";
		String dInputFilter = "";		// DInput Filter
		String sheetMode = NO_SHEET_MODE; 			// No Sheet Mode for DInput 
		String attribFilter = "";

		String parameters = CATDocumentManager.getDocument(_dialog);

		// The document is '&'-separated and positional: the first segment is
		// "uuid;level;docs;resetFilter", then PRC, volume filter and attribute filter. Every
		// segment keeps its place, so an empty document gives an empty first segment.
		String[] globaltoken = parameters.split("&", -1);

		String params =globaltoken[0]; 
		StringTokenizer localtoken = new StringTokenizer(params, ";");
		
		// StepByStep and SheetMode are never read from the document; they always go out as "0".
		String stepByStep = NO_RESET;
		String level = ALL_LEVELS;
        String flags = WITH_DOCS;// load components and associated doc objects
        String resetFilter = NO_RESET; //reset Filter

		
		// Format of params: uuid;level;docs;resetFilter
		if (localtoken.hasMoreTokens()) {
			// Consecutive ';' collapse, so an empty field shifts the later ones left: "abc;;0"
			// yields level "0" and leaves docs and resetFilter at their defaults.
			uuid = localtoken.nextToken();
		
			//Convert the level
			if (localtoken.hasMoreTokens()) {
				level = localtoken.nextToken();
			} else {
				level = ALL_LEVELS;
			}
	
			//Convert the flags
			if (localtoken.hasMoreTokens()) {
				String docs = localtoken.nextToken();
				// Only the exact value "1" keeps documents; any other value selects WITHOUT_DOCS.
				if (docs.equals("1")) {
					flags = WITH_DOCS;// load components and associated doc objects
				} else {
					flags = WITHOUT_DOCS;// load only components and no associated document objects
				}
			} 

			//Convert the ResetFilter parameter
			//if ResetFilter is 1 then cleanup the filters
			if (localtoken.hasMoreTokens()) {
				resetFilter = localtoken.nextToken();
			} else {
				resetFilter = NO_RESET;
			}

			System.out.println("Invoking <"+command+"> with following parameters:");
			System.out.println("\tUuid \t\t<"+uuid+">");
			System.out.println("\tLevel\t\t<"+level+">");
	        System.out.println("\tFlags\t\t<"+flags +">");
	        System.out.println("\tStepByStep\t<"+stepByStep +">");
	        System.out.println("\tSheetMode\t<"+sheetMode +">");
	        System.out.println("\tResetFilter\t<"+resetFilter +">");
	        
			//Set up the Command parameters
			try {
				((ENOVIBaseCommand) oCmd).setParameter("Uuid", uuid);
				((ENOVIBaseCommand) oCmd).setParameter("Level", level); // number of levels to
				// expand under root
				((ENOVIBaseCommand) oCmd).setParameter("Flags", flags); // with or without associated
				// Document objects
				((ENOVIBaseCommand) oCmd).setParameter("StepByStep", stepByStep); // does full expand or
				// step-by-step expand
				((ENOVIBaseCommand) oCmd).setParameter("SheetMode", sheetMode);
				((ENOVIBaseCommand) oCmd).setParameter("ResetFilter", resetFilter);

				//If PRC then it's present in next token from previous call.
				if (globaltoken.length > 1 && globaltoken[1].length() > 0){
					// Later segments are matched by position, and an empty one sets nothing, so
					// "u&&&f" sends "f" as the attribute filter only.
					prc = globaltoken[1];
			        System.out.println("\tPRC\t<"+prc +">");
					((ENOVIBaseCommand) oCmd).setParameter("PRC", prc);				
				}
				//If Volume Filtering then it's present in next token from previous call.
				if (globaltoken.length > 2 && globaltoken[2].length() > 0) {
					dInputFilter = globaltoken[2];
			        System.out.println("\tVolumeFilter\t<"+dInputFilter +">");
					((ENOVIBaseCommand) oCmd).setParameter("VolumeFilter", dInputFilter); // DInput 
				}
				
				if (globaltoken.length > 3 && globaltoken[3].length() > 0) {
					attribFilter = globaltoken[3];
			        System.out.println("\tAttributeFilter\t<"+attribFilter +">");
			        
			        // Translate '*' wildcards to '%'
					attribFilter =  attribFilter.replace('*','%');	
			        System.out.println("\t  translated to\t<"+attribFilter +">");

			    	String sType = "PartInstance";
			    	
			    	// The PartInstance type feeds both the date treatment and the "Domain"
			    	// parameter; without it the filter goes out as it is and no Domain is set.
			    	ENOVIType type = ENOVTypeFactory.getTypeEngine(_token).getType(sType, ENOVTypeMask.QUERY_MASK);
			       
			    	if (type == null)
			    		System.out.println("Type "+sType+" not found.");
			        
			    	//handle date searches
			    	attribFilter = DMUQuery.treatDates(attribFilter, type);
					((ENOVIBaseCommand) oCmd).setParameter("AttributeFilter", attribFilter);
					if (type != null)
						((ENOVIBaseCommand) oCmd).setParameter("Domain", type.getModelerName() );
				}
			    
			} catch (ENOVDefinitionAlreadyExistsException e) {
				// Execution continues with whatever parameters were already set before the
				// exception.
				e.printStackTrace();
			}
	        
		} else {
			// Reached when the first segment is empty or holds only ';' characters. The command
			// still executes afterwards, with no parameters set.
			System.out.println("UUID is empty.  A UUID is required for this opertation");
			trace.printError("UUID is empty.  A UUID is required for this opertation");
		}

		trace.endMethod();
	}

	/**
	 * Runs when the command finishes. Sends the results to the dialog as a
	 * "PSExpand" message.
	 * 
	 * @param oCmdResult
	 *            true if the command completed successfully
	 */
	public void processResults(boolean oCmdResult, ENOVIAppCommand oCmd) {
		WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::processResults()");

		String xmlResult = null;

		byte[] xmlBytes = null;
		System.out.println("Command returned "+oCmdResult);
		// On failure the error XML from ImmersiveServices is sent under the same "PSExpand"
		// message, so the dialog gets either a result or an error on one channel.
		if(oCmdResult == false) {
			try {
				xmlResult = ImmersiveServices.processResultsForError(oCmdResult, oCmd);
				xmlBytes = xmlResult.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			xmlBytes = oCmd.getByteArrayResult( "result" );
		}

		if ( trace.isEnabled() ) {
			// The length is read inside a try, so a failed read is only printed and the bytes are
			// still sent.
			try {
				System.out.println("#### Expand Results ["+xmlBytes.length+"] {#####");
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(xmlBytes);
			System.out.println("#### Expand Results }#####");
		}
		
		CATXMLRenderer.sendMessage(_dialog, "PSExpand", xmlBytes);

		trace.endMethod();
	}
	
}
