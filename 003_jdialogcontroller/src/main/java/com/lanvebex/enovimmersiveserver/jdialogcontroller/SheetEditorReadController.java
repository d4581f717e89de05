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
 * Resolves the uuids given in the dialog document, builds a separator-delimited table of their
 * attributes and lock states, and sends it to the SheetEditor renderer.
 */
public class SheetEditorReadController {

	// Other Defines
	private static final String TRACE_NAME = "ImmersiveLCAServer";

	// Initialization variables
	private String _document = null;
	private CATDialog _dialog = null;
	private CATSession _session = null;
	private String _objectType = null;
	private String sNoun = "";
	private ENOVILogonToken _token = null;
	private ENOVIType _eType = null;

	// init vectors for list of all found/filtered uuids
	private Vector _uuids = null;

	/**
	 * Single characters outside ASCII delimit columns, rows, attribute fields and value lists
	 * throughout the buffer.
	 */
	static String COL_SEPARATOR = String.valueOf('\u00B6');
	static String ROW_SEPARATOR = String.valueOf('\u00B7');
	static String ATT_SEPARATOR = String.valueOf('\u00B8');
	static String VALIDVAL_SEPARATOR = String.valueOf('\u00B9');

	// Vector of data objects (elements) built from all initial UUIDs
	private ENOVIDataObject[] _dataObj = null;

	// Utility objects
	private CATMessageCatalog _msgCatalog = null;
	private String _currentUser = null;

	private boolean _new = false;
	private boolean _COMPONENT = false;
	private Locale locale;

	int _col = 0;
	ENOVIDataResolutionObject resObj = null;
	private SheetEditorSaveController saveController;
	protected String[] unupdatableAttrTypes = null;

	// Error handling fields
	private Vector _errorMsgs = null;
	private Vector _errorObjs = null;

	public void onCreate(CATDialog aDialog, CATNotification aNotification,
			Object aClient) {
		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::onCreate()");
		tr.println("SheetEditorController: IN onCreate(), the tracing works!");

		tr.println("IN: onCreate()");
		_uuids = new Vector();
		_document = CATDocumentManager.getDocument(aDialog);
		tr.println("Full Input: " + _document);
		// Only the first onCreate on a controller builds and sends the buffer. Later calls reset
		// _uuids and _document but skip the rest.
		if (_dialog == null) {
			_dialog = aDialog;
			_session = _dialog.getSession();
			locale = Locale.getDefault();
			_msgCatalog = new CATMessageCatalog(_session.getEnv(), locale
					.getLanguage());
			_currentUser = _session.getUserID();
			ENOVILogonToken token = EV5Logon.getLogonToken(_dialog);
			// Without a token the logon document is activated and nothing is read.
			if (token == null) {
				tr.println("No logon token - returning no data.");
				CATDocumentManager.getDocumentManager(aDialog).activate(
						"EV5Logon", "");
				return;
			} else
				tr.println("Token is OK, proceed with object creation");

			_token = token;
			processInput();
			// Slots stay null for uuids that do not resolve and for all uuids after buildObjects
			// stops; rows skip null slots.
			_dataObj = new ENOVIDataObject[_uuids.size()];

			buildObjects();

			// Each call replaces the stored array, so the header's editable flags use the types
			// computed for the last resolved object only.
			for (int i = 0; i < _dataObj.length; i++) {
				if (_dataObj[i] == null) continue;
				tr.println("Calling  setUnupdatableAttribut");
				saveController = new SheetEditorSaveController();
				setUnupdatableAttribut(getUnupdatableAttrTypes(saveController
						.getXNodeFromUUID(_dataObj[i])));

			}

			tr.println("Calling getCSVResults()");
			byte[] csvArray = getCSVResults(_dataObj);

			// The dialog is unstacked and destroyed once the buffer is sent, so the message is
			// this controller's only output.
			CATDocumentManager.getDocumentManager(_dialog).unstack();
			CATXMLRenderer.sendMessage(_dialog, "SheetEditor", csvArray);
			_dialog.requestDestruction();
			tr.println("The object type is: " + _objectType);

		}

	}

