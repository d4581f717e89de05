package com.lanvebex.enovimmersiveserver.jdialogcontroller;

import com.lanvebex.catjsystem.CATISessionListener;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

/**
 * Added to the session by EV5Logon: when the host closes the session, the logon token kept in it
 * is invalidated and removed.
 */
public class SessionListener implements CATISessionListener {

    public void close(CATSession iSession) {
        ENOVILogonToken token = (ENOVILogonToken) iSession.getProperty("EV5.LogonToken");
        if (token != null) {
            token.invalidate();
            iSession.setProperty("EV5.LogonToken", null);
        }
    }
}
