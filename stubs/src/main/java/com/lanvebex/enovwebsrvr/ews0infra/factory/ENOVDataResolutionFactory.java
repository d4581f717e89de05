// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVDataResolutionFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.factory;

import com.lanvebex.standin.plm.PlmServer;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public class ENOVDataResolutionFactory {
    public static ENOVIDataResolutionObject getDataResolutionEngine(ENOVILogonToken token) {
        return new PlmServer();
    }
}
