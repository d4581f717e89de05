// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.catjsyenv.CATEnvironment, with only the members the plug-in calls.
package com.lanvebex.catjsystem.catjsyenv;

public class CATEnvironment {
    public String getValue(String name, String defaultValue) {
        return null;
    }
}
