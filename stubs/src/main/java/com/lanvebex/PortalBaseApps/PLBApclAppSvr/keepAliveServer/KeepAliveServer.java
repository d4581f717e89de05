// Stand-in for the host web/dialog server: com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveServer, with only the members the plug-in calls.
package com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer;

import java.util.ArrayList;
import java.util.List;

/** Calls back when the keep-alive link closes; the host stand-in has no client link, so that is when the host stops. */
public class KeepAliveServer {
    private static final List<KeepAliveCloseCB> callbacks = new ArrayList<>();

    public static synchronized void registerCloseCB(KeepAliveCloseCB cb) {
        callbacks.add(cb);
    }

    /** Host side: the link is closed; every callback registered so far is called once. */
    public static synchronized void close() {
        for (KeepAliveCloseCB cb : callbacks)
            cb.close();
        callbacks.clear();
    }
}