	/*
	 * processInput() - parses the incoming document string (';' separated):
	 * tokens longer than 10 characters are taken as uuids, the others as
	 * parameters; GETDOMAIN sets the _new flag
	 */
	private void processInput() {
		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::processInput()");
		StringTokenizer st = new StringTokenizer(_document, ";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// "1234-abcd-5678;GETDOMAIN" yields one uuid and sets _new. A parameter of 11 or more
			// characters would be taken as a uuid.
			if (token.length() > 10) {
				tr.println("This uuid is " + token);
				_uuids.addElement(token);
			} else {
				tr.println("This parameter is " + token);
				if (token.equalsIgnoreCase("GETDOMAIN")) {
					_new = true;
				}
			}

		}

	}

	/*
	 * - builds the data objects from the collected uuids; the type of the
	 * first resolved object is remembered and building stops at the first object of
	 * another type
	 */
	public void buildObjects() {
		WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::buildObjects()");

		resObj = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		if (resObj != null) {
			ENOVIDataObject aDataObj = null;
			int len = _uuids.size();
			for (int i = 0; i < len; i++) {
				aDataObj = resObj.getObjectFromUUID((String) _uuids
						.elementAt(i), ENOVTypeMask.EDIT_MASK);
				if (aDataObj != null) {
					// The type is taken from the first uuid that resolves; _objectType stays null
					// only when none does.
					if (_objectType == null) {
						_objectType = aDataObj.getObjectType();
						_eType = aDataObj.getType();
					} else {
						// need to check for unsupported types
						// compare the uuids object type with the first objects
						// type
						// if there is a mis match, bail
						if (!aDataObj.getObjectType().equalsIgnoreCase(
								_objectType)) {
							// Objects already stored are kept, and the remaining slots stay null.
							return;
						}
					}
					_dataObj[i] = aDataObj;
				}
			}

		}
	}

	public void onOK(CATDialog aDialog, CATNotification aNotification,
			Object aClient) {
		CATDocumentManager.getDocumentManager(aDialog).unstack();
	}

	public void onApply(CATDialog aDialog, CATNotification aNotification,
			Object aClient) {
		CATDocumentManager.getDocumentManager(aDialog).unstack();
	}

	public void onCancel(CATDialog aDialog, CATNotification aNotification,
			Object aClient) {
		CATDocumentManager.getDocumentManager(aDialog).unstack();
	}

