// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTableModelTypeEx2, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;

public interface CATTableModelTypeEx2 {
    int getType(int row, int col);

    boolean getCheck(int row, int col);

    void setCheck(int row, int col, boolean check);

    int getLevel(int row, int col);

    boolean getEnable(int row, int col);

    void setEnable(int row, int col, boolean enable);

    void setRowCount(int count);

    void start(CATSession session);

    void stop(CATSession session);
}
