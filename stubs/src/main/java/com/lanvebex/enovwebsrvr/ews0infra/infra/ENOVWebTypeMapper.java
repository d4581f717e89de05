// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebTypeMapper, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public class ENOVWebTypeMapper {
    public static String getModelerName(String webType, ENOVILogonToken token) {
        return null;
    }

    public static String getRealTypeName(String webType, ENOVILogonToken token) {
        return null;
    }

    public static String getWebTypeName(String domain, String objType, ENOVILogonToken token) {
        return null;
    }
}
