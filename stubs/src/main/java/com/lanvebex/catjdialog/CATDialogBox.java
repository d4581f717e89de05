// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDialogBox, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import java.util.HashMap;
import java.util.Map;

import com.lanvebex.catjsystem.CATSession;

public class CATDialogBox extends CATDialog {
    private final CATNotification ok = new CATNotification("OK"), cancel = new CATNotification("CANCEL");
    /** Host side: the callbacks added per notification name: {target, method name, opaque data}. */
    public final Map<String, Object[]> callbacks = new HashMap<>();

    /** Host side. */
    public CATDialogBox(CATSession session, String name, String document, Object controller) {
        super(session, name, document, controller);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setOKTitle(String title) {
        put("okTitle", title);
    }

    public void setCANCELTitle(String title) {
        put("cancelTitle", title);
    }

    public void setOKEnable(boolean enable) {
        put("okEnabled", enable);
    }

    public CATNotification getOKNotification() {
        return ok;
    }

    public CATNotification getCANCELNotification() {
        return cancel;
    }

    /** The host calls methodName(dialog, notification, opaque) on target when the client sends the notification. */
    public void addCallback(CATNotification notification, Object target, String methodName, Object opaque) {
        callbacks.put(notification.name, new Object[] {target, methodName, opaque});
    }
}
