// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVCommandFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.factory;

import com.lanvebex.standin.plm.EngineCommand;
import com.lanvebex.standin.plm.ClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public class ENOVCommandFactory {
    public static ENOVIClientCommand createClientCommand(String command, ENOVILogonToken token) {
        return new ClientCommand(command, token);
    }

    public static ENOVICommand getCommandEngine(ENOVILogonToken token) {
        return new EngineCommand(token);
    }
}
