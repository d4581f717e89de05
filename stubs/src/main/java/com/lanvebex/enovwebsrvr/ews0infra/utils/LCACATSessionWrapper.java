// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.LCACATSessionWrapper, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISettings;

public class LCACATSessionWrapper implements ENOVISettings {
    public LCACATSessionWrapper(CATSession session, CATEnvironment env) {
    }

    public void setSettingsValue(String name, Object value) {
    }
}
