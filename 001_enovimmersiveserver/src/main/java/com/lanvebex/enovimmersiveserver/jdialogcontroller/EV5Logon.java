/*
 * Drives a web-dialog logon to an ENOVIA server. onCreate parses a "name=value;" argument string,
 * then takes one of three paths: it logs the user on in one step, runs one of two logon steps, or
 * fills the host and role widgets for manual entry. Authentication stores an ENOVILogonToken both
 * in the field _token and in the CATSession property "EV5.LogonToken", and every later step (role,
 * project, notification) reads it back through tokenExists. The _applyRoleMode flag splits the
 * flow: it is false while the user still has to authenticate, and true once a token exists or a
 * role/project list has been sent, which routes onOK to onRole. Success ends in postLogonSetup,
 * which closes this dialog and either stacks a redirect dialog or sends connection details back to
 * the client; a keep-alive close callback invalidates the token.
 */
package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveCloseCB;
import com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveServer;
import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATFrame;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.GC;
import com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer;
import com.lanvebex.catjsystem.CATMessageCatalog;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catweb.base.catlet.model.LoadBalancingBox;
import com.lanvebex.catweb.base.util.CorbaConnectionHandler;
import com.lanvebex.enovimmersiveserver.jdialogutil.ImmersiveServices;
import com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVAuthenticationFactory;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAuthentication;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISettings;
import com.lanvebex.enovwebsrvr.ews0infra.utils.LCACATSessionWrapper;
import com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace;
import com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.DispatcherUtils;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;
import com.lanvebex.vpm.infrastructure.EnoviaServerTokenProvider;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Controller for EV5Logon.
 */
public class EV5Logon 
{
    /**
     * Name under which each method here opens its WSTrace, and also the catalog group from which
     * every localized logon error message is read.
     */
    private static final String TRACE_NAME = "ImmersiveLCAServer";
    public CATFrame _mainFrame;
    public CATTextField _login;
    public CATTextField _password;
    public CATLabel _roleLabel;
    /**
     * Role choices; initFromArg and initRoleList dereference it without a null check, so it must
     * already be set when onCreate runs.
     */
    public CATComboBox _roles;
    public CATLabel _hostLabel;
    /**
     * May be replaced by initFromArg with a new combo locked to the single host from the argument;
     * initHostList creates one only when it is still null.
     */
    public CATComboBox _hosts;
    private CATDialog _dialog;
    private CATSession _session;
    /**
     * Cached logon token. It stays null until authenticateUser succeeds or tokenExists finds one
     * in the session. onRole resets it on a failed first role choice, and the keep-alive close
     * callback resets it too.
     */
    private ENOVILogonToken _token;
    /**
     * Dialog id from the "Redirect" argument; when it is non-empty, postLogonSetup stacks that
     * dialog instead of notifying the client, and onOK carries it into the restacked argument.
     */
    private String _iDialogRedirect;
    /**
     * Value of the "Document" argument, handed to the redirect dialog when it is stacked and kept
     * across a restack by onOK.
     */
    private String _iDialogDocument;
    /**
     * Set by the "MultiUser" argument; it makes notifyCATIA add the encrypted password and the hex
     * session token to its reply.
     */
    private boolean _multiuserMode = false;
    /**
     * Set in this class only by the one-step branch of onCreate.
     */
    public boolean _ODTMode = false;
    /**
     * True once a token exists or getRolesAndProjects has sent the lists. It sends onOK to onRole,
     * lets initRoleList query the user's roles, and tells onCreate to unstack the dialog after a
     * logon step.
     */
    private boolean _applyRoleMode = false;
    private CATMessageCatalog _msgCatalog;
    /**
     * The real password, from the "Password" argument or read from the field in onOK; when it
     * comes from the argument, the password field only shows stars.
     */
    private String _thePassword;
    private String _theLogin;
    private Locale locale;
    /**
     * Filled as a side effect of getUserRoles by the authentication engine, then serialized by
     * getRolesAndProjects.
     */
    Vector _projectVector = new Vector(10);
    /**
     * Project from the "Project" argument; while it is null, onCreate skips both the one-step
     * branch and the role/project branch.
     */
    String _project;
    /**
     * Outer and inner tags of the error reply that getErrorMessageXML builds.
     */
    private static final String BEGIN_ERROR_TAG = "<ERROR>";
    private static final String END_ERROR_TAG = "</ERROR>";
    private static final String BEGIN_MESSAGE_TAG = "<MSG>";
    private static final String END_MESSAGE_TAG = "</MSG>";

