// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTable, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATTable {
    public CATTableSelection getSelection() {
        return null;
    }

    public String[] getSelectedKeys() {
        return null;
    }

    public void setSelectedKeys(String[] keys) {
    }

    public void setKeyModel(CATKeyTableModel model) {
    }

    public void setModel(CATTableModel model) {
    }

    public void setMultipleSelection(boolean multiple) {
    }

    public void setSelectionMode(int mode) {
    }
}
