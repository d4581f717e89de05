// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTableModelTypeEx, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public interface CATTableModelTypeEx {
    int getType(int row, int col);

    boolean getCheck(int row, int col);

    void setCheck(int row, int col, boolean check);
}
