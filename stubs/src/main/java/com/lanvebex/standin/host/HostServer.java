// Host stand-in: the start class of the host web/dialog server that loads the plug-in. It reads its settings,
// calls EnoviaInit.init, and serves the plug-in's servlets and dialogs over HTTP on 127.0.0.1.
package com.lanvebex.standin.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.KeepAliveServer;
import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Routes: POST /servlet/&lt;Class&gt;[/&lt;pathinfo&gt;] runs the servlet; POST /dialog/&lt;Class&gt;?&lt;document&gt; opens
 * the dialog document; POST /dialog/&lt;Class&gt;/&lt;callback&gt; with lines widget=value calls the callback of the
 * open dialog. Each client (cookie CATSESSION) has its own CATSession.
 */
public class HostServer {

    /** A request the host cannot serve: its HTTP status and why. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String COOKIE = "CATSESSION";
    private static final Map<String, Properties> resources = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private final CATEnvironment env;
    private final Map<String, CATSession> sessions = new HashMap<>();
    private final Map<String, CATServlet> servlets = new HashMap<>();

    private HostServer(CATEnvironment env) {
        this.env = env;
    }

    /** Starts the host with the settings file named by args[0] or -Dhost.settings (else host.properties of the classpath). */
    public static void main(String[] args) {
        int port = start(settings(args.length > 0 ? args[0] : System.getProperty("host.settings")));
        System.out.println("Host stand-in serving the plug-in on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    /** The settings file (null: host.properties of the classpath); a system property of a key's name replaces its value. */
    public static Properties settings(String file) {
        Properties settings = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file) : HostServer.class.getResourceAsStream("/host.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the host settings " + file, e);
        }
        for (String key : settings.stringPropertyNames())
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        return settings;
    }

    /**
     * Starts the host in this JVM on 127.0.0.1 at the settings' port (0: any free port) and answers the port.
     * A relative CATInstallPath is looked for from the working folder upwards.
     */
    public static int start(Properties settings) {
        Properties values = new Properties();
        values.putAll(settings);
        String install = values.getProperty("CATInstallPath", "");
        if (!install.isEmpty() && !new File(install).isAbsolute())
            for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
                if (new File(dir, install).isDirectory()) {
                    values.setProperty("CATInstallPath", new File(dir, install).getPath());
                    break;
                }
        if (!values.getProperty("plm.data", "").isEmpty())
            System.setProperty("plm.data", values.getProperty("plm.data"));
        CATEnvironment env = new CATEnvironment(values);
        try {
            Class<?> init = Class.forName(Dialogs.PACKAGE + "EnoviaInit", true, HostServer.class.getClassLoader());
            init.getMethod("init", CATEnvironment.class).invoke(init.getConstructor().newInstance(), env);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    Integer.parseInt(values.getProperty("port", "0").trim())), 0);
            HostServer host = new HostServer(env);
            server.createContext("/", exchange -> {
                try {
                    host.serve(exchange);
                } catch (IOException | RuntimeException | Error e) {
                    e.printStackTrace();
                    throw e;
                }
            });
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(KeepAliveServer::close));
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("EnoviaInit failed: " + e, e);
        }
    }

    /** Every classpath resource of that name (key=value, UTF-8), merged; the first one giving a key wins. */
    public static Properties resources(String name) {
        Properties merged = resources.computeIfAbsent(name, n -> {
            Properties all = new Properties();
            try {
                for (URL url : Collections.list(HostServer.class.getClassLoader().getResources(n))) {
                    Properties one = new Properties();
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        one.load(in);
                    }
                    one.forEach(all::putIfAbsent);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + n, e);
            }
            return all;
        });
        Properties copy = new Properties();
        copy.putAll(merged);
        return copy;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String id = null;
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null)
            for (String header : cookies)
                for (String cookie : header.split(";"))
                    if (cookie.trim().startsWith(COOKIE + "="))
                        id = cookie.trim().substring(COOKIE.length() + 1);
        CATSession session = sessions.get(id);
        boolean fresh = session == null;
        if (fresh) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            id = new java.math.BigInteger(1, bytes).toString(16);
            session = new CATSession(env);
            sessions.put(id, session);
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply = null;
        Dialogs.begin(session);
        try {
            if (path.startsWith("/servlet/")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                CATServletRequest request = new CATServletRequest(new ByteArrayInputStream(body), out);
                String name = path.substring(9), pathInfo = null;
                if (name.indexOf('/') >= 0) {
                    pathInfo = name.substring(name.indexOf('/'));
                    name = name.substring(0, name.indexOf('/'));
                }
                servlet(name).request(pathInfo, session, request);
                status = request.getStatus();
                reply = status == 200 ? out.toByteArray() : new byte[0];
            } else if (path.startsWith("/dialog/")) {
                String name = path.substring(8), query = exchange.getRequestURI().getQuery();
                int slash = name.indexOf('/');
                if (slash < 0)
                    Dialogs.open(name, query == null ? "" : query);
                else
                    Dialogs.call(name.substring(0, slash), name.substring(slash + 1), new String(body, StandardCharsets.UTF_8), query);
            } else
                throw new Failure(404, "use /servlet/<Class>[/<pathinfo>] or /dialog/<Class>[/<callback>]");
        } catch (Failure e) {
            status = e.status;
            reply = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            status = 500;
            reply = (e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        String dialogs = Dialogs.end();
        if (reply == null)
            reply = dialogs.getBytes(StandardCharsets.UTF_8);
        if (!session.isValid()) {
            sessions.remove(id);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Max-Age=0; Path=/");
        } else if (fresh)
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The servlet of that class, made once. */
    private CATServlet servlet(String name) throws Failure, ReflectiveOperationException {
        CATServlet servlet = servlets.get(name);
        if (servlet == null) {
            Class<?> type = Dialogs.controller(name);
            if (type == null || !CATServlet.class.isAssignableFrom(type))
                throw new Failure(404, "no servlet " + name);
            servlet = (CATServlet) type.getConstructor().newInstance();
            servlets.put(name, servlet);
        }
        return servlet;
    }
}
