/*
 * Drives the publish and subscribe jobs and the memory-size job through PluginClient, and checks
 * the XML dialogs and separator-framed servlet replies that come back. Each test logs on a seeded
 * user in its own session, opens PublishController or SubscribeController, fires callbacks such as
 * onCellSelect, onSave, onClear or onCancel, then reads the stored subscriptions back through
 * IDSubscriptionController. One test also reads Store in-process, which works because the host
 * runs in this JVM. The tests that add PUBEDIT subscriptions end by removing them, so other tests
 * still see that user's seeded subscriptions.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.standin.plm.Store;

/** Publish / subscribe jobs (J51-J55) and the server memory size (J56) through the joined program. */
class PubSubJobsTest {

    /**
     * S1 frames each subscription record and starts a raisable-events reply. S2 separates the
     * fields inside a record, or the parts of a request body.
     */
    private static final String S1 = "\u0011", S2 = "\u0012";

    /**
     * Every user here logs on with the same password, and loggedOn picks the first role and
     * project that the PLM data lists for that user.
     */
    private static PluginClient logon(String user) throws Exception {
        return PluginClient.loggedOn(user, "notify");
    }

    /**
     * Builds cells without the enclosing row tag, so a contains check also matches the start of a
     * longer row. For example, row("A","B") gives <c>A</c><c>B</c>.
     */
    private static String row(String... cells) {
        return "<c>" + String.join("</c><c>", cells) + "</c>";
    }

    /**
     * The request body is who, type and event joined by S2. In these tests TYPE and EVENT match
     * any type or event, and an empty body means no match.
     */
    private static String subscriptions(PluginClient c, String who, String type, String event) throws Exception {
        return c.servlet("IDSubscriptionController", who + S2 + type + S2 + event).body;
    }

    /** A subscription as J54 lists it. */
    private static String sub(String event, String type, String name, String key) {
        // Each record is wrapped in its own pair of S1 characters, so n records hold 2n of them.
        return S1 + event + S2 + type + S2 + name + S2 + id(key) + S1;
    }

    /**
     * The reply is S1 followed by S2 plus each event name. A lone S1 means the type raises nothing
     * for that user.
     */
    private static String raisable(PluginClient c, String who, String type) throws Exception {
        return c.servlet("GetRaisableEventsController", who + S2 + type).body;
    }

    @Test
    void publishedNotificationsShowNewEventsOnceWithTheirAttributeColumns() throws Exception {
        PluginClient c = logon("PUBSUB");
        String dialog = c.open("PublishController", "").body;
        assertTrue(dialog.contains("okTitle=\"Clear\" cancelTitle=\"Close\""), dialog);
        // The Version and Status columns come after the four fixed columns for this user.
        assertTrue(dialog.contains("<columns>" + row("Event", "Publisher", "Type", "Date", "Version", "Status") + "</columns>"), dialog);
        // a part master's new version shows the attribute of its last version
        assertTrue(dialog.contains(row("New version", "Gear", "PartMaster", "2024-08-05 10:00:00", "B", "")), dialog);
        // Each row fills only the attribute column that applies to it and leaves the other one
        // empty.
        assertTrue(dialog.contains(row("State change", "Pump", "ENOVIA_VPMPartVersion", "2024-08-06 11:30:00", "", "IN_WORK")), dialog);
        assertFalse(dialog.contains("Attribute change"), dialog); // published without client notification
        // AutoSubscribe=TRUE renews the subscription of the object that published NewVersion
        Store.Record gear = null;
        // Each subscription record's words hold the user, the event and the object id, in that
        // order.
        for (Store.Record r : Store.get().records("subscription"))
            if (r.words.get(0).equals("PUBSUB") && r.words.get(1).equals("NewVersion") && Store.get().find(r.words.get(2)).key.equals("PUB-GEAR-M"))
                gear = r;
        // The seeded date no longer matches, which shows that publishing renewed the subscription.
        assertNotEquals("2024-08-02 09:00:00", gear.options.get("date"));
        // A reply without <dialog means the dialog closed.
        assertFalse(c.call("PublishController", "onCancel", "").body.contains("<dialog"));
        // nothing is newer than the session's LastPublishDate now: the dialog closes at once
        assertFalse(c.open("PublishController", "").body.contains("<dialog"));
    }

