// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTabPage, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATTabPage {
    public CATTabPage(CATFrame parent, String name) {
    }

    public void addTab(String name) {
    }

    public void setTabTitle(String name, String title) {
    }
}