	/*
	 * - this method will build the csv buffer
	 */
	public byte[] getCSVResults(ENOVIDataObject[] objArray) {

		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::getCSVResults()");
		long startTime = System.currentTimeMillis();
		StringBuffer xBf = new StringBuffer();
		if (this.resObj != null) {
			int len = objArray.length;
			tr
					.println("Creating csv for " + objArray.length
							+ " objects");

			// An empty array, no resolved object, or a null resolution engine, yields an empty
			// buffer.
			if (len == 0 || _objectType == null)
				return ImmersiveServices.getBytes(xBf);

			Enumeration atts;

			//Build the header from the first resolved object
			ENOVIDataObject aCurrentObj = null;
			for (int k = 0; aCurrentObj == null && k < len; k++)
				aCurrentObj = objArray[k];

			// The buffer opens with the attribute, valid-value, column and row separators, in that
			// order, followed by the object type.
			xBf.append(ATT_SEPARATOR);
			xBf.append(VALIDVAL_SEPARATOR);

			xBf.append(COL_SEPARATOR);
			xBf.append(ROW_SEPARATOR);

			xBf.append(this._objectType);
			xBf.append(ATT_SEPARATOR);
			// The modeler name is written only when GETDOMAIN was given.
			if (this._new) {
				xBf.append(this._eType.getModelerName());
				xBf.append(ATT_SEPARATOR);
			}

			// Header columns come from the first resolved object only; the rows assume every object
			// returns its attributes in the same order.
			atts = aCurrentObj.getAttributes();
			tr.println("Checking Attributes");
			while (atts.hasMoreElements()) {
				ENOVXNodeAttribute att = (ENOVXNodeAttribute) atts
						.nextElement();

				// Each visible attribute adds alias¸id¸type¸values¸editable¸¶; with no value list
				// that is e.g. "Name¸V_name¸<type>¸¸true¸¶".
				if (att.isVisible()) {
					xBf.append(att.getAlias());
					xBf.append(ATT_SEPARATOR);
					xBf.append(att.getID());
					xBf.append(ATT_SEPARATOR);
					ENOVAttributeType aType = att.getType();
					xBf.append(aType.toString());

					xBf.append(ATT_SEPARATOR);

					// Authorized values take precedence over help values, and each value is
					// followed by VALIDVAL_SEPARATOR.
					if (att.getAuthorizedValues() != null) {
						
						tr.println("Valid Values = "+att.getAuthorizedValues());
						String toAdd[] = att.getAuthorizedValues();

						for (int i = 0; i < toAdd.length; i++) {
							xBf.append(toAdd[i]);
							xBf.append(VALIDVAL_SEPARATOR);
						}

					} else if (att.getHelpValues() != null) {
					
						tr.println("Help Values = "+att.getHelpValues());

						if(aType!=ENOVAttributeType.BOOLEAN_TYPE){
							xBf.append("");
						
						}
						// Help values start with a separator, so their list begins with an empty
						// entry: {"A","B"} gives "¹A¹B¹".
						xBf.append(VALIDVAL_SEPARATOR);
						String str[] = att.getHelpValues();

						for (int i = 0; i < str.length; i++) {
							xBf.append(str[i]);
							xBf.append(VALIDVAL_SEPARATOR);
						}

					}
					xBf.append(ATT_SEPARATOR);
					
					// "true" only when the attribute is editable and its real type matches none of
					// the non-null unupdatable types.
					if(att.isEditable()){
						tr.println("*** IS EDITABLE ***");
						
						 if (unupdatableAttrTypes != null) {
							 tr.println("unupdatableAttrTypes is not NULL");
						boolean editable = true;
						
							for ( int j=0; j< unupdatableAttrTypes.length;j++)
							{
								
								if(unupdatableAttrTypes[j]!=null) {
								   tr.println("unupdatableAttrTypes[i] value="+unupdatableAttrTypes[j]);			
								   tr.println("B4 Comparing UnUpdatable");
								   // If the attribute type is equal to one of the un updatable type set 
								   // the boolean for updatability to false
								if (((att.getRealtype()).compareTo(unupdatableAttrTypes[j]) == 0)) {
									tr.println("Adding false to Updatable field");
									editable = false;
									//  break out of the loop
									break;
								} //comparison equality...end if						
								} //inner if case unupdatableAttrTypes value is null...end if
							} // for loop execution...end for
							
							if(editable)
								xBf.append("true");
							else
								xBf.append("false");
							
						}
						else{
							tr.println("unupdatableAttrTypes is NULL");
							xBf.append("true");
						}
						
						
					}	
					else {
						tr.println("*** !!! NOT EDITABLE ***");
						xBf.append("false");
					}

					xBf.append(ATT_SEPARATOR);
					xBf.append(COL_SEPARATOR);
				}else{
					tr.println("This attr is not visible:"+att.getAlias());
				}
			}

			xBf.append(ROW_SEPARATOR);
			tr.println("The csv string so far: " + xBf);
			// we will now get all values for original objects //
			for (int k = 0; k < len; k++) {
				aCurrentObj = objArray[k];
				if ((aCurrentObj != null)
						&& (aCurrentObj.getObjectUUID() != null)) {
					atts = aCurrentObj.getAttributes();

					while (atts.hasMoreElements()) {

						ENOVIAttribute cAtt = (ENOVIAttribute) atts
								.nextElement();

						if (cAtt != null) {
							String attrs2 = new String();
							// Check here .. for MULTIVALUED ATTRIBUTE
							if (cAtt.getType() == ENOVAttributeType.MULTIVALUED_TYPE) {
								tr.println("MultiValued Attribute Found");

								Object objValue = objArray[0]
										.getAttrValue(cAtt);

								if (objValue instanceof String[]) {
									// extracting to String[]
									String[] str = (String[]) objValue;
									StringBuffer strb = new StringBuffer();
									for (int i = 0; i < str.length; i++) {
										strb.append(str[i]);
										if ((i + 1) < str.length) {
											strb.append("<br>");
										}
									}
									attrs2 = strb.toString();
									strb = null;
								}

								if (attrs2 != null)
									tr.println("ATTRS=" + attrs2);
								else
									tr.println("str is null!");
								attrs2 = null;
							}

							// Check here .. for MULTIVALUED ATTRIBUTE. .END

							if (cAtt.isVisible()) {
								String attStrValue = aCurrentObj
										.getAttrString(cAtt);
								if ((attStrValue != null)
										&& (cAtt.getType() != ENOVAttributeType.BINARY_TYPE)) {
									// Dates are sent as whole seconds since the epoch:
									// 1700000000123 ms gives "1700000000". A null Date falls back
									// to the string form.
									if (cAtt.getType() == ENOVAttributeType.DATE_TYPE) {
										Date aDateItem = (Date) aCurrentObj
												.getAttrValue(cAtt);
										if (aDateItem != null) {
											Long aLong = new Long(aDateItem
													.getTime() / 1000);
											tr.println("Adding Date: "
													+ attStrValue
													+ " as long: " + aLong);
											xBf.append(aLong.toString());
										} else {
											xBf.append(attStrValue);
										}
									} else
										xBf.append(attStrValue);

								}
								xBf.append(COL_SEPARATOR);
							}
						} else {
							tr.println("The attr is null!");
						}
					}
					// The last cells of each row are the uuid and a lock status of 0, 1 or 2.
					xBf.append(aCurrentObj.getObjectUUID());										
					xBf.append(COL_SEPARATOR);
					xBf.append(getLockStatus(aCurrentObj));
					xBf.append(COL_SEPARATOR);
					
					tr.println("_objectType:"+_objectType);

					// Both extra cells come only for PartInstance rows. _COMPONENT makes
					// getLockStatus read the lock from the XNode's second node instead of the ad
					// hoc attribute, and it is reset before the next row.
					if (_objectType.equals("PartInstance")) {
						_COMPONENT = true;
						ENOVIDataObject relatedObjs[] = aCurrentObj
								.getRelatedObjects("PV");
						// only the first related object is used
						if (relatedObjs[0] != null) {
							tr.println("Appending the NAME of the reference:"+relatedObjs[0].getObjectName());
							
							tr.println("Appending the UUID of the reference:"+relatedObjs[0].getObjectUUID());
							xBf.append(relatedObjs[0].getObjectUUID());
							xBf.append(COL_SEPARATOR);
							
							
						
							xBf.append(getLockStatus(aCurrentObj));
							xBf.append(COL_SEPARATOR);
							
						}
						
						_COMPONENT = false;
					}
					xBf.append(ROW_SEPARATOR);
				}
				else{
					tr.println("One of the condition checks failed for this object");
					
				}
			}


			long endTime = System.currentTimeMillis();
			long time = endTime - startTime;
			tr.println("TOTAL TIME FOR CSV GEN: " + time + " ms");
			tr.println("TOTAL STRING SIZE: " + xBf.length() + " chars");
			tr.println(xBf.toString());
			tr.println("OUT: getXMLResults()");
		}
		return ImmersiveServices.getBytes(xBf);
	}

