/*
 * Answers a dialog's request for a type's visible attributes with a QueryResults message. The
 * document holds a type name, then optionally a mask keyword (EDIT, QUERY, READ or EZQUERY) and a
 * WithValidValues flag, all separated by semicolons. getAttributeCSV fetches the type under the
 * chosen mask and writes a header, the type alias, and one run of ID, alias and optional
 * value-list fields, using QueryController's separators. Value lists are joined with
 * AUTHVAL_SEPARATOR, and booleans use localized TRUE and FALSE labels.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class ObjectAttributes extends ControllerBase {
    private CATDialog           _dialog;
	private CATSession          _session;
	private ENOVILogonToken     _token;
	private String              _type;
	/**
	 * The query mask is used when the document has no mask keyword or an unknown one.
	 */
	private ENOVTypeMask        _mask = ENOVTypeMask.QUERY_MASK ;
	private String              _maskStr=null;
	private boolean             _needValidValues=false;


	// this is for using a char not typically put into Strings for separating valid values
	private static final String AUTHVAL_SEPARATOR = String.valueOf((char) 0x13);

    public void onCreate(CATDialog iDialog, CATNotification iNotify, Object iUserObject){
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::onCreate()");

		_dialog    = iDialog;
		_session   = iDialog.getSession();

		ENOVILogonToken token = EV5Logon.getLogonToken(_dialog);
		// Without a token the logon dialog is activated and nothing is sent.
		if (token == null) {
		    trace.println("No logon token - returning no data.");
			CATDocumentManager.getDocumentManager(iDialog).activate("EV5Logon","");
			trace.endMethod();
			return;
		} else
 		    trace.println("Token is OK, proceed with query");
		_token  = token;

		String document = CATDocumentManager.getDocument(iDialog);
        trace.println("Get Attributes for : "+_type);

		// The type token is required: a null document makes StringTokenizer throw
		// NullPointerException, and a document with no token makes nextToken throw
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(document, ";");
		_type = st.nextToken();
		if ( st.hasMoreTokens() ) {
		    _maskStr = st.nextToken();
		    // Keywords are matched case-sensitively, so "edit" leaves the QUERY default in place.
		    if (_maskStr.equals("EDIT")) {
				_mask = ENOVTypeMask.EDIT_MASK;
			} 
		    if (_maskStr.equals("QUERY")) {
				_mask = ENOVTypeMask.QUERY_MASK;
			} 
		    if (_maskStr.equals("READ")) {
				_mask = ENOVTypeMask.READ_MASK;
			} 
		    if (_maskStr.equals("EZQUERY")) {
			_mask = ENOVTypeMask.EZQUERY_MASK;
		    }
		}    
		if ( st.hasMoreTokens() ) {
		    String  validValuesOption = st.nextToken();
		    // the string should be "WithValidValues" to return a list that includes the possible values
		    _needValidValues= (validValuesOption.equals( "WithValidValues"));

			
		}

		// The attribute list is built only after the token, type, mask and flag are all set.
		byte[] result = getAttributeCSV();
		CATXMLRenderer.sendMessage(_dialog, "QueryResults", result);

		CATDocumentManager.getDocumentManager(iDialog).unstack();

        // Destroy the dialog to release its resources
        iDialog.requestDestruction();

		trace.endMethod();
    }


	public ENOVIType getType(String iType, ENOVTypeMask iMask){
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getType()");

		// The token is fetched again from the dialog instead of using the stored _token.
		ENOVIType type = ENOVTypeFactory.getTypeEngine(EV5Logon.getLogonToken(_dialog)).getType(iType, iMask);

    	trace.endMethod();

		return type;
	}

	public byte[] getAttributeCSV(){
        WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getAttributeCSV()");

		long start = System.currentTimeMillis();

		ENOVIType type = getType(_type, _mask);
		String typeAlias = type.getAlias();

		Enumeration iter = type.getAttributes();
		// The header tells whether value lists follow: it is COL then ROW, with AUTHVAL_SEPARATOR
		// appended only when valid values were requested.
		StringBuffer attrList = new StringBuffer(QueryController.COL_SEPARATOR);
		attrList.append(QueryController.ROW_SEPARATOR);


		if (_needValidValues) {
		    attrList.append(ObjectAttributes.AUTHVAL_SEPARATOR);
		}

		StringBuffer attrRow = new StringBuffer("");
		StringBuffer attr    = new StringBuffer("");

		// The second row is the type alias, followed by COL and ROW.
		attrList.append(typeAlias);
		attrList.append(QueryController.COL_SEPARATOR);
		attrList.append(QueryController.ROW_SEPARATOR);

		trace.println("Creating Attribute list for "+typeAlias);

		// All attributes go into one row, and hidden ones are skipped. Each visible attribute adds
		// ID, COL, alias, COL and, when valid values are requested, its value list and COL. Two
		// visible attributes without value lists give id1 C a1 C id2 C a2 C.
		while (iter.hasMoreElements()) {
		    ENOVIAttribute attrib = (ENOVIAttribute)iter.nextElement();
     	    if (attrib.isVisible()){
			    trace.println("\t"+attrib.getID()+"\t\t"+attrib.getAlias());

				attrRow.append( attrib.getID() );
				attrRow.append( QueryController.COL_SEPARATOR );
				attrRow.append( attrib.getAlias() );
				attrRow.append( QueryController.COL_SEPARATOR );
				if (_needValidValues) {
				    trace.println("ATTR name: "+attrib.getName());

				    // Boolean attributes get localized labels; every other type uses the
				    // attribute's own authorized values.
				    if (attrib.getType().equals(ENOVAttributeType.BOOLEAN_TYPE)) {
					trace.println("\n\tThere is a BOOLEAN TYPE\n");

					attrRow.append( getAuthorizedBooleanValues() );
					attrRow.append( QueryController.COL_SEPARATOR );
				    }else  {
					attrRow.append( getAuthorizedValues(attrib) );
					attrRow.append( QueryController.COL_SEPARATOR );
				    }
				}
			}
		}
 
		attrList.append(attrRow);

		// The closing ROW is written even when no attribute is visible, which leaves an empty last
		// row.
		attrList.append(QueryController.ROW_SEPARATOR);

		trace.println("Sending  >"+attrList.toString()+"< to CATIA");

		byte[] bytes = ImmersiveServices.getBytes(attrList);
		trace.endMethod();
		return bytes;
    }

	// returns a string for processing by CATIA containing the authorized values separated by the AUTHVAL_SEPARATOR
	String getAuthorizedBooleanValues()
	{
	    WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getAuthorizedBooleanValues()");

	    String validValues="";
	    // Labels come from the ENOVLabelsCommon catalog in the stored token's locale. Each label
	    // is followed by the separator, giving T sep F sep.
	    StringBuffer strbuf = new StringBuffer("");
			
	    //append the tuple Value True 
	    strbuf.append(VPMNLSUtils.getExternalValue("TRUE","ENOVLabelsCommon", _token.getLocale()));
	    strbuf.append(AUTHVAL_SEPARATOR);

	    //append the tuple Value False
	    strbuf.append(VPMNLSUtils.getExternalValue("FALSE","ENOVLabelsCommon", _token.getLocale()));
	    strbuf.append(AUTHVAL_SEPARATOR);
	    validValues = strbuf.toString();

	    trace.println("Valid BOOLEAN TYPE Values = "+validValues);

	    trace.endMethod();

	    return validValues;

	}
	/**
	 * Joins the attribute's authorized values with a separator after each one, so ["A","B"] gives
	 * A sep B sep. A null array yields "", which leaves the field empty before its COL.
	 */
	String getAuthorizedValues(ENOVIAttribute pAttr)
	{
	    WSTrace trace = WSTraceMgr.startMethod(ClassName, ClassName+"::getAuthorizedValues()");

	    String validValues="";
	    String[] result = pAttr.getAuthorizedValues();

	    if (result != null) {
		StringBuffer strbuf = new StringBuffer("");

		for (int j=0; j< result.length;j++) {
		    strbuf.append(result[j]);
		    trace.println("Authorized Value = "+result[j]);

		    strbuf.append(AUTHVAL_SEPARATOR);
		}
		validValues = strbuf.toString();
		trace.println("Valid Values = "+validValues);
	    }
	    trace.endMethod();

	    return validValues;

	}
    
}
