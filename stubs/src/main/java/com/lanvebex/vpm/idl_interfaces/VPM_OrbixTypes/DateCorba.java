// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes;

/** A date and time as the server sends it; month runs from 1 to 12. */
public class DateCorba {
    public int year;

    public int month;

    public int day;

    public int hour;

    public int min;

    public int sec;
}
