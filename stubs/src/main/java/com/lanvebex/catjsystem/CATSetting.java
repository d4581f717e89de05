// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATSetting, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

/** The host's settings: key section.key of the host's settings file. */
public class CATSetting {
    private final CATEnvironment env;

    public CATSetting(CATEnvironment env, boolean flag) throws CATSettingException {
        this.env = env;
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        String value = env.getValue(section + "." + key, null);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public String getString(String section, String key, String defaultValue) {
        return env.getValue(section + "." + key, defaultValue);
    }
}
