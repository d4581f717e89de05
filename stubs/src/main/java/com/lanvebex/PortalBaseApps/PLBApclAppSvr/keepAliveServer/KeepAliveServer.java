// Stand-in for the host web/dialog server: com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveServer, with only the members the plug-in calls.
package com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer;

public class KeepAliveServer {
    public static void registerCloseCB(KeepAliveCloseCB cb) {
    }
}