    @Test
    void anAttributeFilterOfAnotherModelerAddsNoColumn() throws Exception {
        // For PUBMIX, only the four fixed columns appear.
        String dialog = logon("PUBMIX").open("PublishController", "").body;
        assertTrue(dialog.contains("<columns>" + row("Event", "Publisher", "Type", "Date") + "</columns>"), dialog);
        assertTrue(dialog.contains(row("Attribute change", "Shelf specification", "Document", "2024-08-08 09:00:00")), dialog);
    }

    @Test
    void clearRemovesTheShownNotificationsFromTheServer() throws Exception {
        PluginClient c = logon("PUBCLEAR");
        String dialog = c.open("PublishController", "").body;
        assertTrue(dialog.contains(row("State change", "Valve", "ENOVIA_VPMPartVersion", "2024-08-06 12:00:00")), dialog);
        // onClear deletes the shown notifications on the server.
        assertFalse(c.call("PublishController", "onClear", "").body.contains("<dialog"));
        // A new client brings a new cookie and session, so an empty dialog here shows the clear
        // outlived the first session.
        assertFalse(logon("PUBCLEAR").open("PublishController", "").body.contains("<dialog"));
    }

    @Test
    void subscriptionMadeInTheDialogIsListedThenRemoved() throws Exception {
        PluginClient c = logon("PUBEDIT");
        String valve = id("PUB-VALVE-A");
        String dialog = c.open("SubscribeController", "UUID=" + valve).body;
        assertTrue(dialog.contains("<columns>" + row("Event", "Subscribed", "Mail alert", "Client notification") + "</columns>"), dialog);
        assertTrue(dialog.contains("<row key=\"2\"><c>Attribute change</c>"), dialog);
        assertFalse(dialog.contains("Deletion"), dialog); // not in SubscribeEvents ENOVIA_VPMPartVersion.Events
        assertTrue(dialog.contains("<columns><c>Attributes</c></columns>") && dialog.contains("<row key=\"3\"><c>Status</c></row>"), dialog);
        // The cell value is row@column: row 1 (State change), column 3 (Client notification). The
        // reply shows Subscribed checked along with it.
        String cells = c.call("SubscribeController", "onCellSelect", "_list=1@3").body;
        assertTrue(cells.contains("<row key=\"1\"><c>State change</c><c check=\"true\"></c><c check=\"false\"></c><c check=\"true\">"), cells);
        // Selects attribute row 3 (Status) before saving.
        assertEquals(200, c.call("SubscribeController", "onRowSelect?_AttributeList", "_AttributeList=3").status);
        assertFalse(c.call("SubscribeController", "onSave", "_AttributeList=3").body.contains("<dialog"));
        // The State change row is stored as a Transition subscription.
        assertEquals(sub("Transition", "ENOVIA_VPMPartVersion", "Valve", "PUB-VALVE-A"), subscriptions(c, "PUBEDIT", "ENOVIA_VPMPartVersion", "Transition"));
        // the subscribed attribute is selected when the dialog opens again
        assertTrue(c.open("SubscribeController", "UUID=" + valve).body.contains("selectedKeys=\"[3]\""));
        c.call("SubscribeController", "onCancel", "");
        // The body is event S2 object id. A second identical call finds nothing left and gets
        // FAILED.
        assertEquals(S1 + "OK", c.servlet("UnsubscribeAllController", "Transition" + S2 + valve).body);
        assertEquals("", subscriptions(c, "PUBEDIT", "ENOVIA_VPMPartVersion", "Transition"));
        assertEquals(S1 + "FAILED", c.servlet("UnsubscribeAllController", "Transition" + S2 + valve).body);
    }

