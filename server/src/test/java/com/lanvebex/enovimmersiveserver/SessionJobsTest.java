/*
 * Checks logon, the server list and disconnect through PluginClient, and in one test through a
 * real HTTP connection to a host started on a free port. The MemorySize servlet is the probe for
 * whether a session holds a logon: it answers 403 before logon, after disconnect or after a
 * refused logon, and 200 otherwise. Logon is driven three ways: one call with every field, a
 * two-step exchange whose first reply lists the user's roles and projects, and the interactive
 * dialog, whose onOK calls carry newline-separated fields. Refusals are checked by their
 * messagebox text and by the message that follows it, if any.
 */
package com.lanvebex.enovimmersiveserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.lanvebex.standin.host.HostServer;

/** Session jobs (J1-J4) through the joined program: start-up init, logon, server list, disconnect. */
class SessionJobsTest {

    /**
     * The server list as the server answers it, in the same order the logon dialog offers the
     * hosts.
     */
    private static final String SERVERS = "plm2:6888;plm3:6888;plm1:6888;";

    private static void assertLoggedOn(String user, String role, String message) {
        // Accepts any host ending in :6888 and any second field, but requires the user, a literal
        // null, the role and eleven asterisks.
        assertTrue(message.matches("plm\\d:6888;[^;]+;" + user + ";null;" + role + ";\\*{11};"), message);
    }

    @Test
    void startUpInitTakesTheSettingsAndTheHostServes() throws Exception {
        Properties settings = HostServer.settings(null);
        // Port 0 lets the system choose a free port, and start returns the port it bound, which is
        // used to build the URL.
        settings.setProperty("port", "0");
        settings.setProperty("EnoviaInit.Debug", "true");
        settings.setProperty("EnoviaInit.LogFile", "enovia.log");
        URL url = new URL("http://127.0.0.1:" + HostServer.start(settings) + "/servlet/MemorySize");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        // A POST without a logon is refused with 403, which shows the started host is answering
        // the servlet.
        assertEquals(403, c.getResponseCode());
    }

    @Test
    void oneStepLogonOfTwoUsersOpensTheServlets() throws Exception {
        PluginClient jdoe = PluginClient.connect(), asmith = PluginClient.connect();
        assertEquals(403, jdoe.servlet("MemorySize", "").status);
        assertLoggedOn("JDOE", "DESIGNER", jdoe.logon("JDOE", "secret").message("EV5Logon"));
        // The lower-case login comes back upper-case, and each client gets its own role, so two
        // sessions stay apart.
        assertLoggedOn("ASMITH", "VIEWER", asmith.logon("asmith", "welcome").message("EV5Logon"));
        assertEquals(200, jdoe.servlet("MemorySize", "").status);
        assertEquals(200, asmith.servlet("MemorySize", "").status);
    }

    @Test
    void twoStepLogonListsRolesAndProjectsThenAppliesOne() throws Exception {
        PluginClient c = PluginClient.connect();
        // Without Role and Project, the first call only lists what the user may choose. The second
        // call completes the logon.
        assertEquals("<RolesAndProjects><Roles>DESIGNER;REVIEWER;</Roles><Projects>PRJ1;PRJ2;</Projects></RolesAndProjects>",
                c.open("EV5Logon", "Logon=jdoe;Password=secret;Host=plm1:6888").message("EV5Logon"));
        assertTrue(c.open("EV5Logon", "Role=REVIEWER;Project=PRJ2").message("EV5Logon").endsWith(";JDOE;null;REVIEWER;***********;"));
        assertEquals(200, c.servlet("MemorySize", "").status);
    }

    @Test
    void interactiveLogonOffersTheServersThenTheRoles() throws Exception {
        PluginClient c = PluginClient.connect();
        // Opening the dialog with an empty document offers the servers. The first onOK takes the
        // credentials and answers the role choice, and the second applies the role.
        assertTrue(c.open("EV5Logon", "").body.contains("items=\"[plm2:6888, plm3:6888, plm1:6888]\""));
        String roles = c.call("EV5Logon", "onOK", "_login=jdoe\n_password=secret\n_hosts=plm3:6888").body;
        assertTrue(roles.contains("<CATComboBox name=\"_roles\" items=\"[DESIGNER, REVIEWER]\""), roles);
        assertLoggedOn("JDOE", "REVIEWER", c.call("EV5Logon", "onOK", "_roles=REVIEWER").message("EV5Logon"));
    }

    @Test
    void redirectOpensTheDialogAfterLogon() throws Exception {
        PluginClient c = PluginClient.connect();
        // After logon, the Redirect dialog runs, and its answer arrives under the EV5Logon
        // message.
        assertEquals(SERVERS, c.open("EV5Logon", "Logon=jdoe;Password=secret;Host=plm1:6888;Role=DESIGNER;Project=PRJ1;"
                + "Redirect=GetLoadBalancedServers").message("EV5Logon"));
        assertEquals(200, c.servlet("MemorySize", "").status);
    }

    @Test
    void serverListComesLeastLoadedFirst() throws Exception {
        assertEquals("<message name=\"EV5Logon\">" + SERVERS + "</message>\n", PluginClient.connect().open("GetLoadBalancedServers", "").body);
    }

    @Test
    void disconnectEndsTheSession() throws Exception {
        PluginClient c = PluginClient.connect();
        c.logon("JDOE", "secret");
        // The disconnect answers an empty body, after which the session is refused again.
        assertEquals("", c.open("EV5Disconnect", "").body);
        assertEquals(403, c.servlet("MemorySize", "").status);
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        PluginClient c = PluginClient.connect();
        PluginClient.Reply r = c.open("EV5Logon", "Logon=jdoe;Password=guess;Host=plm1:6888;Role=DESIGNER;Project=PRJ1");
        assertEquals("<ERROR><MSG>The user name or the password is not valid.</MSG></ERROR>", r.message("EV5Logon"));
        assertEquals(403, c.servlet("MemorySize", "").status);
    }

    @Test
    void roleNotGrantedIsRefusedWithTheUsersRoles() throws Exception {
        PluginClient.Reply r = PluginClient.connect().open("EV5Logon", "Logon=asmith;Password=welcome;Host=plm1:6888;Role=DESIGNER;Project=PRJ2");
        // The refusal box comes first, followed by the roles and projects the user does hold.
        assertTrue(r.body.startsWith("<messagebox title=\"Logon error\">The role or the project is not granted to this user.</messagebox>"), r.body);
        assertEquals("<RolesAndProjects><Roles>VIEWER;</Roles><Projects>PRJ2;</Projects></RolesAndProjects>", r.message("EV5Logon"));
    }

    @Test
    void hostWithoutPortIsRefused() throws Exception {
        PluginClient c = PluginClient.connect();
        // The dialog is opened before its onOK calls are made.
        c.open("EV5Logon", "");
        String noColon = c.call("EV5Logon", "onOK", "_login=jdoe\n_password=secret\n_hosts=plm1").body;
        assertTrue(noColon.startsWith("<messagebox title=\"Logon error\">Give the server as name:port.</messagebox>"), noColon);
        // The second call sends only the host. The refusal is about the port text, and no message
        // follows it.
        String badPort = c.call("EV5Logon", "onOK", "_hosts=plm1:port").body;
        assertTrue(badPort.startsWith("<messagebox title=\"Logon error\">The port of the server must be a number.</messagebox>"), badPort);
        assertFalse(badPort.contains("<message "), badPort);
    }
}
