/*
 * Handles one immersive-server request whose document text is an action UUID and a PRC UUID joined
 * by ';'. onCreate parses that text and takes one of two paths. In the set path it resolves both
 * UUIDs to XNodes and makes the server's context ID current. It then finds the action's associated
 * product that matches the client's PRC, makes the resulting PRC node current in that context,
 * sets the action current and makes the action's first configuration modification current. In the
 * reset path, taken when no long enough action UUID arrives, it reapplies the PRC node and context
 * ID saved in the session properties "EV5.CurrentPRC" and "EV5.ContextID". Most server steps are
 * ENOVIAppCommands created by name, given named parameters and executed, and both error replies
 * close the dialog themselves and set released so onCreate does not close it again.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.FeatureModeler.CATSystemModule.CATByteList;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.base.util.VpmUtilities;
import com.lanvebex.vpm.config.services.CfgMngGroupModif;
import com.lanvebex.vpm.config.services.CfgNLSConversionServices;
import com.lanvebex.vpm.idl_interfaces.BaseObject;
import com.lanvebex.vpm.idl_interfaces.NlsBaseObject;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;
import com.lanvebex.vpm.product.catlet.model.object.productClass;
import com.lanvebex.vpm.util.AppliUtilities;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.omg.CORBA.SystemException;

/**
 * Sets the current action, its PRC and its configuration modification
 * in the server context, or resets the current action when the incoming
 * document carries no action UUID.
 */

public class SetCurrentActionController   {
	  
	/**
	 * Bound on the first onCreate call only; later calls on the same instance keep using this
	 * dialog and its session.
	 */
	private CATDialog m_dialog;
	/**
	 * Logon token obtained from EV5Logon; its session token is passed to each command created with
	 * one.
	 */
	private ENOVILogonToken m_token = null;
	private CATSession m_session = null;
	private String command;
	private String m_uuid = null;
	private String doc=null;
	/**
	 * Second token of the document; it keeps its earlier value when a document has no second
	 * token, and while null getPRCNodeFromAction accepts no candidate.
	 */
	private String prcUuid = null;
	private ENOVIDataObject act_dataObj = null;
	private ENOVIDataObject prc_dataObj = null;

	/**
	 * Kept in the session as well. A reset request reapplies the PRC node stored by the last set
	 * request of the same session, which is null if none has stored one yet.
	 */
	private Node PRCnode = null;
	/**
	 * XNode of the client's PRC; only its Name is read, to pick the matching associated product.
	 */
	private XNode clientPRC = null;

	private CATMessageCatalog _msgCatalog;
	private ENOVILogonToken _token;
	/**
	 * Written and returned by getContextID; the local contextID declared in onCreate shadows this
	 * field.
	 */
	private int contextID;
	/**
	 * Length of the action UUID; it keeps its earlier value (0 on a fresh instance) when the
	 * document has no ';', which then selects the reset branch.
	 */
	int lgth;
	
	/**
	 * Kept in the session, so the last positive context ID carries over to later controller
	 * instances of the same session. The reset branch reuses it when no UUID arrives.
	 */
	private int sessionContextID;
	/**
	 * Raw UUID of the matching associated-product node, set by getPRCNodeFromAction and used as
	 * the root object's key when looking up modifications.
	 */
	byte[] uid = null;
	/**
	 * Set once an error reply has unstacked and destroyed the dialog, so onCreate does not do it a
	 * second time.
	 */
	private boolean released = false;
	private productClass PRC;
	private Locale locale;
	
