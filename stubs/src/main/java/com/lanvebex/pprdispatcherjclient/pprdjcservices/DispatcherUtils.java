// Stand-in for the PLM server: com.lanvebex.pprdispatcherjclient.pprdjcservices.DispatcherUtils, with only the members the plug-in calls.
package com.lanvebex.pprdispatcherjclient.pprdjcservices;

import com.lanvebex.standin.plm.PlmToken;

public class DispatcherUtils {
    public static void encodeSessionTokenAsHexa(SessionToken token, StringBuffer buffer) {
        buffer.append(String.format("%08X", ((PlmToken.Session) token).id));
    }
}
