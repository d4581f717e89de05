/*
 * Answers whether the object named by a uuid is configured, returning the string "1" or "0".
 * processInput takes the uuid from the first '&'-separated piece of the document. execute resolves
 * that uuid to a data object with read access, takes its XNode, and runs the
 * VDPInstanceIsConfigured command with that node as Param0. request sets the class and command
 * names and then hands the call to GenericBaseServlet.processRequest; _document, _token and
 * _command are the base class's fields.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;

import java.io.IOException;
import java.util.StringTokenizer;

public class IsConfiguredService extends GenericBaseServlet 
{
	// ---------------------------------------------------
	//
	// M e m b e r s
	//
	// ---------------------------------------------------
	
	private String						_prcUuid;
    
	/**
	 * Trace category for every method in this class; the method label in each trace comes from the
	 * shared ClassName.
	 */
	protected static final String	TRACE_NAME="ImmersiveLCAServer";
              
	// ---------------------------------------------------
	//
	// C r e a t i o n / D e s t r u c t i o n
	//
	// ---------------------------------------------------
	
	public void request(String iDocument, CATSession iSession, 
			CATServletRequest iRequest) throws IOException
	{
		// ClassName is a static field of GenericBaseServlet that every servlet shares, _command
		// this servlet's own; both are set on each request before processRequest, and execute
		// reads _command.
		GenericBaseServlet.ClassName = "IsConfiguredService";
		super._command="VDPInstanceIsConfigured";
		super.processRequest( iDocument, iSession, iRequest );		
	}
	    
	// ---------------------------------------------------
	//
	// Process input information
	//
	// ---------------------------------------------------
	void processInput()
	{
		WSTrace trace =	WSTraceMgr.startMethod( TRACE_NAME, GenericBaseServlet.ClassName+"::processInput()" );
		
		// Only the first '&' piece is used, as the uuid; an empty document leaves none, so the
		// answer is "-1".
		StringTokenizer lList = new StringTokenizer( super._document,"&");
		if(lList.countTokens()!=0)
			_prcUuid=lList.nextToken();
		else
			_prcUuid=null;

		trace.endMethod();
	}


	// ---------------------------------------------------
	// 
	// execute the command and get result
	//
	// ---------------------------------------------------
	public String execute() 
	{
		WSTrace trace =	WSTraceMgr.startMethod( TRACE_NAME, GenericBaseServlet.ClassName+"::execute()" );

		// Stays "-1" when the resolution engine, the object or its XNode cannot be obtained, or
		// when an exception is thrown before a result is stored. A command failure replaces it
		// with the error text.
		String lExecuteVal = "-1";
		java.lang.Boolean result=new java.lang.Boolean(false);
		
		ENOVIDataResolutionObject pENOVDataResolution = ENOVDataResolutionFactory.getDataResolutionEngine ( super._token );
		
		if(pENOVDataResolution == null)
		{
			WSTraceMgr.printError("Failed to get ENOVIDataResolutionObject ");
			trace.endMethod();
			return lExecuteVal;
		}
		
		ENOVIDataObject pDataObj = pENOVDataResolution.getObjectFromUUID(_prcUuid, ENOVTypeMask.READ_MASK);
		
		if(pDataObj == null)
		{
			WSTraceMgr.printError("Failed to get object for uuid: "+_prcUuid);
			trace.endMethod();			
			return lExecuteVal;
		}
		
		XNode pXNode = getXNodeFromUUID(pDataObj);
		if(pXNode == null)
		{
			WSTraceMgr.printError("Failed to convert to data object");
			trace.endMethod();
			return lExecuteVal;
		}
		
		try
		{
			ENOVIAppCommand lCommand = ENOVAppCommandFactory.createCommand(super._command, super._token.getSessionToken());
      // The XNode is the only parameter the command receives, under the name Param0.
      lCommand.setXNodeParameter("Param0", pXNode);

			boolean lResult=lCommand.execute();

			if (!lResult)
			{
				lExecuteVal = ImmersiveServices.processResultsForError(lResult, lCommand);
			}
			else {
				// The command's boolean "Result" maps to "1" for true and "0" for false.
				result=((ENOVIBaseCommand)lCommand).getBooleanResult("Result");
							
				if (result.booleanValue())
				{
					lExecuteVal = "1";
				}
				else
				{
					lExecuteVal = "0";
				}
			}
		}
		catch(Exception exp)
		{
			// The exception is printed and not rethrown, so the caller still receives lExecuteVal
			// as it stood when the exception occurred.
			System.err.println("Exception : "+exp.getMessage());
			exp.printStackTrace();
		}		
		
		trace.endMethod();
		return lExecuteVal;
	}
	
	// ---------------------------------------------------
	// 
	// Get XNode from a data object
	//
	// ---------------------------------------------------
	private XNode getXNodeFromUUID(ENOVIDataObject pDataObject)
	{
		// Only two data object kinds carry an XNode; any other kind gives null, which execute
		// turns into "-1".
		XNode pXNode = null;
		
		
		if(pDataObject instanceof ENOVXNodeDataObject)
		{
			
			ENOVXNodeDataObject pXNodeObj= (ENOVXNodeDataObject)pDataObject;
			if(pXNodeObj != null)
			{
				pXNode = pXNodeObj.getXNode();
			}
			
		}
		else if(pDataObject instanceof ENOVQueryDataObject)
		{
			ENOVQueryDataObject pQueryObj= (ENOVQueryDataObject)pDataObject;
			if(pQueryObj != null)
			{
				pXNode = pQueryObj.getXNode();
			}
		
		}
		
		return pXNode;
	}
	
}
