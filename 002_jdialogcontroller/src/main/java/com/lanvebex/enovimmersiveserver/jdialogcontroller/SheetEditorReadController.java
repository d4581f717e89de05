/*
 * Reads a semicolon-separated input document of UUIDs and option flags, resolves each UUID to an
 * editable data object, and returns one separator-delimited payload of attribute headers and rows
 * to the "SheetEditor" renderer. onCreate drives the steps in a fixed order: processInput fills
 * _uuids and the flags, buildObjects fills _dataObj at matching indexes, a per-object
 * VDO_IsUpdatable check fills update_status and unupdatableAttrTypes, and getCSVResults serializes
 * everything. The steps pass their results through instance fields rather than arguments, so each
 * later step depends on the fields the earlier ones set.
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
 * Builds the sheet editor data for the objects whose UUIDs are passed in
 * the document and sends it back through the renderer.
 */



public class SheetEditorReadController {


    /**
     * Trace channel name passed to every WSTraceMgr.startMethod call in this class.
     */
    private static final String TRACE_NAME = "ImmersiveLCAServer";
    /**
     * Raw input text from the document manager; processInput splits it on semicolons.
     */
    private String _document = null;
    /**
     * Set only on the first onCreate; a later onCreate on the same instance refreshes _document
     * and _uuids but skips the whole read.
     */
    private CATDialog _dialog = null;
    private CATSession _session = null;
    private String _objectType = null;
    private String sNoun = "";

    /**
     * Must be set before buildObjects or excuteIsUpdatableCmd runs; it stays null when onCreate
     * returns at the logon check.
     */
    private ENOVILogonToken _token = null;
    /**
     * Type of the first UUID that resolved; getCSVResults treats null as nothing resolved and
     * returns an empty payload.
     */
    private ENOVIType _eType = null;
    /**
     * UUID strings in input order; index i here matches index i of _dataObj and update_status.
     */
    private Vector _uuids = null;
    /**
     * The payload opens with all five separators in the order attribute, valid value, column, row,
     * lock, before the header fields.
     */
    static String COL_SEPARATOR = String.valueOf('¶');
    static String ROW_SEPARATOR = String.valueOf('·');
    static String ATT_SEPARATOR = String.valueOf('¸');
    static String VALIDVAL_SEPARATOR = String.valueOf('¹');
    static String LOCK_SEPARATOR = String.valueOf('µ');
    /**
     * Set by the GETLCKOWR flag; adds the lock owner after each lock status.
     */
    private boolean _getLockOwner = false;

    /**
     * One slot per UUID; slots whose UUID did not resolve stay null and are skipped by both the
     * updatability loop and the row loop.
     */
    private ENOVIDataObject[] _dataObj = null;
    private CATMessageCatalog _msgCatalog = null;
    /**
     * Starts as the session user ID; getLockStatus replaces it with the session's EV5.Login
     * property before comparing lock owners.
     */
    private String _currentUser = null;

    /**
     * Set by the GETDOMAIN flag; adds the modeler name of the type as a header field.
     */
    private boolean _new = false;

    /**
     * True only while getCSVResults writes the PartInstance reference columns; it makes
     * getLockStatus read the lock user from the XNode instead of the ad hoc attribute.
     */
    private boolean _COMPONENT = false;
    private Locale locale;

    int _col = 0;
    int _row = 0;

    /**
     * Engine created in buildObjects; while null, getCSVResults returns an empty payload.
     */
    ENOVIDataResolutionObject resObj = null;

    /**
     * Real-type names whose attributes are reported as not editable; onCreate replaces it for each
     * resolved object, so the header sees the list of the last resolved object.
     */
    protected String[] unupdatableAttrTypes = null;
    private SheetEditorSaveController saveController;
    /**
     * Hold the message and UUID of the latest failed VDO_IsUpdatable command; each failure
     * replaces both vectors.
     */
    private Vector _errorMsgs = null;
    private Vector _errorObjs = null;
    /**
     * Set by the PROPERTIES flag.
     */
    boolean _propertiesView = false;
    /**
     * Set by the GETROWUPDATABLE flag; adds a 1 or 0 column per row taken from update_status.
     */
    private boolean _getRowUpdatable = false;
    /**
     * Set to true by getUnupdatableAttrTypes when a check reports not updatable; onCreate copies
     * it into update_status and clears it before the next object.
     */
    private boolean unupdate = false;
    /**
     * Indexed like _dataObj; true when the object or its reference was reported not updatable.
     */
    private boolean[] update_status = null;


