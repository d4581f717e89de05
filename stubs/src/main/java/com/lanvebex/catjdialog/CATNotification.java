// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATNotification, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATNotification {
}
