// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTextField, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.standin.host.Widget;

public class CATTextField extends Widget {
    public CATTextField(CATFrame parent, String name) {
        this((Widget) parent, name);
    }

    /** Host side: a text field the host binds to a controller's field. */
    public CATTextField(CATDialog parent, String name) {
        this((Widget) parent, name);
    }

    private CATTextField(Widget parent, String name) {
        super(parent, name);
        put("text", "");
    }

    public String getText() {
        return (String) value("text");
    }

    public void setText(String text) {
        put("text", text);
    }

    public void setEnable(boolean enable) {
        put("enabled", enable);
    }

    public void setPassword(boolean password) {
        put("password", password);
    }

    protected void receive(String value) {
        setText(value);
    }
}
