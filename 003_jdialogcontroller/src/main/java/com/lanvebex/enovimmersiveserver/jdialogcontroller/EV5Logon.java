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
 * Controller for the Logon screen.
 */
public class EV5Logon
{
    /**
     * Trace component name for every WSTraceMgr.startMethod call in this class, and also the first
     * key of every _msgCatalog lookup, so message texts live under this name.
     */
    private static final String TRACE_NAME = "ImmersiveLCAServer";
    // Controls contained in the Dialog
    public CATFrame       _mainFrame;
    /**
     * Filled by the "Logon" argument or by the user; onCreate, odtInit, step1Authenticate and onOK
     * read its text as the login.
     */
    public CATTextField   _login;
    /**
     * When the password comes from the arguments, this field only shows asterisks; the real value
     * is kept in _thePassword.
     */
    public CATTextField   _password;
    // Role controls
    public CATLabel       _roleLabel;
    /**
     * Whether this combo has any items decides in onOK, odtInit and notifyCATIA whether a role is
     * applied or sent after authentication.
     */
    public CATComboBox    _roles;
    // Host controls
    public CATLabel       _hostLabel;
    /**
     * Holds "host:port" entries; initFromArg or initHostList create it at runtime in the main
     * frame when needed.
     */
    public CATComboBox     _hosts;
    // The parent dialog
    private CATDialog      _dialog;

    /**
     * Taken from the dialog in onCreate; it carries the "EV5.LogonToken", "EV5.Login" and
     * "EV5.ServerID" properties used across dialog instances.
     */
    private CATSession     _session;  // local copy of the session object
    /**
     * Non-null means authenticated. It is set by authenticateUser or picked up from the session by
     * tokenExists, and cleared by a failed onRole outside role mode or by the keep-alive close
     * callback.
     */
    private ENOVILogonToken _token;    // EV5 wrapper for authentication session
    /**
     * Dialog name that postLogonSetup stacks after success, with _iDialogDocument as its argument;
     * when it is null or empty, the connection message is sent instead.
     */
    private String         _iDialogRedirect;  // where to go when done
    private String         _iDialogDocument;
    
    /**
     * Set by the "MultiUser" argument; it makes notifyCATIA add the encrypted password and the hex
     * session token to the message.
     */
    private boolean        _multiuserMode = false;
	
    /**
     * Static, so it is shared by every instance; it is set true when a one-step logon is attempted
     * and is never reset in this class.
     */
    public static boolean _ODTMode = false;

    /**
     * Also makes onOK skip authentication and go straight to onRole; getRolesAndProjects sets it
     * and onCreate sets it from tokenExists.
     */
    private boolean _applyRoleMode = false; // true once authenticated and role/project remain to be applied
    /**
     * Built in onCreate for the default locale's language; every message box and error XML text
     * comes from it, so those methods rely on onCreate having run first.
     */
    private CATMessageCatalog _msgCatalog;

    /**
     * Plain password used for authentication; it is taken from the "Password" argument or from the
     * field in onOK.
     */
    private String _thePassword;

    private String _theLogin;
	
	private Locale locale;

    /**
     * Filled by getUserRoles through the authentication engine together with the roles;
     * getRolesAndProjects writes its entries into the Projects element.
     */
    Vector _projectVector = new Vector(10);
    /**
     * Project taken from the "Project" argument; when it is non-null, onCreate chooses the
     * one-step path or the role-and-project path.
     */
    String _project;

    /**
     * getErrorMessageXML nests these tags as <ERROR><MSG>text</MSG></ERROR>.
     */
    private static final String BEGIN_ERROR_TAG = "<ERROR>";
    private static final String END_ERROR_TAG = "</ERROR>";
    private static final String BEGIN_MESSAGE_TAG = "<MSG>";
    private static final String END_MESSAGE_TAG = "</MSG>";
	
    /** Called at Dialog Creation. The session object and other variables are
     *  initialized here
     */
    public void onCreate(CATDialog iDialog,
                         CATNotification iNotification,
                         Object iUserData)
    {
          // Each startMethod here is paired with endMethod in a finally block, so the trace closes
          // even on an early return.
          WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME, "EV5Logon::onCreate()");
		  
		  //   -----------------------------------------------------------------------
		  //   Register a callback invoked when the keep-alive server closes
		  //   -----------------------------------------------------------------------
        
		  EV5KeepAliveCloseCB eV5KeepAliveCloseCB = new EV5KeepAliveCloseCB();
		
		  // Registered on every creation; when the keep-alive server closes, the callback drops
		  // this instance's token and the session entry.
		  KeepAliveServer.registerCloseCB(eV5KeepAliveCloseCB);

