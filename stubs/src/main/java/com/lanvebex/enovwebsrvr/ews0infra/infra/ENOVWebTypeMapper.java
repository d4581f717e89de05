// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebTypeMapper, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.standin.plm.Store;

public class ENOVWebTypeMapper {
    public static String getModelerName(String webType, ENOVILogonToken token) {
        Store.Type type = Store.get().typeByWebType(webType);
        return type == null ? null : type.modeler;
    }

    public static String getRealTypeName(String webType, ENOVILogonToken token) {
        Store.Type type = Store.get().typeByWebType(webType);
        return type == null ? null : type.name;
    }

    public static String getWebTypeName(String domain, String objType, ENOVILogonToken token) {
        Store.Type type = Store.get().types.get(objType);
        return type == null ? null : type.webType;
    }
}
