// Stand-in for the host web/dialog server: com.lanvebex.catweb.tools.browser.BrowserServices, with only the members the plug-in calls.
package com.lanvebex.catweb.tools.browser;

/** The host's environment: a variable is the system property of its name, else the process environment's. */
public class BrowserServices {
    private static final BrowserServices INSTANCE = new BrowserServices();

    public static BrowserServices get() {
        return INSTANCE;
    }

    public String getenv(String name) {
        return System.getProperty(name, System.getenv(name));
    }
}
