// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATSession, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.standin.host.Dialogs;

/** One client of the host (one cookie); its properties live until it is invalidated. */
public class CATSession {
    private final CATEnvironment env;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<CATISessionListener> listeners = new ArrayList<>();
    private boolean valid = true;

    /** Host side. */
    public CATSession(CATEnvironment env) {
        this.env = env;
    }

    /** The session of the request being served. */
    public static CATSession getCurrentSession() {
        return Dialogs.currentSession();
    }

    public CATEnvironment getEnv() {
        return env;
    }

    public CATMessageCatalog getMessageCatalog() {
        return new CATMessageCatalog(env, Locale.getDefault().getLanguage());
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    /** No user logs on to the host stand-in itself. */
    public String getUserID() {
        return null;
    }

    /** The listeners are told first, while the properties still hold what they close; then all is dropped. */
    public void invalidate() {
        List<CATISessionListener> told = new ArrayList<>(listeners);
        listeners.clear();
        for (CATISessionListener listener : told)
            listener.close(this);
        properties.clear();
        valid = false;
    }

    /** Host side: false once invalidated; the client then gets a new session. */
    public boolean isValid() {
        return valid;
    }

    public void addSessionListener(CATISessionListener listener) {
        listeners.add(listener);
    }
}
