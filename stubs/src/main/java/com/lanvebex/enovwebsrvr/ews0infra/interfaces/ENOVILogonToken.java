// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import java.util.Locale;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;

public interface ENOVILogonToken {
    String getEncryptedPassword();

    Locale getLocale();

    String getServerHost();

    String getServerPort();

    SessionToken getSessionToken();

    String getUserId();

    void invalidate();

    void setSettings(ENOVISettings settings);
}
