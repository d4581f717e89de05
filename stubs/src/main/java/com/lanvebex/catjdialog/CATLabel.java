// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATLabel, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.standin.host.Widget;

public class CATLabel extends Widget {
    public CATLabel(CATFrame parent, String name) {
        super(parent, name);
    }

    public CATLabel(CATDialogBox parent, String name) {
        super(parent, name);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setVisibility(boolean visible) {
        put("visible", visible);
    }
}
