// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.util.ToolBox, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.util;

import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;

public class ToolBox {
    public static boolean checkCorbaDate(DateCorba date) {
        return false;
    }
}
