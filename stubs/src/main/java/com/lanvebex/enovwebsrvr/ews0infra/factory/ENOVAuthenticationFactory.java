// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVAuthenticationFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.factory;

import com.lanvebex.standin.plm.PlmServer;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAuthentication;

public class ENOVAuthenticationFactory {
    public static ENOVIAuthentication getAuthenticationEngine() {
        return new PlmServer();
    }
}