	/**
	 * Returns 0 when unlocked, 1 when lockUser contains the current login anywhere in it, and 2
	 * for any other owner.
	 */
	private int getLockStatus(ENOVIDataObject aCurrentObj) {
		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::getLockStatus()");
		int lockStatus = 0;
		tr.println("The object type:"+_objectType);
		

		String lockUser = "";
		if(_COMPONENT){
			tr.println("_COMPONENT is true.. get Version lock owner");
			
			if (aCurrentObj instanceof ENOVXNodeDataObject) {
				XNode xnode = ((ENOVXNodeDataObject) aCurrentObj).getXNode();
				tr.println("Dump Xnode");
				
				VpmUtilities.dumpXNode(xnode);
				// With a single node, lockUser stays "" and the status is 0.
				if (xnode.Nodes.length > 1) {
					tr.println("We have a and XNODE ... nodes length = "
							+ xnode.Nodes.length);
					Node insNode = xnode.Nodes[1];
					lockUser = NodeUtilities.getStringValue(insNode, "lockUser");
				}
			}
		
		}else{	
			lockUser = aCurrentObj.getAdHocAttrString("lockUser");
		}
		
		// A lockUser of one character or less is treated as unlocked.
		if (lockUser != null && lockUser.length() > 1) {
			tr.println("lockUser=" + lockUser);
			

			// This replaces the session user ID stored in onCreate with the EV5.Login property.
			_currentUser = (String) _session.getProperty("EV5.Login");
			
			tr.println("Current user:" + _currentUser
					+ "   Lock owner=" + lockUser);

			if (lockUser != null && lockUser.length() > 1) {
				// Objects which is locked by me, and i can unlock and also
				// update
				if (lockUser.indexOf(_currentUser) != -1) {
					lockStatus = 1; // locked by me
				} else {
					lockStatus = 2; // locked by somebody else, i form must be
									// displayed but updates/unlocks not allowed
				}

			} else {
				lockStatus = 0; // no one has the lock
			}

		}
		else{
			tr.println("The lockUser attribute was null or empty");
		}
		
		

		return lockStatus;

	}

