// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.PropertyManager, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

public class PropertyManager {
    public static String getStringValue(String section, String key) {
        return null;
    }

    public static String getStringValue(String section, String key, String defaultValue) {
        return null;
    }
}
