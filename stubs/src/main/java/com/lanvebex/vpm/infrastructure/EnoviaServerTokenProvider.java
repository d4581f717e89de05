// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.EnoviaServerTokenProvider, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;
import com.lanvebex.standin.plm.PlmToken;

public class EnoviaServerTokenProvider {
    private final PlmToken token;

    public EnoviaServerTokenProvider(SessionToken token) {
        this.token = ((PlmToken.Session) token).token;
    }

    /** The token of the server process that serves the session: "host:process id". */
    public EnoviaServerToken getServerToken() {
        return new EnoviaServerToken(token.host + ":" + ProcessHandle.current().pid());
    }

    public void releaseServerToken() {
    }
}
