// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATMessageCatalog, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.util.Properties;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

public class CATMessageCatalog {
    public CATMessageCatalog(CATEnvironment env, String language) {
    }

    public String get(String catalog, String key) {
        return null;
    }

    public Properties getCatalog(String catalog) {
        return null;
    }
}
