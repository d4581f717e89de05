// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.LCACATSessionWrapper, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISettings;

/** The PLM engine's settings kept in the host session: each value is a session property. */
public class LCACATSessionWrapper implements ENOVISettings {
    private final CATSession session;

    public LCACATSessionWrapper(CATSession session, CATEnvironment env) {
        this.session = session;
    }

    public void setSettingsValue(String name, Object value) {
        session.setProperty(name, value);
    }
}
