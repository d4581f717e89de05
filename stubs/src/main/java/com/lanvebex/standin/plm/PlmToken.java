// Stand-in for the PLM server: the logon token of a user authenticated by the server.
package com.lanvebex.standin.plm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISettings;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeLogonToken;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;

public class PlmToken extends ENOVXNodeLogonToken {

    /** The session of a token on the server; app commands are created from it. */
    public static class Session extends SessionToken {
        private static int count;
        public final PlmToken token;
        public final int id;

        Session(PlmToken token) {
            this.token = token;
            synchronized (Session.class) {
                id = ++count;
            }
        }
    }

    public final Store.User user;
    public final String host, port;
    public final Locale locale;
    public final Session session = new Session(this);
    public String role, project;
    public boolean valid = true;
    public ENOVISettings settings;

    PlmToken(Store.User user, String host, String port, Locale locale) {
        this.user = user;
        this.host = host;
        this.port = port;
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** The server keeps a digest of the password, never the password itself. */
    public String getEncryptedPassword() {
        try {
            return Store.hex(MessageDigest.getInstance("SHA-256").digest(user.password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public String getServerHost() {
        return host;
    }

    public String getServerPort() {
        return port;
    }

    public SessionToken getSessionToken() {
        return session;
    }

    public String getUserId() {
        return user.login;
    }

    public void invalidate() {
        valid = false;
    }

    public void setSettings(ENOVISettings settings) {
        this.settings = settings;
    }
}
