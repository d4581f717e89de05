// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.EnoviaServerTokenProvider, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;

public class EnoviaServerTokenProvider {
    public EnoviaServerTokenProvider(SessionToken token) {
    }

    public EnoviaServerToken getServerToken() {
        return null;
    }

    public void releaseServerToken() {
    }
}
