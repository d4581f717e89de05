package com.lanvebex.enovimmersiveserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.lanvebex.standin.host.HostServer;
import com.lanvebex.standin.plm.Store;

/**
 * A client of the joined program over HTTP, with its own cookie (its own session). The host stand-in is
 * started once per JVM on a free port, with host.properties and -D overrides of its keys.
 */
public class PluginClient {

    /** The host used in logons: a server of the shipped load-balancing list. */
    public static final String HOST = "plm1:6888";

    private static int port;
    private String cookie;

    public static synchronized PluginClient connect() {
        if (port == 0) {
            Properties settings = HostServer.settings(System.getProperty("host.settings"));
            settings.setProperty("port", "0");
            port = HostServer.start(settings);
        }
        return new PluginClient();
    }

    /** A new client, logged on as that user. */
    public static PluginClient loggedOn(String login, String password) throws IOException {
        PluginClient c = connect();
        c.logon(login, password);
        return c;
    }

    /** The id of the seeded object of that key. */
    public static String id(String key) {
        return Store.uuidOf(key);
    }

    /** POST /servlet/&lt;classAndPath&gt; with the body. */
    public Reply servlet(String classAndPath, String body) throws IOException {
        return post("/servlet/" + encode(classAndPath, "/"), body);
    }

    /** Opens the dialog document: POST /dialog/&lt;Class&gt;?&lt;document&gt;. */
    public Reply open(String dialogClass, String document) throws IOException {
        return post("/dialog/" + dialogClass + (document == null || document.isEmpty() ? "" : "?" + encode(document, "")), "");
    }

    /** Calls the callback of the open dialog with widget values, lines widget=value. */
    public Reply call(String dialogClass, String callback, String widgetValues) throws IOException {
        return post("/dialog/" + dialogClass + "/" + callback, widgetValues);
    }

    /** One-step logon with the first role and project that the PLM data gives the user. */
    public Reply logon(String login, String password) throws IOException {
        String file = System.getProperty("plm.data", "");
        try (InputStream in = file.isEmpty() ? PluginClient.class.getResourceAsStream("/plm/seed.txt") : new FileInputStream(file)) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = lines.readLine(); line != null; line = lines.readLine())
                if (line.toUpperCase().startsWith("USER " + login.toUpperCase() + " "))
                    return logon(login, password, first(line, "roles="), first(line, "projects="));
        }
        throw new IllegalArgumentException("no user " + login + " in the PLM data");
    }

    /** One-step logon; asserts it succeeded. */
    public Reply logon(String login, String password, String role, String project) throws IOException {
        Reply r = open("EV5Logon", "Logon=" + login + ";Password=" + password + ";Host=" + HOST + ";Role=" + role + ";Project=" + project);
        String m = r.message("EV5Logon");
        assertTrue(m != null && m.startsWith(HOST + ";"), r.body);
        return r;
    }

    private static String first(String line, String option) {
        int at = line.indexOf(option) + option.length();
        return line.substring(at).split("[ ,]")[0];
    }

    private Reply post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        if (set != null)
            cookie = set.split(";")[0];
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Percent-encodes all but letters, digits and -_.~;=:,* and the characters in keep. */
    private static String encode(String s, String keep) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xff);
            if (Character.isLetterOrDigit(ch) && ch < 128 || "-_.~;=:,*".indexOf(ch) >= 0 || keep.indexOf(ch) >= 0)
                out.append(ch);
            else
                out.append(String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }

    /** The HTTP status and the text of a reply. */
    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /** The text of the first message of that name, null if there is none. */
        public String message(String name) {
            String start = "<message name=\"" + name + "\">";
            int at = body.indexOf(start);
            return at < 0 ? null : body.substring(at + start.length(), body.indexOf("</message>", at));
        }
    }
}
