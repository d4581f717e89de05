// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTextField, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATTextField {
    public CATTextField(CATFrame parent, String name) {
    }

    public String getText() {
        return null;
    }

    public void setText(String text) {
    }

    public void setEnable(boolean enable) {
    }

    public void setPassword(boolean password) {
    }
}
