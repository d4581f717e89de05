// Stand-in for the PLM server: its authentication, type and data resolution engines over the store.
package com.lanvebex.standin.plm;

import java.util.Locale;
import java.util.Vector;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAuthentication;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVITypeModel;

public class PlmServer implements ENOVIAuthentication, ENOVITypeModel, ENOVIDataResolutionObject {

    private final Store store = Store.get();

    /** domain is the server's "host:port". */
    public ENOVILogonToken authenticateUser(String user, String password, String domain, Locale locale) throws ENOVWebException {
        Store.User u = user == null ? null : store.users.get(user.toUpperCase());
        if (u == null || !u.password.equals(password))
            throw new ENOVWebException("Authentication failed for user " + user);
        int colon = domain == null ? -1 : domain.indexOf(':');
        return new PlmToken(u, colon < 0 ? domain : domain.substring(0, colon), colon < 0 ? "" : domain.substring(colon + 1), locale);
    }

    public void getRoleAndProjectList(ENOVILogonToken token, Vector roles, Vector projects) {
        roles.addAll(((PlmToken) token).user.roles);
        projects.addAll(((PlmToken) token).user.projects);
    }

    public void setUserRole(String role, ENOVILogonToken token) throws ENOVWebException {
        PlmToken t = (PlmToken) token;
        if (!t.user.roles.contains(role))
            throw new ENOVWebException("Role " + role + " is not granted to " + t.user.login);
        t.role = role;
    }

    public void setUserRoleAndProject(String role, String project, ENOVILogonToken token) throws ENOVWebException {
        PlmToken t = (PlmToken) token;
        if (!t.user.projects.contains(project))
            throw new ENOVWebException("Project " + project + " is not granted to " + t.user.login);
        setUserRole(role, token);
        t.project = project;
    }

    /** A new object of the type, not yet in the store: its create command adds it. */
    public ENOVIDataObject createInstance(String webTypeName) {
        Store.Type type = store.typeByWebType(webTypeName);
        return type == null ? null : new PlmObject(store.newObject(type), ENOVTypeMask.EDIT_MASK);
    }

    public ENOVIDataObject createInstance(String modelerName, String typeName) {
        Store.Type type = store.types.get(typeName);
        return type == null ? createInstance(typeName) : new PlmObject(store.newObject(type), ENOVTypeMask.EDIT_MASK);
    }

    /** typeName: a type's name or its web type's. */
    public ENOVIType getType(String typeName, ENOVTypeMask mask) {
        Store.Type type = store.types.containsKey(typeName) ? store.types.get(typeName) : store.typeByWebType(typeName);
        return type == null ? null : new PlmType(type, mask);
    }

    public ENOVIDataObject getObjectFromUUID(String uuid) {
        return getObjectFromUUID(uuid, ENOVTypeMask.READ_MASK);
    }

    /** An object resolved for editing is a working copy: the commands that update objects store its values. */
    public ENOVIDataObject getObjectFromUUID(String uuid, ENOVTypeMask mask) {
        Store.Obj obj = store.find(uuid);
        return obj == null ? null : new PlmObject(mask == ENOVTypeMask.EDIT_MASK ? obj.copy() : obj, mask);
    }
}