    public SheetEditorReadController()
    { }

    /**
     * Runs the whole read in one call and ends by sending the payload, unstacking the document and
     * requesting the dialog's destruction.
     */
    public void onCreate(CATDialog dialog, CATNotification notice, Object client)

    {
        WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::onCreate()");

        m_Trace.println("SheetEditorController: IN onCreate(), the tracing works!");

        m_Trace.println("IN: onCreate()");

        // A fresh vector per call keeps UUIDs from an earlier input out of this read.
        _uuids = new Vector();
        _document = CATDocumentManager.getDocument(dialog);
        m_Trace.println("Full Input: " + _document);
        if (_dialog == null) {
            _dialog = dialog;
            _session = _dialog.getSession();
            // The message catalog language comes from the JVM default locale, not from the
            // session.
            locale = Locale.getDefault();
            _msgCatalog = new CATMessageCatalog(_session.getEnv(), locale.getLanguage());
            _currentUser = _session.getUserID();
            ENOVILogonToken token = EV5Logon.getLogonToken(_dialog);

            // Without a token the logon document is activated and nothing is read.
            if (token == null) {
                m_Trace.println("No logon token - returning no data.");
                // No payload is sent to SheetEditor in this case; only the logon document is
                // activated.
                CATDocumentManager.getDocumentManager(dialog).activate("EV5Logon","");
                return;
            } else {
                m_Trace.println("Token is OK, proceed with object creation");
            }
            _token = token;

            // processInput must run first because the array below is sized from the UUIDs it
            // collects.
            processInput();
            _dataObj = new ENOVIDataObject[_uuids.size()];

            buildObjects();

            // Slots for unresolved objects stay false; they are never read because those objects
            // produce no row.
            update_status = new  boolean[_dataObj.length];


            for (int i=0; i < _dataObj.length; i++){
                if (_dataObj[i] == null) continue;
                m_Trace.println("Calling  setUnupdatableAttribut");
                saveController = new SheetEditorSaveController();
                // Gets the object's XNode, runs the updatability check on it and stores the
                // returned type list; the check sets this.unupdate as a side effect, which is
                // copied and then cleared so each object starts from false.
                setUnupdatableAttribut(getUnupdatableAttrTypes(saveController.getXNodeFromUUID(_dataObj[i])));
                update_status[i] = this.unupdate;

                this.unupdate = false;

            }



            // Built only after every check so update_status is complete when the row loop reads
            // it.
            byte[] results = getCSVResults(_dataObj);
            // The document is unstacked before the message is sent; sending uses the dialog
            // reference kept in _dialog.
            CATDocumentManager.getDocumentManager(_dialog).unstack();
            CATXMLRenderer.sendMessage(_dialog, "SheetEditor", results);
            _dialog.requestDestruction();


            m_Trace.println("The object type is: " + _objectType);
            }

        m_Trace.endMethod();

    }

    /**
     * StringTokenizer drops empty tokens, so ";;" adds nothing. Example: for "<130-char
     * UUID>;getdomain;PROPERTIES" the first token goes to _uuids, the second sets _new (flags
     * match case-insensitively) and the third sets _propertiesView; a token of exactly 120
     * characters is treated as a flag, and unknown short tokens are only traced.
     */
    private void processInput()
    {
        WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::processInput()");
        StringTokenizer st = new StringTokenizer(_document, ";");
        while (st.hasMoreTokens()) {
            String val = st.nextToken();
            // tokens longer than 120 characters are taken as UUIDs, the rest as flags
            if (val.length() > 120) {
                m_Trace.println("This uuid is " + val);
                _uuids.addElement(val);
                continue;
            }
            m_Trace.println("This parameter is " + val);
            // Repeated flags simply set the same field again.
            if (val.equalsIgnoreCase("GETDOMAIN"))
                _new = true;
            if (val.equalsIgnoreCase("PROPERTIES"))
                _propertiesView = true;
            if (val.equalsIgnoreCase("GETLCKOWR"))
                _getLockOwner = true;
            if (val.equalsIgnoreCase("GETROWUPDATABLE"))
                _getRowUpdatable = true;
        }
        m_Trace.endMethod();
    }

