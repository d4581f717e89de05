// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.UuidUtils, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra;

import com.lanvebex.standin.plm.Store;

public class UuidUtils {
    public static byte[] decodeBytes(String uuid) {
        return Store.bytes(uuid);
    }

    public static String encodeBytes(byte[] uuid) {
        return Store.hex(uuid);
    }
}