     /**
      * Request entry point: reads the document, chooses set or reset, runs the matching server
      * steps in order, then closes the dialog unless an error reply already has.
      */
     public void onCreate (CATDialog dialog, CATNotification notification, Object object)  {
    	 
    	 BaseObject modif = null;
         
    	 int  resetFlag=0;
    	 if(m_dialog == null)
    	 {
    	  m_dialog = dialog;
    	  m_session = m_dialog.getSession();
    	 }
    	 doc = CATDocumentManager.getDocument(m_dialog);
    	 System.out.println("Morgan:string coming in is ->" +doc);
    	 // the document holds "<action uuid>;<prc uuid>"
    	 if (doc.indexOf(";")!=-1){
    		 StringTokenizer tokens=new StringTokenizer(doc,";");
    		 m_uuid = tokens.nextToken();
    		 if (tokens.hasMoreTokens())
    		 {
    			 prcUuid=tokens.nextToken();
    			 System.out.println("Morgan:prc uuid is ..." +prcUuid);
    		 }
    		 else
    		 {
    			 System.out.println ("Morgan:ERROR !!! PRC UUID is empty.  A UUID is required for this operation");
    		 }
    	 
    		 lgth=m_uuid.length();
    	 }// if (doc.indexOf)
    	 // Example: a 10-character first token gives lgth 10, below 125, so resetFlag becomes 1
    	 // and only the reset branch runs; a first token of 125 characters or more takes the set
    	 // branch.
    	 if (lgth<125)
    	 {
    		 
    		 WSTraceMgr.println("Hey, there is no UUID, this must be a call to reset the current action");
    		 resetFlag=1;
    	 }
    	 m_token = EV5Logon.getLogonToken(dialog);
   	     locale=Locale.getDefault();
   	     // The catalog supplies the localized texts of the NoActionPRCLink and NoModFound error
   	     // replies.
   	     _msgCatalog = new CATMessageCatalog(m_session.getEnv(), locale.getLanguage());

    	ENOVIDataResolutionObject dataResolution =
    		ENOVDataResolutionFactory.getDataResolutionEngine(m_token);
    	if (resetFlag == 0)
    	{
    		// Without a PRC UUID, prc_dataObj and clientPRC keep their earlier values (null on a
    		// fresh instance).
    		if (prcUuid !=null)
    				prc_dataObj = dataResolution.getObjectFromUUID(prcUuid);
    		if (prc_dataObj != null)
    		clientPRC= getXNodeFromUUID (prc_dataObj);
    		act_dataObj = dataResolution.getObjectFromUUID(m_uuid);
    		XNode curAction = getXNodeFromUUID (act_dataObj);
    		// Only a positive ID is saved to the session, but contextSetCurrent runs with whatever
    		// value was returned, including 0.
    		int contextID=getContextID();
    		if (contextID > 0 )
    		{
    			sessionContextID = contextID;
    			m_session.setProperty("EV5.ContextID", new Integer(sessionContextID));
    		}
    		contextSetCurrent(contextID);
    		// Must come after clientPRC is resolved, because the matching compares against its
    		// name; a null result means an error reply was already sent and the dialog released.
    		PRCnode = getPRCNodeFromAction (curAction);
    		// Stored even when null, so a later reset in the same session then reapplies null.
    		m_session.setProperty("EV5.CurrentPRC", PRCnode);
    		if (PRCnode != null)
    		{
    			setCurrentPRCwithContext(PRCnode, contextID);
    			// The boolean only selects a log message; a failure does not stop the modification
    			// lookup.
    			if (setActionOnServer(curAction))
    			{
    				System.out.println("Morgan:the action was set on the server");
    			}
    			else
    			{
    				System.out.println("Morgan:the action was not set on the server");
    			}

    			System.out.println("Morgan: going now to get the mods");
    			// uid was set as a side effect of getPRCNodeFromAction, so this lookup is rooted
    			// at the matching associated product.
    			Vector vMods = getModifsForAction(curAction.Name, uid);
				if (vMods!=null)
				{
					// getGroupMod returns an empty Vector unless the lookup gave exactly two
					// elements, so this test passes only for a full result, whose element 1 holds
					// the modifications.
					if (vMods.size() > 1)
					{
						 BaseObject[] modifs = (BaseObject[]) vMods.elementAt(1);
						 if (modifs.length > 0) 
							 { 
							 for (int i=0; i< modifs.length; i++)
							{
								if (modifs[i]!=null)
								{
									System.out.println("Morgan1%%%%%modifs[i].name "+ modifs[i].name);
									System.out.println("Morgan1%%%%%modifs[i].type "+ modifs[i].type);
									System.out.println("Morgan1%%%%%modifs[i].info "+ modifs[i].info);
									System.out.println("Morgan1%%%%%modifs[i].uuid "+ modifs[i].uid);
								}
							}
							// Only the first modification is made current, even when it is null
							// and later ones are not; with none, modif stays null and
							// setCurrentCfgModif clears the current modification and sends an
							// error reply.
							modif =  modifs[0];
							 }//if (modifs.length >0)
					}// if vMods
				}
    			setCurrentCfgModif(modif, contextID);
    		}//if PRCnode != null
    	}//if resetFlag == 0
    	else
    	{
    		WSTraceMgr.println("Hey, reset was requested, reset the current action");
    		// Reset resolves nothing and reapplies saved session state; a missing context ID falls
    		// back to 0.
    		PRCnode = (Node) m_session.getProperty("EV5.CurrentPRC");
    		Integer lastID = (Integer) m_session.getProperty("EV5.ContextID");
    		sessionContextID = lastID == null ? 0 : lastID.intValue();
    		setCurrentPRCwithContext(PRCnode, sessionContextID);
    	}
    	// The dialog is popped and destroyed at the end of every request, whether set or reset,
    	// unless an error reply has already done so.
    	if (!released)
    	{
    		CATDocumentManager.getDocumentManager(m_dialog).unstack();
    		m_dialog.requestDestruction();
    	}
    }// end onCreate
     