	/**
	 * Stores the attribute types that must not be updated.
	 */
	public void setUnupdatableAttribut(String[] unupdatableAttrTypes) {

		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::setUnupdatableAttribut()");
		tr.println("UEDialogPanel.setUnupdatableAttribut() ");
		
		this.unupdatableAttrTypes = unupdatableAttrTypes;
	}

	/**
	 * Collects the types of the nodes that are not updatable.
	 * 
	 * @param xNode
	 *            XNode reference...
	 * @return array of node types (Type or DerivedType) that are not
	 *         updatable; unused slots stay null
	 */
	public String[] getUnupdatableAttrTypes(XNode xNode) {
		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::getUnupdatableAttrTypes");
		int n = 0;
		Node nodePart[] = null;
		XNode xNodePart = null;
		String unupdatableAttrTypes[] = null;

		int nodePartSize = 0;
		// once a custom part is found, derived types are used from then on
		boolean b_custom = false;

		// Slots match the node count: for N = 3, slot 0 holds the instance type and slots 1 and 2
		// hold the N - 1 part node types.
		unupdatableAttrTypes = new String[xNode.Nodes.length];
		if (xNode.Type.compareTo("VPMBOPartInstance") == 0) {
			// The part XNode is named and typed after the last copied node, which is Nodes[N - 2];
			// Nodes[2] is read below, so at least three nodes are expected.
			nodePart = new Node[xNode.Nodes.length - 1];
			for (int i = 0; i < xNode.Nodes.length - 1; i++) {
				nodePart[i] = (Node) xNode.Nodes[i].clone();

			}

			// execute command for PartInstance
			n = excuteIsUpdatableCmd(xNode);
			if (n < 0) {
				tr.println("Part INSTANCE is NOT UPDATABLE");
				// A custom flag set here carries over, so the part nodes below also use
				// DerivedType.
				if (xNode.Nodes[2].Type.compareTo(xNode.Nodes[2].DerivedType) != 0) {
					tr.println(" =>It's a Custom Part");
					b_custom = true;
				}
				// for xNode.Nodes[2] Ins
				if (b_custom)
					unupdatableAttrTypes[0] = xNode.Nodes[2].DerivedType;
				else
					unupdatableAttrTypes[0] = xNode.Nodes[2].Type;
				

			} // if (n < 0)

			// build the xNode for Part Insrtance's Part
			xNodePart = new XNode(nodePart[nodePart.length - 1].Name, nodePart[nodePart.length - 1].Type, nodePart);

			// execute command for Part Rep
			n = excuteIsUpdatableCmd(xNodePart);
			if (n < 0) {
				tr.println("Part Ref is NOT UPDATABLE");

				nodePartSize = nodePart.length;
				// it's a customer part, re-get Type and derivedType from xNode backup nodePart
				if (nodePart[nodePartSize - 1].Type.compareTo(nodePart[nodePartSize - 1].DerivedType) != 0) {
					tr.println(" =>It's a Custom Part");
					b_custom = true;
				}

				// slot 0 is reserved for the instance type
				int index = 1;
				for (int i = 0; i < nodePart.length; i++) {
					tr.println(" -> adding Type "+ nodePart[i].Type);
					if (b_custom) {
						
						tr.println(" -> adding DerivedType "+ nodePart[i].DerivedType);
						unupdatableAttrTypes[index] = nodePart[i].DerivedType;
					} else {
						unupdatableAttrTypes[index] = nodePart[i].Type;
					}
					index++;
				}
			} // if (n < 0)

		} // if (xNode.Type.compareTo("VPMBOPartInstance") == 0)
		else {
			// Only one node command
			n = excuteIsUpdatableCmd(xNode);
			if (n < 0) {
				
				tr.println("Entity is NOT UPDATABLE");

				for (int i = 0; i < xNode.Nodes.length; i++) {
					// Once one node differs, every later node uses DerivedType as well.
					if (xNode.Nodes[i].Type.compareToIgnoreCase(xNode.Nodes[i].DerivedType) != 0)
						b_custom = true;
					// it's a customer part, re-get Type and derivedType from xNode backup nodePart
					if (b_custom) {
						unupdatableAttrTypes[i] = xNode.Nodes[i].DerivedType;
					} else {
						unupdatableAttrTypes[i] = xNode.Nodes[i].Type;
					}
				}
			} // if (n < 0) {

		} // else

		return unupdatableAttrTypes;
	} // getUnupdatableAttrs

