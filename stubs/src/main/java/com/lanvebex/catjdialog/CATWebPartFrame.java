// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATWebPartFrame, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.standin.host.Widget;

public class CATWebPartFrame extends Widget {
    /** Host side: a web part frame the host binds to a controller's field. */
    public CATWebPartFrame(CATDialog parent, String name) {
        super(parent, name);
    }
}
