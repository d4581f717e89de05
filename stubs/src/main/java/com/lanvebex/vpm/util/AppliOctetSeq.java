// Stand-in for the PLM server: com.lanvebex.vpm.util.AppliOctetSeq, with only the members the plug-in calls.
package com.lanvebex.vpm.util;

import com.lanvebex.standin.plm.Store;

public class AppliOctetSeq {
    public static String toHexString(byte[] bytes) {
        return Store.hex(bytes);
    }
}