    /**
     * Resolves each UUID with EDIT_MASK into the same index of _dataObj, leaving null where
     * resolution fails; _dataObj must already be sized to _uuids. When no engine is returned every
     * slot stays null.
     */
    public void buildObjects()
    {
        WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::buildObjects()");
        resObj = ENOVDataResolutionFactory.getDataResolutionEngine(_token);
        if (resObj != null) {
            int size = _uuids.size();
            for (int i = 0; i < size; i++) {
                ENOVIDataObject _do = resObj.getObjectFromUUID((String) _uuids.elementAt(i), ENOVTypeMask.EDIT_MASK);
                if (_do != null) {
                    // Object type and modeler type come from the first UUID that resolves; they
                    // stay unset only when none does.
                    if (_eType == null) {
                        if (_objectType == null)
                            _objectType = _do.getObjectType();
                        _eType = _do.getType();
                        _eType.getModelerName();
                    }
                    _dataObj[i] = _do;
                }
            }
        }
        m_Trace.endMethod();

    }

    /**
     * Each of these handlers only unstacks the current document; nothing is saved or applied here.
     */
    public void onOK(CATDialog dialog, CATNotification notice, Object client)
    {
        CATDocumentManager.getDocumentManager(dialog).unstack();
    }

    public void onApply(CATDialog dialog, CATNotification notice, Object client)
    {
        CATDocumentManager.getDocumentManager(dialog).unstack();

    }

    public void onCancel(CATDialog dialog, CATNotification notice, Object client)
    {
        CATDocumentManager.getDocumentManager(dialog).unstack();
    }


