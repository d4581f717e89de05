/*
 * Reads a batch of objects named by UUID in a semicolon-separated request and sends them back to
 * the client as one separator-delimited table. onCreate drives the work: it checks the logon
 * token, processInput splits the request into UUIDs and flags, buildObjects resolves the UUIDs
 * into _dataObj, an updatability check per object fills unupdatableAttrTypes, and getCSVResults
 * turns it all into bytes. The table has a header row taken from the first resolved object, then
 * one row per object holding its visible attribute values, its UUID and its lock state.
 * getCSVResults depends on resObj, _objectType, _eType, _new, _getLockOwner and
 * unupdatableAttrTypes, all set by the earlier steps, so the order in onCreate must hold.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.NodeUtilities;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeAttribute;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.base.util.VpmUtilities;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Its state is set up only by the first onCreate call on an instance, and getCSVResults reads it
 * field by field rather than through parameters.
 */
public class SheetEditorReadController 
{
	private static final String TRACE_NAME = "ImmersiveLCAServer";
	
	private String						_document 		= null;
	private CATDialog  			_dialog 			= null;
	private CATSession 			_session 			= null;	
	private String 						_objectType 		= null;
	private String						sNoun				= "";
	private ENOVILogonToken  		_token 				= null;
	private ENOVIType  			_eType 				= null;
	private Vector					_uuids 				= null; 

	/**
	 * In the payload, COL separates cells, ROW ends rows, ATT separates the fields of a header
	 * cell, VALIDVAL separates allowed or help values, and LOCK separates a lock state from its
	 * owner name.
	 */
	static String COL_SEPARATOR 				= String.valueOf((char)182); // pilcrow sign
	static String ROW_SEPARATOR 				= String.valueOf((char)183); // middot
	static String ATT_SEPARATOR 				= String.valueOf((char)184); // cedilla
	static String VALIDVAL_SEPARATOR		= String.valueOf((char)185); // superscript 1
	static String LOCK_SEPARATOR 				= String.valueOf((char)181); // micro sign
	
	
	/**
	 * Set by the GETLCKOWR flag; when true, each lock state cell also carries the owner name after
	 * LOCK_SEPARATOR.
	 */
	private boolean						_getLockOwner 	= false;	
	private ENOVIDataObject[] 				_dataObj 		    = null;
	private CATMessageCatalog 		_msgCatalog 	    = null;
	private String							_currentUser 		= null;
	/**
	 * Set by the GETDOMAIN flag; when true, the header also carries the modeler name of _eType.
	 */
	private boolean							_new 			        = false;
	/**
	 * Mode switch for getLockStatus: true only while the PartInstance reference cell is built, so
	 * the lock is read from the XNode instead of the ad hoc attribute.
	 */
	private boolean							_COMPONENT	 	  =false;
	private Locale 								locale;

	int _col = 0;
	
	/**
	 * Set by buildObjects; while null, getCSVResults returns an empty payload.
	 */
	ENOVIDataResolutionObject resObj = null;
  /**
   * Real types whose attributes must be reported as not editable; null entries are ignored.
   */
  protected String[] unupdatableAttrTypes = null;
	
 	private SheetEditorSaveController saveController;
 	
 	private Vector _errorMsgs = null;
 	private Vector _errorObjs = null;

