// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDocumentManager, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.standin.host.Dialogs;

/** The session's document stack, seen from one dialog. */
public class CATDocumentManager {
    private final CATDialog dialog;

    private CATDocumentManager(CATDialog dialog) {
        this.dialog = dialog;
    }

    public static CATDocumentManager getDocumentManager(CATDialog dialog) {
        return new CATDocumentManager(dialog);
    }

    public static String getDocument(CATDialog dialog) {
        return dialog.document;
    }

    /** Opens the document (once the running callback returns) on top of the stack. */
    public void activate(String name, String document) {
        Dialogs.open(dialog.getSession(), name, document);
    }

    /** Opens the document (once the running callback returns) on top of the stack. */
    public void stack(String name, String document) {
        Dialogs.open(dialog.getSession(), name, document);
    }

    /** Removes this manager's dialog from the stack; a second call finds it gone and changes nothing. */
    public void unstack() {
        Dialogs.close(dialog);
    }

    public void MessageBox(String title, String message, int style) {
        Dialogs.reply("<messagebox title=\"" + title + "\">" + message + "</messagebox>");
    }
}
