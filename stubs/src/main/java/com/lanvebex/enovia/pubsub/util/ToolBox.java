// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.util.ToolBox, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.util;

import java.time.DateTimeException;
import java.time.LocalDateTime;

import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;

public class ToolBox {
    /** True when the date names a real day and time (month 1 to 12). */
    public static boolean checkCorbaDate(DateCorba date) {
        try {
            return date != null && LocalDateTime.of(date.year, date.month, date.day, date.hour, date.min, date.sec) != null;
        } catch (DateTimeException e) {
            return false;
        }
    }
}
