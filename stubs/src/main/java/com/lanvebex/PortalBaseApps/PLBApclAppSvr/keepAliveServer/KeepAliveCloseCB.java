// Stand-in for the host web/dialog server: com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveCloseCB, with only the members the plug-in calls.
package com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer;

public interface KeepAliveCloseCB {
    void close();
}
