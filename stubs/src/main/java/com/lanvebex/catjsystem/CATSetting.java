// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATSetting, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

public class CATSetting {
    public CATSetting(CATEnvironment env, boolean flag) throws CATSettingException {
    }

    public boolean getBoolean(String section, String key, boolean defaultValue) {
        return false;
    }

    public String getString(String section, String key, String defaultValue) {
        return null;
    }
}
