/*
 * Drives the change management servlets and the SetCurrentActionController dialog through
 * PluginClient sessions and compares their reply bodies. Each test logs on afresh, and the first
 * test shows that the current action belongs to a session: a reset sent from another user's
 * session leaves it in place. List replies are fields each followed by the separator in SEP and
 * are matched with contains. Error replies have the ERROR/MSG form and are compared as whole
 * strings, so a change to a message's wording breaks these tests.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;

import org.junit.jupiter.api.Test;

/** Change management action and document jobs (J41-J50) through the joined program. */
class ActionJobsTest {

    /**
     * Field separator of the requests and replies. The history request is the action id followed
     * by SEP, which leaves an empty second field.
     */
    private static final String SEP = "\u0011";

    /**
     * Each call opens a new session for the same user. The tests that read the current action rely
     * on that session starting without one.
     */
    private static PluginClient logon() throws Exception {
        return PluginClient.loggedOn("JDOE", "secret");
    }

    /**
     * CheckSaveUnderActionAuth answers "1" when the session's current action is set on this PRC
     * and "0" when it is set on another PRC. It answers the no-action ERROR when none is set, as
     * the tests below assert.
     */
    private static String check(PluginClient c, String prc) throws Exception {
        return c.servlet("CheckSaveUnderActionAuth", id(prc)).body;
    }

