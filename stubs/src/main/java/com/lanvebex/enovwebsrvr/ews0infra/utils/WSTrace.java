// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.WSTrace, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

/** The trace of one method: lines go to System.out when the system property ws.trace is true; errors always to System.err. */
public class WSTrace {
    private final String method;

    WSTrace(String method) {
        this.method = method;
    }

    public void endMethod() {
    }

    public boolean isEnabled() {
        return Boolean.getBoolean("ws.trace");
    }

    public void printError(String message) {
        System.err.println(method + ": " + message);
    }

    public void printError(Exception e) {
        printError(String.valueOf(e));
    }

    public void println(String message) {
        if (isEnabled())
            System.out.println(method + ": " + message);
    }
}