    /**
     * <p>
     * Called when the dialog is created. Either performs the logon steps given in the document,
     * or sets the content of the widgets.
     * 
     * @param dialog
     *            may be used to retrieve the session when an error message is sent to the end user using the
     *            CATDocumentManager.
     * @param iNotification
     *            unused.
     * @param iDialogAgent
     *            unused.
     * 
     */
    public void onCreate(CATDialog dialog, CATNotification iNotification, Object iDialogAgent) 
    {
        WSTrace wsMethodTrace = WSTraceMgr.startMethod(TRACE_NAME,
                "EV5Logon::onCreate()");
        // Registered on every creation; the callback is an inner class, so its close clears the
        // token held by this very instance.
        KeepAliveServer.registerCloseCB(new EV5KeepAliveCloseCB());
        try
        {
            System.out.println("IN: onCreate()");
            _dialog = dialog;
            _session = _dialog.getSession();
            
            getLogonToken(_dialog);
            locale = Locale.getDefault();
            _msgCatalog = new CATMessageCatalog(_session.getEnv(), 
                                                locale.getLanguage());
            // tokenExists also caches a session token in _token. A logon done earlier in the same
            // session therefore starts in role mode, and every branch below that needs
            // !_applyRoleMode is skipped.
            _applyRoleMode = tokenExists();
            
            // Widgets and fields are set from the argument before the branch is chosen, e.g.
            // "Logon=bob;Password=pw;Host=srv:1234" fills the login, the password and a locked
            // host.
            String arg = CATDocumentManager.getDocument(dialog);
            if(arg!=null && arg.length()>0) 
            {
                initFromArg(arg);
            }
            
            // One-step branch: it needs a login, a password (before this point _thePassword is set
            // only by initFromArg), a host, a role and a project. For example
            // "Logon=bob;Password=pw;Host=srv:1234;Role=R;Project=P" lands here.
            if(!_applyRoleMode &&
               (_login.getText().length() > 0) &&
               (_thePassword != null) &&
               (_thePassword.length() > 0) &&
               (_hosts.getSelection() != null) &&
               ((_roles.getSelection() != null) && _project != null)) 
            {
                System.out.println("Attempting 1 step login...");
                _ODTMode = true;
                odtInit(dialog);
                // odtInit has closed the dialog itself unless it sent the roles and projects
                if(_applyRoleMode)
                {
                    CATDocumentManager docManager = CATDocumentManager.getDocumentManager(dialog);
                    docManager.unstack();    
                    dialog.requestDestruction();
                }
            }
            else if(!_applyRoleMode &&
                    (_login.getText().length() > 0) &&
                    (_thePassword != null) &&
                    (_thePassword.length() > 0) &&
                    (_hosts.getSelection() != null)) 
            {
                System.out.println("Performing Authentication Step...");
                step1Authenticate(dialog);
                // a failed authentication has already closed the dialog
                if(_applyRoleMode)
                {
                    CATDocumentManager docManager = CATDocumentManager.getDocumentManager(dialog);
                    docManager.unstack();    
                    dialog.requestDestruction();
                }
            }
            else if(_applyRoleMode && 
                    _roles.getSelection() != null &&
                    _project != null &&
                    _project.length()>0) 
            {
                System.out.println("Performing Set Role/Project Step...");
                step2RoleAndProject(dialog);
                CATDocumentManager docManager = CATDocumentManager.getDocumentManager(dialog);
                docManager.unstack();    
                dialog.requestDestruction();
            }
            else 
            {
                // Manual entry: fill the lists and wait for onOK or onCancel.
                initHostList();
                initRoleList();
                if(_applyRoleMode) 
                {
                    // Already logged on: login, password and host are locked to the token's server
                    // so only a role can be chosen; e.g. host "srv" with port 1234 selects
                    // "srv:1234".
                    String hostPort = _token.getServerHost() + ":" + _token.getServerPort();
                    _login.setEnable(false);
                    _password.setText("**********");
                    _password.setPassword(false);
                    _password.setEnable(false);
                    _hosts.setSelection( hostPort );
                    _hosts.setEnable(false);
                }
            }
        }
        finally
        {
            // Closing the trace in finally ends it on a normal return and on an exception alike.
            wsMethodTrace.endMethod();
        }
    }

