// Stand-in for the PLM server: com.lanvebex.vpm.base.util.VpmUtilities, with only the members the plug-in calls.
package com.lanvebex.vpm.base.util;

import java.util.Date;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

public class VpmUtilities {
    public static Object convertStringToAny(String value) {
        return null;
    }

    public static Date createDate(int year, int month, int day, int hour, int min, int sec) {
        return null;
    }

    public static void displayVPMErrorDialog(ENOVIMessage[] messages) {
    }

    public static void dumpNode(Node node) {
    }

    public static void dumpXNode(XNode node) {
    }

    public static String formatDate(Date date, Object format) {
        return null;
    }

    public static Object getDateTimeFormatObject() {
        return null;
    }
}
