package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;

/**
 * Attribute filters for the product structure and version queries.
 */
public class DMUQuery {

    /**
     * Rewrites the date values of an attribute filter for the server. The filter holds conditions
     * "attribute<operator>value" separated by ';'. A value of a date attribute of the type, written
     * in the user's date format (DateFormat.MEDIUM), becomes its time in seconds; every other
     * condition is kept as it is.
     */
    public static String treatDates(String iFilter, ENOVIType iType) {
        if (iFilter == null || iType == null)
            return iFilter;
        StringBuffer result = new StringBuffer();
        StringTokenizer conditions = new StringTokenizer(iFilter, ";", true);
        while (conditions.hasMoreTokens()) {
            String condition = conditions.nextToken();
            int op = 0;
            while (op < condition.length() && "=<>!".indexOf(condition.charAt(op)) < 0)
                op++;
            int value = op;
            while (value < condition.length() && "=<>!".indexOf(condition.charAt(value)) >= 0)
                value++;
            ENOVIAttribute attr = op < condition.length() ? iType.getAttribute(condition.substring(0, op).trim()) : null;
            if (attr != null && attr.getType() == ENOVAttributeType.DATE_TYPE) {
                try {
                    Date date = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(condition.substring(value).trim());
                    condition = condition.substring(0, value) + (date.getTime() / 1000);
                } catch (ParseException e) {
                    // not a date of the user's format: the server is given the value as it is
                }
            }
            result.append(condition);
        }
        return result.toString();
    }
}
