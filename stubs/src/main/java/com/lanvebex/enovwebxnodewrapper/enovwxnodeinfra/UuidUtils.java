// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.UuidUtils, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra;

import com.lanvebex.standin.plm.Store;

public class UuidUtils {
    /** The bytes of a hex id; null for text that is not hex. */
    public static byte[] decodeBytes(String uuid) {
        return uuid.matches("([0-9A-Fa-f]{2})*") ? Store.bytes(uuid) : null;
    }

    public static String encodeBytes(byte[] uuid) {
        return Store.hex(uuid);
    }
}