    /**
     * Builds the payload in three parts: the separator prefix, one header row, then one row per
     * resolved object, and converts it with ImmersiveServices.getBytes. Each visible header
     * attribute is written as alias, ID, type name, range values and editable flag, each ended by
     * ATT_SEPARATOR, with COL_SEPARATOR after the attribute.
     */
    public byte[] getCSVResults(ENOVIDataObject[] arrObj) {
        WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::getCSVResults()");
        // Used only for the timing trace at the end.
        long t1 = System.currentTimeMillis();
        StringBuffer csvBuffer = new StringBuffer();

        if (resObj != null) {
            int size = arrObj.length;

            m_Trace.println("Creating csv for " + size + " objects");
            // An empty array, no resolved object, or a missing resolution engine, returns an
            // empty payload with no header.
            if (size == 0 || _eType == null) {
                m_Trace.endMethod();
                return ImmersiveServices.getBytes(csvBuffer);
            }
            String xmlStr = null;
            ENOVIDataObject _singleObj = null;

            // When arrObj is _dataObj, a non-null _eType means some slot resolved, so this loop
            // stops at the first non-null object.
            for (int k = 0; _singleObj == null && k < size; k++)
                _singleObj = arrObj[k];
            // Example start of payload for a part instance: the five separators, then
            // "PartInstance", then ATT_SEPARATOR, then the modeler name and ATT_SEPARATOR only
            // when GETDOMAIN was given.
            csvBuffer.append(ATT_SEPARATOR);
            csvBuffer.append(VALIDVAL_SEPARATOR);
            csvBuffer.append(COL_SEPARATOR);

            csvBuffer.append(ROW_SEPARATOR);
            csvBuffer.append(LOCK_SEPARATOR);
            csvBuffer.append(_objectType);
            csvBuffer.append(ATT_SEPARATOR);
            // GETDOMAIN adds the modeler name of the first resolved object's type as a header field.
            if (_new) {
                // add the console noun
                csvBuffer.append(_eType.getModelerName());
                csvBuffer.append(ATT_SEPARATOR);
            }
            // Header columns come from the first resolved object only. Each data row emits one
            // column per visible attribute of its own object, so rows line up only when all
            // objects share that attribute list and order.
            Enumeration e = _singleObj.getAttributes();
            m_Trace.println("Checking Attributes");
            while (e.hasMoreElements()) {
                ENOVXNodeAttribute headerAttr = (ENOVXNodeAttribute)e.nextElement();
                if (headerAttr.isVisible()) {
                    csvBuffer.append(headerAttr.getAlias());
                    csvBuffer.append(ATT_SEPARATOR);
                    csvBuffer.append(headerAttr.getID());
                    csvBuffer.append(ATT_SEPARATOR);
                    ENOVAttributeType aType = headerAttr.getType();
                    csvBuffer.append(aType.toString());
                    csvBuffer.append(ATT_SEPARATOR);
                    // Authorized values take precedence and help values are used only without
                    // them; with help values {"A","B"} the range section reads VALIDVAL, "A",
                    // VALIDVAL, "B", VALIDVAL, then ATT_SEPARATOR, giving a blank first choice.
                    // With neither, the section is just ATT_SEPARATOR.
                    if (headerAttr.getAuthorizedValues() != null) {
                        m_Trace.println("Valid Values = " + headerAttr.getAuthorizedValues());
                        String[] v = headerAttr.getAuthorizedValues();
                        for (int j = 0; j < v.length; j++) {
                            csvBuffer.append(v[j]);
                            csvBuffer.append(VALIDVAL_SEPARATOR);
                        }
                    } else if (headerAttr.getHelpValues() != null) {
                        m_Trace.println("Help Values = " + headerAttr.getHelpValues());
                        if (aType != ENOVAttributeType.BOOLEAN_TYPE)
                            csvBuffer.append("");

                        csvBuffer.append(VALIDVAL_SEPARATOR);	// add blank range value


                        String[] v = headerAttr.getHelpValues();
                        for (int j = 0; j < v.length; j++) {
                            csvBuffer.append(v[j]);
                            csvBuffer.append(VALIDVAL_SEPARATOR);
                        }
                    }
                    csvBuffer.append(ATT_SEPARATOR);				// end range values
                    // Not editable either when the attribute's real type is one of the
                    // unupdatable types (null entries match nothing).
                    boolean editable = headerAttr.isEditable();
                    // Example: an editable attribute with real type "X" and list {"Y","X"} stays
                    // editable at k=0, turns false at k=1, and the loop stops there.
                    for (int k = 0; editable && unupdatableAttrTypes != null && k < unupdatableAttrTypes.length; k++)
                        editable = !headerAttr.getRealtype().equals(unupdatableAttrTypes[k]);
                    if (editable) {
                        m_Trace.println("*** IS EDITABLE ***");
                        csvBuffer.append("true");
                    }
                    else {
                        m_Trace.println("*** !!! NOT EDITABLE ***");
                        csvBuffer.append("false");
                    }
                    csvBuffer.append(ATT_SEPARATOR);	// end isEditable
                    csvBuffer.append(COL_SEPARATOR);	// end of attribute
                }
                else {
                    	m_Trace.println("This attr is not visible:" + headerAttr.getAlias());
                	}
            }
            // The header row is closed even when no attribute is visible.
            csvBuffer.append(ROW_SEPARATOR);
            m_Trace.println("The csv string so far: " + csvBuffer);

            // Each row holds the visible attribute values, the UUID, the optional updatable
            // column, the lock status with optional owner, and for part instances the reference
            // columns, then ROW_SEPARATOR. Null objects or objects without a UUID produce no row,
            // so rows keep input order minus skipped objects.
            for (int j = 0; j < size; j++) {
                if (arrObj[j] != null && arrObj[j].getObjectUUID() != null) {
                    e = arrObj[j].getAttributes();
                    while (e.hasMoreElements()) {
                        ENOVIAttribute attr = (ENOVIAttribute)e.nextElement();
                        if (attr != null) {
                            // The joined text is only written to the trace; this block appends
                            // nothing to the buffer.
                            if (attr.getType() == ENOVAttributeType.MULTIVALUED_TYPE) {
                                m_Trace.println("MultiValued Attribute Found");
                                String str = new String();
                                Object obj = _singleObj.getAttrValue(attr);
                                if (obj instanceof String[]) {
                                    String[] strs = (String[]) obj;
                                    StringBuffer tmp = new StringBuffer();
                                    for (int k = 0; k < strs.length; k++) {
                                        tmp.append(strs[k]);
                                        if (k + 1 < strs.length)
                                            tmp.append("<br>");
                                    }
                                    str = tmp.toString();
                                    tmp = null;
                                }
                                if (str != null) {
                                    m_Trace.println("ATTRS = " + str);
                                }
                                else
                                    m_Trace.println("str is null!");
                                str = null;
                            }
                            // Only visible attributes produce a column. A null attribute string or
                            // a binary value still emits an empty column, so later columns keep
                            // their position.
                            if (attr.isVisible()) {
                                xmlStr = arrObj[j].getAttrString(attr);
                                if (xmlStr != null && attr.getType() != ENOVAttributeType.BINARY_TYPE) {
                                    //handle date for epoch conversion!
                                    if (attr.getType() == ENOVAttributeType.DATE_TYPE) {
                                        Date date = (Date) arrObj[j].getAttrValue(attr);
                                        if (date!=null){
                                            Long seconds = new Long(date.getTime()/1000);
                                            m_Trace.println("Adding Date: " + xmlStr + " as long: " + seconds);
                                            csvBuffer.append(seconds.toString());
                                            }
                                        else
                                        	csvBuffer.append(xmlStr);
                                     }
                                    else
                                        csvBuffer.append(xmlStr);
                                }
                                csvBuffer.append(COL_SEPARATOR);
                            }
                        }
                        else
                            m_Trace.println("The attr is null!");
                    }

                    //add the UUID
                    csvBuffer.append(arrObj[j].getObjectUUID());
                    csvBuffer.append(COL_SEPARATOR);

                    // Example: with GETROWUPDATABLE, a row whose object failed its updatability
                    // check gets "1" then COL_SEPARATOR.
                    if (_getRowUpdatable){
                        if (update_status[j] == true)
                            csvBuffer.append("1");
                        else
                            csvBuffer.append("0");

                        csvBuffer.append(COL_SEPARATOR);
                    }

                    // add the lockStatus
                    StringBuffer sb = new StringBuffer("");
                    int status = getLockStatus(arrObj[j], sb);
                    csvBuffer.append(status); //for instance
                    // Example with GETLCKOWR: status 2 and owner "<owner>" produce "2",
                    // LOCK_SEPARATOR, "<owner>", COL_SEPARATOR.
                    if (_getLockOwner) {
                        csvBuffer.append(LOCK_SEPARATOR);
                        csvBuffer.append(sb.toString());
                        m_Trace.println("Inst Lock Owner:  " + sb);
                        m_Trace.println("Inst Lock Status: " + status);
                    }

                    csvBuffer.append(COL_SEPARATOR);

                    m_Trace.println("_objectType:"+ _objectType);
                    ENOVIDataObject single_obj = arrObj[j];

                    // _objectType is non-null here because it is set together with _eType. The
                    // instance lock status above was read with _COMPONENT false, from the ad hoc
                    // attribute.
                    if (_objectType.equals("PartInstance") || single_obj.getWebType().isA("PartInstance")) {
                        _COMPONENT = true;
                        // add column for relationship
                        ENOVIDataObject[] rdo_pv_arr = arrObj[j].getRelatedObjects("PV");

                        //special case for part: append the reference
                        if (rdo_pv_arr.length>0 && rdo_pv_arr[0] != null) {
                            m_Trace.println("Appending the NAME of the reference:" + rdo_pv_arr[0].getObjectName());
                            m_Trace.println("Appending the UUID of the reference:" + rdo_pv_arr[0].getObjectUUID());

                            csvBuffer.append(rdo_pv_arr[0].getObjectUUID());
                            csvBuffer.append(COL_SEPARATOR);

                            sb = new StringBuffer("");
                            // Called on the same object, but with _COMPONENT true, so this status
                            // comes from the lock user of its XNode's node at index 1.
                            int status2 = getLockStatus(arrObj[j], sb);
                            csvBuffer.append(status2);
                            if (_getLockOwner) {
                                csvBuffer.append(LOCK_SEPARATOR);
                                csvBuffer.append(sb.toString());
                                m_Trace.println(" Ref Lock Owner:  " + sb);
                                m_Trace.println(" Ref Lock Status: " + status2);
                            }
                            csvBuffer.append(COL_SEPARATOR);

                            }
                        // Cleared so the next row's instance lock status again reads the ad hoc
                        // attribute.
                        _COMPONENT = false;
                    }
                    csvBuffer.append(ROW_SEPARATOR);
                }
                else
                    m_Trace.println("One of the condition checks failed for this object");
            }
            long t2 = System.currentTimeMillis();
            long t = t2-t1;
            m_Trace.println("TOTAL TIME FOR CSV GEN: " + t + " ms");
            m_Trace.println("TOTAL STRING SIZE: " + csvBuffer.length() + " chars");
            m_Trace.println(csvBuffer.toString());
            m_Trace.println("OUT: getXMLResults()");
        }

        m_Trace.endMethod();
        return ImmersiveServices.getBytes(csvBuffer);
    }