	public void onCreate (CATDialog dialog, CATNotification notification, Object  data) 
	{
		WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::onCreate()");
		localTrace.println("SheetEditorController: IN onCreate(), the tracing works!");
	
		localTrace.println("IN: onCreate()");
		_uuids 					= new Vector();	

		// Use the token object from catjsystem to get the document info
		_document = CATDocumentManager.getDocument(dialog);
		
		localTrace.println("Full Input: " + _document);
					
		// On a later call to the same instance, only _uuids and _document are refreshed, and
		// nothing is resolved or sent.
		if (_dialog == null) // This acts like a first time initializer
		{
			_dialog 		= dialog;
			_session 		= dialog.getSession();
			
			// Use the local JVM's default locale
			locale = Locale.getDefault();
			_msgCatalog = new CATMessageCatalog( _session.getEnv(), locale.getLanguage() );
			_currentUser = _session.getUserID();
			
			ENOVILogonToken theToken = EV5Logon.getLogonToken( _dialog );
		
			// A missing token activates the EV5Logon document, and nothing is read.
			if( theToken == null)
			{
			  localTrace.println("No logon token - returning no data.");
			  CATDocumentManager.getDocumentManager(dialog).activate("EV5Logon", "");
			  return;
			}
		    else
			{   
			  localTrace.println("Token is OK, proceed with object creation");
			}
						
	        _token 	= theToken;
	        
			// Process the input from the Client
	        processInput();
			
			// The array is sized to the UUID count before buildObjects fills it by index, so slots
			// for UUIDs that do not resolve stay null.
			_dataObj   = new ENOVIDataObject[_uuids.size()];
			
			// Build Objects
			buildObjects();

      /**
       * Fill the unupdatable attribute array.
       */
      for (int i = 0; i < _dataObj.length; i++) {
        // Each pass replaces unupdatableAttrTypes, so after the loop only the array for the last
        // resolved object is in effect when the CSV is built.
        if (_dataObj[i] == null) continue;
        localTrace.println("Calling  setUnupdatableAttribut");
        saveController = new SheetEditorSaveController();
        setUnupdatableAttribut(getUnupdatableAttrTypes(saveController.getXNodeFromUUID(_dataObj[i])));
      }
		
			// Get the CSV string for the objects
			localTrace.println("Calling getCSVResults()");
			// The payload is built before the dialog is unstacked, sent and destroyed, because
			// those steps end the dialog.
			byte[] byteCSV = getCSVResults(_dataObj);
			
			// Remove from the stack
			CATDocumentManager.getDocumentManager(_dialog).unstack();
					
			// Sends bytes[] to the client-side with "qualifier"
			CATXMLRenderer.sendMessage(_dialog, "SheetEditor", byteCSV);
			
			// Destroy dialog
			_dialog.requestDestruction();
		    localTrace.println("The object type is: " + _objectType);
		}	
	}
	
	
	/**
	 * Loop through the string and break-up the tokens into uuids, new,
	 * lock owner
	 */
	private void processInput() 
	{   
		WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::processInput()");
		
		// StringTokenizer skips empty tokens, so ";;" between values adds nothing.
		StringTokenizer st = new StringTokenizer(_document, ";");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			// Length alone decides the role: a token over 10 characters is taken as a UUID, and
			// shorter ones are flags. GETDOMAIN and GETLCKOWR are 9 characters each, and unknown
			// short tokens are only traced.
			if( token.length() > 10 )
			{
				localTrace.println("This uuid is " + token);
				_uuids.addElement( token );
			}
			else
			{
				localTrace.println("This parameter is " + token);
				
				if( token.equalsIgnoreCase("GETDOMAIN") )
					this._new = true; 
				
				if( token.equalsIgnoreCase("GETLCKOWR") )
						this._getLockOwner = true; 
			}
		}
	}
	

	public void buildObjects()
	{
		WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::buildObjects()");
    // If no engine comes back, every slot of _dataObj stays null and getCSVResults yields an empty
    // payload.
    resObj = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		if( resObj != null )
		{
      // Create ENOVIDataObjects
			int size = _uuids.size(); 
			for( int i=0; i<size; i++)
			{
                // UUIDs that resolve to null are skipped, and the index i keeps each object
                // aligned with its UUID position.
                ENOVIDataObject obj = resObj.getObjectFromUUID( (String) _uuids.elementAt(i), 
                                                                  ENOVTypeMask.EDIT_MASK);
			    if( obj != null )
				{
					// The type comes from the first object that resolves and later objects are
					// compared ignoring case. A mismatch ends the loop, leaving that slot and all
					// later ones null.
					if( this._objectType == null )
					{
						this._objectType = obj.getObjectType();
						this._eType = obj.getType();
					}
					else
					{
						if( ! obj.getObjectType().equalsIgnoreCase(this._objectType) )
						{
							return;
						}
					}
					this._dataObj[i] = obj;
				}
			}
		}
	}
	
	/**
	 * onOK, onApply and onCancel all only unstack the dialog.
	 */
	public void onOK(CATDialog dialog, CATNotification notification, Object data) 
	{
		CATDocumentManager.getDocumentManager(dialog).unstack();
	}

	public void onApply(CATDialog dialog, CATNotification notification, Object data) 
	{
		CATDocumentManager.getDocumentManager(dialog).unstack();
	}

	public void onCancel(CATDialog dialog, CATNotification notification, Object data) 
	{
		CATDocumentManager.getDocumentManager(dialog).unstack();
	}
	    
    public byte[] getCSVResults(ENOVIDataObject[] allObjects )
	{
    
		WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::getCSVResults()");
		
		// for Debugging the time spent executing.
		long startTime = System.currentTimeMillis();
		
		
		StringBuffer sb = new StringBuffer();
		// With no resolution engine, sb is still empty and the method returns zero bytes.
		if( resObj != null)
		{			
			int count = allObjects.length;
			localTrace.println("Creating csv for " + count + " objects");
			
			
			// No object, or none resolved, gives an empty payload.
			if( count == 0 || _objectType == null )
				return ImmersiveServices.getBytes(sb);
			ENOVIDataObject obj = null;
			// Finds the first non-null slot; since _objectType is set only when an object
			// resolves, one exists here.
			for( int k=0; obj == null && k<count; k++ )
				obj = allObjects[k];

			// Preamble: the five separators in the order ATT, VALIDVAL, COL, ROW, LOCK, then the
			// object type, then the modeler name when GETDOMAIN was passed.
			sb.append( ATT_SEPARATOR );
			sb.append( VALIDVAL_SEPARATOR );
			sb.append( COL_SEPARATOR );
			sb.append( ROW_SEPARATOR );
			sb.append( LOCK_SEPARATOR );
			sb.append( _objectType );
			sb.append( ATT_SEPARATOR );
		
			if( _new == true )
			{
				sb.append( _eType.getModelerName() );
				sb.append( ATT_SEPARATOR );
			}
					
			
			// Header first, from the first resolved object...			
			Enumeration enumAttrs = obj.getAttributes();
			
			localTrace.println("Checking Attributes");
			while( enumAttrs.hasMoreElements() )
			{   
				ENOVXNodeAttribute theAttr = (ENOVXNodeAttribute)enumAttrs.nextElement();
				
				// Only visible attributes of the first object become columns. Each header cell is
				// alias, ID, type, value list and editable flag, each followed by ATT, and the
				// cell ends with COL.
				if( theAttr.isVisible() == true )
				{

					sb.append( theAttr.getAlias() );
					sb.append( ATT_SEPARATOR );
					sb.append( theAttr.getID() );
					sb.append( ATT_SEPARATOR );
					ENOVAttributeType aType = theAttr.getType();
					sb.append(aType.toString());
					sb.append( ATT_SEPARATOR );
					// Authorized values are written each followed by VALIDVAL_SEPARATOR, so
					// {"A","B"} gives A, sep, B, sep. When there are none, help values are used
					// instead.
					if (theAttr.getAuthorizedValues() != null )
					{
		       			localTrace.println("Valid Values = " + theAttr.getAuthorizedValues());
			       		String[] validList = theAttr.getAuthorizedValues();
			       	
			       		for( int i=0; i<validList.length; i++ )
			       		{
			       			sb.append(validList[i]);
			       			sb.append(VALIDVAL_SEPARATOR);
			       		}
					}
					else if (theAttr.getHelpValues() != null )
					{
		       			localTrace.println("Help Values = " + theAttr.getHelpValues());
		       			
		       			// Appending an empty string adds no characters, so for any type the help
		       			// list opens with a VALIDVAL_SEPARATOR. For example, {"A","B"} gives sep,
		       			// A, sep, B, sep.
		       			if (aType != ENOVAttributeType.BOOLEAN_TYPE) {  // If Boolean don't write out anything for the default val.
		       			    sb.append("");
		       			}
		       			sb.append(VALIDVAL_SEPARATOR);
		       			String[] helpValueList = theAttr.getHelpValues();
		       			for( int i=0; i<helpValueList.length; i++ ){
		       			    sb.append(helpValueList[i]);
		       			    sb.append(VALIDVAL_SEPARATOR);
		       			}
					}
					
					sb.append( ATT_SEPARATOR );
					
					// An editable attribute reports "false" only when its real type equals a
					// non-null entry of unupdatableAttrTypes. A non-editable one is always
					// "false", and a null array gives "true".
					if ( theAttr.isEditable() ) {
						localTrace.println("*** IS EDITABLE ***");				
            
            if(unupdatableAttrTypes != null) {
              localTrace.println("unupdatableAttrTypes is not NULL");
              boolean editable =true;
              for(int i=0;i<unupdatableAttrTypes.length;i++) {
                if (unupdatableAttrTypes[i] != null) {
                    localTrace.println("unupdatableAttrTypes[i] value="+unupdatableAttrTypes[i]);
                    localTrace.println("B4 Comparing UnUpdatable");
                    // compareTo gives an exact, case-sensitive match on the real type.
                    if((theAttr.getRealtype().compareTo(unupdatableAttrTypes[i])) == 0) {
                      localTrace.println("Adding false to Updatable field");
                      editable = false;
                      break;
                    }
                }
              }
              if(editable)
                sb.append("true");
              else
                sb.append("false");
            }else {
              localTrace.println("unupdatableAttrTypes is NULL");
              sb.append("true");
            }
					}
					else
					{
							localTrace.println("*** !!! NOT EDITABLE ***");
			            sb.append("false");
					}
					
					sb.append( ATT_SEPARATOR );
					sb.append( COL_SEPARATOR );
				}
				else
				{
					localTrace.println("This attr is not visible:" + theAttr.getAlias() );
				}
					
				
			}
			
			// Row End
			sb.append( ROW_SEPARATOR );	
			
			localTrace.println("The csv string so far: " + sb);
			// Now for the objects themselves...
			
			for( int i=0; i<count; i++ )
			{
				// Rows are written only for resolved objects with a UUID; skipped slots produce no
				// row, so there can be fewer rows than count.
				if ((allObjects[i] != null) && (allObjects[i].getObjectUUID() != null)) 
				{	
					 enumAttrs = allObjects[i].getAttributes();
					// All JAVA enums have these 2 methods:
					while( enumAttrs.hasMoreElements() == true )
					{
					    					    
						ENOVIAttribute theAttr = (ENOVIAttribute)enumAttrs.nextElement();  
						if ( theAttr != null )
						{
							// A multivalued value is joined with "<br>" between entries and only
							// traced; the cell itself comes from the visible branch below.
							if ( theAttr.getType() == ENOVAttributeType.MULTIVALUED_TYPE )
							{
								localTrace.println( "MultiValued Attribute Found" );
								String str = new String();

								Object obValMult = obj.getAttrValue(theAttr);

								if( obValMult instanceof String[] )
								{
									String[] valuesStrings = (String[]) obValMult;
									StringBuffer sbTemp = new StringBuffer();

									for (int valueInd = 0; valueInd<valuesStrings.length ;valueInd++)
									{
										sbTemp.append(valuesStrings[valueInd]);
										if ((valueInd+1) < valuesStrings.length )
											sbTemp.append("<br>");
									}
									str = sbTemp.toString();
									valuesStrings=null;
								}

								if (str != null)
									{localTrace.println("ATTRS=" + str);}
								else
									{localTrace.println("str is null!");}
								str = null;
								obValMult = null;
							}
							// COL_SEPARATOR is appended for every visible attribute, even when its
							// string is null, so an empty cell keeps the later columns in place.
							if( theAttr.isVisible() == true )
							{
							    
								String strObj = allObjects[i].getAttrString(theAttr);
								if( strObj != null )
								{
									if ( theAttr.getType()== ENOVAttributeType.DATE_TYPE ) 
									{
										Date datTmp = (Date)allObjects[i].getAttrValue(theAttr);
						                // Compute the date in seconds
										if( datTmp != null )
										{
											// Dates are sent as whole seconds since the epoch:
											// 1500 ms becomes 1, since integer division drops the
											// remainder. A null Date falls back to the attribute
											// string.
											java.lang.Long seconds = new java.lang.Long(datTmp.getTime()/1000);
					                localTrace.println("Adding Date: " + strObj + " as long: " + seconds);
									sb.append(seconds.toString());
										}
										else
								sb.append(strObj);
			}
			else 
			{
			sb.append(strObj);
								}
					}
							sb.append( COL_SEPARATOR );
				}
			}
			else 
			{
				localTrace.println("The attr is null!");
			}
			}		  

			// After the data cells come the object UUID, a cell with lock state 0, 1 or 2, and the
			// owner name when GETLCKOWR was passed.
			sb.append( allObjects[i].getObjectUUID() );
			sb.append( COL_SEPARATOR );
      
			StringBuffer outBuffer = new StringBuffer("");
			int state = getLockStatus( allObjects[i], outBuffer );
			sb.append( state );
			if( _getLockOwner )
			{
				sb.append( LOCK_SEPARATOR ); 
				sb.append ( outBuffer.toString() );
				
				localTrace.println("Inst Lock Owner:  " + outBuffer );
				localTrace.println("Inst Lock Status: " + state );
			}

			sb.append( COL_SEPARATOR);
			
			localTrace.println("_objectType:"+_objectType);
					/* Part Relation is added to the spreadsheet */		            
					if ( _objectType.equals("PartInstance") ) 
					{
						_COMPONENT = true;
						ENOVIDataObject[] partRel = allObjects[i].getRelatedObjects("PV");
						if(partRel[0] != null )
						{
							localTrace.println("Appending the NAME of the reference:"+partRel[0].getObjectName());	
							localTrace.println("Appending the UUID of the reference:"+partRel[0].getObjectUUID() );
							sb.append( partRel[0].getObjectUUID() );
							sb.append( COL_SEPARATOR);
							
							outBuffer = new StringBuffer("");
							// The instance itself is passed; because _COMPONENT is true,
							// getLockStatus reads lockUser from the second node of its XNode.
							state = getLockStatus( allObjects[i], outBuffer );
							sb.append( state );
							if( _getLockOwner )
							{
								sb.append( LOCK_SEPARATOR ); 
								sb.append ( outBuffer.toString() );
								
								localTrace.println(" Ref Lock Owner:  " + outBuffer );
								localTrace.println(" Ref Lock Status: " + state );
							}
							
							sb.append( COL_SEPARATOR );
						}
						// Cleared so the lock cell of the next object is read from the ad hoc
						// attribute again.
						_COMPONENT = false;
					}

			// Row break
			sb.append( ROW_SEPARATOR );	
		}
				else
				{				
					// No row is written for this slot.
					localTrace.println("One of the condition checks failed for this object");
				}
			}
			
			long elapsed = System.currentTimeMillis() - startTime;
			localTrace.println("TOTAL TIME FOR CSV GEN: " + elapsed + " ms");
			localTrace.println("TOTAL STRING SIZE: " + sb.length() + " chars");
			localTrace.println(sb.toString());
			localTrace.println("OUT: getXMLResults()");   
		}
		
		return ImmersiveServices.getBytes(sb);
    }
    
	/**
	 * Returns 0 when there is no owner, 1 when the owner name contains the current login, and 2
	 * otherwise. The owner name is appended to sbOwner only when one is found.
	 */
	private int getLockStatus( ENOVIDataObject oObj, StringBuffer sbOwner )
	{

		WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::getLockStatus()");
		int iResult = 0; // no lock owner
		String strOwnerName = "";
		
		localTrace.println("The object type:"+_objectType);
        /* for version */
		
        if( _COMPONENT )
		{
			localTrace.println("_COMPONENT is true.. get Version lock owner");
	    if( oObj instanceof ENOVXNodeDataObject )
		{
		    XNode xno = ((ENOVXNodeDataObject)oObj).getXNode();
		    localTrace.println("Dump Xnode");
		    VpmUtilities.dumpXNode(xno);
		    // The version lock comes from Nodes[1], so an XNode with one node, or an object that
		    // is not an ENOVXNodeDataObject, counts as unlocked.
		    if(xno.Nodes.length > 1 )
			{
		        localTrace.println("We have a and XNODE ... nodes length = " + xno.Nodes.length);
              strOwnerName = NodeUtilities.getStringValue(xno.Nodes[1], "lockUser");
		    }
		}
		}
		else /* for instance ownership */
		{
        
			strOwnerName = oObj.getAdHocAttrString("lockUser");
			
      
		}
		// An owner name of one character or less is treated as no owner.
		if( strOwnerName != null && strOwnerName.length() > 1 )
		{
            // The login in the session property "EV5.Login" replaces the user ID taken in onCreate
            // for this comparison.
            _currentUser = (String)_session.getProperty("EV5.Login");
			sbOwner.append( strOwnerName );
			localTrace.println("Current User: " + _currentUser + "   Lock Owner: " + strOwnerName );
			// This is a substring test, so an owner string such as "abc,xyz" matches the login
			// "xyz" and gives 1.
			if( strOwnerName.indexOf(_currentUser) != -1 )
			{
				iResult = 1; // lock owner is this user
			} 
			else
			{
				iResult = 2; // lock owner is not this user.
			}     
		}
		else
			localTrace.println("The lockUser attribute was null or empty");
		return iResult;
	}
	
    /* unupdatable attar value.*/
  
  public void setUnupdatableAttribut(String[] unupdatableAttribut) {
    WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorController::setUnupdatableAttribut()");
    localTrace.println("UEDialogPanel.setUnupdatableAttribut() ");
    this.unupdatableAttrTypes = unupdatableAttribut;
  }
  
  
  /**
   * Returns the Type or DerivedType of each node whose entity the VDO_IsUpdatable command reports
   * as not updatable, with null in every other slot. For a part instance, index 0 is the instance
   * and indices from 1 are the reference nodes.
   */
  public String[] getUnupdatableAttrTypes(XNode xnode) {
    WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorController::getUnupdatableAttrTypes");
    
    int k = 0; 
    int y = 1;
    boolean bIsCustomPart = false;
    // One slot per node; a slot that is never filled stays null, which getCSVResults ignores.
    String[] unUpdatableAttrType = new String[xnode.Nodes.length] ;
    
    if ( xnode.Type.compareTo("VPMBOPartInstance") == 0 ) /* for Part instance*/ {
      // The reference XNode is built from clones of every node except the last, so a 4-node
      // instance gives 3 reference nodes.
      Node[] partRefNodes = new Node[xnode.Nodes.length - 1];
      
      for (int i = 0; i < xnode.Nodes.length - 1; i++) {
        partRefNodes[i] = (Node) xnode.Nodes[i].clone();
      }

      // check if part instance itself update. isUpdatable
      if ( excuteIsUpdatableCmd(xnode) < 0 ) {   // part instance Node
        localTrace.println("Part INSTANCE is NOT UPDATABLE");
        
        /* 1 - part instance is a custom type */
        if( (xnode.Nodes[2].Type.compareTo(xnode.Nodes[2].DerivedType)) != 0 ) {
          localTrace.println(" =>It's a Custom Part");
          bIsCustomPart = true;
        }
        
        if ( bIsCustomPart == true ) {
          unUpdatableAttrType[k++] = xnode.Nodes[2].DerivedType; // part instance Node
        }
        else {
          unUpdatableAttrType[k++] = xnode.Nodes[2].Type; // part instance Node
        }
      }
      
      // check if part ref itself update. isUpdatable
      if ( excuteIsUpdatableCmd(new XNode(partRefNodes[partRefNodes.length -1].Name, partRefNodes[partRefNodes.length -1].Type, partRefNodes))< 0 ) {
        localTrace.println("Part Ref is NOT UPDATABLE");
        
        int nbNode = partRefNodes.length;
        
        /* 1 - part ref is a custom type */
        if( (partRefNodes[nbNode -1].Type.compareTo(partRefNodes[nbNode -1].DerivedType)) != 0 ) {
          localTrace.println(" =>It's a Custom Part");
          bIsCustomPart = true;
        }

        // j starts at y, which is 1, so the reference types fill indices 1 to nbNode.
        // bIsCustomPart is not reset, so a custom instance also makes these entries DerivedType.
        for ( int i=0, j=y; i< nbNode; i++, y++ ) /* part refs */ {
          localTrace.println(" -> adding Type "+ partRefNodes[i].Type);
          if ( bIsCustomPart == true ) {
            localTrace.println(" -> adding DerivedType "+ partRefNodes[i].DerivedType);
            unUpdatableAttrType[j++] = partRefNodes[i].DerivedType;
          }
          else {
            unUpdatableAttrType[j++] = partRefNodes[i].Type;
          }
        } // for
      }
    }
    else /* for any others types */
    if (excuteIsUpdatableCmd(xnode) < 0 ) {
      localTrace.println("Entity is NOT UPDATABLE");
      for (int i=0; i<xnode.Nodes.length; i++) {
        if ( xnode.Nodes[i].Type.compareToIgnoreCase(xnode.Nodes[i].DerivedType) != 0 ) {
          bIsCustomPart = true;
        }

        if ( bIsCustomPart == true ) {
          unUpdatableAttrType[i] = xnode.Nodes[i].DerivedType;
        }
        else {
          unUpdatableAttrType[i] = xnode.Nodes[i].Type;
        }
      } /* for loop */
    } // else if
    return unUpdatableAttrType;
  }
  
  /**
   * Runs VDO_IsUpdatable on the XNode with Param1 false and returns the integer Result0. It
   * returns 0 when the command fails or throws, and callers treat only negative values as not
   * updatable.
   */
  public int excuteIsUpdatableCmd(XNode xnode) {
    WSTrace localTrace = WSTraceMgr.startMethod(TRACE_NAME,"SheetEditorController::excuteIsUpdatableCmd");
    
    int result = 0;
    boolean bValidate = false;
    try {
      ENOVIAppCommand command = ENOVAppCommandFactory.createCommand("VDO_IsUpdatable", _token.getSessionToken());
      command.setXNodeParameter("Param0", xnode);
      command.setParameter("Param1", bValidate);
      
      boolean status = command.execute();
      
      if ( !status ) {
        localTrace.println("This object failed the attribute validation!");
        ENOVIMessage[] msg = command.getMessages();
        if ( msg != null ) {
          String message = msg[0].getMessage();
          // _errorMsgs is recreated on each failure, so it keeps only the latest message, while
          // _errorObjs keeps every failing UUID.
          _errorMsgs = new Vector();
          _errorMsgs.addElement(message);
          if ( _errorObjs == null ) {
            _errorObjs = new Vector();
          }
          _errorObjs.addElement(xnode.getUUID());
          localTrace.println("#####THIS ERROR MESSAGE IS:");
          localTrace.println(message);
          localTrace.println("#####THE ENTIRE ERROR BUFFER IS:");
          localTrace.println(_errorMsgs.toString());
        } // if( ENOVIMessage )
      } // if( !status )
      else {
        result = command.getIntResult("Result0");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
}
