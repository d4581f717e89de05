/*
 * Builds object metadata for a dialog and replies to it in one pass when the dialog is created.
 * onCreate first needs a logon token. It then reads masks from the dialog document and maps each
 * catalogued web type to a real type name and a modeler name, filling parallel field arrays as a
 * side effect. Those arrays and the masks become parameters of a GetObjectMetaData client command.
 * Translate replaces the delimited aliases in the command's string result with localized labels,
 * and the text is sent to the dialog as bytes before the dialog is unstacked and destroyed.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebTypeMapper;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class GetObjectMetaDataController extends ControllerBase {

	private CATMessageCatalog _nlsCatalog;
	/**
	 * Created only when the OrderedCATNls environment value is non-empty, and read only when
	 * OrderCATNls is true, so onCreate sets both together.
	 */
	private CATMessageCatalog_sort _nlsCatalog_sort;
	private CATDialog _dialog;
	private ENOVILogonToken _token;
	private ENOVIDataObject _dataObj;
	/**
	 * Filled by the object lookups with the same indexes as their returned type names and as
	 * webTypesStr (public list) or webTypesPrivStr (private list).
	 */
	private String[] domains;
	private String[] privDomains;
	private Locale locale;
	private String[] webTypesStr;
	private String[] webTypesPrivStr;
	/**
	 * Single-character marker that opens and closes each alias in the command result; Translate
	 * expects these markers in pairs.
	 */
	private static final String TRANS_DELIMITER = String
			.valueOf((char) (0x18));
	/**
	 * Selects the ordered catalog path in getPublicEnovObjectsFromWebObjects; stays false when the
	 * environment lookup fails or yields an empty value.
	 */
	private boolean OrderCATNls = false;
	
	// -------------------------------------------------------------------------

	public void onCreate(CATDialog p_dlg, CATNotification p_nfy, Object p_var) {
		WSTrace trc = WSTraceMgr.startMethod(ClassName, ClassName
				+ "::onCreate()");
		trc.println("GetObjectMetaDataController::onCreate()");
		_dialog = p_dlg;

		// Without a token no command can be built, so the logon document is activated and the
		// method returns without calling cleanup.
		_token = EV5Logon.getLogonToken( _dialog );
		if (_token == null) {
			trc.println("No logon token - returning no data.");
			CATDocumentManager.getDocumentManager(p_dlg).activate(
					"EV5Logon", "");
			trc.endMethod();
			return;
		}
		
		// The default locale sets the catalog language and is also used for the label lookups in
		// Translate.
		locale = Locale.getDefault();
		_nlsCatalog = new CATMessageCatalog(p_dlg.getSession().getEnv(),
				locale.getLanguage());

		try {
		     // The browser services class is reached by reflection: its static get() returns an
		     // instance whose getenv(String) is read for OrderedCATNls. Any exception here is
		     // printed and ignored, which leaves the unordered catalog path in use.
		     Class classtype = Class.forName("com.lanvebex.catweb.tools.browser.BrowserServices");
		    // Get the method for getting BrowserServices, then the instance of that object
		     Method mtd = classtype.getMethod("get");
		     Object obj = mtd.invoke( null );
		     // Get the method for getting the environment strings, then the environment string
			 Class ctype = obj.getClass();
			 // stringClass is resolved once and kept in the static field, so later calls reuse the
			 // cached Class.
			 Method mtd2 = ctype.getMethod("getenv", (stringClass==null) ? (stringClass = classForName("java.lang.String")) : stringClass);
			 String orderedNls = (String) mtd2.invoke(obj, "OrderedCATNls" );
			 
			 if( orderedNls != null && orderedNls.length() > 0 )
			 {
				 OrderCATNls = true;
					_nlsCatalog_sort = new CATMessageCatalog_sort(p_dlg.getSession().getEnv(),
							locale.getLanguage());

			 }
		} catch (Exception ee) {ee.printStackTrace();}
		
		// These calls must come before the parameters are set, because the two object lookups
		// assign domains, webTypesStr, privDomains and webTypesPrivStr. A lookup that returns null
		// for an undefined web type does not assign its field arrays.
		String[] masks = getMasks( p_dlg );
		String[] enovobj = getPublicEnovObjectsFromWebObjects();
		String[] enovprivobj = getPrivEnovObjectsFromWebObjects();
		String tmp = "";

		ENOVIClientCommand server = ENOVCommandFactory.createClientCommand(
				"GetObjectMetaData", _token);
		server.setParameter("masks", masks);
		server.setParameter("enovObjs", enovobj);
		server.setParameter("domains", domains);
		server.setParameter("enovPrivObjs", enovprivobj);
		server.setParameter("privDomains", privDomains);
		server.setParameter("webTypes", webTypesStr);
		server.setParameter("webTypesPriv", webTypesPrivStr);
		server.setParameter("result", tmp);

		// On failure the result stays empty, so Translate returns an empty string and the dialog
		// still receives a message.
		boolean success = server.execute();
		String result = "";
		if (!success) {
			trc.println("GetObjectMetaData was not Successful");
		} else {
			result = server.getStringResult("result");
			trc.println("GetObjectMetaData was Successful");
			trc.println("Result = " + result);
		}
		trc.println("*************************************");
		trc.println("*************************************");
		trc.println("*************************************");
		trc.println("*************************************");

		// translate markup to locale

		String Tranresult = Translate(result);
		trc.println("TranResult = " + Tranresult);

		// Reached on both the success and the failure path, so the dialog gets a reply either way.
		CATXMLRenderer.sendMessage(p_dlg, "GetObjectMetaData", 
				ImmersiveServices.getBytes(Tranresult) );

		// Unstacks and requests destruction of the dialog; _dialog must not be used afterwards.
		cleanup();
		trc.endMethod();
	}
	
	// -------------------------------------------------------------------------

	public String[] getMasks(CATDialog p_dlg) {

		WSTrace trc = WSTraceMgr.startMethod(ClassName, ClassName
				+ "::getSettings()");
		Vector masks = new Vector<String>();

		// The dialog document is a semicolon-separated mask list; for example, "READ;EDIT" gives
		// {"READ","EDIT"}. StringTokenizer drops empty tokens between consecutive separators.
		String maskList = CATDocumentManager.getDocument(p_dlg);

		StringTokenizer tk = new StringTokenizer(maskList, ";");
		while (tk.hasMoreTokens()) {
			masks.addElement(tk.nextToken());
		}
		String[] tmsk;

		if (masks.size() > 0) {
			tmsk = new String[masks.size()];
			for (int c = 0; c < masks.size(); c++) {
				tmsk[c] = (String) masks.elementAt(c);
			}
		} else {
			// If there are no tokens, for example because the document is empty, the five default
			// masks are used.
			tmsk = new String[5];
			tmsk[0] = "EDIT";
			tmsk[1] = "READ";
			tmsk[2] = "QUERY";
			tmsk[3] = "EZQUERY";
			tmsk[4] = "CREATE";
		}
		trc.endMethod();
		return tmsk;
	}

	// -------------------------------------------------------------------------

	public String[] getPrivEnovObjectsFromWebObjects() {

		WSTrace trc = WSTraceMgr.startMethod(ClassName, ClassName
				+ "::getPrivEnovObjectsFromWebObjects()");

		// Each key of QueryObjectsPrivate is a web type, and its value becomes the matching
		// webTypesPrivStr entry. Properties enumeration has no defined order, so the array order
		// does not follow the catalog file.
		Properties catProps = _nlsCatalog.getCatalog("QueryObjectsPrivate");
		Enumeration enumProps = catProps.propertyNames();
		Vector mname = new Vector();
		Vector vResults = new Vector();
		Vector webTypes = new Vector();

		String webType = "";

		while (enumProps.hasMoreElements()) {
			webType = (String) enumProps.nextElement();
			String modelerType = catProps.getProperty(webType);

			// domain and modelerName come from the same mapper call; modelerName is used only for
			// the null check.
			String domain = ENOVWebTypeMapper.getModelerName(webType, _token);
			trc.println("private domain " + domain);

			String modelerName = ENOVWebTypeMapper.getModelerName(webType,
					_token);
			trc.println("modelerName = [" + modelerName + "]");
			String typeName = ENOVWebTypeMapper.getRealTypeName(webType, _token);
			trc.println("typeName = [" + typeName + "]");
			// A single unmapped web type aborts the whole list: the method returns null and does
			// not reassign the private arrays.
			if ((modelerName == null) || (typeName == null)) {
				trc.printError("Undefined web type: " + webType);
				trc.endMethod();
				return null;
			}
			trc.println("\t" + webType + " = " + typeName);
			vResults.addElement(typeName);
			mname.addElement(domain);
			webTypes.addElement(modelerType);
		}

		// Deploy Vectors in array Strings
		String[] tres = new String[vResults.size()];
		// Entry c of the result, privDomains and webTypesPrivStr all describe the same web type.
		privDomains = new String[vResults.size()];
		webTypesPrivStr = new String[vResults.size()];
		for (int c = 0; c < vResults.size(); c++) {
			tres[c] = (String) vResults.elementAt(c);
			privDomains[c] = (String) mname.elementAt(c);
			webTypesPrivStr[c] = (String) webTypes.elementAt(c);
		}
		trc.endMethod();
		return tres;
	}	
	
	// -------------------------------------------------------------------------

	public String[] getPublicEnovObjectsFromWebObjects() {
		WSTrace trc = WSTraceMgr.startMethod(ClassName, ClassName
				+ "::getPublicEnovObjectsFromWebObjects()");

		Vector vResults = new Vector();
		Vector mname = new Vector();
		Vector webTypes = new Vector();

		String webType = "";

		// The LinkedHashMap keeps the catalog's entry order, so the arrays sent to the server
		// follow that order. The else branch uses whatever order the Properties enumeration gives.
		if (true == OrderCATNls) {
			// Keep the entry order of the sorted catalog
			System.out.println("OrderCATNls true");
			LinkedHashMap sortedHashMapObjects = _nlsCatalog_sort
					.getHashMap("QueryObjects");

			Set keys = sortedHashMapObjects.keySet();

			for (Iterator i = keys.iterator(); i.hasNext();) {

				webType = (String) i.next();
				String webType2 = (String) sortedHashMapObjects.get(webType);

				String domain = ENOVWebTypeMapper.getModelerName(webType,
						_token);
				trc.println("domain " + domain);

				String modelerName = ENOVWebTypeMapper.getModelerName(webType,
						_token);
				trc.println("modelerName = [" + modelerName + "]");

				String typeName = ENOVWebTypeMapper.getRealTypeName(webType,
						_token);
				trc.println("typeName = [" + typeName + "]");

				System.out.println(typeName);

				// As in the private list, one unmapped type makes the method return null without
				// assigning domains or webTypesStr.
				if ((modelerName == null) || (typeName == null)) {
					trc.printError("Undefined web type: " + webType);
					trc.endMethod();
					return null;
				}
				trc.println("\t" + webType + " = " + typeName);
				vResults.addElement(typeName);
				mname.addElement(domain);
				webTypes.addElement(webType2);
			}

		} else {
			// Unordered catalog properties
			Properties catProps = _nlsCatalog.getCatalog("QueryObjects");
			Enumeration enumProps = catProps.propertyNames();
			trc.println("Loading Properties file....");

			while (enumProps.hasMoreElements()) {
				webType = (String) enumProps.nextElement();
				System.out.println(webType);
				String webType2 = catProps.getProperty(webType);
				System.out.println(webType2);

				String domain = ENOVWebTypeMapper.getModelerName(webType,
						_token);
				trc.println("domain " + domain);
				System.out.println(domain);

				String modelerName = ENOVWebTypeMapper.getModelerName(webType,
						_token);
				trc.println("modelerName = [" + modelerName + "]");
				System.out.println(modelerName);

				String typeName = ENOVWebTypeMapper.getRealTypeName(webType,
						_token);
				trc.println("typeName = [" + typeName + "]");

				if ((modelerName == null) || (typeName == null)) {
					trc.printError("Undefined web type: " + webType);
					trc.endMethod();
					return null;
				}
				trc.println("\t" + webType + " = " + typeName);

				vResults.addElement(typeName);
				mname.addElement(domain);
				webTypes.addElement(webType2);
			}
		}

		// Deploy Vectors in array Strings
		String[] tres = new String[vResults.size()];
		domains = new String[vResults.size()];
		webTypesStr = new String[vResults.size()];
		for (int c = 0; c < vResults.size(); c++) {
			tres[c] = (String) vResults.elementAt(c);
			domains[c] = (String) mname.elementAt(c);
			webTypesStr[c] = (String) webTypes.elementAt(c);
		}
		trc.endMethod();
		return tres;
	}

	// -------------------------------------------------------------------------

	public String Translate(String textToBeTranslated) {

		WSTrace trc = WSTraceMgr.startMethod(ClassName, ClassName
				+ "::Translate()");
		// Copies the text and replaces each span between a pair of delimiters with a label. Text
		// outside the pairs is kept, and the delimiters themselves are dropped.
		StringBuffer stringBuffer = new StringBuffer();

		boolean done = false;
		int ii = 0;
		while (!done) {
			int start = textToBeTranslated.indexOf(TRANS_DELIMITER, ii);
			if (start == -1) {
				stringBuffer.append(textToBeTranslated.substring(ii,
						textToBeTranslated.length()));
				done = true;
			} else {
				// If a closing delimiter is missing, end is -1 and the substring below throws
				// StringIndexOutOfBoundsException.
				int end = textToBeTranslated.indexOf(TRANS_DELIMITER,
						start + 1);
				stringBuffer.append(textToBeTranslated.substring(ii, start));
				String _alias = textToBeTranslated.substring(start + 1,
						end);
				String _translation = null;
				// Holds the text written when no lookup succeeds. It is the whole alias unless the
				// first bundle lookup fails; then it is the part after the first dot (A.B gives B)
				// or after the second dot (A.B.C gives C).
				String _originalAlias = _alias;
				// For alias A.B.C the lookups run in this order: key B.C in bundle A, key C in
				// bundle A, key C in ENOVLabelsCommon, then A.B.C in ENOVLabelsCommon. The first
				// non-null result is used.
				int dot = _alias.indexOf(".");
				// Alias carries a bundle prefix
				if (dot != -1) {
					trc.println("_alias.substring( dot+1 ) = "
							+ _alias.substring(dot + 1));
					trc.println("_alias.substring( 0, dot ) = "
							+ _alias.substring(0, dot));

					_translation = VPMNLSUtils.getExternalValue(
							_alias.substring(dot + 1), _alias.substring(0,
									dot), locale);

					if (_translation == null) {
						String _alias2 = _alias.substring(dot + 1);
						int dot2 = _alias2.indexOf(".");

						if (dot2 != -1) {
							trc.println("_alias2.substring( dot2+1 ) = "
									+ _alias2.substring(dot2 + 1));
							trc.println("_alias.substring( 0, dot ) = "
									+ _alias.substring(0, dot));

							_originalAlias = _alias2.substring(dot2 + 1);
							_translation = VPMNLSUtils.getExternalValue(
									_alias2.substring(dot2 + 1),
									_alias.substring(0, dot), locale);
							if (_translation == null) { // Second attempt

								_translation = VPMNLSUtils.getExternalValue(
										_alias2.substring(dot2 + 1),
										"ENOVLabelsCommon", locale);
							}
						} else {
							_originalAlias = _alias2;
						}
					}
				}

				// Fall back to the common labels bundle

				if (_translation == null) {
					_translation = VPMNLSUtils.getExternalValue(_alias,
							"ENOVLabelsCommon", locale);
				}

				if (_translation != null) {
					_alias = _translation;
				}

				if (_translation != null) {
					ii = start + _translation.length();
					trc.println("Translation1 = " + _alias);
					stringBuffer.append(_alias);
					// Scanning resumes just past the closing delimiter.
					ii = end + 1;
				} else {
					ii = start + _alias.length();
					trc.println("Translation2 = " + _originalAlias);
					stringBuffer.append(_originalAlias);
					ii = end + 1;
				}
			}
		}
		trc.endMethod();

		return stringBuffer.toString();
	}
	
	// -------------------------------------------------------------------------

	public void cleanup() {
		CATDocumentManager.getDocumentManager(_dialog).unstack();
		_dialog.requestDestruction();
	}

	// -------------------------------------------------------------------------

	static Class stringClass;

	static Class classForName(java.lang.String name) {
		try {
			// Turns the checked ClassNotFoundException into NoClassDefFoundError, which is an
			// Error, so it is not caught by the catch (Exception) block in onCreate.
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	// -------------------------------------------------------------------------
}