    // return 0 for unlocked, 1 for locked by the current user, 2 for locked by someone else
    private int getLockStatus(ENOVIDataObject obj, StringBuffer buf) {
        // With _COMPONENT set, the owner comes from "lockUser" on node index 1 of the XNode, only
        // for an ENOVXNodeDataObject with more than one node; otherwise it stays empty. An owner
        // must be longer than one character to count, and matching is by substring: owner "grp.u1"
        // with login "u1" gives 1.
        WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::getLockStatus()");
        int status=0;

        m_Trace.println("The object type:" + _objectType);

        String lockOwner = "";
        if(_COMPONENT) {
            m_Trace.println("_COMPONENT is true.. get Version lock owner");
            if(obj instanceof ENOVXNodeDataObject ){


            XNode xnode = ((ENOVXNodeDataObject)obj).getXNode();
            m_Trace.println("Dump Xnode");
            VpmUtilities.dumpXNode(xnode);
            if (xnode.Nodes.length > 1) {
                m_Trace.println("We have a and XNODE ... nodes length = "+ xnode.Nodes.length);
                lockOwner = NodeUtilities.getStringValue(xnode.Nodes[1],"lockUser");
                }
            }
        } else
            lockOwner = obj.getAdHocAttrString("lockUser");

        if (lockOwner!=null && lockOwner.length() > 1) {
            // The login is re-read on every call rather than reused from onCreate.
            _currentUser = (String) _session.getProperty("EV5.Login");
            buf.append(lockOwner);
            m_Trace.println("Current User: " + _currentUser + "   Lock Owner: " + lockOwner );
            if (lockOwner.indexOf(_currentUser) != -1)
                status = 1;
            else
                status = 2;
            }
        else {
             m_Trace.println("The lockUser attribute was null or empty");
            }
        m_Trace.endMethod();
        return status;
    }



