// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATMessageCatalog, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.util.Properties;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.standin.host.HostServer;

/** The catalogs are the classpath files msgcatalog/&lt;catalog&gt;.CATNls (key=value, UTF-8); the first file giving a key wins. */
public class CATMessageCatalog {
    public CATMessageCatalog(CATEnvironment env, String language) {
    }

    /** null when no catalog file gives the key. */
    public String get(String catalog, String key) {
        return getCatalog(catalog).getProperty(key);
    }

    public Properties getCatalog(String catalog) {
        return HostServer.resources("msgcatalog/" + catalog + ".CATNls");
    }
}
