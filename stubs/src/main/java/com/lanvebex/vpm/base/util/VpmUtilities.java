// Stand-in for the PLM server: com.lanvebex.vpm.base.util.VpmUtilities, with only the members the plug-in calls.
package com.lanvebex.vpm.base.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.lanvebex.standin.plm.Store;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

public class VpmUtilities {
    /** A filter value as the server's "any": here the text itself. */
    public static Object convertStringToAny(String value) {
        return value;
    }

    /** month runs from 1 to 12. */
    public static Date createDate(int year, int month, int day, int hour, int min, int sec) {
        Calendar c = new GregorianCalendar(year, month - 1, day, hour, min, sec);
        return c.getTime();
    }

    /** The server has no screen: the messages are printed, one a line. */
    public static void displayVPMErrorDialog(ENOVIMessage[] messages) {
        for (ENOVIMessage m : messages == null ? new ENOVIMessage[0] : messages)
            System.out.println("VPM error: " + m.getMessage());
    }

    public static void dumpNode(Node node) {
        System.out.println("Node " + node.Name + " type " + node.Type + " (" + node.DerivedType + ") id "
                + (node.UUID == null ? null : Store.hex(node.UUID)) + " " + node.values);
    }

    public static void dumpXNode(XNode node) {
        System.out.println("XNode " + node.Name + " type " + node.Type + ", " + node.Nodes.length + " nodes");
        for (Node n : node.Nodes)
            dumpNode(n);
    }

    public static String formatDate(Date date, Object format) {
        return ((DateFormat) format).format(date);
    }

    public static Object getDateTimeFormatObject() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