    /**
	 * Stores the unupdatable attribute types.
	 */
	public void setUnupdatableAttribut(String[] unupdatableAttrTypes){
		WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::setUnupdatableAttribut()");
		m_Trace.println("UEDialogPanel.setUnupdatableAttribut() ");
		// The array is kept as passed; null means no attribute type is restricted.
		this.unupdatableAttrTypes = unupdatableAttrTypes;
		m_Trace.endMethod();
	}


	/**
	 * Given a XNode, runs the VDO_IsUpdatable command to determine whether it
	 * is up to date. If not, marks it as unupdatable and fills the returned
	 * array with the (derived) types of its nodes.
	 */
	public String[] getUnupdatableAttrTypes(XNode xnode){
		// Returns an array as long as the node count; slots left unfilled stay null and match
		// nothing. Only a negative command result counts as not updatable. Example for a part
		// instance with three nodes: a failing instance check puts node 2's type in slot 0, and a
		// failing reference check puts the types of nodes 0 and 1 in slots 1 and 2. Once
		// CustomPart turns true it stays true, so later nodes use DerivedType; entity nodes (A/A,
		// B/C, D/D) give A, C, D.
		WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::getUnupdatableAttrTypes");

		String[] unupdatableTypes = null;
		// Starting at 1 keeps reference types from overwriting the instance type in slot 0.
		int k =1;
		int nodeIndex = 0;
		int nodeCount = xnode.Nodes.length;
		unupdatableTypes = new String[nodeCount];
		boolean CustomPart = false;

		if (xnode.Type.compareTo("VPMBOPartInstance") == 0){
			//a custom part has a DerivedType different from its Type
			Node[] newNodes = new Node[  xnode.Nodes.length-1];
			for (int i=0; i<xnode.Nodes.length-1; i++)
				newNodes[i]= (Node) xnode.Nodes[i].clone();

			int xNodeUpdatable = excuteIsUpdatableCmd(xnode);
			if ( xNodeUpdatable < 0) {
				unupdate=true;
				m_Trace.println( "Part INSTANCE is NOT UPDATABLE");
				// Node index 2 is read whenever the instance check fails, so such an XNode needs
				// at least three nodes.
				if(xnode.Nodes[2].Type.compareTo(xnode.Nodes[2].DerivedType) != 0  ){
					m_Trace.println( " = >It's a Custom Part");
					CustomPart = true;
					}

				if (CustomPart)
					unupdatableTypes[ nodeIndex ] = (xnode.Nodes[2]).DerivedType;
				else
					unupdatableTypes[ nodeIndex ] = (xnode.Nodes[2]).Type;

				++nodeIndex;
			}

			if ( excuteIsUpdatableCmd(new XNode(newNodes[newNodes.length -1].Name, newNodes[newNodes.length-1].Type,
					 newNodes)) < 0 ) {
				unupdate=true;
				m_Trace.println( "Part Ref is NOT UPDATABLE");

				int nodesLen = newNodes.length;
				k = 1;
				if(newNodes[nodesLen-1].Type.compareTo(newNodes[nodesLen-1].DerivedType) != 0  ){
					m_Trace.println( " = >It's a Custom Part");
					CustomPart = true;
					}
				for (int i=0; i<nodesLen; ++i){
					m_Trace.println(" -> adding Type "+(newNodes[i]).Type);
					if (CustomPart) {
						m_Trace.println(" -> adding DerivedType "+(newNodes[i]).DerivedType);
						unupdatableTypes[ k++ ] = (newNodes[i]).DerivedType;
					}
					else
						unupdatableTypes[ k++ ] = (newNodes[i]).Type;
					++nodeIndex;
				}
			}
		} else {
			// for entity
			int entityUpdatable = excuteIsUpdatableCmd(xnode);
			if ( entityUpdatable < 0 ) {
				m_Trace.println("Entity is NOT UPDATABLE");
				unupdate=true;
				for (int i=0; i<nodeCount ; ++i){
					if((xnode.Nodes[i]).Type.compareToIgnoreCase((xnode.Nodes[i]).DerivedType) != 0)
						CustomPart = true;
					if (CustomPart)
						unupdatableTypes[ nodeIndex ] = (xnode.Nodes[i]).DerivedType;
					else
						unupdatableTypes[ nodeIndex ] = (xnode.Nodes[i]).Type;
					nodeIndex++;
				}
			}
		}
		m_Trace.endMethod();
		return unupdatableTypes;
	}