    @Test
    void severalObjectsAreSubscribedAlikeAndAMixedRowKeepsEachOnesSetting() throws Exception {
        PluginClient c = logon("PUBEDIT");
        c.open("SubscribeController", "UUID=" + id("PUB-VALVE-A") + "," + id("PUB-HOSE-A"));
        // Row 0 (New version), column 3, applies to both opened objects at once.
        c.call("SubscribeController", "onCellSelect", "_list=0@3");
        c.call("SubscribeController", "onSave", "_AttributeList=");
        // Both objects now hold NewVersion, listed in the order they were opened.
        assertEquals(sub("NewVersion", "ENOVIA_VPMPartVersion", "Valve", "PUB-VALVE-A") + sub("NewVersion", "ENOVIA_VPMPartVersion", "Hose", "PUB-HOSE-A"),
                subscriptions(c, "PUBEDIT", "ENOVIA_VPMPartVersion", "NewVersion"));
        // Only the hose lists Modify, so saving left that row as each object already had it.
        assertEquals(sub("Modify", "ENOVIA_VPMPartVersion", "Hose", "PUB-HOSE-A"), subscriptions(c, "PUBEDIT", "TYPE", "Modify"));
        // Several event and id pairs are joined by S1 in one unsubscribe request.
        assertEquals(S1 + "OK", c.servlet("UnsubscribeAllController",
                "NewVersion" + S2 + id("PUB-VALVE-A") + S1 + "NewVersion" + S2 + id("PUB-HOSE-A")).body);
    }

    @Test
    void aFirstObjectWithoutEventsLeavesTheRowsToTheNextOne() throws Exception {
        PluginClient c = logon("PUBEDIT");
        // The first object raises no event (see the last test), so the rows, with Deletion at key
        // 3, come from the valve.
        String dialog = c.open("SubscribeController", "UUID=" + id("DOCREV-SPEC-A") + "," + id("PUB-VALVE-A")).body;
        assertTrue(dialog.contains("<row key=\"3\"><c>Deletion</c>"), dialog);
        // Row 3 (Deletion), column 1 (Subscribed) is stored as a Delete subscription.
        c.call("SubscribeController", "onCellSelect", "_list=3@1");
        c.call("SubscribeController", "onSave", "_AttributeList=");
        assertEquals(sub("Delete", "ENOVIA_VPMPartVersion", "Valve", "PUB-VALVE-A"), subscriptions(c, "PUBEDIT", "TYPE", "Delete"));
        assertEquals(S1 + "OK", c.servlet("UnsubscribeAllController", "Delete" + S2 + id("PUB-VALVE-A")).body);
    }

    @Test
    void aChangeToASubscribedObjectIsPublishedAndResetUnsubscribes() throws Exception {
        PluginClient c = logon("PUBEDIT");
        String link = id("PUB-LINK-A");
        c.open("SubscribeController", "UUID=" + link);
        c.call("SubscribeController", "onCellSelect", "_list=1@3");
        c.call("SubscribeController", "onSave", "_AttributeList=3");
        // The body is id;transition, and the reply is id;new state.
        assertEquals(link + ";RELEASED", c.servlet("ApplyTransitionService", link + ";Release").body);
        String dialog = c.open("PublishController", "").body;
        // The row is matched in two parts: its first cells, then its last cell RELEASED.
        assertTrue(dialog.contains(row("State change", "Link", "PUB_PartVersion")) && dialog.contains("<c>RELEASED</c></row>"), dialog);
        // Clears this notification from the server, as the clear test shows.
        c.call("PublishController", "onClear", "");
        c.open("SubscribeController", "UUID=" + link);
        // onReset followed by onSave removes every subscription of the object.
        c.call("SubscribeController", "onReset", "");
        c.call("SubscribeController", "onSave", "_AttributeList=3");
        assertEquals("", subscriptions(c, "PUBEDIT", "PUB_PartVersion", "EVENT"));
    }

    @Test
    void subscribeDialogOffersOnlyTheConfiguredEvents() throws Exception {
        PluginClient c = logon("PUBEDIT");
        // an ActCommon type reads the settings of Action
        String action = c.open("SubscribeController", "UUID=" + id("PUB-REVIEW")).body;
        // A review object offers only State change, at row key 0.
        assertTrue(action.contains("<row key=\"0\"><c>State change</c>") && !action.contains("Attribute change"), action);
        c.call("SubscribeController", "onCancel", "");
        String zone = c.open("SubscribeController", "UUID=" + id("PUB-BAY")).body;
        // An object whose events are not configured gets a message box instead of a dialog.
        assertTrue(zone.contains("<messagebox title=\"Subscription\">No events can be subscribed to for this object.</messagebox>"), zone);
        assertFalse(zone.contains("<dialog"), zone);
        String none = c.open("SubscribeController", "UUID=" + id("DOCREV-SPEC-A")).body; // its type raises no event
        assertTrue(none.contains("<messagebox title=\"Subscription\">No events can be subscribed to for this object.</messagebox>"), none);
        assertFalse(none.contains("<dialog"), none);
    }

