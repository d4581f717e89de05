// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.WSTraceMgr, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

public class WSTraceMgr {
    public static WSTrace startMethod(String traceName, String methodName) {
        return null;
    }

    public static void endMethod(String methodName) {
    }

    public static void printError(String message) {
    }

    public static void printError(Exception e) {
    }

    public static void println(String message) {
    }
}
