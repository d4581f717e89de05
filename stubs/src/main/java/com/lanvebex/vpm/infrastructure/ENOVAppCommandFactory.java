// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.ENOVAppCommandFactory, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

import com.lanvebex.standin.plm.PlmToken;
import com.lanvebex.standin.plm.AppCommand;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;

public class ENOVAppCommandFactory {
    public static ENOVIAppCommand createCommand(String name) {
        return new AppCommand(name, null);
    }

    public static ENOVIAppCommand createCommand(String name, SessionToken token) {
        return new AppCommand(name, ((PlmToken.Session) token).token);
    }
}