    /**
     * Runs VDPContextgetContextID and stores its integer "result" in the contextID field; on an
     * exception the field keeps its previous value, which is then returned.
     */
    private int  getContextID()
    {
    
    	try {
    		ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPContextgetContextID", m_token.getSessionToken());
    		boolean res = ctx.execute();
    		if (!res) 
    		{
				// There are server Messages
				ENOVIMessage mess[] = ctx.getMessages();   
    		}
    		contextID = ((ENOVIBaseCommand) ctx).getIntResult("result");
    	}catch (Exception e) {
			System.err.println ("Exception : " + e.getMessage());
			e.printStackTrace();
		}
    	
    	return contextID;
    }
    
        
     /**
      * Asks ECW_CWConfiguredViewsGetAll for the nodes linked to the action and picks the
      * associated product matching the client's PRC. It then turns that product's configurable
      * node into a PRC node through ECS_getPRCFromCV. With no match it sends the NoActionPRCLink
      * error reply, closes the dialog, sets released and returns null.
      */
     private Node getPRCNodeFromAction (XNode curAction) {
     XNode xNodes [] = new XNode[1];
     xNodes[0] = curAction;
     Node prCNode = null;
     
    try {
		ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("ECW_CWConfiguredViewsGetAll", m_token.getSessionToken());
		
		ctx.setXNodeSeqParameter("Param0", xNodes);
		boolean res = ctx.execute();
		ENOVIMessage mess[] = ctx.getMessages();   

		 // Only the first XNode of the result is examined, and the result is read whether or not
		 // execute succeeded.
		 XNode [] xnodes=ctx.getXNodeSeqResult("Param0");
		 
		 if (xnodes!= null)
		 {
			
			 XNode xNode = xnodes[0];
			 prCNode = null;
			 // Walks the nodes from last to first and keeps only an ENOVIA_AFLAssociatedProduct
			 // whose name equals the client's PRC name. Each candidate that does not match is
			 // cleared, so prCNode stays null unless a match exists. Without a PRC UUID from the
			 // client, or when it does not resolve to a PRC, no candidate is accepted.
			 for(int nodeCnt=xNode.Nodes.length-1;nodeCnt>=0;nodeCnt--)
			 {
				if ("ENOVIA_AFLAssociatedProduct".equals(xNode.Nodes[nodeCnt].Type))
				{
					prCNode = xNode.Nodes[nodeCnt];
					String prcNodeName = prCNode.Name;
					String clientPRCName = clientPRC == null ? null : clientPRC.Name;
					// check to see if the action is associated to the correct PRC
					System.out.println( "Morgan:the name of the PRC (from the client) is == ->"+ clientPRCName);
					System.out.println( "Morgan:the name of the PRC (from the action) is == ->"+ prcNodeName);
					if  ((prcUuid != null) && prcNodeName.equals(clientPRCName))
					{
						System.out.println("Morgan: Correct PRC...breaking out of loop");
						break;
					}
					System.out.println("Morgan: Wrong PRC...setting prc to null");
					prCNode = null;
				}//if(
			}// for (i = 0..
					if (prCNode != null)
					{
						// uid changes only on a match, so otherwise it keeps the value from an
						// earlier request.
						uid = prCNode.UUID;
					}
		 }
		 // The integer result is read only so that an exception shows in the log; its value is
		 // discarded.
		 if (res)	
		 {
			 try {
			    		((ENOVIBaseCommand) ctx).getIntResult("result");
			    	}catch (Exception e) {
						System.err.println ("Exception : " + e.getMessage());
						e.printStackTrace();
					}
		}
		else
		 {
		        System.out.println("ECW_CWConfiguredViewsGetAll: error at server");
		 }
		
	} catch (Exception e) {
		System.err.println ("Exception : " + e.getMessage());
		e.printStackTrace();
	}
	
	String errMsg = "";
	
	if (prCNode==null)
	{
		System.out.println("Morgan: Cannot save...no PRC is associated with this action");
		errMsg=_msgCatalog.get("ImmersiveLCAServer","NoActionPRCLink");
    	
    	// send back error here

    	String[] errorMessages = new String[1];
    	
    	errorMessages[0] = errMsg;
    	
    	// interpolate the array with the error message to build the XML document
    	String xmlErrorMsg = ImmersiveServices.getErrorMessageXML(errorMessages);
    	 System.out.println("Generic XML error message:" + xmlErrorMsg);
  	      byte[] ec = ImmersiveServices.getBytes(xmlErrorMsg);
  	   
  	    // The reply reaches the client before the dialog is popped and destroyed; released then
  	    // tells onCreate to skip its own closing.
  	    CATXMLRenderer.sendMessage(m_dialog, "SetCurrentActionController", ec);
    	 System.out.println("Unstacking");
    	 CATDocumentManager.getDocumentManager(m_dialog).unstack();
   	     m_dialog.requestDestruction();
   	     released = true;
    	return null;
   	 
	}
      // The matched node's raw UUID bytes are encoded to the string form getObjectFromUUID takes,
      // and the object is resolved again to get its full XNode.
      prc_dataObj = ENOVDataResolutionFactory.getDataResolutionEngine(m_token).getObjectFromUUID(ImmersiveServices.encodeBytes(prCNode.UUID));
      XNode prc = getXNodeFromUUID(prc_dataObj);
      if (prc == null)
    	  System.out.println("Morgan: PRC comes back NULL dude");
      // The node of type ENOVIA_CFGABLE_OBJECT inside that XNode becomes the command's input.
      Node prNode = AppliUtilities.getNode(prc, "ENOVIA_CFGABLE_OBJECT");
      if (prNode == null)
    	  System.out.println("Morgan: prNode comes back NULL dude");
      ENOVIAppCommand command = ENOVAppCommandFactory.createCommand("ECS_getPRCFromCV", m_token.getSessionToken());
	  command.setNodeParameter("Param0", prNode);

	  // The result of execute is not checked; the caller gets whatever node the command placed
	  // under "result0".
	  command.execute();
	
	// get the result
      return command.getNodeResult("result0");
    } 
     
