// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDialog, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

public class CATDialog {
    public CATSession getSession() {
        return null;
    }

    public void requestDestruction() {
    }
}
