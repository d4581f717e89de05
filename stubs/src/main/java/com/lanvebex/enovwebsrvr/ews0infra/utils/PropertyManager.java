// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

import com.lanvebex.standin.host.HostServer;

/** Settings of the plug-in: key=value files settings/&lt;section&gt;.properties of the classpath, merged. */
public class PropertyManager {
    public static String getStringValue(String section, String key) {
        return getStringValue(section, key, null);
    }

    public static String getStringValue(String section, String key, String defaultValue) {
        return HostServer.resources("settings/" + section + ".properties").getProperty(key, defaultValue);
    }
}
