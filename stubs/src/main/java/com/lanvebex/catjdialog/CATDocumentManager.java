// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATDocumentManager, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATDocumentManager {
    public static CATDocumentManager getDocumentManager(CATDialog dialog) {
        return null;
    }

    public static String getDocument(CATDialog dialog) {
        return null;
    }

    public void activate(String name, String document) {
    }

    public void stack(String name, String document) {
    }

    public void unstack() {
    }

    public void MessageBox(String title, String message, int style) {
    }
}