     /**
      * Sets the PRC in context.
      * @param PRCnode the PRC node to set current
      * @param contextID the context within which to set the PRC
      */
     private boolean setCurrentPRCwithContext(Node PRCnode, int contextID )
     {
    	
    	 try {
             ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPContextsetCurrentPRC", m_token.getSessionToken());
             ((ENOVIBaseCommand) ctx).setParameter("contextID", contextID);
             
             ctx.setNodeParameter("Param0", PRCnode);
             
             boolean res = ctx.execute();
             if (!res) {
                 VpmUtilities.displayVPMErrorDialog(ctx.getMessages());
                 return false;
             }
             
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }
         
         return true;
     }
        
     /**
      * Sets the context in context.
      * @param contextID the context ID to set
      */
     private void contextSetCurrent(int contextID)
     {
    	try {
    		ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPContextsetCurrent", m_token.getSessionToken());
    		((ENOVIBaseCommand) ctx).setParameter("contextID", contextID);
    		// A failure only shows the server messages, and nothing is returned, so onCreate
    		// carries on regardless.
    		boolean res = ctx.execute();
    		if (!res) {
    			VpmUtilities.displayVPMErrorDialog(ctx.getMessages());
    		}
    	}catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    
     }
     
     /**
      * Gets the modifs for the action.
      * @param actionName the name of the action
      * @param uid the UUID of the PRC
      */
     private Vector getModifsForAction(String actionName, byte[] uid)
     {
    	 
    	 BaseObject laction = new  BaseObject(actionName,"ENOVIA_AFLAction","",new byte[0]);
    	 BaseObject prcChose = new BaseObject("","ENOVIA_CFGABLE_OBJECT","No info", uid);
    	 return getGroupMod (laction, prcChose);
     }	
     