          try {
			  System.out.println ("IN: onCreate()");      
			  
			  _dialog = iDialog;
			  // Must be set before tokenExists and the message catalog, since both read the
			  // session.
			  _session = iDialog.getSession();
			  
			  // see if a token exists - it does in the case of
			  // automagic role/project application, so deal with
			  // what's possible to show in the dialog
			  getLogonToken(_dialog);

              // Messages follow the language code of the JVM default locale, for example "fr"
              // under a French default locale.
              locale = Locale.getDefault();
              _msgCatalog = 
			  new CATMessageCatalog(_session.getEnv(), locale.getLanguage());

              // A token already in the session switches the dialog into role mode; tokenExists
              // also caches that token in _token.
              _applyRoleMode = tokenExists();

			  // grab any arguments provided
              String arg = CATDocumentManager.getDocument(iDialog);
              // Arguments arrive as the dialog's document string, for example
              // "Logon=u1;Password=pw;Host=srv:1234;Role=R1;Project=P1".
              if ( arg != null && arg.length() > 0 )
                  initFromArg(arg);

              // The one-step path needs no existing token, a non-empty login, a password from the
              // arguments and a selected host; only _thePassword is checked, so text typed into
              // the field does not count here.
              if ( !_applyRoleMode
                    && _login.getText().length() > 0
                    && _thePassword != null
                    && _thePassword.length() > 0
                    && _hosts.getSelection() != null) {
			
                    // When both a role selection and a project are present, authentication and
                    // role application happen together; otherwise only authentication runs and the
                    // role list is sent back.
                    if (_roles.getSelection() != null && _project != null) {
                        System.out.println ("Attempting 1 step login...");
                        _ODTMode = true;
                        odtInit(iDialog);
                        // odtInit has closed the dialog itself unless it sent the roles and projects
                        if (_applyRoleMode) {
                            // _applyRoleMode is true here only when getRolesAndProjects has set
                            // it, that is, after the role list was sent to the client.
                            CATDocumentManager.getDocumentManager(
								iDialog).unstack();
                            iDialog.requestDestruction();
                        }
                    } else {
                        System.out.println ("Performing Authentication Step...");
                        // On success, step1Authenticate sends the roles through
                        // getRolesAndProjects, which sets _applyRoleMode, so the block below
                        // closes the dialog.
                        step1Authenticate(iDialog);
                        // a failed authentication has already closed the dialog
                        if (_applyRoleMode) {
                            CATDocumentManager.getDocumentManager(
								iDialog).unstack();
                            iDialog.requestDestruction();
                        }
                    }
              } else if (_applyRoleMode &&
                         _roles.getSelection() != null &&
                          _project != null &&
                          _project.length() > 0) {
                        // A token already exists and the role and project came in the arguments,
                        // so they are applied and the dialog is closed; step2RoleAndProject closes
                        // it as well on either outcome.
                        System.out.println ("Performing Set Role/Project Step...");
                        step2RoleAndProject(iDialog);
                        CATDocumentManager.getDocumentManager(
								iDialog).unstack();
                        iDialog.requestDestruction();
              } else {

                // Interactive path: the combos are filled so the user can enter values and press
                // OK.
                initHostList();
                initRoleList();

			    // With an existing token, the login, password and host are fixed to the ones
			    // already logged on; the password field holds a placeholder, not the password.
			    if (_applyRoleMode) {
					String url =
			    	_token.getServerHost() + ":" + _token.getServerPort();
					
					_login.setEnable(false);
					_password.setText("**********");
					_password.setPassword(false);
					_password.setEnable(false);
		
					// The host is selected as "host:port" built from the token, for example
					// "srv:1234".
					_hosts.setSelection(url);
					_hosts.setEnable(false);
              	}
              }
          } finally {
             trace.endMethod();
          }
    }

    /** Process the arguments passed in from the command-line
     *  so we can figure out the type of server we're initializing
     */
    private void initFromArg(String iArg)
    {
          WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::initFromArg");

          try {
              // Both '=' and ';' are delimiters, so tokens alternate between key and value:
              // "Role=R1;Project=P1" yields Role, R1, Project, P1. Consecutive delimiters such as
              // "=;" act as one break, so a value must not be empty, or the next key would be read
              // as the value.
              StringTokenizer st = new StringTokenizer(iArg, "=;");
              while ( st.hasMoreTokens() ) {
                  System.out.println ("Processing token...");
                  String key = st.nextToken();
                  String data = "";
                  // A trailing key with no value gets the empty string.
                  if ( st.hasMoreTokens() )
                      data = st.nextToken();
                  // Restore '=' and ';' that were encoded as control characters
                  data = data.replace('\u001C', '=').replace('\u001D', ';');
                  // Keys are matched case-sensitively, and unknown keys are ignored.
                  if ( key.equals("Redirect") ) {
                      _iDialogRedirect = data;
                      System.out.println("Dialog to 'callback': "+_iDialogRedirect);
                  } else if ( key.equals("Document") ) {
                      _iDialogDocument = data;
                      System.out.println("Document in URL: "+_iDialogDocument);
                  } else if ( key.equals("Host") ) {
                      System.out.println ("Host found in URL: "+data);
                      // Puts a new combo in _hosts that holds only this value, selected and
                      // disabled.
                      _hosts = new CATComboBox(_mainFrame, "HostCombo");
                      _mainFrame.setConstraints(_hosts, new GC(1, 3, 1, 1, 1, 1));
                      _hosts.addItem(data);
                      _hosts.setSelection(data);
                      _hosts.setEnable(false);
                  } else if ( key.equals("Role") ) {
                      System.out.println ("Role found in URL: " + data );
                      // A role from the arguments leaves the combo non-empty, so initRoleList
                      // returns early.
                      _roles.addItem(data);
                      _roles.setSelection(data);
                      _roles.setEnable(false);
                  } else if ( key.equals("Project") ) {
                      System.out.println ("Project found in URL: " + data );
                      // No control shows the project; it is kept only for the role-and-project
                      // calls.
                      _project = data;
                  } else if ( key.equals("Logon") ) {
                      System.out.println ("Logon found in URL: " + data );
                      _login.setText(data);
                  } else if ( key.equals("Password") )
                  {
                	  // The field gets one asterisk per character ("abc" shows "***"), while the
                	  // real value goes to _thePassword.
                	  String obuf = new String("");
                      for ( int i=0; i<data.length(); i++ )
                          obuf = obuf + "*";
                      _password.setText(obuf);
                      _thePassword = data;
                  } else if ( key.equals("MultiUser") ) {
				 	  System.out.println ("Multiuser mode");
                      _multiuserMode = true;
                  }
              }
          } finally {
             trace.endMethod();
          }
    }

    
    private void initHostList()
    {
          WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::initHostList");

          try {
			  // not part of the dialog definition
              if ( _hosts == null ) {
                  _hosts = new CATComboBox(_mainFrame, "HostCombo");
                   _mainFrame.setConstraints(_hosts, new GC(1, 3, 1, 1, 1, 1));
              }
			  // add all hosts as "<name>:<service>" items
              System.out.println("Reading from properties...");
              // First source is the "Host" property of the "EV5Logon" section, a comma-separated
              // list; "srvA:1234,srvB:1234" adds two items.
              String propHosts = PropertyManager.getStringValue("EV5Logon",
                                                                "Host",
                                                                null);
          System.out.println("Host="+propHosts);
          if ( propHosts != null && !propHosts.equals("") ) {
              System.out.println ("Creating host list from properties file...");
              StringTokenizer st = new StringTokenizer(propHosts, ",");
              while ( st.hasMoreTokens() ) {
                  String host = st.nextToken();
                  System.out.println("Adding host: "+host);
                  _hosts.addItem(host);
              }
          } else {
              // None found in properties. Read the list of hosts from
              // from the special file
              String catInstallPath = _session.getEnv().getValue("CATInstallPath", null);
              System.out.println("CATInstallPath= "+catInstallPath);
              String urlFilePath = PropertyManager.getStringValue(
                                                          "EV5Logon",
                                                          "ServerURLList",
                                                          null);
              System.out.println("lburl = "+urlFilePath);
              File f = CATUtilities.searchFile(catInstallPath, urlFilePath);

              if (f != null ) {
                  System.out.println("**File Path= " + f.getPath());
                  System.out.println("Begining load balancing scan...");
                  // The server list is read from that file through a "file:" URL, and items are
                  // added in the order LoadBalancingBox returns them.
                  String[] hosts = new LoadBalancingBox().getOrderedServerList("file:" + f);
                  System.out.println("Finished load balancing scan...");
                  for ( int i=0; i<hosts.length; i++ )
                      _hosts.addItem(hosts[i]);
              } else {
                  System.out.println("**ERROR: File is null!");
              }
          }

          // With fewer than two entries there is nothing to choose, so the combo and its label are
          // hidden.
          if ( _hosts.getItemCount() < 2 ) {
                  _hosts.setEnable(false);
                  _hosts.setVisibility(false);
                  _hostLabel.setVisibility(false);
                  _hostLabel.setTitle("");
          }
          System.out.println("Finished creating host list...");
       } finally {
             // Runs in the finally block, so the combo accepts typed hosts even if loading the
             // list failed.
             _hosts.setEditable(true);
             trace.endMethod();
       }
    }

    private void initRoleList()
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::initRoleList");
         try {
             // If the role has already been set and sent to us,
             //  don't bother reading the properties file or getting
             // roles from EV
             if ( _roles.getItemCount() > 0 ) {
                 System.out.println ("The role was on the url, no further processing needed");
                 return;
             }
              // Read the list of roles from property file.
              // If property file doesn't contain list of roles, get roles
              // for user
              String roleStr = PropertyManager.getStringValue("EV5Logon","Role", null);
              if (roleStr != null) {
                  System.out.println ("Creating role list from properties file...");
                  System.out.println ("Role = " + roleStr);
                  StringTokenizer sTokenizer = new StringTokenizer(roleStr, ",");
                  while (sTokenizer.hasMoreTokens()) {
                       String userRole = sTokenizer.nextToken();
                       System.out.println("Adding role: "+userRole);
                       _roles.addItem(userRole);
                  }
                  // Any configured roles mean the user's roles are not fetched; with exactly one,
                  // it is used silently and the combo and label are hidden.
                  if ( _roles.getItemCount() > 0 ) {
                      if ( _roles.getItemCount() == 1 ) {
                          _roles.setEnable(false);
                          _roles.setVisibility(false);
                          _roleLabel.setVisibility(false);
                          _roleLabel.setTitle("");
                      }
                      return;
                  }
              }
              // Without configured roles, the user's roles are fetched only when a token already
              // exists. Otherwise the combo stays empty and disabled, and onOK takes its restack
              // path after authenticating.
              if (_applyRoleMode) {
                  String[] userRoles = getUserRoles();
				    
                  if (userRoles != null) {
                      _roles.setItems(userRoles);
                  }
			    
                  _roles.setEnable(true);
              } else {
                  _roles.setEnable(false);
              }
          } finally {
             trace.endMethod();
          }
    }



    /** ODT initilization process. Called after default settings are set
     *  within onCreate();
     */
    private void odtInit(CATDialog iDialog)
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::odtInit");
         try {
              // Does nothing when the user is already authenticated.
              if ( tokenExists() ) {
                  return;
              }

              System.out.println("Calling getLogonToken()");

              String url = _hosts.getSelection();

              // A null result covers both a refused logon and an engine exception; for an
              // exception, authenticateUser has already shown a message box.
              _token = authenticateUser(_login.getText(), _thePassword, url);

              if (_token == null) {
                  System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                  // The failure goes to the client as error XML holding the catalog's
                  // "LogonError.AuthFailed" text, and the dialog then closes.
                  CATXMLRenderer.sendMessage(iDialog,
                                             "EV5Logon",
                                             getErrorMessageXML(
                                                   _msgCatalog.get(TRACE_NAME,
                                                                   "LogonError.AuthFailed")));
                  System.out.println("Unstacking");
                  CATDocumentManager.getDocumentManager(iDialog).unstack();
                  iDialog.requestDestruction();
              } else {
                  // A project selects the combined role-and-project call; otherwise only the role
                  // is set. On either failure, the role and project lists are sent back so the
                  // client can choose again, which also sets _applyRoleMode.
                  if ( _roles.getItemCount() > 0 ) {
                      String role = _roles.getSelection();
                      if (_project != null ) {
                          if (setUserRoleAndProject(role, _project) )
                          {
                              System.out.println("ENOVIA LCA Logon Succeeded!");
                              postLogonSetup(iDialog); // exits the dialog
                          } else {
                              CATXMLRenderer.sendMessage(iDialog,
                                                         "EV5Logon",
                                                         getRolesAndProjects());
                          }
                      } else {
                          if (setUserRole(role) )
                          {
                              System.out.println("ENOVIA LCA Logon Succeeded!");
                              postLogonSetup(iDialog); // exits the dialog
                          } else {
                              CATXMLRenderer.sendMessage(iDialog,
                                                         "EV5Logon",
                                                         getRolesAndProjects());
                          }
                      }
                  }
              }
          } finally {
             trace.endMethod();
          }
    }

    /** Authentication-only step of the logon; on success the list of
        roles and projects is sent back to the client
    */
    private void step1Authenticate(CATDialog iDialog)
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::step1Authenticate");
         try {
              if ( tokenExists() ) {
                  return;
              }

              System.out.println("Calling getLogonToken()");

              // The selected "host:port" entry is passed as the server URL.
              String url = _hosts.getSelection();

              _token = authenticateUser( _login.getText(), _thePassword, url);

              if (_token == null) {
                  System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                  CATXMLRenderer.sendMessage(iDialog, "EV5Logon",
						  getErrorMessageXML(_msgCatalog.get(TRACE_NAME,"LogonError.AuthFailed")));
                  System.out.println("Unstacking");
                  CATDocumentManager.getDocumentManager(iDialog).unstack();
                  iDialog.requestDestruction();
             } else { // send list of roles and projects back to the client
                  System.out.println("ENOVIA LCA Logon Succeeded!");
                  // getRolesAndProjects sets _applyRoleMode, which makes onCreate close the dialog
                  // after this returns.
                  CATXMLRenderer.sendMessage(iDialog, "EV5Logon", getRolesAndProjects());
              }
         } finally {
             trace.endMethod();
         }
    }


    /**
     * Wraps a text in the error tags; "Bad port" becomes "<ERROR><MSG>Bad port</MSG></ERROR>". A
     * null text yields the bytes of an empty string.
     */
    public byte[] getErrorMessageXML(String iError)
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::getErrorMessageXML()");
         StringBuffer errMsgBuf = new StringBuffer();
         if (iError != null) {
             errMsgBuf.append(BEGIN_ERROR_TAG);
             errMsgBuf.append(BEGIN_MESSAGE_TAG);
             errMsgBuf.append(iError);
             errMsgBuf.append(END_MESSAGE_TAG);
             errMsgBuf.append(END_ERROR_TAG);
         }
         System.out.println("ERROR XML:"+errMsgBuf.toString());
         trace.endMethod();
    	 return ImmersiveServices.getBytes(errMsgBuf.toString());
    }

	
    /**
     * Switches to role mode, reloads the role combo with the user's roles and returns them as, for
     * example,
     * "<RolesAndProjects><Roles>R1;R2;</Roles><Projects>P1;</Projects></RolesAndProjects>", with
     * every entry followed by ';'.
     */
    public byte[] getRolesAndProjects()
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::getRolesAndProjects()");
         _applyRoleMode = true;
	
         // remove existing roles from the combo      
         int nbItems = _roles.getItemCount();
         // Items are removed from the last index down, so the indexes still to be removed stay
         // valid.
         for (int i = nbItems - 1; i >= 0; i--) {
         	System.out.println("Removing item #"+i);
             _roles.removeItem(i);
         }
         // getUserRoles also fills _projectVector, so it must run before the Projects element is
         // written.
         String[] userRoles = getUserRoles();
         if (userRoles != null) {
             _roles.setItems(userRoles);
         }

         StringBuffer buff = new StringBuffer();
         buff.append("<RolesAndProjects>");
         buff.append("<Roles>");
         String[] items = _roles.getItemList();

		 for (int i = 0; i < items.length; i++) {
			 buff.append(items[i]);
		     buff.append(';');
		 }
		 buff.append("</Roles>");
		 buff.append("<Projects>");
		 for (int i = 0; i < _projectVector.size(); i++) {
		     buff.append(_projectVector.elementAt(i));
             buff.append(';');
         }
		 buff.append("</Projects>");
		 buff.append("</RolesAndProjects>");

		 System.out.println("Role/Project list: "+buff.toString());
		
         return ImmersiveServices.getBytes(buff);
    }

	
    /**
     * Applies the current role selection and _project. On failure it reports
     * "LogonError.InvalidRole" as error XML and closes the dialog; if the engine threw,
     * setUserRoleAndProject has already shown a message box.
     */
    public void step2RoleAndProject(CATDialog iDialog)
    {
           boolean roleSet = setUserRoleAndProject(_roles.getSelection(), _project);
           WSTraceMgr.println("setUserRoleAndProject = " + roleSet);
    
           if (roleSet == true) {
		       postLogonSetup(iDialog);
	       } else {
                System.out.println("Error applying role/project");
                CATXMLRenderer.sendMessage(iDialog, "EV5Logon",
					getErrorMessageXML(_msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole")));
                System.out.println("Unstacking");
                CATDocumentManager.getDocumentManager(iDialog).unstack();
                iDialog.requestDestruction();
		   }
    }
	
    /**
     * Checks the field first, then the session property. A session value of another type is
     * cleared and counts as no token; a found token is cached in _token, so later calls return at
     * the first check.
     */
    private boolean tokenExists()
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::tokenExists");
         try {
             if ( _token != null ) {
				// we're already authenticated
                 System.out.println("we already have a token");
                 return true;
             }

             Object val = _session.getProperty("EV5.LogonToken");

             System.out.println("val = "+val);

             if ((val != null) && !(val instanceof ENOVILogonToken)) {
                 System.out.println("setting property to null");
                 _session.setProperty("EV5.LogonToken", null);
                 return false;
             }

             _token = (ENOVILogonToken)val;
             if (_token == null) {
                 return false;
             }
             System.out.println("found token in session");
             return true;
         } finally {
            trace.endMethod();
        }
    }

    /**
     * Authenticate the user.
     */
    public void onOK(CATDialog iDialog,
                     CATNotification iNotification,
                     Object iUserData)
    {
	   
       // In role mode, pressing OK only applies the selected role.
       if (_applyRoleMode == true) { // used in EV5 for applying roles and projects
            onRole(iDialog, iNotification, iUserData);
            return;
       }

	   WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
					"EV5Logon::onOK()");

       try {
           // Pressing OK is ignored when a token already exists.
           if ( tokenExists() ) {
                  return;
          }

          _thePassword = _password.getText();
          _theLogin = _login.getText();

          System.out.println ( "Authenticating user" );

          String url = _hosts.getSelection();
		  
 		     
           // The host must read "name:port" with a non-empty name; ":1234" or "srv" gives an index
           // below 1 and shows the "LogonError.NoColon" box.
           if (url.indexOf(":") < 1 ) {
                    // No Port Indicated!
                    System.out.println("ERROR: No colon");
          CATDocumentManager.getDocumentManager(_dialog).MessageBox(_msgCatalog.get(TRACE_NAME,
                                                                                          "LogonError.Title"),
                                                                            _msgCatalog.get(TRACE_NAME,
                                                                                            "LogonError.NoColon"),
                                                                            2);
                    return;
           }

           // The port is everything after the first colon: "srv:1234" passes, while "srv:12a" or
           // "srv:1:2" fails parseInt and shows the "LogonError.BadPort" box.
           String tempPort = url.substring(url.indexOf(":")+1);
			try
			{
				Integer.parseInt(tempPort); 
			} catch (Exception e) {
			// Bad port number
				System.out.println("ERROR: Bad port number");
				CATDocumentManager.getDocumentManager(_dialog).
						MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                    _msgCatalog.get(TRACE_NAME,"LogonError.BadPort"),
                                    2);
				return;
			}
			_token = authenticateUser( _theLogin, _thePassword, url);

            if (_token == null) {
                System.out.println("ERROR: ENOVIA LCA Logon Failed!");
                // The dialog stays open, so the user can correct the entries and press OK again.
                return;
            } else {
                System.out.println("ENOVIA LCA Logon Succeeded!");
                // Roles already in the combo are applied right away; otherwise the dialog restarts
                // in role mode.
                if ( _roles.getItemCount() > 0 ) {
                    onRole(iDialog, iNotification, iUserData);
                } else {
                    // rebuild the dialog arguments from the entered values
                    StringBuffer buff = new StringBuffer(200);
                    // The restacked dialog finds the stored token, enters role mode and loads the
                    // user's roles through initRoleList. The string reads like
                    // "Logon=u1=;Password=***" plus optional "=;Redirect=" and "=;Document="
                    // parts, and each "=;" counts as a single break.
                    buff.append("Logon=");
                    buff.append(_login.getText());
                    buff.append("=;Password=");
                    int len = _password.getText().length();
                    for (int i = 0; i < len; i++) {
                        buff.append("*");
                    }
                    // The mask has one asterisk more than the typed password; it is only shown,
                    // because the restacked dialog is in role mode and does not authenticate with
                    // it.
                    buff.append("*");
                    if ( _iDialogRedirect != null ) {
                        buff.append("=;Redirect=");
                        buff.append(_iDialogRedirect);
                    }
                    if ( _iDialogDocument != null ) {
                        buff.append("=;Document=");
                        // '=' and ';' in the document are swapped for control characters, so
                        // initFromArg can restore them after splitting.
                        buff.append(_iDialogDocument.replace('=', '\u001C').replace(';', '\u001D'));
                    }
                    String args = buff.toString();
                    // Now, we're going to pass this back in and start over again!
                    CATDocumentManager mgr = CATDocumentManager.getDocumentManager(iDialog);
                    mgr.unstack();
                    mgr.stack("EV5Logon", args);
                }
            }
         } finally {
             trace.endMethod();
         }
    }

    /** process to be taken after successful logon; we will
     *  switch to another dialog if required, or exit gracefully
     */
    private void postLogonSetup(CATDialog iDialog)
    {
          WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::postLogonSetup");
          try {
              // The dialog is unstacked and destruction is requested first; iDialog is still used
              // afterwards to reach the document manager and to send the message.
              CATDocumentManager.getDocumentManager(iDialog).unstack();
              iDialog.requestDestruction();
              if ( _iDialogRedirect != null && _iDialogRedirect.length() > 0 ) {
                  System.out.println("sending redirect");
                  System.out.println("_iDialogRedirect = "+_iDialogRedirect);
                  System.out.println("_iDialogDocument = "+_iDialogDocument);
                  CATDocumentManager.getDocumentManager(iDialog).stack(_iDialogRedirect, _iDialogDocument);
              } else {
                  notifyCATIA(iDialog);
              }
         } finally {
            trace.endMethod();
         }
    }

    /**
     * Builds "host;marker;userId;[encryptedPassword;hexSessionToken;]clientId;[role;***********;]"
     * and sends it; for example "srv:1234;42;U1;C1;R1;***********;" without multiuser mode.
     */
    private void notifyCATIA(CATDialog iDialog)
    {
          WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                 "EV5Logon::notifyCATIA");
          try {
              String host = new String();

              // The host comes from the combo when one exists, otherwise from the token as
              // "host:port".
              if ( _hosts != null ) { // EV5: we already know the server
                  host = _hosts.getSelection();
              } else {
                  // ODT: use the server the token is logged on to
				  host += _token.getServerHost();
				  host = host + ":";
				  host += _token.getServerPort();
                  System.out.println("The server host:" + host);
          }

          // A server token is obtained from the session token only to read its id, and is released
          // once the id has been read.
          EnoviaServerTokenProvider tokenProvider = new EnoviaServerTokenProvider(_token.getSessionToken());
          System.out.println ("The SessionToken was obtained");	

		 
		  String serverTokenId = tokenProvider.getServerToken().getServerTokenId();
                
		  // The marker is the id from its first colon onward, and the leading colon is stripped
		  // below: "X:42" gives ":42", then "42".
		  String serverMarker = serverTokenId.substring(serverTokenId.indexOf(":"));

			tokenProvider.releaseServerToken();

			System.out.println ("The Server Marker is: "+ serverMarker);

			System.out.println ("The User Id is: " + _token.getUserId());
 
              if (serverMarker.startsWith(":")) {
                  serverMarker = serverMarker.substring(1);
              }
              StringBuffer buff = new StringBuffer();
              buff.append(host);
              buff.append(";");
              buff.append(serverMarker);
              buff.append(";");
              buff.append(_token.getUserId());
              buff.append(";");
              if ( _multiuserMode ) {
                      buff.append(_token.getEncryptedPassword());
                      buff.append(";");
                      encodeSessionToken(_token.getSessionToken(), buff);
                      buff.append(";");
              }
              // StringBuffer appends a null client id as the text "null".
              buff.append(getClientID());
              buff.append(";");
              // The role is sent only when the combo has items, followed by a fixed mask field.
              if (_roles.getItemCount() > 0) {
                 buff.append(_roles.getSelection());
                 buff.append(";");
                 buff.append("***********");
                 buff.append(";");
              }

              byte[] msg = ImmersiveServices.getBytes(buff);
              System.out.println("Calling sendMessage...");

              CATXMLRenderer.sendMessage(iDialog, "EV5Logon", msg);

			  // Keep the server marker in the session
			  _session.setProperty("EV5.ServerID", serverMarker);
		
              // Runs after the message is sent and the server marker is stored in the session.
              System.out.println ("Adding SessionListener to the session");
              _session.addSessionListener(new SessionListener());
		      System.out.println ("SessionListener added!");

		} finally {
			trace.endMethod();
		}
	}

    /**
     * Apply the selected role
     */
    public void onRole(CATDialog iDialog,
                       CATNotification iNotification,
                       Object iUserData)
    {
		// On success the dialog closes through postLogonSetup. Outside role mode, a failure
		// invalidates the token and removes it from the field and the session, so the next OK
		// authenticates again; in role mode the token is kept so another role can be tried.
		boolean roleSet = setUserRole(_roles.getSelection());
        WSTraceMgr.println("setUserRole = " + roleSet);

        if (roleSet)
        {
            postLogonSetup(iDialog); // true ==> we wish to exit this dialog
        } else {
            if (_applyRoleMode == false) {
                _token.invalidate();
                _token = null;
                _session.setProperty("EV5.LogonToken", null);
            }
        }
    }


    /**
     * Only unstacks the dialog; any token stays in the session.
     */
    public void onCancel(CATDialog iDialog,
                         CATNotification iNotification,
                         Object iUserData)
    {
        CATDocumentManager.getDocumentManager(iDialog).unstack();
    }

    /**
     * Get the logon token
     */
    public static ENOVILogonToken getLogonToken(CATDialog iDialog)
    {
         WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                                                "EV5Logon::getLogonToken(CATDialog iDialog)");
         ENOVILogonToken value = null;
         CATSession session = iDialog.getSession();
         if (session != null) {
                 value = (ENOVILogonToken)session.getProperty("EV5.LogonToken");
         }
         trace.endMethod();
         return value;
    }

    /**
     * Reports the static flag set by any instance that attempted a one-step logon.
     */
    public static boolean getIsODTMode()
    {
         return _ODTMode;
    }

	// -----------------------------------------------------------------
    // Authentication methods
	
    //
    // Authenticate the user and initialize the session objects
    //
    private ENOVILogonToken authenticateUser(String iLogin, String iPassword, String iURL)
    {
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                           "EV5Logon::authenticateUser");
        try {
            System.out.println("Trying to get the logon token...");
            _token = ENOVAuthenticationFactory.getAuthenticationEngine().authenticateUser(iLogin, iPassword, iURL, Locale.getDefault());
            if (_token == null) {
                System.out.println ("Failed to authenticate user: " + iLogin);
                return null;
            }

            System.out.println("User authenticated!");
            CATSession catSession = CATSession.getCurrentSession();
            ENOVISettings settings = new LCACATSessionWrapper(catSession, catSession.getEnv());
            _token.setSettings(settings);
            settings.setSettingsValue("EV5.LogonToken", _token);
            // Records under which key the token is stored in the settings.
            settings.setSettingsValue("EV5.TOKEN_NAME", "EV5.LogonToken");
            _session.setProperty("EV5.LogonToken", _token);
            _session.setProperty("EV5.Login", iLogin.toUpperCase());
       }
       
       catch (ENOVWebException e) {
           System.out.println ("Failed to authenticate user: " + iLogin);
           CATDocumentManager.getDocumentManager(_dialog).
                   MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                               _msgCatalog.get(TRACE_NAME,"LogonError.AuthFailed"),
                               2);
           System.out.println(e.getMessage());
       } finally {
            trace.endMethod();
       }
       return _token;
    }

    //
    // Set the role for the user
    //
    private boolean setUserRole(String iRole)
    {
    	WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                        "EV5Logon::setUserRole");
		try {
   			if (!tokenExists()) { // user not authenticated
       			trace.printError("User not authenticated");
       			return false;
       		}

            System.out.println("Trying to set role: " + iRole);
       		ENOVAuthenticationFactory.getAuthenticationEngine().setUserRole(iRole, _token);
       }
       catch (ENOVWebException e) {
           System.out.println ("Failed to set role: " + iRole);
           CATDocumentManager.getDocumentManager(_dialog).
                   MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                               _msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole"),
                               2);
           System.out.println(e.getMessage());
           return false;
       }
	finally {
       trace.endMethod();
	}
       return true;
    }


    //
    // Set the role and project for a user
    //
    private boolean setUserRoleAndProject(String iRole, String iProject)
    {
    	// Same contract as setUserRole, but the engine applies the role and project together to
    	// the token.
    	WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                        "EV5Logon::setUserRoleAndProject");
		try {
   			if (!tokenExists()) { // user not authenticated
       			trace.printError("User not authenticated");
       			return false;
       		}

			System.out.println("Trying to set role: " + iRole);
    		System.out.println("Trying to set project: " + iProject);
       		ENOVAuthenticationFactory.getAuthenticationEngine().
			setUserRoleAndProject(iRole, iProject, _token);
			System.out.println("Successfully applied Role and Project info");
       } 
       catch (ENOVWebException e) {
           System.out.println ("Failed to set role: " + iRole);
           CATDocumentManager.getDocumentManager(_dialog).
                   MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                               _msgCatalog.get(TRACE_NAME,"LogonError.InvalidRole"),
                               2);
           System.out.println(e.getMessage());
		   return false;
       } finally {
     		trace.endMethod();
       }
       return true;
    }


    //
    // Get list of roles for current user
    //
    private String[] getUserRoles()
    {
        // The engine fills a fresh role vector and _projectVector from the token. An empty role
        // list is reported in a message box only when tracing is enabled; any exception shows
        // "LogonError.GetRolesFailed", and the method then returns null.
        WSTrace trace = WSTraceMgr.startMethod(TRACE_NAME,
                           "EV5Logon::getUserRoles");
		    String roles[] = null;
        try {
            ENOVIAuthentication  authEngine = 
                ENOVAuthenticationFactory.getAuthenticationEngine();
			Vector roleVector = new Vector(10);
		
			authEngine.getRoleAndProjectList(_token, roleVector, _projectVector);

			if(trace.isEnabled()) {
            System.out.println ("The size of roles = " + roleVector.size());
                 if ( roleVector.size() == 0 ) {
                     System.out.println(_msgCatalog.get(TRACE_NAME,"LogonError.Title")+":"+_msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed"));
                     CATDocumentManager.getDocumentManager(_dialog).
                        MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                                    _msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed"),
                                    2);
                } else {
        		    for (int i = 0; i < roleVector.size(); i++) {
			 			System.out.println("Adding Role: " + 
				 			roleVector.elementAt(i));
                    }
                }
            }
			// The array is sized to the vector, so two roles give a two-element array.
			roles = new String[roleVector.size()];
			roleVector.copyInto(roles);

        } catch (Exception e) {
           CATDocumentManager.getDocumentManager(_dialog).
              MessageBox( _msgCatalog.get(TRACE_NAME,"LogonError.Title"),
                          _msgCatalog.get(TRACE_NAME,"LogonError.GetRolesFailed"),
                          2);
           WSTraceMgr.printError(e);
        }
		finally {
           trace.endMethod();
		}
        return roles;
    }


    //
    // Get the client id for this user if it is connected
    //
    private String getClientID()
    {
		
	  // Looks up the connection handler for the token's server host and asks whether this user,
	  // identified by user id and encrypted password, is connected; it returns that client id, or
	  // null when there is no handler or no connection.
	  CorbaConnectionHandler con = 
	  CorbaConnectionHandler.get(_token.getServerHost());
        
        if (con != null) {
            String clientID = con.isClientConnected(_token.getUserId(),
         					   _token.getEncryptedPassword());
            if (clientID != null) {
                return clientID;
            }
        }
        return null;
    }

    private static final void encodeSessionToken(SessionToken sessionToken, StringBuffer buff)
    {
	      
              // Appends the hex encoding of the session token to buff; notifyCATIA calls this only
              // in multiuser mode.
              DispatcherUtils.encodeSessionTokenAsHexa(sessionToken, buff);
    }
    
    //-----------------
    // private class
    
    final class EV5KeepAliveCloseCB implements KeepAliveCloseCB {

		/**
		 * Acts on the instance that registered it in onCreate; the null check makes a second close
		 * do nothing.
		 */
		public final void close() {
			if ( EV5Logon.this._token != null )
			{
				EV5Logon.this._token.invalidate();
				EV5Logon.this._token = null;
				EV5Logon.this._session.setProperty("EV5.LogonToken", null);
		    }       
		}
	}

}