	/**
	 * Executes the VDO_IsUpdatable command on the given node and returns its
	 * result, or 0 if the command fails.
	 */
	public int excuteIsUpdatableCmd(XNode node ){
		// Runs VDO_IsUpdatable with the token's session token, passing the XNode as Param0 and
		// false as Param1, and reads Result0 only when execution succeeds. Because callers treat
		// only negative results as not updatable, a failed command or a caught exception counts as
		// updatable.
		WSTrace m_Trace = WSTraceMgr.startMethod(TRACE_NAME, "SheetEditorController::excuteIsUpdatableCmd");

		boolean IsUpdatable=false;
		int updatable=0;
		try{

			ENOVIAppCommand cmd= ENOVAppCommandFactory.createCommand("VDO_IsUpdatable", _token.getSessionToken());

			cmd.setXNodeParameter("Param0",node);
			cmd.setParameter("Param1",IsUpdatable);

			if (!cmd.execute()){
				m_Trace.println("This object failed the attribute validation!");
				ENOVIMessage[] msg = cmd.getMessages();
				if(msg != null){
					// Only the first returned message is recorded.
					String message = msg[0].getMessage();

					_errorMsgs= new Vector();
					_errorMsgs.addElement(message);
					_errorObjs= new Vector();
					_errorObjs.addElement(node.getUUID());

					m_Trace.println("#####THIS ERROR MESSAGE IS:");
					m_Trace.println(message);
					m_Trace.println("#####THE ENTIRE ERROR BUFFER IS:");
					m_Trace.println(_errorMsgs.toString());
				}


			} else
				updatable = cmd.getIntResult("Result0");

				}catch(Exception exp){
					exp.printStackTrace();
				}



		m_Trace.endMethod();
			return updatable;
	}






}