     /**
      * Converts both objects to their NLS forms, runs the lookup, and converts a two-element
      * result back, copying element 0 as a String and element 1 as a BaseObject array. Any other
      * result, null included, gives an empty Vector, never null.
      */
     public Vector getGroupMod( BaseObject curAction, BaseObject rootObject)
	    {
	        
	        NlsBaseObject nlslaction = CfgNLSConversionServices.convert(curAction);
	        NlsBaseObject nlsprcChose = CfgNLSConversionServices.convert(rootObject);
	        Vector nlsReturnVector =  getGroupMod_NLS(nlslaction,nlsprcChose);
	        Vector returnVector = new Vector();
	        
	        if ( ((nlsReturnVector != null) ) && (nlsReturnVector.size() == 2) )
	        {
	          returnVector.addElement( (String) nlsReturnVector.elementAt(0) );
	          returnVector.addElement( CfgNLSConversionServices.convert((NlsBaseObject[]) nlsReturnVector.elementAt(1)) );
	        }
	 
	        return returnVector;
	    }
	    
	/**
	 * Passes the NLS objects straight to CfgMngGroupModif and returns its Vector unchanged.
	 */
	public Vector getGroupMod_NLS( NlsBaseObject curAction, NlsBaseObject rootObject)
		  {
		   return CfgMngGroupModif.getGroupMod(curAction,rootObject);
		  }
	     
