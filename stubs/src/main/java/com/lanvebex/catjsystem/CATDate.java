// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATDate, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.util.GregorianCalendar;

/** A day given as years since 1900, month from 0, day of month, in the default time zone. */
public class CATDate {
    private final long time;

    public CATDate(int year, int month, int day) {
        time = new GregorianCalendar(1900 + year, month, day).getTimeInMillis();
    }

    public long getTime() {
        return time;
    }
}
