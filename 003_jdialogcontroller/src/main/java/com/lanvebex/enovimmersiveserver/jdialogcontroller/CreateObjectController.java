/*
 * Creates a server object from a dialog's document, a ';'-separated string whose first token
 * serves as V_ID for DocRevision objects and whose other tokens are name=value pairs. createObject
 * drives every step: it gets a logon token, resolves the web type from the DOMAIN and OBJTYPE
 * pairs, creates an instance, loads the pairs into _attrValueTab and copies matching values into
 * the instance's attributes, then runs the type's create command with the instance as its "object"
 * parameter. The helpers share state through fields (_dialog, _token, _obj, _webTypeName), so they
 * work only after createObject has set them. Either the new object's UUID or an error XML is sent
 * back, and the dialog is then unstacked and destroyed.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebTypeMapper;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVITypeModel;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CreateObjectController
{
    CATDialog                           _dialog                        = null;
    
    private static final String         TRACE_NAME                     = "ImmersiveLCAServer";
    
    /**
     * Default create command name; createObject replaces it with the web type's own create command
     * before the client command is built.
     */
    public String _serverCommandName                  = "CreateDocRevisionCmd";
    
    private static final String         EV5_LOGON_CMD                  = "EV5Logon";
    
    private static final String         THIS_CMD                       = "CreateObject";
    
    private static final String         DELIMITER = ";";
    
    private CATMessageCatalog      _msgCatalog;
    
    protected CATSession                _session                 = null;
    
    private Locale                 locale                = null;
    
    private int                  endOfDesc;

    ENOVILogonToken                _token                   = null;
    
    ENOVIDataObject _obj = null;
    
    ENOVWebType _webType = null;
    
    String _webTypeName = null; 
    
    /**
     * Maps attribute name to value and is filled by fillAttrHashTable; its values are never null,
     * since an entry without '=' maps to the empty string.
     */
    Hashtable _attrValueTab = null;
    
    public CreateObjectController() {
    	_attrValueTab = new Hashtable();
    }
    

    /**
     * The order matters: the token is needed by the type engine and the command, and the instance
     * must exist before fillAttrHashTable and updateObject copy values into it. Any exception is
     * printed and answered with the catalog's CreateObjectError, and the dialog exits.
     */
    public void createObject(CATDialog theDlg, CATNotification theNotif, Object theuserData) {
        WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.createObject(CATDialog, CATNotification, Object)");
        try {

            //my application must have a logon token to execute a command
            _dialog = theDlg;
            
            //Get server session
            _session = _dialog.getSession();

            // Authorizing
            _token = authorize();

            // create web type
            ENOVITypeModel typeModel = ENOVTypeFactory.getTypeEngine(_token);
            // Both names come from the document via getName, e.g. "u1;DOMAIN=D1;OBJTYPE=Doc"
            // yields "D1" and "Doc".
            _webTypeName = ENOVWebTypeMapper.getWebTypeName(getName("DOMAIN"), getName("OBJTYPE"), _token);
            _webType = ENOVWebType.getWebType(_webTypeName);

            _obj = typeModel.createInstance(_webTypeName);
            _serverCommandName = _webType.getCreateCommand();
           
            // Fill Hash table with attributes
            fillAttrHashTable(_dialog);
            
            // Update object with parameters
            updateObject(_attrValueTab);
            
            //Message Catalog
            locale = Locale.getDefault();
		    // The catalog is built only here, after the object is filled, and is read only on the
		    // failure branch below.
		    _msgCatalog = new CATMessageCatalog(_dialog.getSession().getEnv(), locale.getLanguage());
            
            //Create a client Command
            ENOVIClientCommand aCmd = ENOVCommandFactory.createClientCommand(_serverCommandName, _token);
           
            //Set parameters
            setCommandParameters(aCmd);
           
            //execute the command
            boolean commandStatus = aCmd.execute();

            if (!commandStatus) {
                aTrace.println("Command failed!");
                
                // Send message back to client
                String message = ImmersiveServices.processResultsForError(commandStatus, aCmd);
                
                // An empty message from processResultsForError falls back to the catalog's
                // CreateFailed text wrapped as error XML.
                if (message.equals("")) {
                	String[] params = { _msgCatalog.get(TRACE_NAME, "CreateObjectError.CreateFailed") };
                    message = ImmersiveServices.getErrorMessageXML(params);
                }
                aTrace.println("createObjectController:createObject   message=" + message);
                CATXMLRenderer.sendMessage(theDlg, "CreateObjectError", ImmersiveServices.getBytes(message));
                
            } else {
                //result string (OK for now)
                ENOVIDataObject aObj = aCmd.getObjectResult("object");
                // The UUID of the object that the command returns under "object" is the whole
                // success payload.
                String result = aObj.getObjectUUID();
                aTrace.println("result = " + result);
                
                // Create Object was successful.
                CATXMLRenderer.sendMessage(theDlg, "CreateObjectCommand", ImmersiveServices.getBytes(result));
            }
            // Both result branches end here, so the dialog is unstacked and destroyed whether or
            // not the command succeeded.
            exit();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A fresh catalog is built because the exception may come before _msgCatalog is
            // assigned.
            String[] params = { new CATMessageCatalog(theDlg.getSession().getEnv(), Locale.getDefault().getLanguage()).get(TRACE_NAME, "CreateObjectError.CreateFailed") };
            CATXMLRenderer.sendMessage(theDlg, "CreateObjectError", ImmersiveServices.getBytes(ImmersiveServices.getErrorMessageXML(params)));
            exit();
        } finally {
            aTrace.endMethod();
        }
    }
    
    /**
     * Any exception is printed and not rethrown, so createObject goes on to execute the command.
     */
    private void setCommandParameters(ENOVIClientCommand theCmd) {
        WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.setCommandParameters(ENOVICommand, CATDialog)");
        try {
        	
        	// Only the DocRevision type gets V_ID, set as an ad hoc attribute from the document's
        	// first token, plus an empty V_type parameter.
        	if ("DocRevision".equals(_webTypeName)) {
        		_obj.setAdHocAttrValue("V_ID", getVID(_dialog));
                theCmd.setParameter("V_type", "");
        	}
        	theCmd.setParameter("object", _obj, false);
        	
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            aTrace.endMethod();
        }
    }
    
    /**
     * Returns the value of the first token that starts with the given prefix, so "OBJTYPE" also
     * matches "OBJTYPE2=x", and a value containing '=' is cut at its next '='. A matching token
     * without '=' makes aTokenArray[1] throw; that is caught and leaves retval as the whole token.
     * Any exception is printed and not rethrown.
     */
    private String getName(String name) {
        String retval = "";
        
        try {
            StringTokenizer st = new StringTokenizer(CATDocumentManager.getDocument(_dialog) , DELIMITER);
            // When no token matches, the last token read is returned.
            while (st.hasMoreTokens()) {
                String aToken = st.nextToken();
                retval = aToken;
                if (aToken.length() > 0) {
                    if (aToken.startsWith(name)) {
                        String[] aTokenArray = (aToken.split("="));
                        retval = aTokenArray[1];
                        break;
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

        }
        return retval;
    }

    /**
     * Returns null when no token is found, and in that case pushes the logon command on the
     * document manager's stack together with this command's name. Exceptions are printed and also
     * yield null.
     */
    private ENOVILogonToken authorize() {
        WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.authorize(CATDialog)");
        ENOVILogonToken aToken = null;
        try {
            aToken = EV5Logon.getLogonToken(_dialog);
            
            if (aToken == null)
            {
                aTrace.println("While authorizing could not find valid security token. Will be redirected to logon.");
                CATDocumentManager aManager = CATDocumentManager.getDocumentManager(_dialog);
                aManager.stack(EV5_LOGON_CMD, THIS_CMD);
                } 
            } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            aTrace.endMethod();
        }
        return aToken;
    }
    
    /**
     * Pops the dialog's document off the manager's stack and then requests the dialog's
     * destruction; createObject calls it on both result branches and in its exception handler.
     */
    private void exit() {
        WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.exit(CATDialog)");
        //exit by unstacking and destroying the dialog.
        CATDocumentManager aManager = CATDocumentManager.getDocumentManager(_dialog);
        aManager.unstack();
        _dialog.requestDestruction();
        aTrace.endMethod();
    }
    
    /**
     * Returns the document's first ';'-separated token; a document with no tokens raises
     * IllegalArgumentException in place of NoSuchElementException.
     */
    private String getVID(CATDialog theDlg) {
        String uuid = null;
        StringTokenizer st = new StringTokenizer(CATDocumentManager.getDocument(theDlg) , DELIMITER);
        try {
            uuid = st.nextToken();
            if (uuid.length() > 0) {
            } else {
                throw new IllegalArgumentException();
            }
        } catch(NoSuchElementException nse) {
            throw new IllegalArgumentException();
        }
        return uuid;
    }
    
    /**
     * Stores each token of the document as a name and a value split at '='. For
     * "u1;Title=Pump;Note" the table gets u1 -> "", Title -> "Pump" and Note -> "", and the DOMAIN
     * and OBJTYPE pairs are stored as well. A repeated name keeps its last value.
     */
    private void fillAttrHashTable(CATDialog theDlg) {
        WSTrace aTrace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.authorize(CATDialog)");
        StringTokenizer st = null;
        String[] tokenArray = new String[2];
        tokenArray[0] = "";
        tokenArray[1] = "";
        String[] tokenValueArray = new String[2];
        try {
            st = new StringTokenizer(CATDocumentManager.getDocument(_dialog) , DELIMITER);
            

            while (st.hasMoreTokens()) {
                String aToken = st.nextToken();
                if (aToken.length() > 0) 
                {
                	tokenValueArray = aToken.split("=");
                	// A token starting with '=' has no usable name and throws; the catch ends the
                	// loop and keeps the entries already stored.
                	if(tokenValueArray[0].length() > 0) {
                		if(tokenValueArray[0] != null){
                			tokenArray[0] = tokenValueArray[0]; // Attribute name. 
                		}
                		if(tokenValueArray.length != 1) {
                			tokenArray[1] = tokenValueArray[1]; // Attribute value.
                		}
                		else {
                			tokenArray[1] = "";
                		}
                		// tokenArray is reused, but put stores the current strings, so earlier
                		// entries are not changed.
                		_attrValueTab.put(tokenArray[0], tokenArray[1]);
                	} else {
                		throw new IllegalArgumentException();
                	}
                } 
                else 
                {
                	throw new IllegalArgumentException();
                }
            }
        }catch (Exception ex) {
        	ex.printStackTrace();
        } finally {
        	aTrace.endMethod();
        }
    }
    
    
    
    /**
     * For each attribute of the object, the value is looked up by its ID. An ID with no entry
     * passes null. DATE_TYPE values are seconds and are scaled to milliseconds: "1000000000"
     * becomes new Date(1000000000000L). A missing or non-numeric date is rejected like any value
     * that cannot be set, and the loop goes on.
     */
    private void updateObject(Hashtable theAttrValueTab) {

        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "CreateObjectController.updateObject(HashTable)");

        try {

        	
        	boolean isStatusOK = false;
        	Enumeration attributes = _obj.getAttributes();
        	
        	// Only the object's own attributes are visited, so table entries whose names match no
        	// attribute ID are ignored.
        	for (int i = 0; attributes.hasMoreElements() == true; i++) {
        		
        		ENOVIAttribute attr = (ENOVIAttribute) attributes.nextElement();
				String name = attr.getID();
				String value = (String)theAttrValueTab.get(name);
				
				if(attr.getType() == ENOVAttributeType.DATE_TYPE){
				       try {
			           long val = Long.parseLong(value); 
			           Date myDate = new Date(val * 1000L);
			           isStatusOK = _obj.setAttrValue( name, myDate); 
				       } catch (NumberFormatException nfe) {
				           isStatusOK = false;
				       }
			    } else {
		           isStatusOK = _obj.setAttrValue(name, value);
			    }
				
				// isStatusOK holds only the current attribute's result; it is logged and does not
				// stop the loop.
				if (isStatusOK) {
					trace.println("XYZ BUGBUG OK: Setting of " + name + " = " + value);
				} else {
					trace.println("XYZ BUGBUG KO: Setting of " + name + " = " + value);
				}
        	}
        } catch (Exception ex) {
        	// An exception other than NumberFormatException, for instance from setAttrValue, ends
        	// the loop here and leaves the remaining attributes unset.
        	ex.printStackTrace();
        } finally {
        	trace.endMethod();
        }
    }// end update Object function.

}
