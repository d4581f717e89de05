// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.util.CorbaConnectionHandler, with only the members the plug-in calls.
package com.lanvebex.catweb.base.util;

/** The host's connections to CAD clients; no CAD client connects to the host stand-in, so there are none. */
public class CorbaConnectionHandler {
    /** The connection to the clients of that host; null: there is none. */
    public static CorbaConnectionHandler get(String host) {
        return null;
    }

    public String isClientConnected(String userId, String encryptedPassword) {
        return null;
    }
}
