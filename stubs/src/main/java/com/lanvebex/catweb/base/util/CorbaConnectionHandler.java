// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.util.CorbaConnectionHandler, with only the members the plug-in calls.
package com.lanvebex.catweb.base.util;

public class CorbaConnectionHandler {
    public static CorbaConnectionHandler get(String host) {
        return null;
    }

    public String isClientConnected(String userId, String encryptedPassword) {
        return null;
    }
}
