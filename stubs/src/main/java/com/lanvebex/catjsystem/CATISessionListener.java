// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATISessionListener, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

public interface CATISessionListener {
    void close(CATSession session);
}
