// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

/** Traces as WSTrace does. */
public class WSTraceMgr {
    private static final WSTrace TRACE = new WSTrace("trace");

    public static WSTrace startMethod(String traceName, String methodName) {
        return new WSTrace(methodName);
    }

    public static void endMethod(String methodName) {
    }

    public static void printError(String message) {
        TRACE.printError(message);
    }

    public static void printError(Exception e) {
        TRACE.printError(e);
    }

    public static void println(String message) {
        TRACE.println(message);
    }
}
