// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDialog, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.standin.host.Widget;

public class CATDialog extends Widget {
    /** Host side: the document the dialog was opened with, and its controller. */
    public final String document;
    public final Object controller;
    private final CATSession session;
    private boolean destroyed;

    /** Host side: a dialog of the document name (the controller class) for the session. */
    public CATDialog(CATSession session, String name, String document, Object controller) {
        super(null, name);
        this.session = session;
        this.document = document;
        this.controller = controller;
    }

    public CATSession getSession() {
        return session;
    }

    /** Host side: a widget of the dialog that fires callbacks of its own (a table). */
    protected CATDialog(CATDialog parent, String name) {
        super(parent, name);
        this.session = parent.session;
        this.document = parent.document;
        this.controller = parent.controller;
    }

    /** The host drops the dialog's widgets once the request is served; the stack is left to unstack(). */
    public void requestDestruction() {
        destroyed = true;
    }

    /** Host side. */
    public boolean isDestroyed() {
        return destroyed;
    }
}