    @Test
    void raisableEventsOfATypeInItsEnvironment() throws Exception {
        PluginClient c = logon("PUBSUB");
        // Events come in a fixed order after the leading S1.
        assertEquals(S1 + S2 + "NewVersion" + S2 + "Transition" + S2 + "Modify" + S2 + "Delete", raisable(c, "PUBSUB", "ENOVIA_VPMPartVersion"));
        assertEquals(S1 + S2 + "Transition" + S2 + "Modify" + S2 + "Delete", raisable(c, "PUBSUB", "ENOVIA_Action_Design"));
        // A lone S1 is returned here even though the type has events.
        assertEquals(S1, raisable(c, "PUBSUB", "ENOVIA_Action")); // its events are raised in APLAFL only
        // A user with no environment gets nothing for a type that PUBSUB can raise.
        assertEquals(S1, raisable(c, "NOBODY", "ENOVIA_VPMPartVersion"));
    }

    @Test
    void subscriptionsFilteredByTypeAndEvent() throws Exception {
        PluginClient c = logon("PUBSUB");
        String gear = sub("NewVersion", "PartMaster", "Gear", "PUB-GEAR-M"), pumpNew = sub("NewVersion", "ENOVIA_VPMPartVersion", "Pump", "PUB-PUMP-A");
        String pumpTransition = sub("Transition", "ENOVIA_VPMPartVersion", "Pump", "PUB-PUMP-A");
        String all = subscriptions(c, "PUBSUB", "TYPE", "EVENT");
        for (String each : new String[] { gear, pumpNew, pumpTransition, sub("Modify", "ENOVIA_VPMPartVersion", "Pump", "PUB-PUMP-A") })
            assertTrue(all.contains(each), all);
        // Eight S1 characters mean four records, so the four checked above are the whole list.
        assertEquals(8, all.chars().filter(ch -> ch == S1.charAt(0)).count(), all);
        assertEquals(gear, subscriptions(c, "PUBSUB", "PartMaster", "EVENT"));
        assertEquals(pumpTransition, subscriptions(c, "PUBSUB", "TYPE", "Transition"));
        // The web type ENOVIA_Part finds the ENOVIA_VPMPartVersion record.
        assertEquals(pumpNew, subscriptions(c, "PUBSUB", "ENOVIA_Part", "NewVersion")); // a web type names the publisher type too
        assertEquals("", subscriptions(c, "NOBODY", "TYPE", "EVENT"));
    }

    @Test
    void memorySizeIsTheServersHeapInKilobytes() throws Exception {
        // The reply body is a bare integer.
        int kb = Integer.parseInt(logon("PUBSUB").servlet("MemorySize", "").body);
        // The upper bound holds because the host runs in this JVM, so they share one maxMemory.
        assertTrue(kb > 0 && kb <= Runtime.getRuntime().maxMemory() / 1024, "" + kb);
    }

    @Test
    void jobsWithoutLogonAreRefused() throws Exception {
        // A client without logon sends no cookie.
        PluginClient c = PluginClient.connect();
        // Every job servlet refuses such a client with 403 whatever the body is.
        for (String servlet : new String[] { "GetRaisableEventsController", "IDSubscriptionController", "UnsubscribeAllController", "MemorySize" })
            assertEquals(403, c.servlet(servlet, "PUBSUB" + S2 + "TYPE" + S2 + "EVENT").status, servlet);
        assertFalse(c.open("PublishController", "").body.contains("<dialog"));
        String r = c.open("SubscribeController", "UUID=" + id("PUB-VALVE-A")).body;
        // The subscribe dialog reports the missing session in a message box instead.
        assertTrue(r.contains("<messagebox title=\"Subscription error\">Your session has ended. Please log on again.</messagebox>"), r);
    }
}
