// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATDate, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

public class CATDate {
    public CATDate(int year, int month, int day) {
    }

    public long getTime() {
        return 0;
    }
}
