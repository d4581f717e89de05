// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATNotification, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATNotification {
    /** Host side: the notification's name, as the client sends it (OK, CANCEL, or the callback's name). */
    public final String name;

    public CATNotification(String name) {
        this.name = name;
    }
}
