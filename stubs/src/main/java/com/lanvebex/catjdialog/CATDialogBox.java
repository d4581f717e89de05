// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDialogBox, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATDialogBox extends CATDialog {
    public void setTitle(String title) {
    }

    public void setOKTitle(String title) {
    }

    public void setCANCELTitle(String title) {
    }

    public void setOKEnable(boolean enable) {
    }

    public CATNotification getOKNotification() {
        return null;
    }

    public CATNotification getCANCELNotification() {
        return null;
    }

    public void addCallback(CATNotification notification, Object target, String methodName, Object opaque) {
    }
}
