// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.catjsyenv.CATEnvironment, with only the members the plug-in calls.
package com.lanvebex.catjsystem.catjsyenv;

import java.util.Properties;

/** The host's settings (CATInstallPath, section.key values...). */
public class CATEnvironment {
    private final Properties settings;

    /** Host side. */
    public CATEnvironment(Properties settings) {
        this.settings = settings;
    }

    public String getValue(String name, String defaultValue) {
        return settings.getProperty(name, defaultValue);
    }
}
