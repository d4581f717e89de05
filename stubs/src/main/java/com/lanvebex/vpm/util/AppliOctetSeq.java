// Stand-in for the PLM server: com.lanvebex.vpm.util.AppliOctetSeq, with only the members the plug-in calls.
package com.lanvebex.vpm.util;

public class AppliOctetSeq {
    public static String toHexString(byte[] bytes) {
        return null;
    }
}