    /**
     * Does the logic of parsing the argument passed in the url.
     * @param iArg a String containing tagged data
     */
    private void initFromArg(String iArg)
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::initFromArg");
        try
        {
            // Both '=' and ';' are delimiters, and runs of them collapse, so
            // "Logon=bob=;Password=pw" yields Logon, bob, Password, pw, which are read two at a
            // time as name and value.
            StringTokenizer tokened = new StringTokenizer(iArg,"=;");    
            while (tokened.hasMoreTokens()) 
            {
                System.out.println("Processing token...");
                String name = tokened.nextToken();
                // A trailing name with no value gets "". Because empty fields vanish,
                // "Logon=;Host=x" pairs Logon with "Host" and leaves "x" as a name with no value.
                // Unknown names are ignored.
                String value = tokened.hasMoreTokens()?tokened.nextToken():"";            
                if (name.equals("Redirect")) 
                {
                    //this is the id for the requested startup dialog
                    _iDialogRedirect = value;
                    System.out.println("Dialog to 'callback': " + _iDialogRedirect);
                }
                else if (name.equals("Document")) 
                {
                    //this is the id for the part or product etc to view
                    _iDialogDocument = value;
                    System.out.println("Document in URL: " + _iDialogDocument);
                }
                else if(name.equals("Host")) 
                {
                    //we found a host in the url
                    System.out.println("Host found in URL: " + value);
                    // Replaces any existing host combo with one holding only this host, selected
                    // and disabled. Since _hosts is then non-null, initHostList keeps this
                    // instance.
                    _hosts = new CATComboBox(_mainFrame,"HostCombo");
                    _mainFrame.setConstraints(_hosts,new GC(1,3,1,1,1,1));
                    _hosts.addItem(value);
                    _hosts.setSelection(value);
                    _hosts.setEnable(false);
                }
                else if(name.equals("Role")) 
                {
                    //found a role in the url
                    System.out.println("Role found in URL: " + value);
                    // Adding, selecting and locking the role makes initRoleList see a non-empty
                    // list and skip its own lookup.
                    _roles.addItem(value);
                    _roles.setSelection(value);
                    _roles.setEnable(false);
                }
                else if(name.equals("Project")) 
                {
                    //found a project in the url
                    System.out.println("Project found in URL: " + 
                                        value);
                    _project = value;
                }
                else if(name.equals("Logon")) 
                {
                    //found a logon in the url
                    System.out.println("Logon found in URL: " + value);
                    _login.setText(value);
                }
                else if(name.equals("Password")) 
                {
                    //found a password in the url
                    //only a masked text is shown in the field,
                    //the password value is retained for later.
                    String pswd = new String("");
                    // One star per character, e.g. "pw" shows "**"; only _thePassword keeps the
                    // real value.
                    for (int i=0; i<value.length(); i++) 
                    {
                        pswd = pswd+"*";
                    }
                    _password.setText(pswd);
                    _thePassword = value;
    
                }
                else if(name.equals("MultiUser")) 
                {
                    //Multiuser mode
                    System.out.println("Multiuser mode");
                    // Only switches on the extra multiuser fields in notifyCATIA's reply.
                    _multiuserMode = true;
                }
            }
        }
        finally
        {
            wsmethodTrace.endMethod();
        }
    }
    
    /**
     * This updates the view with a list of authorized hosts.
     * The list is read from the "Host" property if it is set.
     * Otherwise the server list file is searched in the install path
     * and ordered by load balancing.
     */
    private void initHostList()
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::initHostList");
        try
        {
            // Still null here means no Host argument created it.
            if(_hosts == null)
            {
                _hosts = new CATComboBox(_mainFrame,"HostCombo");
                _mainFrame.setConstraints(_hosts,new GC(1,3,1,1,1,1));
            }
            
            System.out.println("Reading from properties...");
            // The "Host" property is a comma list, e.g. "a:1,b:2" adds the two entries in that
            // order.
            String host = PropertyManager.getStringValue(
                    "EV5Logon", "Host",null);
            System.out.println("Host=" + host);
            if(host != null && !host.equals(""))
            {
                System.out.println("Creating host list from properties file...");
                StringTokenizer tokens = new StringTokenizer(
                        host,",");
                while(tokens.hasMoreTokens())
                {
                    String nextHost = tokens.nextToken();
                    System.out.println("Adding host: " + nextHost);
                    _hosts.addItem(nextHost);
                }
                
            }
            else 
            {

                // Fallback: the "ServerURLList" property names a file searched under the
                // CATInstallPath environment value. LoadBalancingBox reads that file through a
                // "file:" URL and returns its servers in the order it computes.
                String instPath = _session.getEnv().getValue(
                                                "CATInstallPath", null);
                System.out.println("CATInstallPath= " + instPath);
                String urlLB = PropertyManager.getStringValue(
                                                          "EV5Logon",
                                                          "ServerURLList",
                                                          null);
                System.out.println("lburl = " + urlLB);
        
                File file = CATUtilities.searchFile(instPath, urlLB);
                if(file!=null) 
                {
                    System.out.println("**File Path= " + file.getPath());
    
                    System.out.println("Begining load balancing scan...");
                    LoadBalancingBox loadBalancingBox = new LoadBalancingBox();
                    String[] servers = 
                        loadBalancingBox.getOrderedServerList("file:" + file);
                    System.out.println("Finished load balancing scan...");
            
                    for (int i=0; i<servers.length; ++i) 
                    {
                        _hosts.addItem(servers[i]);
                    }
                }
                else
                {
                    // No file found leaves the list with only what initFromArg may have added.
                    System.out.println("**ERROR: File is null!");
                }
            }
            //hide the host list when there is no choice
            if(_hosts.getItemCount() < 2)
            {
                _hosts.setEnable(false);
                _hosts.setVisibility(false);
                _hostLabel.setVisibility(false);
                _hostLabel.setTitle("");
            }
            System.out.println("Finished creating host list...");
        }
        finally
        {
            // Runs also when filling fails, so a host can still be typed; onOK later checks typed
            // text for the "name:port" form.
            _hosts.setEditable(true);
            wsmethodTrace.endMethod();
        }
    }
    
    /**
     * This updates the view with a list of authorized roles.
     * The list is read from the "Role" property if it is set.
     * Otherwise, when a token already exists, the roles of the user are used.
     */
    private void initRoleList()
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::initRoleList");
        try
        {
            // A role from the argument wins over both the property and the server list.
            if(_roles.getItemCount() > 0)
            {    
                System.out.println(
                      "The role was on the url, no further processing needed");
            }
            else 
            {
                // The "Role" property is a comma list, e.g. "Designer,Viewer" adds two entries.
                String role = PropertyManager.getStringValue(
                        "EV5Logon", "Role",null);
        
                if(role != null)
                {
                    System.out.println("Creating role list from properties file...");
                    System.out.println("Role = " + role);
                    StringTokenizer tokens = new StringTokenizer(
                            role,",");
                    while(tokens.hasMoreTokens())
                    {
                        String nextRole = tokens.nextToken();
                        System.out.println("Adding role: " + nextRole);
                        _roles.addItem(nextRole);
                    }
            
                    if(_roles.getItemCount() > 0)
                    {
                        // Exactly one role offers no choice, so the combo and its label are
                        // hidden.
                        if(_roles.getItemCount() == 1)
                        {    
                            _roles.setEnable(false);
                            _roles.setVisibility(false);
                            _roleLabel.setVisibility(false);
                            _roleLabel.setTitle("");
                        }
                    }
                    else
                    {
                        // The property is present but gives no entries (e.g. "" or ",,"), so this
                        // falls back the same way as an absent property.
                        if ( _applyRoleMode)
                        {
                            String[] roles = getUserRoles();
                            if(roles != null)
                            {
                                _roles.setItems(roles);
                            }
                            _roles.setEnable(true);
                        }
                        else
                        {
                            _roles.setEnable(false);
                        }
                    }
                }
                else 
                {
                    // Without a token no roles can be queried, so the combo is disabled. onOK then
                    // finds no roles and restacks the dialog, which opens in role mode with the
                    // user's roles.
                    if ( _applyRoleMode)
                    {
                        String[] roles = getUserRoles();
                        if(roles != null)
                        {
                            _roles.setItems(roles);
                        }
                        _roles.setEnable(true);
                    }
                    else
                    {
                        _roles.setEnable(false);
                    }
                }
            }
        }
        finally
        {
            wsmethodTrace.endMethod();
        }
    }

    /**
     * One step logon: authenticates the user and applies the role
     * (and project) given in the URL.
     * @param iDlg the Dialog
     */
    private void odtInit(CATDialog iDlg)
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::odtInit");
        try
        {
            // Same guard as step1Authenticate: with a token already present, nothing is done and
            // onCreate takes no further action.
            if(tokenExists()) 
            {
                return;
            }
            System.out.println("Calling getLogonToken()");
            String serverHost = _hosts.getSelection();
            _token = authenticateUser(_login.getText(),_thePassword,serverHost);
            // Failure: the AuthFailed error XML goes to the client, then the dialog is unstacked
            // and destroyed; _applyRoleMode stays false, so onCreate does nothing more.
            if(_token == null)
            {
                //Authentication failed.  Must have bad login or PW
                System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                //must send the error to dialog4catia
                CATXMLRenderer.sendMessage(iDlg,"EV5Logon",
                              getErrorMessageXML(_msgCatalog.get(TRACE_NAME,"LogonError.AuthFailed")));
    
                System.out.println("Unstacking");
                CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
                docManager.unstack();
    
                iDlg.requestDestruction();
            }
            else
            {
                if(_roles.getItemCount() > 0)
                {
                    String role = _roles.getSelection();
    
                    // With a project, role and project are set together; otherwise only the role.
                    // If that fails, getRolesAndProjects sends the lists and sets _applyRoleMode,
                    // which makes onCreate close the dialog.
                    if(_project != null)
                    {
                        if(!setUserRoleAndProject(role,_project))
                        {
                            // Role and Project couldn't be set for whatever reason
                            // give user option of entering them
                            CATXMLRenderer.sendMessage(iDlg,"EV5Logon", getRolesAndProjects());
                        }
                        else
                        {
                            System.out.println("ENOVIA LCA Logon Succeeded!");
                            // postLogonSetup unstacks and destroys the dialog itself, and
                            // _applyRoleMode stays false here, so onCreate adds no second unstack.
                            postLogonSetup( iDlg );
                        }
                    }
                    else 
                    {
    
                        if(!setUserRole(role))
                        {
                            // Role couldn't be set for whatever reason
                            // give user option of entering role and project
                            CATXMLRenderer.sendMessage(iDlg,"EV5Logon", getRolesAndProjects());
                        }
                        else
                        {
                            System.out.println("ENOVIA LCA Logon Succeeded!");
                            postLogonSetup( iDlg );
                        }
                    }
                }
            }
        }
        finally
        {
            wsmethodTrace.endMethod();
        }
    }

    /**
     * First logon step: authenticates the user and replies with
     * the list of roles and projects.
     * @param iDlg the Dialog
     */
    private void step1Authenticate(CATDialog iDlg)
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::step1Authenticate");
        try
        {
            if(tokenExists()) 
            {
                return;
            }
            System.out.println("Calling getLogonToken()");
            String serverHost = _hosts.getSelection();
            // The host text is passed on as selected; unlike onOK, this path does not check it for
            // a "name:port" form.
            _token = authenticateUser(_login.getText(),_thePassword,serverHost);
    
            if(_token == null)
            {
                //Authentication failed.  Must have bad login or PW
                System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                //must send the error to dialog4catia
                CATXMLRenderer.sendMessage(iDlg,"EV5Logon",
                              getErrorMessageXML(_msgCatalog.get(TRACE_NAME,"LogonError.AuthFailed")));
    
                System.out.println("Unstacking");
                CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
                docManager.unstack();
    
                iDlg.requestDestruction();
            }
            else
            {
                System.out.println("ENOVIA LCA Logon Succeeded!");
                // Send reply give user option of entering roles and projects
                CATXMLRenderer.sendMessage(iDlg,"EV5Logon", getRolesAndProjects());
            }
        }
        finally
        {
            wsmethodTrace.endMethod();
        }
    }

    /**
     * Wraps the message as "<ERROR><MSG>text</MSG></ERROR>", e.g. "Bad" gives
     * "<ERROR><MSG>Bad</MSG></ERROR>"; a null message gives an empty string. The returned bytes
     * are what the callers pass to CATXMLRenderer.sendMessage.
     */
    public byte[] getErrorMessageXML(String iErrMsg)
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::getErrorMessageXML()");
        StringBuffer errMsgBuff = new StringBuffer();
        
        if (iErrMsg != null)
        {
            errMsgBuff.append(BEGIN_ERROR_TAG);
            errMsgBuff.append(BEGIN_MESSAGE_TAG);
            errMsgBuff.append(iErrMsg);
            errMsgBuff.append(END_MESSAGE_TAG);
            errMsgBuff.append(END_ERROR_TAG);
        }
        
        System.out.println("ERROR XML:"+errMsgBuff.toString());
        wsmethodTrace.endMethod();
        return ImmersiveServices.getBytes(errMsgBuff.toString());
    }

    /**
     * Reloads the role combo from the server and serializes roles and projects, each followed by
     * ';'. For example, roles A and B with project P give
     * "<RolesAndProjects><Roles>A;B;</Roles><Projects>P;</Projects></RolesAndProjects>".
     * _applyRoleMode is set first so the next onOK goes to onRole.
     */
    public byte[] getRolesAndProjects() 
    {
        WSTrace wsmethodTrace =
                WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::getRolesAndProjects()");
        _applyRoleMode = true;
        
        // Remove previous roles if they exist
        for (int i = _roles.getItemCount()-1; i >= 0; --i)
        {
            System.out.println("Removing item #" + i);
            _roles.removeItem(i);
        }
        // getUserRoles also fills _projectVector, which the Projects section reads below; a null
        // result leaves the combo and the Roles section empty.
        String[] roles = getUserRoles();
        if(roles != null)
        {
            _roles.setItems(roles);
        }
        StringBuffer listMsg = new StringBuffer();
        listMsg.append("<RolesAndProjects>");
        listMsg.append("<Roles>");
        String[] rolesList = _roles.getItemList();
        for(int i = 0; i < rolesList.length; i++ )
        {
            listMsg.append(rolesList[i]);
            listMsg.append(';');
        }
        listMsg.append("</Roles>");
        
        listMsg.append("<Projects>");
        for(int i = 0; i < _projectVector.size(); i++ )
        {
            listMsg.append(_projectVector.elementAt(i));
            listMsg.append(';');
        }
        listMsg.append("</Projects>");
        listMsg.append("</RolesAndProjects>");
        System.out.println("Role/Project list: " + listMsg.toString());
        
        return ImmersiveServices.getBytes(listMsg);
    }

    /**
     * Second step: applies the selected role with _project. On failure it sends the InvalidRole
     * error XML and closes the dialog; setUserRoleAndProject may already have shown a message box.
     * On success it goes through postLogonSetup.
     */
    public void step2RoleAndProject(CATDialog iDlg)
    {

        boolean isOK = setUserRoleAndProject(_roles.getSelection(),_project);

        WSTraceMgr.println("setUserRoleAndProject = " + isOK);
        if(!isOK)
        {
            System.out.println("Error applying role/project");
            CATXMLRenderer.sendMessage(iDlg,"EV5Logon",
                          getErrorMessageXML(_msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole")));
    
            System.out.println("Unstacking");
            CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
            docManager.unstack();
    
            iDlg.requestDestruction();
        }
        else
        {
            postLogonSetup( iDlg );
        }
    }

    /**
     * Looks for an ENOVILogonToken in the session. If it exists, then the
     * user is already logged in, and we can go directly to the 2nd dialog box so
     * that user can change roles and Projects if he wants to.
     */
    private boolean tokenExists()
    {
        WSTrace wsmethodTrace = 
              WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::tokenExists");
        try
        {
            // The cached field is checked first; the session property is read only when the field
            // is null.
            boolean doesExist = false;
            if(_token != null)
            {
                System.out.println("we already have a token");
                doesExist = true;
            }
            else 
            {
                Object val = _session.getProperty("EV5.LogonToken");
                System.out.println("val = " + val);
                // A value of another type under the key is cleared instead of cast, and the result
                // is false, so getLogonToken's cast of the same property later meets null rather
                // than this value.
                if(val != null && !(val instanceof ENOVILogonToken))
                {
                    System.out.println("setting property to null");
                    _session.setProperty("EV5.LogonToken",null);
                }
                else
                {
                    // A null property casts to null and leaves doesExist false.
                    _token = (ENOVILogonToken)val;
                    if(_token != null)
                    {
                        System.out.println("found token in session");
                        doesExist = true;
                    }
                }
            }
            return doesExist;
        }
        finally
        {
            wsmethodTrace.endMethod();
        }
    }
    
    /**
     * This is called when user hits OK from the Logon/Roles dialog.
     * @param iDlg the Dialog
     * @param iNotification the Notification
     * @param iDialogAgent the DialogAgent returned from "onCreate()"
     */
    public void onOK(CATDialog iDlg, CATNotification iNotification, Object iDialogAgent) 
    {
        // Once authenticated, or once a role list has been sent, OK only applies the chosen role.
        if(_applyRoleMode)
        {
            onRole(iDlg, iNotification, iDialogAgent);
        }
        else
        {   
            WSTrace wsmethodTrace = 
                WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::onOK()");
            try
            {
                if(tokenExists()) 
                {
                    return;
                }
        
                // Read from the widgets here, so what the user typed replaces any value taken from
                // the argument.
                _thePassword = _password.getText();
                _theLogin = _login.getText();
                  
                 System.out.println("Authenticating user");
    
                String serverHost = _hosts.getSelection();
                
                // The host must be "name:port". "srv:1234" passes; "srv" (index -1) and ":1234"
                // (index 0) fail the colon test, while "srv:" and "srv:x" fail the integer parse.
                int colon = serverHost.indexOf(":");
                if(colon < 1)
                {
                    System.out.println("ERROR: No colon");
                    CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                      _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                      _msgCatalog.get(TRACE_NAME,"LogonError.NoColon")
                                      , 2);
                    return;
                }
                String port = serverHost.substring(colon+1);
                try
                {
                    Integer.parseInt(port);
                }
                catch(Exception ex)
                {
                    System.out.println("ERROR: Bad port number");
                    CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                            _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                            _msgCatalog.get(TRACE_NAME,"LogonError.BadPort")
                                            , 2);
                    return;
                }
    
                _token = authenticateUser(_theLogin,_thePassword,serverHost);
    
                // No message box is shown here; authenticateUser shows one only for an
                // ENOVWebException.
                if(_token == null)
                {
                    //Authentication failed.  Must have bad login or PW
                    System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                    return;
                }
                else
                {
                    System.out.println("ENOVIA LCA Logon Succeeded!");
                    // Roles are already known from the property or the argument, so the selected
                    // one is applied at once.
                    if(_roles.getItemCount() > 0)
                    {
                        // We found the roles in the file or the URL,
                        // don't need to bring up the roles/projects dialog
                        onRole(iDlg, iNotification, iDialogAgent);
                    }
                    else
                    {
                        //restack the logon dialog with the username
                        //and a masked password, but not the host.
                        StringBuffer buff = new StringBuffer(200);
                        // The new argument carries the login and a row of stars, never the typed
                        // password; e.g. login "bob" with password "pw" gives
                        // "Logon=bob=;Password=***". The token is now in the session, so the new
                        // onCreate starts in role mode. Lacking a project, it falls to the widget
                        // branch, locking login and host and listing the user's roles.
                        buff.append("Logon=");
                        buff.append(_login.getText());
                        buff.append("=;Password=");
        
                        int len = _password.getText().length();
                        for (int i=0; i<len; ++i) 
                        {
                            buff.append("*");
                        }
                        buff.append("*");
        
                        if(_iDialogRedirect != null) 
                        {
                            // "=;" is just two delimiters to initFromArg, so the redirect and
                            // document survive the restack.
                            buff.append("=;Redirect=");
                            buff.append(_iDialogRedirect);
                        }
                        if(_iDialogDocument != null) 
                        {
                            buff.append("=;Document=");
                            buff.append(_iDialogDocument);
                        }
                    
                        String str = buff.toString();
                        CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
                        docManager.unstack();
                        // Unstacking first replaces this dialog instead of layering a second logon
                        // dialog over it.
                        docManager.stack("EV5Logon",str);
                    }
                }
            }
            finally
            {
                wsmethodTrace.endMethod();
            }
        }
    }
      
    /**
     * Unstacks and releases the logon dialog, then either stacks the
     * redirect dialog or notifies CATIA.
     * @param iDlg the Dialog
     */
    private void postLogonSetup(CATDialog iDlg) 
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::postLogonSetup");
        try
        {
            CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
            docManager.unstack();
            
            iDlg.requestDestruction();
            // A non-empty redirect wins; the client is notified only when none was given.
            if (_iDialogRedirect != null && _iDialogRedirect.length()>0) 
            {
                System.out.println("sending redirect");
                System.out.println("_iDialogRedirect = " +_iDialogRedirect);
                System.out.println("_iDialogDocument = " + _iDialogDocument);
                CATDocumentManager.getDocumentManager(iDlg).stack(_iDialogRedirect, _iDialogDocument);
            }
            else
            {
                notifyCATIA(iDlg);
            }
        }
        finally
        {
            wsmethodTrace.endMethod();
        }

    }
    
    /**
     * Builds a ';'-terminated reply: host, server marker and user id; in multiuser mode also the
     * encrypted password and hex session token; then the client id; and, when roles exist, the
     * selected role plus a fixed row of stars. It then stores the marker as session property
     * "EV5.ServerID" and attaches a SessionListener to the session.
     */
    private void notifyCATIA(CATDialog iDlg) 
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::notifyCATIA");
        try
        {
            String serverHost = new String();
            String host;
            //Logon success: send the connection information
            //to the other end.
            if (_hosts != null)
            {
                host = _hosts.getSelection();
            }
            else
            {
                //take the host from the logon token
                serverHost = serverHost + _token.getServerHost();
                serverHost = serverHost + ":";
                serverHost = serverHost + _token.getServerPort();
                host = serverHost;
                System.out.println("The server host:" + host);
            }
 
            EnoviaServerTokenProvider serverTokenProvider =  new EnoviaServerTokenProvider(_token.getSessionToken());
            System.out.println("The SessionToken contents: " + serverTokenProvider.getServerToken().toString());
            String serverTokenId = serverTokenProvider.getServerToken().getServerTokenId();
            // The marker is the token id from its first colon on, with the colon stripped below:
            // "abc:123" gives ":123", then "123". The server token is released right after its id
            // is read.
            String serverMarker = serverTokenId.substring(serverTokenId.indexOf(":"));
            serverTokenProvider.releaseServerToken();
            System.out.println("The Server Marker is: " + serverMarker);
            System.out.println("The User Id is: " + _token.getUserId());
            
            if (serverMarker.startsWith(":"))
                serverMarker = serverMarker.substring(1);
    
            StringBuffer encdStr = new StringBuffer();
            encdStr.append(host);
            encdStr.append(";");
            
            encdStr.append(serverMarker);
            encdStr.append(";");
            
            encdStr.append(_token.getUserId());
            encdStr.append(";");
    
            if(_multiuserMode)
            {
                encdStr.append(_token.getEncryptedPassword());
                encdStr.append(";");
        
                encodeSessionToken(_token.getSessionToken(),encdStr);
                encdStr.append(";");
            }
                
            // getClientID returns null when no connection is found, and StringBuffer.append then
            // writes the text "null".
            encdStr.append(getClientID());
            encdStr.append(";");
            
            // The stars are a fixed placeholder, not derived from the password length.
            if(_roles.getItemCount() > 0)
            {
                encdStr.append(_roles.getSelection());
                encdStr.append(";");
                encdStr.append("***********");
                encdStr.append(";");
            }
            byte[] byteStr = ImmersiveServices.getBytes(encdStr);
            System.out.println("Calling sendMessage...");
            CATXMLRenderer.sendMessage( iDlg, "EV5Logon", byteStr);
        
            _session.setProperty("EV5.ServerID", serverMarker );
            System.out.println("Adding SessionListener to the session");    
            _session.addSessionListener(new SessionListener());
            System.out.println("SessionListener added!");
        }
        finally
        {
            wsmethodTrace.endMethod();
        }        
    }
    
    /** 
     * This is called when the user hits OK from the role dialog.
     * @param iDlg the Dialog
     * @param iNotification the Notification
     * @param iDialogAgent the DialogAgent returned from "onCreate()"
     */
    public void onRole(CATDialog iDlg, CATNotification iNotification, Object iDialogAgent) 
    {
        // Applies the currently selected role to _token.
        boolean isOK = setUserRole(_roles.getSelection());
        WSTraceMgr.println("setUserRole = " + isOK);
        if(!isOK) 
        {        
            // On a fresh logon, a failed role drops the token from both the field and the session
            // so the next OK authenticates again. In role mode the existing logon is kept and
            // another role can be tried.
            if(!_applyRoleMode)
            {                    
                // If there was an error then we have to destroy the token
                _token.invalidate();
                _token = null;
                _session.setProperty("EV5.LogonToken",null);
            }
            return;
        }
        postLogonSetup( iDlg );
    }
      
    /**
     * This is called when a user hits cancel.
     * @param iDlg the Dialog
     * @param iNotification the Notification
     * @param iDialogAgent the DialogAgent returned from "onCreate()"
     */
    public void onCancel(CATDialog iDlg, CATNotification iNotification, Object iDialogAgent) 
    {
        // Only unstacks; any token stays in the field and the session.
        CATDocumentManager docManager = CATDocumentManager.getDocumentManager(iDlg);
        docManager.unstack();
    }
    
    /**
     * Returns the ENOVILogonToken stored in the session of the dialog.
     * @param iDialog the dialog whose CATSession holds the token.
     * @return ENOVILogonToken or NULL If there is no token.
     */
    public static ENOVILogonToken getLogonToken(CATDialog iDialog)
    {
        WSTrace wsmethodTrace = 
            WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::getLogonToken(CATDialog iDialog)");

        // No session gives null; otherwise the property is cast to ENOVILogonToken as stored by
        // authenticateUser.
        CATSession session = iDialog.getSession();
        ENOVILogonToken token = null;
        if (session!=null) 
        {
            token = (ENOVILogonToken)(session.getProperty("EV5.LogonToken"));
        }
        wsmethodTrace.endMethod();
        return token;
    }


    /**
     * Authenticates through the engine with the default locale, then publishes the token and
     * returns it; it assigns _token itself as well as returning it. On an ENOVWebException it
     * shows AuthFailed and returns _token, which the failed call left unassigned; callers reach
     * here only after tokenExists found none, so that is null.
     */
    private ENOVILogonToken authenticateUser(String UserId, String Password,String serverHost)
    {
        WSTrace wsMethodTrace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::authenticateUser");
        try
        {
            System.out.println("Trying to get the logon token...");
            _token = ENOVAuthenticationFactory.getAuthenticationEngine().authenticateUser
                                         (UserId, Password, serverHost, Locale.getDefault() );

            if(_token == null)
            {
                System.out.println("Failed to authenticate user: " + UserId);
                return null;
            }
            
            System.out.println("User authenticated!");

            CATSession cs = CATSession.getCurrentSession();
            // The settings wrapper around the current session holds the token under
            // "EV5.LogonToken" and the key name under "EV5.TOKEN_NAME".
            ENOVISettings lcaSessionWrapper = new LCACATSessionWrapper ( cs, cs.getEnv() );
            _token.setSettings(lcaSessionWrapper);
            lcaSessionWrapper.setSettingsValue("EV5.LogonToken",_token);
            lcaSessionWrapper.setSettingsValue("EV5.TOKEN_NAME","EV5.LogonToken");

            // The session property lets tokenExists and getLogonToken find the logon from later
            // dialogs of the same session.
            _session.setProperty("EV5.LogonToken", _token);
    
            // Required for user transformations
            _session.setProperty("EV5.Login", UserId.toUpperCase() );
            return _token;
        }
        catch( ENOVWebException e )
        {
            System.out.println("Failed to authenticate user: " + UserId);

            CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                  _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                  _msgCatalog.get(TRACE_NAME,"LogonError.AuthFailed")
                                  , 2);
            System.out.println( e.getMessage() );
        }
        finally
        {
            wsMethodTrace.endMethod();
        }

        return _token;
    }
  
    /**
     * Call setUserRole in authEngine.
     * @param role The selected role
     */
    private boolean setUserRole(String role)
    {
        WSTrace wsMethodTrace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::setUserRole");
        try
        {
            // Without a token this returns false with only a trace error. A server error shows the
            // InvalidRole box and returns false, and true is returned only after the engine
            // accepts the role.
            if( !tokenExists() )
            {
                wsMethodTrace.printError("User not authenticated");
                return false;
            }

            System.out.println("Trying to set role: " + role);
            ENOVAuthenticationFactory.getAuthenticationEngine().setUserRole( role, _token );
            return true;
        }
        catch( ENOVWebException e )
        {
            System.out.println("Failed to set role: " + role);

            CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                  _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                  _msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole")
                                  , 2);
            System.out.println( e.getMessage() );
        }
        finally
        {
            wsMethodTrace.endMethod();
        }

        return false;
    }

    /**
     * Call setUserRoleAndProject in authEngine (so the user can choose
     * a project as well).
     * @param role The selected role
     * @param project The selected project
     */
    private boolean setUserRoleAndProject(String role, String project)
    {
        WSTrace wsMethodTrace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::setUserRoleAndProject");

        try
        {
            // Same contract as setUserRole, with role and project sent to the engine in one call.
            if( !tokenExists() )
            {
                wsMethodTrace.printError("User not authenticated");
                return false;
            }

            System.out.println("Trying to set role: " + role);
            System.out.println("Trying to set project: " + project);
            ENOVAuthenticationFactory.getAuthenticationEngine().setUserRoleAndProject( role, project, _token );
            System.out.println("Successfully applied Role and Project info");
            return true;
        }
        catch( ENOVWebException e )
        {
            System.out.println("Failed to set role: " + role);

            CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                  _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                  _msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole")
                                  , 2);
            System.out.println( e.getMessage() );
        }
        finally
        {
            wsMethodTrace.endMethod();
        }

        return false;
    }

    /**
     * Asks the engine for the roles and projects of _token. Projects go into the field
     * _projectVector, and roles into a local vector copied into the returned array. An empty list
     * gives an empty array, with a GetRolesFailed box only when tracing is enabled. Any exception
     * shows that box and returns null, which the callers check before setItems.
     */
    private String[] getUserRoles()
    {
        WSTrace wsMethodTrace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::getUserRoles");
        
        String[] roles = null;
        
        try
        {
            ENOVIAuthentication authEngine = ENOVAuthenticationFactory.getAuthenticationEngine();
            Vector rolesVector = new Vector(10);
            authEngine.getRoleAndProjectList(_token,rolesVector,_projectVector);
            if (wsMethodTrace.isEnabled())
            {
                System.out.println("The size of roles = " + rolesVector.size());
                if ( rolesVector.size() != 0 )
                {
                    for(int i=0; i < rolesVector.size(); i++)
                    {
                        System.out.println("Adding Role: " + 
                                   rolesVector.elementAt(i));
                    }
                }
                else
                {
                    System.out.println(_msgCatalog.get(TRACE_NAME,"LogonError.Title") + ":" +
                                       _msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed"));
    
                    CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                          _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                          _msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed")
                                          , 2);
                }
            }
            roles = new String [rolesVector.size()];
            rolesVector.copyInto( roles );
        }
        catch( Exception e )
        {
            CATDocumentManager.getDocumentManager(_dialog).MessageBox(
                                  _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                  _msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed")
                                  , 2);
            WSTraceMgr.printError( e );
        }
        finally
        {
            wsMethodTrace.endMethod();
        }
        
        return roles;
    }
    
    /**
     * Looks up the connection handler for the token's host and asks whether this user with this
     * encrypted password is connected. It returns the reported id, or null when there is no
     * handler or no id.
     */
    private String getClientID() 
    {
        CorbaConnectionHandler cch = CorbaConnectionHandler.get(_token.getServerHost());
        if(cch != null)
        {
            String clientID = cch.isClientConnected(_token.getUserId(), _token.getEncryptedPassword());
            if(clientID != null) 
            {
                return clientID;
            }
        }
        return null;
    }
    
    /**
     * Appends the hex form of the session token to the buffer; notifyCATIA uses it for the
     * multiuser fields.
     */
    private static final void encodeSessionToken(SessionToken sessionToken,
                                          StringBuffer sessionTokenBuffer)
    {
       DispatcherUtils.encodeSessionTokenAsHexa(sessionToken, sessionTokenBuffer);
    }

    /**
     * Close callback registered by onCreate; being an inner class, it acts on the enclosing
     * EV5Logon's token and session.
     */
    final class EV5KeepAliveCloseCB
        implements KeepAliveCloseCB 
    {

        public EV5KeepAliveCloseCB() 
        {
        }

        public final void close() 
        {

            // The field and the session property are cleared together, so tokenExists cannot bring
            // the invalidated token back from the session.
            if (_token != null)
            {
                _token.invalidate();
                _token = null;
                _session.setProperty("EV5.LogonToken", null);
            }

		}
    }
}
