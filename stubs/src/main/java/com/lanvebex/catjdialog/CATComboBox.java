// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATComboBox, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import java.util.Enumeration;

public class CATComboBox {
    public CATComboBox(CATFrame parent, String name) {
    }

    public void addItem(String item) {
    }

    public int getItemCount() {
        return 0;
    }

    public String[] getItemList() {
        return null;
    }

    public String getSelection() {
        return null;
    }

    public void removeItem(int index) {
    }

    public void setEditable(boolean editable) {
    }

    public void setEnable(boolean enable) {
    }

    public void setItems(String[] items) {
    }

    public void setItems(Enumeration items) {
    }

    public void setSelection(String item) {
    }

    public void setSelection(int index) {
    }

    public void setVisibility(boolean visible) {
    }
}
