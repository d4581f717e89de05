// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVWebType {
    public static ENOVWebType getWebType(String name) {
        return null;
    }

    public String getCreateCommand() {
        return null;
    }

    public boolean isA(String typeName) {
        return false;
    }
}
