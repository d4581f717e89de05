// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.UuidUtils, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra;

public class UuidUtils {
    public static byte[] decodeBytes(String uuid) {
        return null;
    }

    public static String encodeBytes(byte[] uuid) {
        return null;
    }
}
