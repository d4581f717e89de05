// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATServer, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

public abstract class CATServer {
    public CATServer() {
    }

    public void init(CATEnvironment env) {
    }
}
