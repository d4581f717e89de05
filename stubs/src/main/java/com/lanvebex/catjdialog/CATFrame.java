// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATFrame, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATFrame {
    public CATFrame(CATDialog parent, String name) {
    }

    public CATFrame(CATFrame parent, String name) {
    }

    public CATFrame(CATTabPage parent, String name) {
    }

    public void setConstraints(Object component, GC constraints) {
    }

    public void setPacked(boolean packed) {
    }
}
