// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVTypeFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.factory;

import com.lanvebex.standin.plm.PlmServer;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVITypeModel;

public class ENOVTypeFactory {
    public static ENOVITypeModel getTypeEngine(ENOVILogonToken token) {
        return new PlmServer();
    }
}
