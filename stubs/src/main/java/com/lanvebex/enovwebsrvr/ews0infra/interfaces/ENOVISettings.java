// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISettings, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVISettings {
    void setSettingsValue(String name, Object value);
}
