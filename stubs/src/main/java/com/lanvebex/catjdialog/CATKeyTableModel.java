// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATKeyTableModel, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public abstract class CATKeyTableModel {
    public CATKeyTableModel() {
    }

    public abstract void getKeys(int startRow, String[] keys);

    public abstract int getKeyCount();

    public abstract String getCell(String rowKey, int col);

    public abstract int getType(String rowKey, int col);

    public abstract int getColumnCount();

    public abstract String getColumnTitle(int col);

    public boolean getEnable(String rowKey, int col) {
        return false;
    }

    /** The host shows the check of a cell of type 2. */
    public boolean getCheck(String rowKey, int col) {
        return false;
    }

    public void reset() {
    }

    public void refreshContent() {
    }
}
