// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATFrame, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.standin.host.Widget;

public class CATFrame extends Widget {
    public CATFrame(CATDialog parent, String name) {
        super(parent, name);
    }

    public CATFrame(CATFrame parent, String name) {
        super(parent, name);
    }

    public CATFrame(CATTabPage parent, String name) {
        super(parent, name);
    }

    /** Layout only: the reply lists widgets in the order they were made. */
    public void setConstraints(Object component, GC constraints) {
    }

    public void setPacked(boolean packed) {
        put("packed", packed);
    }
}