    /**
     * Formats the day in the default locale's MEDIUM date style, as DMUQuery does.
     * java.sql.Date.valueOf reads "yyyy-mm-dd", so the expected text follows the locale the JVM
     * runs in.
     */
    private static String mediumDate(String day) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(java.sql.Date.valueOf(day));
    }

    @Test
    void setCurrentActionHoldsItsPrcAndModificationUntilReset() throws Exception {
        PluginClient c = logon();
        // The controller's document is "action;prc". A null message under the controller's name
        // means no refusal was sent.
        PluginClient.Reply r = c.open("SetCurrentActionController", id("ACT-4") + ";" + id("PRC-RACK"));
        assertNull(r.message("SetCurrentActionController"), r.body);
        // The reset comes from a second user's session. The check on the first session still
        // answers "1", so that reset did not reach it.
        PluginClient.loggedOn("ASMITH", "welcome").open("SetCurrentActionController", "reset");
        assertEquals("1", check(c, "PRC-RACK"));
        // Only this session's own reset clears the action, after which the check gets the
        // no-action ERROR.
        c.open("SetCurrentActionController", "reset");
        assertEquals("<ERROR><MSG>No current action is set</MSG></ERROR>", check(c, "PRC-RACK"));
    }

    @Test
    void setCurrentActionRefusesAnActionWithoutPrcLinkOrModification() throws Exception {
        PluginClient c = logon();
        String noLink = c.open("SetCurrentActionController", id("ACT-1") + ";" + id("PRC-SHELF")).message("SetCurrentActionController");
        assertEquals("<ERROR><MSG>The action is not linked to this PRC: it cannot be made the current action.</MSG></ERROR>", noLink);
        // An empty PRC after the ';' gets the same "not linked" refusal as a PRC the action has no
        // link to.
        assertEquals(noLink, c.open("SetCurrentActionController", id("ACT-4") + ";").message("SetCurrentActionController"));
        String noMod = c.open("SetCurrentActionController", id("ACT-3") + ";" + id("PRC-RACK")).message("SetCurrentActionController");
        assertEquals("<ERROR><MSG>The action has no modification in this PRC: no modification is current.</MSG></ERROR>", noMod);
        // This is "0" and not the no-action ERROR, so after these refusals a current action is
        // still set, but it does not cover PRC-RACK.
        assertEquals("0", check(c, "PRC-RACK"));
    }

    @Test
    void checkSaveUnderActionAuthorizesTheCurrentPrcOnly() throws Exception {
        PluginClient c = logon();
        // A fresh session has no current action.
        assertEquals("<ERROR><MSG>No current action is set</MSG></ERROR>", check(c, "PRC-SHELF"));
        c.open("SetCurrentActionController", id("ACT-3") + ";" + id("PRC-SHELF"));
        assertEquals("1", check(c, "PRC-SHELF"));
        assertEquals("0", check(c, "PRC-RACK"));
    }

    @Test
    void actionHistoryTranslatesEventsAndDates() throws Exception {
        String body = logon().servlet("GetActHistoryService", id("ACT-1") + SEP).body;
        // A history row holds the action name, the event text, the user, the date in MEDIUM form
        // and the comment, each followed by the separator.
        assertTrue(body.contains("Strengthen bracket\u0011Action created\u0011JDOE\u0011" + mediumDate("2024-02-01") + "\u0011Bracket too weak\u0011"), body);
        assertTrue(body.contains("Action promoted"), body);
        // Only a negative check limits the rows: the text "Shelf sags" must not appear in this
        // action's history.
        assertFalse(body.contains("Shelf sags"), body);
    }

    @Test
    void actionModificationsOfAPrc() throws Exception {
        PluginClient c = logon();
        String shelf = c.servlet("GetActionModsService", id("ACT-3") + SEP + id("PRC-SHELF")).body;
        assertTrue(shelf.contains("Thicker shelf board\u0011MOD-0031\u0011OPEN\u0011" + id("MOD-3A")) && shelf.contains("Extra bracket"), shelf);
        assertEquals("\u0011\u0012Name\u0011Id\u0011Status\u0011\u0012", c.servlet("GetActionModsService", id("ACT-3") + SEP + id("PRC-RACK")).body);
        // A request with no PRC field fails with HTTP 500, not with an ERROR body.
        assertEquals(500, c.servlet("GetActionModsService", id("ACT-3")).status);
    }

    @Test
    void affectedAttachedAndAssociatedObjects() throws Exception {
        PluginClient c = logon();
        String affected = c.servlet("GetAffectedObjectsService", id("ACT-1")).body;
        assertTrue(affected.contains("Wall Bracket\u0011Part Version\u0011BRACKET\u0011") && affected.contains(mediumDate("2024-04-20")), affected);
        assertTrue(affected.contains("\u0011Identifier\u0011") && affected.contains(id("BOLT-B")), affected);
        String attached = c.servlet("GetAttachmentsService", id("ACT-1")).body;
        assertTrue(attached.contains("Shelf specification\u0011Document\u0011SPEC-001\u0011\u0011 \u0011" + id("DOC-SPEC")), attached);
        // An empty body is refused with a message that names the missing parameter "uuids".
        assertEquals("<ERROR><MSG>VPMNAV_GetAttachCmd: parameter uuids is missing</MSG></ERROR>", c.servlet("GetAttachmentsService", "").body);
        assertTrue(c.servlet("GetAssociatedObjsService", id("ACT-1")).body.contains(id("ASSY-A")));
    }

    @Test
    void manageAddsAndRemovesWhatTheListsShow() throws Exception {
        PluginClient c = logon();
        String act = id("ACT-5");
        // The manage request is "action;object;object;verb;type" and answers an empty body on
        // success. NUT-A is expected in the list afterwards even though this call did not name it.
        assertEquals("", c.servlet("ManageAffectedObjectsService", act + ";" + id("BOLT-A") + ";" + id("BRACKET-A") + ";add;Part").body);
        String affected = c.servlet("GetAffectedObjectsService", act).body;
        assertTrue(affected.contains(id("BOLT-A")) && affected.contains(id("BRACKET-A")) && affected.contains(id("NUT-A")), affected);
        // Removing takes the same fields with the verb "remove". The attachments and associations
        // below are each added, listed and then removed in the same way.
        assertEquals("", c.servlet("ManageAffectedObjectsService", act + ";" + id("BOLT-A") + ";" + id("BRACKET-A") + ";remove;Part").body);
        assertFalse(c.servlet("GetAffectedObjectsService", act).body.contains(id("BOLT-A")));
        assertEquals("", c.servlet("ManageAttachmentsService", act + ";" + id("DOC-GUIDE-TXT") + ";add").body);
        assertTrue(c.servlet("GetAttachmentsService", act).body.contains("Fitting guide (text)"));
        assertEquals("", c.servlet("ManageAttachmentsService", act + ";" + id("DOC-GUIDE-TXT") + ";remove").body);
        assertEquals("", c.servlet("ManageAssociatedObjectsService", act + ";" + id("ACT-2") + ";add").body);
        assertTrue(c.servlet("GetAssociatedObjsService", act).body.contains("Replace bolts"));
        assertEquals("", c.servlet("ManageAssociatedObjectsService", act + ";" + id("ACT-2") + ";remove").body);
        assertFalse(c.servlet("GetAttachmentsService", act).body.contains("Fitting guide")
                || c.servlet("GetAssociatedObjsService", act).body.contains("Replace bolts"));
    }

    @Test
    void manageRefusesUnlinkedObjectsUnknownOrClosedActionsAndWrongTypes() throws Exception {
        PluginClient c = logon();
        // Four refusals are checked by their full text: an object not linked to the action, an
        // unknown action (its raw id appears in the message), a CLOSED action, and an object that
        // is not of the type given.
        assertEquals("<ERROR><MSG>Bolt is not linked to the action ACT-0005</MSG></ERROR>",
                c.servlet("ManageAttachmentsService", id("ACT-5") + ";" + id("BOLT-B") + ";remove").body);
        assertEquals("<ERROR><MSG>VPMNAV_ManageAssociatedObjCmd: no action with the id " + id("ACT-99") + "</MSG></ERROR>",
                c.servlet("ManageAssociatedObjectsService", id("ACT-99") + ";" + id("BOLT-B") + ";add").body);
        assertEquals("<ERROR><MSG>The action ACT-0006 is CLOSED</MSG></ERROR>",
                c.servlet("ManageAffectedObjectsService", id("ACT-6") + ";" + id("BOLT-B") + ";add;Part").body);
        assertEquals("<ERROR><MSG>Shelf specification is not of the type Part</MSG></ERROR>",
                c.servlet("ManageAffectedObjectsService", id("ACT-5") + ";" + id("DOC-SPEC") + ";add;Part").body);
        assertTrue(c.servlet("GetAffectedObjectsService", id("ACT-99")).body.startsWith("<ERROR><MSG>"));
    }

    @Test
    void vaultList() throws Exception {
        // Each vault name is followed by the separator, including the last one.
        assertEquals("MAINVAULT\u0011ARCHIVEVAULT\u0011", logon().servlet("GetVaultList", "").body);
    }

    @Test
    void cancelCheckoutOfTheRevisionsPreferredDocument() throws Exception {
        PluginClient c = logon();
        // Cancelling the same revision twice answers "1" and then "0". Cancelling through the
        // preferred document's own id also answers "1".
        assertEquals("1", c.servlet("DocCancelCheckout", id("DOCREV-MANUAL-B")).body);
        assertEquals("0", c.servlet("DocCancelCheckout", id("DOCREV-MANUAL-B")).body);
        assertEquals("1", c.servlet("DocCancelCheckout", id("DOC-MANUAL-PDF")).body);
        assertEquals("0", c.servlet("DocCancelCheckout", id("DOCREV-PLAN-A")).body);
    }

    @Test
    void cancelCheckoutOfAnUnknownDocumentFails() throws Exception {
        // An unknown document answers "0" rather than an ERROR.
        assertEquals("0", logon().servlet("DocCancelCheckout", id("DOC-GONE")).body);
    }

    @Test
    void preferredDocumentOfARevision() throws Exception {
        PluginClient c = logon();
        // A document revision id resolves to the id of its preferred document.
        assertEquals(id("DOC-GUIDE-HTML"), c.servlet("GetPreferredDocument", id("DOCREV-GUIDE-C")).body);
        assertEquals(id("DOC-SPEC"), c.servlet("GetPreferredDocument", id("DOCREV-SPEC-A")).body);
    }

    @Test
    void secondaryFormatFromTheVault() throws Exception {
        PluginClient c = logon();
        // This servlet takes the part's plain identifier, not id(). A part with no secondary
        // format gets an ERROR, while NUT answers an empty body.
        assertEquals("CGR Wall Bracket: 12 faces, 2 holes", c.servlet("DocSecondaryFormatRetrieval", "BRACKET").body);
        assertEquals("CGR Shelf Assembly: 3 parts", c.servlet("DocSecondaryFormatRetrieval", "ASSY").body);
        assertEquals("<ERROR><MSG>The part BOLT has no secondary format</MSG></ERROR>", c.servlet("DocSecondaryFormatRetrieval", "BOLT").body);
        assertEquals("", c.servlet("DocSecondaryFormatRetrieval", "NUT").body);
    }
}