	/**
	 * Executes the VDO_IsUpdatable command for the given XNode.
	 * 
	 * @param xNode
	 *            XNode reference...
	 * @return the command's "Result0" value (negative if not updatable), 0
	 *         when the command fails
	 */
	public int excuteIsUpdatableCmd(XNode xNode) {
		WSTrace tr = WSTraceMgr.startMethod(TRACE_NAME,
				"SheetEditorController::excuteIsUpdatableCmd");
		boolean bUsePara = false;
		int n = 0;
		try {
			ENOVIAppCommand cmd = ENOVAppCommandFactory.createCommand(
					"VDO_IsUpdatable", this._token.getSessionToken());

			//	Set command input parameters
			cmd.setXNodeParameter("Param0", xNode);
			cmd.setParameter("Param1",  bUsePara);

			// Execute the command
			if (!cmd.execute()) {
				{
					tr.println("This object failed the attribute validation!");
					ENOVIMessage[] messages = cmd.getMessages();
					if (messages != null) {
						String errmsg = messages[0].getMessage();
						// The message list is recreated on each failure, so it holds only the
						// latest message, while _errorObjs keeps every failing uuid.
						_errorMsgs = new Vector();
						_errorMsgs.addElement(errmsg);
						if (_errorObjs == null)
							_errorObjs = new Vector();
						_errorObjs.addElement(xNode.getUUID());
						tr.println("#####THIS ERROR MESSAGE IS:");
						tr.println(errmsg);
						tr.println("#####THE ENTIRE ERROR BUFFER IS:");
						tr.println(_errorMsgs.toString());

					}

				}

			} else {

				// Extract the output parameters
				n = cmd.getIntResult("Result0");

			}// if !cmd.execute
		}// try
		catch (Exception e) {

			e.printStackTrace();
		}
		// Callers only test n < 0, so a failed or throwing command counts as updatable.
		return n;
	}

}