	/**
	 * With null, clears the current modification in the given context by sending an empty key,
	 * then sends the NoModFound error reply and releases the dialog. If the clearing command
	 * fails, only the server messages are shown, and onCreate is left to close the dialog. With a
	 * modification, its uid becomes the current key. Only the two listed exception types are
	 * caught here.
	 */
	public void setCurrentCfgModif(BaseObject cfgMod,int contextID)  
	   {
	       try {
	    	   if (cfgMod ==null)
	    	   {
	    		   System.out.println("Hey, the CfgMod is null, resetting the current mod");
	    		   if (m_token == null)
	    		   {
	    			   System.out.println("ERROR: token is null");
	    		   }
	    		   ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPContextsetCurrentCfgModif", m_token.getSessionToken());
	    		   ((ENOVIBaseCommand) ctx).setParameter("contextID", contextID);
	    		     
	         	  CATByteList c = new CATByteList(0);
	        	  // An empty name with an empty byte key is what this branch sends to unset the
	        	  // current modification.
	        	  BObjectKey curModBObjectKey = new BObjectKey("",new byte[0]);
	        	  ctx.setBObjectKeyParameter("Param0", curModBObjectKey);
	        	  System.out.println("Morgan ...UNSET THIS ACTION");
	              boolean res = ctx.execute();
	              if (!res) {
	                  VpmUtilities.displayVPMErrorDialog(ctx.getMessages()); 
	                 return;
	              }
						String NoModErrMsg=_msgCatalog.get("ImmersiveLCAServer","NoModFound");
				    	
				    // send back error here
				    	String[] errorMessages = new String[1];
				    	
				    	errorMessages[0] = NoModErrMsg;
				    	
				    	// interpolate the array with the error message to build the XML document
				    	String xmlErrorMsg = ImmersiveServices.getErrorMessageXML(errorMessages);
				    	 System.out.println("Generic XML error message:" + xmlErrorMsg);
				  	      byte[] ec = ImmersiveServices.getBytes(xmlErrorMsg);
				  	   
				  	    CATXMLRenderer.sendMessage(m_dialog, "SetCurrentActionController", ec);
				    	 System.out.println("Unstacking");
				    	 CATDocumentManager.getDocumentManager(m_dialog).unstack();
				   	     m_dialog.requestDestruction();
				   	     released = true;
			    		 
	    	   }//if cfgMod null
	    	   else
	    	   {
	    		   System.out.println("Morgan2%%%%%CfgMod.name "+ cfgMod.name);              
	               System.out.println("Morgan2%%%%%CfgMod.type "+ cfgMod.type);
	               System.out.println("Morgan2%%%%%CfgMod.info "+ cfgMod.info);
	               System.out.println("Morgan2%%%%%CfgMod.uuid "+ cfgMod.uid);
	               
	        	   ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPContextsetCurrentCfgModif", m_token.getSessionToken());
	        	   ((ENOVIBaseCommand) ctx).setParameter("contextID", contextID);
	        	     
	        	   CATByteList  cl = new CATByteList (cfgMod.uid);
	        	   // Only the uid goes into the key; the name stays empty, as in the clearing
	        	   // branch.
	        	   BObjectKey curModBObjectKey = new BObjectKey("",cfgMod.uid);
	        	   ctx.setBObjectKeyParameter("Param0", curModBObjectKey);
	        	 
	               boolean res = ctx.execute();
	               if (!res) {
	                   VpmUtilities.displayVPMErrorDialog(ctx.getMessages()); 
	                  return;
	               }
	               
	    	   }//else cfgMod not null
	       }
	       catch (ENOVDefinitionAlreadyExistsException e)
	       {
	           e.printStackTrace();
	       }
	       catch (SystemException e)
	       {
	           e.printStackTrace();
	       }
	       
	   }
	private void dumpXNodeSeq(XNode[] xNodes) {
		for(int i=0;i<xNodes.length;++i) {
			for(int j=0;j<xNodes[i].Nodes.length;++j) {
				System.out.println("\n" + "i / j:  " + i + " / " + j);
				VpmUtilities.dumpNode(xNodes[i].Nodes[j]);
			}
		}
	}
	/**
	 * Takes the XNode from either of the two data-object kinds that data resolution returns; null
	 * input or any other kind gives null.
	 */
	private XNode getXNodeFromUUID (ENOVIDataObject dataObj)
	{
		XNode obj = null;
		if (dataObj instanceof ENOVXNodeDataObject)   
		{
			ENOVXNodeDataObject dobj = (ENOVXNodeDataObject)dataObj;
			if (dobj != null)
			obj = dobj.getXNode();
		}
		else{
			if (dataObj instanceof ENOVQueryDataObject)
			{
				ENOVQueryDataObject dobj = (ENOVQueryDataObject)dataObj;
				if (dobj != null)
				obj = dobj.getXNode();
			}
		}
			
		
		return obj;
	}
	/**
	 * Runs VDPSetCurrentAction with the action XNode; this command is created by name alone, with
	 * no session token. Returns the result of execute, or false if an exception occurs.
	 */
	private boolean setActionOnServer(XNode node)
	{
		boolean result =false;
		try {
			ENOVIAppCommand ctx = ENOVAppCommandFactory.createCommand("VDPSetCurrentAction");
			ctx.setXNodeParameter("Param0", node);
			result = ctx.execute();
			if (result)
			{
				System.out.println("Morgan:current action was set");
			}
			else
			{
				System.out.println("Morgan:current action was not set");
				VpmUtilities.displayVPMErrorDialog(ctx.getMessages());
			}
		}catch (Exception e)
		{
			System.out.println("Morgan: could not set current action");
			e.printStackTrace();
		}
		return result;

	}
}
