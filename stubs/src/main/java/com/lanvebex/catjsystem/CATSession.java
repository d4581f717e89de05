// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATSession, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

public class CATSession {
    public static CATSession getCurrentSession() {
        return null;
    }

    public CATEnvironment getEnv() {
        return null;
    }

    public CATMessageCatalog getMessageCatalog() {
        return null;
    }

    public Object getProperty(String name) {
        return null;
    }

    public void setProperty(String name, Object value) {
    }

    public String getUserID() {
        return null;
    }

    public void invalidate() {
    }

    public void addSessionListener(CATISessionListener listener) {
    }
}
