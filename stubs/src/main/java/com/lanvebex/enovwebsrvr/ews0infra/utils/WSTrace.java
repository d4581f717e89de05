// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

public class WSTrace {
    public void endMethod() {
    }

    public boolean isEnabled() {
        return false;
    }

    public void printError(String message) {
    }

    public void printError(Exception e) {
    }

    public void println(String message) {
    }
}
