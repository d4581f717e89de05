// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTableModel, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public abstract class CATTableModel {
    public CATTableModel() {
    }

    public abstract String getCell(int row, int col);

    public abstract int getColumnCount();

    public abstract String getColumnTitle(int col);

    public abstract int getRowCount();

    public abstract String getImage(int row, int col);

    public abstract String getLink(int row, int col);

    public abstract int getType(int row, int col);

    public abstract boolean getCheck(int row, int col);

    public abstract void setCheck(int row, int col, boolean check);

    public void refreshContent() {
    }
}
