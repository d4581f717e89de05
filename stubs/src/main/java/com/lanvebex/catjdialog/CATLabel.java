// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATLabel, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATLabel {
    public CATLabel(CATFrame parent, String name) {
    }

    public CATLabel(CATDialogBox parent, String name) {
    }

    public void setTitle(String title) {
    }

    public void setVisibility(boolean visible) {
    }
}
