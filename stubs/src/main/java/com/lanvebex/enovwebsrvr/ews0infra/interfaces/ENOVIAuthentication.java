// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAuthentication, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import java.util.Locale;
import java.util.Vector;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;

public interface ENOVIAuthentication {
    ENOVILogonToken authenticateUser(String user, String password, String domain, Locale locale) throws ENOVWebException;

    void getRoleAndProjectList(ENOVILogonToken token, Vector roles, Vector projects);

    void setUserRole(String role, ENOVILogonToken token) throws ENOVWebException;

    void setUserRoleAndProject(String role, String project, ENOVILogonToken token) throws ENOVWebException;
}
