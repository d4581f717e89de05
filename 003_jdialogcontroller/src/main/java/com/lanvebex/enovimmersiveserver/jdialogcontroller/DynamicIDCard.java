/*
 * Reads a semicolon-separated predicate of object UUIDs, an optional mask word and an optional
 * display flag, resolves the UUIDs to data objects, then either streams a delimited text record of
 * those objects back through the XML renderer and closes, or builds a tabbed property card with
 * one tab per object. onCreate drives the flow: getObject fills _inputUUIDS, _mask, _display,
 * _dataObj and the part-version pair (_pv_obj, _uuid_pv), and buildTabbedPresentation then lays
 * out each tab through doFieldLayout. Editable widgets are recorded in _widgets by object index,
 * and saveData later reads them back against _dataObj at the same index, so getObject must run
 * before either. onEdit reopens the same command with an "Edit" mask instead of editing in place.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATFrame;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTabPage;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.CATWebPartFrame;
import com.lanvebex.catjdialog.GC;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVQueryDataObject;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DynamicIDCard extends ControllerBase {
	public CATDialogBox _dialogBox;

	public CATFrame _mainFrame;

	public CATFrame _mainFrame1;

	public CATWebPartFrame _part1;
	
	/**
	 * One table per displayed object, at the same index as _dataObj, mapping attribute ID to the
	 * CATTextField or CATComboBox that edits it; saveData iterates these to find changed values.
	 */
	private Hashtable[] _widgets;
	
	private boolean[] _locked;
	
	/**
	 * Inner frame per object index that doFieldLayout fills with label and value rows.
	 */
	private CATFrame[] _containerFrame;
	
	private CATDialog _dialog;

	private CATSession _session;

	/**
	 * Raw document string handed to this command, parsed by getObject.
	 */
	private String _predicate;


	/**
	 * Resolved objects in the same order as _inputUUIDS, after a part version has been pulled out
	 * into _pv_obj.
	 */
	private ENOVIDataObject[] _dataObj;

	private ENOVILogonToken _token;

	private CATMessageCatalog _msgCatalog;
	
	private Locale locale;

	/**
	 * Always overwritten by getObject: QUERY and EDIT select their masks, and anything else
	 * selects READ_MASK.
	 */
	private ENOVTypeMask _mask = ENOVTypeMask.EDIT_MASK;
	
	/**
	 * The first token after the UUIDs that is 100 characters or shorter; it chooses _mask.
	 */
	private String _maskStr = null;

	/**
	 * True builds the interactive tabbed card; false streams the record through streamObject and
	 * closes at once.
	 */
	private boolean _display = false;

	private String returnCmd = null;
	
	private String returnDlg = null; 

	private CATTabPage _tabPage = null;
	
	private boolean _useTabs = false;

	/**
	 * UUID strings parsed from the predicate, kept aligned with _dataObj after a part-version UUID
	 * has been removed.
	 */
	private Vector _inputUUIDS = null;

	/**
	 * UUID and object of a part version found second behind a part instance; they feed the
	 * reference-lock row, edit enablement and the predicate rebuilt by onEdit.
	 */
	private String _uuid_pv;

	private ENOVIDataObject _pv_obj = null;

	private final static String TRACE_NAME = "ImmersiveLCAServer";

	/**
	 * Control characters used as column and row delimiters in the record built by getCSVResults.
	 */
	static String COL_SEPARATOR = String.valueOf((char) 0x11);
	
	static String ROW_SEPARATOR = String.valueOf((char) 0x12);

	public void onCreate(CATDialog caller, CATNotification notification, Object opaque) {
		String returnCommand;
		String methodName = "DynamicIDCard::onCreate()";

		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);

		_dialog = caller;
		_session = _dialog.getSession();
		_predicate = CATDocumentManager.getDocument(caller);
		locale = Locale.getDefault();
		_msgCatalog = new CATMessageCatalog(_session.getEnv(), locale.getLanguage());

		// Without a logon token the logon command is stacked in front and this dialog does nothing
		// more, so it can run again once a session exists.
		_token = EV5Logon.getLogonToken(caller);

		if (_token == null) {
		    returnCommand = "EV5Logon";
		    CATDocumentManager.getDocumentManager(caller).stack(returnCommand, "");
		    return;
		}

		System.out.println("Input String: " + _predicate);

		// getObject returns null after it has already unstacked and shown an error box, so
		// returning here is the whole error path.
		if ( (getObject(_predicate)) == null) {
			return;
		}

		// Sized after getObject has removed any part-version entry, so each slot matches one entry
		// of _dataObj.
		_widgets = new Hashtable[_inputUUIDS.size()];
		_containerFrame = new CATFrame[_inputUUIDS.size()];

		if (_display) {
			buildTabbedPresentation();
		} else {
			// In non-display mode the objects are sent as a byte record and the dialog is torn
			// down right away; no widgets are built.
			streamObject(caller, _dataObj);
			exit(caller);
		}

		trace.endMethod();

		return;
	}

	 private void streamObject(CATDialog caller, ENOVIDataObject[] dataObj) {
		// The record is sent under the message name "DynamicIDCard"; saveData uses "DynamicIDCard"
		// plus "Error" for update failures.
		byte[] csv = getCSVResults(dataObj, _token);
		CATXMLRenderer.sendMessage(caller, "DynamicIDCard", csv);
	 } //streamObject

	/**
	 * Builds one delimited block per object, with C as the column and R as the row separator: C R
	 * name C type R, then id C alias C visible C for each attribute, then R, then each value
	 * followed by C, then uuid C lockUser C R. For example, an object with attributes a and b,
	 * visible and hidden, gives C R n C T R a C A C true C b C B C false C R va C vb C u C lk C R.
	 */
	public static byte[] getCSVResults(ENOVIDataObject[] dataObjs, ENOVILogonToken logonToken) {
		String methodName = "DynamicIDCard::getCSVResults()";

		byte[] responseBytes = null;

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		long t1 = 0L;
		// t1 is only set when tracing is on; the elapsed time printed below is measured only in
		// that case.
		if (trace.isEnabled())
			t1 = System.currentTimeMillis();

		StringBuffer csv = new StringBuffer();

		// An empty array yields an empty buffer and so an empty byte array.
		int numObjs = dataObjs.length;
		System.out.println("Creating csv for " + numObjs + " objects");
		for (int i = 0; i < numObjs; i++) {
			csv.append(COL_SEPARATOR);
			csv.append(ROW_SEPARATOR);
			String objName = dataObjs[i].getObjectName();
			System.out.println("objName=" + objName);
			csv.append(objName);
			csv.append(COL_SEPARATOR);

			ENOVIType objType = dataObjs[i].getType();
			System.out.println("objType=" + objType.getName());
			csv.append(objType.getName());
			csv.append(ROW_SEPARATOR);

			Enumeration attributes = objType.getAttributes();

			System.out.println("Checking Attributes");
			while (attributes.hasMoreElements()) {
				ENOVIAttribute attr = (ENOVIAttribute) attributes.nextElement();
				csv.append(attr.getID());
				csv.append(COL_SEPARATOR);
				csv.append(attr.getAlias());
				csv.append(COL_SEPARATOR);
				if (attr.isVisible()) {
					csv.append("true");
				} else {
					csv.append("false");
				}
				csv.append(COL_SEPARATOR);
			}
			csv.append(ROW_SEPARATOR);
			System.out.println("The attribute list in csv: " + csv);
			System.out.println("Here are the values");

			// The values are walked in a second pass over getAttributes, so the nth value lines up
			// with the nth header triple; a null value leaves an empty column.
			Enumeration attrsvals = objType.getAttributes();
			while (attrsvals.hasMoreElements()) {
				ENOVIAttribute attr = (ENOVIAttribute) attrsvals.nextElement();
				String attrVal = dataObjs[i].getAttrString(attr);
				if (attrVal != null) {
					csv.append(attrVal);
				}
				System.out.println(attrVal);
				csv.append(COL_SEPARATOR);
			}
			csv.append(dataObjs[i].getObjectUUID());
			csv.append(COL_SEPARATOR);
			String lockedTag = "lockUser";
			// lockUser is read as an ad hoc attribute rather than a type attribute; a null value
			// again leaves the column empty so the field count stays fixed.
			String lockedFlag = dataObjs[i].getAdHocAttrString(lockedTag);
			System.out.println("\nlockUser=" + lockedFlag + "\n");
			if (lockedFlag != null) {
				csv.append(lockedFlag);
			}
			csv.append(COL_SEPARATOR);
			csv.append(ROW_SEPARATOR);

			if (trace.isEnabled()) {
				long t3 = System.currentTimeMillis() - t1;
				System.out.println("TOTAL TIME FOR CSV GEN: " + t3 + " ms");
				System.out.println("TOTAL STRING SIZE: " + csv.length() + " chars");
				System.out.println("THE CSV STRING:" + csv);
			}

		}
		// The trace numbers above are printed inside the loop, so they show totals so far after
		// each object.
		responseBytes = ImmersiveServices.getBytes(csv);
		trace.endMethod();
		return responseBytes;
	}// getCSVResults

	/**
	 * Example predicate "U1;U2;edit;0", where U1 and U2 are longer than 100 characters: U1 is
	 * taken as the first UUID, U2 as a further UUID, "edit" (100 characters or fewer) as the mask,
	 * which ends the UUID scan, and "0" sets _display to false. The UUIDs are then resolved with
	 * the chosen mask.
	 */
	public ENOVIDataObject[] getObject(String predicate) {
		String methodName = "DynamicIDCard::getObject()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		System.out.println("predicate =" + predicate);

		// _inputUUIDS is rebuilt on each call, but _maskStr is not reset and keeps any earlier
		// value.
		StringTokenizer st = new StringTokenizer(predicate, ";");
		String tmp;
		_inputUUIDS = new Vector();

		try {
			// The first token is always treated as a UUID whatever its length; an empty predicate
			// throws NoSuchElementException, which the catch only logs.
			_inputUUIDS.addElement(tmp = st.nextToken());
			System.out.println("First UUID found =" + tmp);
				while (st.hasMoreTokens()) {
					tmp = st.nextToken();
					System.out.println("tmp=" + tmp);
					// Length is the only test that separates a mask from a UUID: tokens of 100
					// characters or fewer are masks and longer ones are UUIDs.
					if (tmp.length() <= 100) {
							System.out.println("CASE: One UUID and a mask");
							System.out.println("Mask found =" + tmp);
							_maskStr = tmp;
							break;
					} else {
							System.out.println("Another UUID found =" + tmp);
							_inputUUIDS.addElement(tmp);
							_useTabs = true;
					}
				}
		} catch (NoSuchElementException notok) {
			System.out.println("Tokenizer failed to parse the command input.");
		}
		
		if (_maskStr != null) {
			if (_maskStr.equalsIgnoreCase("QUERY")) {
				System.out.println("Assigning QUERY_MASK");
				_mask = ENOVTypeMask.QUERY_MASK;
			} else if (_maskStr.equalsIgnoreCase("EDIT")) {
				System.out.println("Assigning EDIT_MASK");
				_mask = ENOVTypeMask.EDIT_MASK;
			} else {
				System.out.println("Assigning READ_MASK");
				_mask = ENOVTypeMask.READ_MASK;
			}	
		} else {
			System.out.println("Assigning READ_MASK");
			_mask = ENOVTypeMask.READ_MASK;
		}
		

		 
		// The display flag is the token after the mask. It is true when missing, when it is "1" or
		// when it is not a number, and false for any other integer such as "0".
		if (st.hasMoreTokens()) {
			try {
				String displayToken = st.nextToken();
				_display = (Integer.parseInt(displayToken) == 1);
			} catch (NumberFormatException e) {
				_display = true;
			}
		} else {
			_display = true;
		}
		
		System.out.println("_display= " + _display);

		ENOVIDataResolutionObject resolutionEngine = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
		Vector objTable = new Vector();

		for (int i = 0; i < _inputUUIDS.size(); i++) {
			if (_inputUUIDS.elementAt(i) != null) {
				try {
					ENOVIDataObject tmpDataObj = resolutionEngine.getObjectFromUUID((String)_inputUUIDS.elementAt(i), _mask);
					// In display mode only the first required attribute is checked, because of the
					// break below. If it is empty, the object is treated as inaccessible, the
					// dialog is unstacked and null is returned.
					if (_display) {
						Enumeration attributes = tmpDataObj.getType().getAttributes();
						while (attributes.hasMoreElements()) {
							ENOVIAttribute tmpAtt = (ENOVIAttribute) attributes.nextElement();
							//check the first required field
							if (tmpAtt.isRequired()) {
								String attrVal = tmpDataObj.getAttrString(tmpAtt);
								if (attrVal == null || attrVal.equals("")) {
									CATDocumentManager.getDocumentManager(_dialog).unstack();
									System.out.println("ERROR: Required attribute is null.");
									// display message and pop 'er
									CATDocumentManager.getDocumentManager(_dialog).MessageBox(
											_msgCatalog.get(TRACE_NAME, "DeletedObject.Title"),
											_msgCatalog.get(TRACE_NAME, "DeletedObject.IllegalAccess"),
											2);
									return null;
								}
								break;
							}
						}
					} 

					objTable.addElement(tmpDataObj);
				} catch (Exception e) {
					System.out.println("EXCEP CAUGHT"); 
					CATDocumentManager.getDocumentManager(_dialog).unstack();
					CATDocumentManager.getDocumentManager(_dialog).MessageBox(
							_msgCatalog.get(TRACE_NAME, "DeletedObject.Title"),
							_msgCatalog.get(TRACE_NAME, "DeletedObject.IllegalAccess"),
							2);
					return null;
				}
			}
		}

		// A part instance followed by a part version is shown as one tab. For [PI, PV, X] the PV
		// moves to _pv_obj and _uuid_pv, and both lists become [PI, X]. This happens only in
		// display mode and only when the first type is exactly VPMBOPartInstance.
		ENOVIType eType = ((ENOVIDataObject)objTable.elementAt(0)).getType();
		if(objTable.size() > 1) {
			if (eType == null) { 
				return null; 
			} if (_display) {
			System.out.println("eType = " + eType.getName());
				if (eType.getName().equals("VPMBOPartInstance")) {
					eType = ((ENOVIDataObject)objTable.elementAt(1)).getType();
					if (eType == null) { 
						return null; 
					} else {
					System.out.println("eType = " + eType.getName());
						if (eType.getName().indexOf("PartVersion") != -1) {
							//this case we have a PI and PV, so we build one tab with lock information
							System.out.println("We have a PI and PV, One tab with lock information");
							_pv_obj = (ENOVIDataObject)objTable.elementAt(1);
							if (objTable.size() == 2) {
								_useTabs = false;
							}
							objTable.removeElementAt(1);
							_uuid_pv = (String)_inputUUIDS.elementAt(1);
							_inputUUIDS.removeElementAt(1);
						}
					}
				}
			}
		}
		

		// The returned array is the same one stored in _dataObj, which later methods index.
		_dataObj = new ENOVIDataObject[objTable.size()];
		objTable.copyInto(_dataObj);

		trace.endMethod();

		return _dataObj;
	}// getObject
	
	/**
	 * Pops this command off the document manager stack and then asks the dialog to destroy itself.
	 */
	private void exit(CATDialog caller) {
		String methodName = "DynamicIDCard::exit(CATDialog)";
		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);
		CATDocumentManager.getDocumentManager(caller).unstack();
		caller.requestDestruction();
	}

	/**
	 * Fills _dialogBox with one tab per resolved object and sets up OK and Cancel according to
	 * _mask; it relies on _widgets, _containerFrame and _dataObj all being sized by getObject and
	 * onCreate.
	 */
	public void buildTabbedPresentation() {
		String methodName = "DynamicIDCard::buildTabbedPresentation()";
		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		_dialogBox.setTitle(_msgCatalog.get(TRACE_NAME, "DynamicIDCard.Properties"));

		CATFrame tabframe = new CATFrame(_dialogBox, "TabPageFrame");
		_tabPage = new CATTabPage(tabframe, "TabPage");

		int tabArraySize = _inputUUIDS.size();

		tabframe.setConstraints(_tabPage, new GC(0, 0, 1, 1, 5, 3));

		CATFrame[] tabs = new CATFrame[tabArraySize];
		CATFrame[] frames = new CATFrame[tabArraySize];

		boolean[] locked = new boolean[tabArraySize];

		boolean isEditable = false;

		for (int i = 0; i < tabArraySize; i++) {

			if ((String)_inputUUIDS.elementAt(i) != null) {

				// An existing widget table is cleared rather than replaced, so saveData never sees
				// widgets from an earlier layout.
				if (_widgets[i] != null) {
					_widgets[i].clear();
				} else {
					_widgets[i] = new Hashtable();
				}

				ENOVIType eType = _dataObj[i].getType();
				// A null type stops layout partway through, and the OK and Cancel buttons below
				// are then never configured.
				if (eType == null) { return; }

				System.out.println("ev5CmdProcess: eType = " + eType.getName());

				String iString = String.valueOf(i);

				String tabTitle = "Tab" + iString;
				String panelTitle = "MainFrame" + iString;
				String containerTitle = "Frame" + iString;

				// Frame names carry the index, as in Tab0 with MainFrame0 and Frame0 inside it, so
				// the names differ across tabs; each tab title is the type alias.
				tabs[i] = new CATFrame(_tabPage, tabTitle);
				_tabPage.addTab(tabTitle);
				_tabPage.setTabTitle(tabTitle, eType.getAlias());
				frames[i] = new CATFrame(tabs[i], panelTitle);
				_containerFrame[i] = new CATFrame(frames[i], containerTitle);
				frames[i].setConstraints(_containerFrame[i], new GC(0, 0, 1, 1, 5, 3));

				locked[i] = ImmersiveServices.isLockedByCurrentUser(_dataObj[i], _token,_session);
				
				// The Edit button is enabled when any object is locked by the current user, either
				// directly or through its part version.
				isEditable = isEditable || checkEditEnablement(_dataObj[i]);

				doFieldLayout(_widgets[i], _containerFrame[i], _dataObj[i], locked[i]);

				tabs[i].setConstraints(frames[i], new GC(0, 0, 1, 1, 5, 0));
			}
		}

		String OKTitle = null;
		// With EDIT_MASK the OK button saves and the second button reads Cancel. Otherwise OK
		// reopens the card for editing and is enabled only when isEditable is true, and the second
		// button reads Close. Both second buttons call onClose.
		if (_mask.equals(ENOVTypeMask.EDIT_MASK)) {
			OKTitle = _msgCatalog.get(TRACE_NAME, "DynamicIDCard.Save");
			_dialogBox.setOKTitle(OKTitle);
			_dialogBox.addCallback(_dialogBox.getOKNotification(), this, "onSave", null);
			OKTitle = _msgCatalog.get(TRACE_NAME, "DynamicIDCard.Cancel");
		} else {
			OKTitle = _msgCatalog.get(TRACE_NAME, "DynamicIDCard.Edit");
			_dialogBox.setOKTitle(OKTitle);
			_dialogBox.setOKEnable(isEditable);
			_dialogBox.addCallback(_dialogBox.getOKNotification(), this, "onEdit", null);
			OKTitle = _msgCatalog.get(TRACE_NAME, "DynamicIDCard.Close");
		}
		_dialogBox.addCallback(_dialogBox.getCANCELNotification(), this, "onClose", null);
		_dialogBox.setCANCELTitle(OKTitle);
		trace.endMethod();
	}

	/**
	 * Lays out one object in grid rows starting at row 1: label in column 1, value in column 2 and
	 * a required marker in column 3. Lock-owner rows come first, for a part instance and then for
	 * _pv_obj, followed by one row per visible attribute.
	 */
	private void doFieldLayout(Hashtable myWidgetTable, CATFrame myFrame, ENOVIDataObject dataObj, boolean locked) {

		String methodName = "DynamicIDCard::doFieldLayout2()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		int j = 1;

		int plusFlag = 0;
		boolean PVlocked = false;
		
		String PVOwner = "";
		String ILCOwner = "";

		ENOVIType eType = dataObj.getType();

		// plusFlag marks a part instance, whose PartVersion and PartMaster attributes follow the
		// reference lock rather than the instance lock.
		if (eType.getName().equals("VPMBOPartInstance")) {
			plusFlag = 1;
			CATLabel captionLabel = new CATLabel(myFrame, "InstLockLbl");
			myFrame.setConstraints(captionLabel, new GC(1, j, 1, 1, 1, 0));
			captionLabel.setTitle(_msgCatalog.get(TRACE_NAME, "DynamicIDCard.InstLockLbl"));

			CATLabel textLabel = new CATLabel(myFrame, "InstLockValue");
			myFrame.setConstraints(textLabel, new GC(2, j, 1, 1, 2, 1));
			ILCOwner = ImmersiveServices.getLockOwner(dataObj, _token);
		    // The last character of the lock owner string (its ";") is dropped; an unlocked
		    // object's owner is empty.
		    textLabel.setTitle(ILCOwner.substring(0, Math.max(0, ILCOwner.length() - 1)));
			j++;
		}
		
		// PVlocked stays false when there is no part version, so for a part instance without one
		// those attributes can never become editable.
		if (_pv_obj != null) {
			PVlocked = ImmersiveServices.isLockedByCurrentUser(_pv_obj, _token,_session);
			String name = _pv_obj.getType().getName();
			CATLabel captionLabel = new CATLabel(myFrame, "RefLockLbl");
			myFrame.setConstraints(captionLabel, new GC(1, j, 1, 1, 1, 0));
			captionLabel.setTitle(_msgCatalog.get(TRACE_NAME, "DynamicIDCard.RefLockLbl"));
			CATLabel textLabel = new CATLabel(myFrame, "RefLockValue");
			myFrame.setConstraints(textLabel, new GC(2, j, 1, 1, 2, 1));
			PVOwner = ImmersiveServices.getLockOwner(_pv_obj, _token);
			textLabel.setTitle(PVOwner.substring(0, Math.max(0, PVOwner.length() - 1)));
			j++;
		}
		
		Enumeration attrs = eType.getAttributes();

		while (attrs.hasMoreElements()) {
			ENOVIAttribute attr = (ENOVIAttribute) attrs.nextElement();

			String fieldName = "Field" + Integer.toString(j);
			String labelName = "Label" + Integer.toString(j);

			String attribID = attr.getID();

			String attrValue = dataObj.getAttrString(attr);

			if (trace.isEnabled()) {
				System.out.println("Attribute ID = " + attribID + "[" + fieldName + "/" + labelName + "]" + "\n\t"
						+ "Name = " + attr.getName() + "\n\t" + "Alias = " + attr.getAlias() + "\n\t" + "Editable = "
						+ attr.isEditable() + "\n\t" + "Visible = " + attr.isVisible() + "\n\t" + "Value = "
						+ attrValue);
			}

			// Invisible attributes are skipped before j is incremented, so their row number and
			// widget names are reused by the next visible attribute.
			if (!attr.isVisible()) {
				continue;
			}

			CATLabel aLabel = new CATLabel(myFrame, labelName);
			myFrame.setConstraints(aLabel, new GC(1, j, 1, 1, 1, 0));
			aLabel.setTitle(attr.getAlias());

			// An attribute is editable only when the type allows it and the relevant object is
			// locked by the current user. For example, an editable PartVersion attribute on a part
			// instance with an unlocked reference shows as a plain label.
			boolean attributeEditable = attr.isEditable();
			if (attributeEditable) {
				if (plusFlag == 1 &&  ((attribID.indexOf("PartVersion") >= 0) || (attribID.indexOf("PartMaster") >= 0))) {
					attributeEditable = PVlocked;
				} else {
					attributeEditable = locked;
				}
			}
			System.out.println(" ****** attributeEditable after is :"+attributeEditable);
			if (attributeEditable) { // we'll make this editable...

				// Attributes with authorized values become combo boxes. An empty current value
				// selects the first item (index 0), and a non-empty value is selected by its text.
				if (attr.getAuthorizedValues() != null) {
					String[] authValues = attr.getAuthorizedValues();
					if (trace.isEnabled()) {
						String tmp = "Authorized Values [";
						for (int k = 0; k < authValues.length; k++) {
							tmp += authValues[k] + ",";
						}
						tmp += "]";
						System.out.println(tmp);
					}

					CATComboBox aComboBox = new CATComboBox(myFrame, fieldName);
					aComboBox.setItems(authValues);
					
					if (attrValue != null && attrValue.length() != 0) {
						aComboBox.setSelection(attrValue);
					} else {
						aComboBox.setSelection(0);
					}

					myFrame.setConstraints(aComboBox, new GC(2, j, 1, 1, 2, 1));

					// Only editable widgets go into the table, keyed by attribute ID, and saveData
					// writes back exactly these.
					myWidgetTable.put(attribID, aComboBox);
				} else {
					System.out.println("Setting the text field with: " + attrValue);
					CATTextField aText = new CATTextField(myFrame, fieldName);
					aText.setText(attrValue);
					myFrame.setConstraints(aText, new GC(2, j, 1, 1, 2, 1));
					myWidgetTable.put(attribID, aText);
				}
				// The asterisk appears only in EDIT_MASK mode, matching the only mode in which the
				// OK button saves.
				if (attr.isRequired() && _mask.equals(ENOVTypeMask.EDIT_MASK)) {
					StringBuffer reqdSymbol = new StringBuffer(labelName);
					reqdSymbol.append("asterik");
					CATLabel reqdAsterik = new CATLabel(myFrame, reqdSymbol.toString());
					myFrame.setConstraints(reqdAsterik, new GC(3, j, 1, 1, 2, 1));
					reqdAsterik.setTitle("*");
				}
			} else { 
				// A read-only attribute with a null or empty value gets a caption but no value
				// label.
				if (attrValue != null && attrValue.length() > 0) {
					CATLabel cLabel = new CATLabel(myFrame, fieldName);
					myFrame.setConstraints(cLabel, new GC(2, j, 1, 1, 2, 1));
					cLabel.setTitle(attrValue);
				}
			}
			j++;
			}
		
		j +=2;
		myFrame.setPacked(true);
		// The spacer label is created on the dialog box itself, not on the tab frame.
		CATLabel textLabel = new CATLabel(_dialogBox, "space");
		textLabel.setTitle("        ");
	}

	public void onOK(CATDialog caller, CATNotification notification, Object opaque) {
		String methodName = "DynamicIDCard::onOK()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		trace.endMethod();
	}

	public void onCANCEL(CATDialog caller, CATNotification notification, Object opaque) {
		String methodName = "DynamicIDCard::onCANCEL()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);
		
		trace.endMethod();
	}

	public void onSave(CATDialog caller, CATNotification notification, Object opaque) {
		String methodName = "DynamicIDCard::onSave()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		System.out.println("DynamicIDCard::onSave .... Entered");

		saveData();

		trace.endMethod();
	}

	public void onEdit(CATDialog caller, CATNotification notification, Object opaque) {
		String methodName = "DynamicIDCard::onEdit()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		System.out.println("DynamicIDCard::onEdit .... Entered");

		// The current card is popped and the same command is stacked with a rebuilt predicate
		// ending in "Edit". For a PI, PV and X it becomes "PI;PV;X;Edit". Because no display token
		// follows, the new card opens in display mode with EDIT_MASK.
		CATDocumentManager.getDocumentManager(caller).unstack();

		String edit = new String();
		edit += (String) _inputUUIDS.elementAt(0) + ";";
		if (_uuid_pv != null) {
			edit += _uuid_pv + ";";
		}
		// Apart from the part version, at most the first two entries of _inputUUIDS are carried
		// into the new predicate.
		if (_inputUUIDS.size() > 1) {
			edit += (String) _inputUUIDS.elementAt(1) + ";";
		}

		CATDocumentManager.getDocumentManager(caller).stack("DynamicIDCard", edit + "Edit");

		trace.endMethod();
	}

	public void onClose(CATDialog caller, CATNotification notification, Object opaque) {
		String methodName = "DynamicIDCard::onClose()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		System.out.println("Calling unstack...");
		CATDocumentManager.getDocumentManager(caller).unstack();

		System.out.println("Calling requestDestruction...");
		// Destroys the dialog saved by onCreate, not the caller passed to this callback.
		_dialog.requestDestruction();
		
		trace.endMethod();
	}

	/**
	 * For each object, compares every widget value with the stored value. Changed and valid values
	 * are set on the object, which is then optionally validated on the server for Part types and
	 * committed with UpdateObjectCommand. An invalid or unsettable value stops that object only,
	 * but a failed server validation stops all remaining objects.
	 */
	private void saveData() {
		String methodName = "DynamicIDCard::saveData()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		boolean ok = false;
		boolean failed = false;
		// errMsg is shared across all objects, so a later error box also shows text gathered for
		// earlier ones.
		StringBuffer errMsg = new StringBuffer("");
		String fldValue = null;

		 for (int i = 0; i < _dataObj.length; i++) {
			 
			 // toCommit becomes true after any successful set and is cleared on a break, so an
			 // object is committed only if at least one value changed and none failed.
			 boolean toCommit = false;
			 Enumeration keys = _widgets[i].keys();
			 while (keys.hasMoreElements()) {
				 String attribID = (String)keys.nextElement();
				 Object component = _widgets[i].get(attribID);
				 if (component instanceof CATTextField) {
					 fldValue = ((CATTextField)component).getText();
				 } else if (component instanceof CATComboBox) {
					 fldValue = ((CATComboBox)component).getSelection();
				 } else {
					 continue;
				 }
				 ENOVIAttribute attr = _dataObj[i].getAttribute(attribID);
				 String origValue = _dataObj[i].getAttrString(attr);
				 // Null stored and widget values are both treated as empty, so an empty field
				 // against a null attribute counts as unchanged.
				 if (origValue == null) {
					 origValue = "";
				 }
				 
				 if (fldValue == null) {
					 fldValue = "";
				 }
                 
				 boolean isValid = validate(_dataObj[i], attribID, fldValue);
				 
				 WSTraceMgr.println("origValue="+origValue+"           fldValue="+fldValue);
				 // An unchanged value is still validated, so an empty required field blocks the
				 // save even when it was empty before.
				 if (!origValue.equals(fldValue) && isValid) {
					 System.out.println("The attribute is valid, proceeding");
					 
					 System.out.println("Calling setAttrValue");
					 if (!_dataObj[i].setAttrValue(attribID, fldValue)) {
						 System.out.println("ERROR: unable to set the attribute on the data object");
						 saveError(_dataObj[i], attribID, fldValue);
						 toCommit = false;
						 failed = true;
						 break;
					 }
					 toCommit = true;
					 continue;
				 }
				 if (!isValid){
				  System.out.println("An attribute update is not valid, beaking out of loop.");
				  toCommit = false;
				  failed = true;
				  break;
				 }

			 } //while
			 
			 if (toCommit) {
				 
				 boolean okToUpdate = true;
				 
				 // Server-side validation runs only when getObjectType is exactly "PartInstance"
				 // or "Part"; the object is passed to the command as an XNode in Param0.
				 String currentType = _dataObj[i].getObjectType();
				 
				 if(!currentType.equals("PartInstance") && !currentType.equals("Part")){
					System.out.println("This is not an PartInstance, not validating the extra attributes...");
				 } else {
					System.out.println("This is a Part object, validating the extra attributes...");
					 
					ENOVIAppCommand valCmd  = ENOVAppCommandFactory.createCommand("VDPInstanceValidateAttributeChange", 
					_token.getSessionToken());
					
					valCmd.setXNodeParameter("Param0", getXNodeFromUUID(_dataObj[i]));
					 
			    	okToUpdate = valCmd.execute();
			    	
			    	if(!okToUpdate) {
			    		
							ENOVIMessage messages[] = valCmd.getMessages();
							
							// Only the first returned message is shown; with no message the box
							// shows whatever errMsg already holds.
							if(messages != null && messages.length >= 1){
								ENOVIMessage message = messages[0];
								String errMessage = message.getMessage();
								
								if(errMessage != null) {
									errMsg.append(errMessage);
									trace.println("#####THIS ERROR MESSAGE IS:");
									System.out.println("\t" + errMessage);
								}
							}
							
						 	System.out.println("Stacking a message box...");
							CATDocumentManager.getDocumentManager(_dialog).MessageBox(
							_msgCatalog.get(TRACE_NAME, "SaveError.Title"),
							errMsg.toString(), 2);
							
							failed = true;
							// This break leaves the loop over objects, so objects after a failed
							// validation are not saved.
							break;
						 } 
						 
					}
				 if (okToUpdate)	{
				 	ENOVIClientCommand cmd = ENOVCommandFactory.createClientCommand("UpdateObjectCommand", _token);
				 	cmd.setParameter("object", _dataObj[i], false);
				 
				 	ok = cmd.execute();
				 	System.out.println("ev5CmdExecute: ok = " + ok);
				 
				 	if (!ok) {
							failed = true;

							// Without the interactive card, the failure goes back as XML under
							// "DynamicIDCardError". If the command yields no XML, a generic
							// catalog message is wrapped instead.
							if (!_display) { 
								System.out.println("In XML render mode...generating XML error message");
								String xmlString = ImmersiveServices.processResultsForError(ok, cmd);
								byte[] responseBytes = null;
								if (xmlString != null) {
									System.out.println("XML error message:"+xmlString);
									responseBytes = ImmersiveServices.getBytes(xmlString);
								} else {
									String[] errList = new String[1];
									String str = _msgCatalog.get(TRACE_NAME, "CleanVersions.Error.NoInfoMsg");
									errList[0] = str;
									xmlString = ImmersiveServices.getErrorMessageXML(errList);
									System.out.println("Generic XML error message:"+xmlString);
									if (xmlString != null) {
										responseBytes = ImmersiveServices.getBytes(xmlString);
									}
								}
								CATXMLRenderer.sendMessage(_dialog, "DynamicIDCardError", responseBytes);
							} else { 
							System.out.println("In display mode, creating error message");
								ENOVIServerMessage[] errMsgs = cmd.getMessages();
								String[] errList = null;
							
								// Server messages are appended to errMsg; the generic text is
								// added only when the messages produced nothing and errMsg was
								// still empty.
								if(errMsgs != null) {
									errList = new String[errMsgs.length];
									for(int j=0;j<errList.length;j++){
										errList[j] = errMsgs[j].getMessage();
									}
								}
							
								if (errList != null) {
									for (int j = 0; j < errList.length; j++) {
										errMsg.append(errList[j]);
										System.out.println("\t" + errList[j]);
									}
									if(errMsg.length()==0){
										errMsg.append(_msgCatalog.get(TRACE_NAME, "CleanVersions.Error.NoInfoMsg"));
									}
								}
							
								CATDocumentManager.getDocumentManager(_dialog).MessageBox(
											_msgCatalog.get(TRACE_NAME, "SaveError.Title"),
											errMsg.toString(), 2);
							}
						} else {
						 	System.out.println("Save Returned " + ok);
						}
					}
				}

			}

	 // ok holds the result of the last update command executed. The dialog is closed only when
	 // that update succeeded and no object failed to validate or update.
	 if (ok && !failed) {
		 System.out.println("Save ok, unstacking the dialog...");
		 CATDocumentManager.getDocumentManager(_dialog).unstack();
	 }

	 trace.endMethod();
	}
	
	
	/**
	 * Returns the XNode carried by either of the two wrapper object types, and null for any other
	 * type or a null object.
	 */
	public XNode getXNodeFromUUID(ENOVIDataObject obj)
	{
		XNode xNode = null;
		ENOVXNodeDataObject xNodeObj;
	
		if(obj instanceof ENOVXNodeDataObject)
		{
			xNodeObj = (ENOVXNodeDataObject) obj ;

			if (xNodeObj != null)
			{
				xNode = xNodeObj.getXNode();
			}
		}
		else if(obj instanceof ENOVQueryDataObject){
			ENOVQueryDataObject queryObj;
			queryObj = (ENOVQueryDataObject) obj;
			if (queryObj != null) {
				xNode = queryObj.getXNode();
			}
		}
		return xNode;
	}


	/**
	 * Returns false only for a required attribute with an empty value, after showing a box built
	 * from three catalog fragments around the attribute alias and the type alias. Non-required
	 * attributes and any non-empty value, even " ", pass.
	 */
	boolean validate(ENOVIDataObject dataObj, String attribID, String fldValue) {
		String methodName = "DynamicIDCard::validate()";

		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);

		boolean ok = false;

		ENOVIAttribute attr = dataObj.getAttribute(attribID);
		boolean isRequired = attr.isRequired();
		boolean containsText = true;

		if (isRequired) {
			if (fldValue.length() == 0) {
				containsText = false;
				String eType = dataObj.getType().getAlias();
				System.out.println("ERROR: A required attribute value is empty! " + eType + "::" + attribID);
				String attrName = dataObj.getAttribute(attribID).getAlias();

				StringBuffer buffer = new StringBuffer();
				buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.reqd01"));
				buffer.append(attrName);
				buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.reqd02"));
				buffer.append(eType);
				buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.reqd03"));				

				CATDocumentManager.getDocumentManager(_dialog).MessageBox(
						_msgCatalog.get(TRACE_NAME, "SaveError.Title"),
						buffer.toString(), 
						2);
			}
		}
		if (containsText) {
			ok = true;
		}

		trace.endMethod();

		return ok;
	}

	/**
	 * Shows a box whose text interleaves four catalog fragments with the attribute alias, the
	 * rejected value and the type alias; it does not change the object.
	 */
	void saveError(ENOVIDataObject dataObj, String attribID, String fldValue) {
		String methodName = "DynamicIDCard::saveErorr()";

		WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, methodName);

		String eType = dataObj.getType().getAlias();
		System.out.println("Failed to set attr value: [" + attribID + "] = [" + fldValue + "] for " + eType);
		String attrName = dataObj.getAttribute(attribID).getAlias();
		StringBuffer buffer = new StringBuffer();
		buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.attrerr01"));
		buffer.append(attrName);
		buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.attrerr02"));
		buffer.append(fldValue);
		buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.attrerr03"));
		buffer.append(eType);
		buffer.append(_msgCatalog.get(TRACE_NAME, "SaveError.attrerr04"));

		CATDocumentManager.getDocumentManager(_dialog).MessageBox(
				_msgCatalog.get(TRACE_NAME, "SaveError.Title"), 
				buffer.toString(),
				2);

		trace.endMethod();
	}
	
	/**
	 * True when the object is locked by the current user, or when it is a VPMBOPartInstance whose
	 * part version in _pv_obj is locked by that user.
	 */
	boolean checkEditEnablement(ENOVIDataObject dataObj) {
		String methodName = "DynamicIDCard::checkEditEnablement()";

		WSTrace trace = WSTraceMgr.startMethod("ImmersiveLCAServer", methodName);

		boolean locked = ImmersiveServices.isLockedByCurrentUser(dataObj, _token,_session);
		if (!locked && dataObj.getType().getName().equals("VPMBOPartInstance") && _pv_obj != null) {
			locked = ImmersiveServices.isLockedByCurrentUser(_pv_obj, _token,_session);
		}

		trace.endMethod();

		return locked;
	}

}
