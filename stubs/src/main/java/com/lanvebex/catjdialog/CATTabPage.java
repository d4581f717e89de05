// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTabPage, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.lanvebex.standin.host.Widget;

public class CATTabPage extends Widget {
    private final ArrayList<String> tabs = new ArrayList<>();
    private final LinkedHashMap<String, String> titles = new LinkedHashMap<>();

    public CATTabPage(CATFrame parent, String name) {
        this((Widget) parent, name);
    }

    /** Host side: a tab page the host binds to a controller's field. */
    public CATTabPage(CATDialog parent, String name) {
        this((Widget) parent, name);
    }

    private CATTabPage(Widget parent, String name) {
        super(parent, name);
        put("tabs", tabs);
        put("titles", titles);
    }

    public void addTab(String name) {
        tabs.add(name);
    }

    public void setTabTitle(String name, String title) {
        titles.put(name, title);
    }
}
