/*
 * Exercises the sheet editor read and save, the DynamicIDCard dialog, object creation, bulk
 * locking, lifecycle transitions and version cleaning through PluginClient sessions, asserting on
 * exact grid and message text. A grid is a header followed by one row per object. The header
 * describes each column by label, attribute, type, allowed values and an editable flag. Each row
 * holds the attribute cells, then the uuid, the requested flag cells and the lock owners. Save
 * requests are SAVE documents of MODIFIEDBLOCK elements built by block. Refusals come back inside
 * one ERROR as MSG elements tagged with the block's uuid. Most edits are read back through row or
 * card to show what was or was not stored.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/** Editing and lifecycle jobs (J32-J40) through the joined program. */
class EditJobsTest {

    /**
     * Marker characters of the grid. COL ends a cell, ROW ends a row, ATT ends a header field and
     * VAL ends an allowed value. LOCK sits between a lock flag and its owner, as in "1", LOCK,
     * owner.
     */
    private static final String COL = "\u00b6", ROW = "\u00b7", ATT = "\u00b8", VAL = "\u00b9", LOCK = "\u00b5";
    private static final String C = "\u0011";

    private static PluginClient logon() throws Exception {
        return PluginClient.loggedOn("JDOE", "secret");
    }

    /** The sheet editor's grid of the objects, with the flags. */
    private static String read(PluginClient c, String flags, String... keys) throws Exception {
        // The document is each object's id followed by ';', then the flags, for example
        // "id(A);id(B);GETLCKOWR".
        StringBuilder doc = new StringBuilder();
        for (String key : keys)
            doc.append(id(key)).append(';');
        return c.open("SheetEditorReadController", doc + flags).message("SheetEditor");
    }

    /** The row of one object in the grid (its cells up to its uuid). */
    private static String row(PluginClient c, String key) throws Exception {
        String grid = read(c, "", key);
        // Takes the text from just after the last ROW before the object's uuid up to that uuid.
        // For SE-SAVE that gives "SE-110", COL, "Wall bracket", COL and so on: the attribute
        // cells, each ended by COL.
        return grid.substring(grid.lastIndexOf(ROW, grid.indexOf(id(key))) + 1, grid.indexOf(id(key)));
    }

    private static String block(String key, String... attrs) {
        // The attrs come in name, value pairs. An odd count ends in ArrayIndexOutOfBoundsException
        // at attrs[i + 1].
        StringBuilder b = new StringBuilder("<MODIFIEDBLOCK UUID=\"" + id(key) + "\">");
        for (int i = 0; i < attrs.length; i += 2)
            b.append("<ATTR NAME=\"").append(attrs[i]).append("\" VALUE=\"").append(attrs[i + 1]).append("\"/>");
        return b.append("</MODIFIEDBLOCK>").toString();
    }

    private static String save(PluginClient c, String... blocks) throws Exception {
        PluginClient.Reply r = c.servlet("SheetEditorSaveController", "<SAVE>" + String.join("", blocks) + "</SAVE>");
        // The save answers HTTP 200 even when it refuses blocks, because the refusals are carried
        // in the body.
        assertEquals(200, r.status, r.body);
        return r.body;
    }

    private static String msg(String key, String text) {
        return "<MSG UUID=\"" + id(key) + "\">" + text + "</MSG>";
    }

    private static long seconds(String day) throws Exception {
        // Midnight of the day in the JVM's time zone, in whole seconds, which is the form the grid
        // shows and the save takes for date cells.
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() / 1000;
    }

    /** The ID card of the object in stream mode. */
    private static String card(PluginClient c, String key) throws Exception {
        // READ;0 after the id asks for the card as a stream instead of a dialog.
        return c.open("DynamicIDCard", id(key) + ";READ;0").message("DynamicIDCard");
    }

    private static String transitions(PluginClient c, String key) throws Exception {
        // The id goes in the path. The reply is the id followed by ";name=label" for each
        // transition offered.
        return c.servlet("GetTransitionsService/" + id(key), "").body;
    }

    @Test
    void sheetEditorReadGivesTheGridWithLocksDatesAndNoBinaryValue() throws Exception {
        // Without a logon, opening the editor answers the EV5Logon dialog.
        assertTrue(PluginClient.connect().open("SheetEditorReadController", id("SE-READ")).body.startsWith("<dialog name=\"EV5Logon\""));
        // NO-SUCH is skipped, so the grid has rows only for SE-READ and SE-READ-B.
        String grid = read(logon(), "GETDOMAIN;GETLCKOWR;GETROWUPDATABLE", "SE-READ", "NO-SUCH", "SE-READ-B");
        // The header opens with the markers. GETDOMAIN adds the domain after the type, and then
        // each column follows with label, attribute, type, values and the editable flag "true".
        assertTrue(grid.startsWith(ATT + VAL + COL + ROW + LOCK + "SE_PartVersion" + ATT + "ENOVIA_VPMPart" + ATT
                + "Part Number" + ATT + "V_ID" + ATT + "string" + ATT + ATT + "true" + ATT + COL), grid);
        assertTrue(grid.contains("Material" + ATT + "V_material" + ATT + "string" + ATT + "Steel" + VAL + "Aluminium" + VAL + "Brass" + VAL + ATT + "true"), grid);
        // A binary column has no values and is not editable, and the header ends after it with COL
        // and ROW.
        assertTrue(grid.contains("Thumbnail" + ATT + "V_thumbnail" + ATT + "binary" + ATT + ATT + "false" + ATT + COL + ROW), grid);
        // The date is shown in seconds and the binary cell is empty. After the uuid come "0" and
        // the lock flag "1" with its owner.
        assertTrue(grid.contains(ROW + "SE-100" + COL + "Hinge" + COL + "Steel" + COL + seconds("2025-03-01") + COL + COL
                + id("SE-READ") + COL + "0" + COL + "1" + LOCK + "JDOE" + COL + ROW), grid);
        assertTrue(grid.endsWith(ROW + "SE-101" + COL + "Latch" + COL + "Brass" + COL + COL + COL
                + id("SE-READ-B") + COL + "0" + COL + "2" + LOCK + "ASMITH" + COL + ROW), grid);
        // For SE-DONE, which the save test shows has reached its final status, every column's
        // editable flag is "false".
        String done = read(logon(), "GETROWUPDATABLE", "SE-DONE");
        for (String column : new String[] { "Part Number" + ATT + "V_ID" + ATT + "string" + ATT, "Name" + ATT + "V_name" + ATT + "string" + ATT,
                "Material" + ATT + "V_material" + ATT + "string" + ATT + "Steel" + VAL + "Aluminium" + VAL + "Brass" + VAL, "Due Date" + ATT + "V_due" + ATT + "date" + ATT })
            assertTrue(done.contains(column + ATT + "false" + ATT + COL), column + ": " + done);
    }

    @Test
    void unupdatableAttributeTypeIsNotEditableAndTheReferenceColumnsFollow() throws Exception {
        String grid = read(logon(), "GETLCKOWR;GETROWUPDATABLE", "SE-AXLE-1");
        // On an instance, the V_ID column is labelled "Instance Name" and is not editable. The
        // reference's attributes follow under a "PartVersion_" prefix.
        assertTrue(grid.contains("Instance Name" + ATT + "V_ID" + ATT + "string" + ATT + ATT + "false" + ATT), grid);
        assertTrue(grid.contains("Name" + ATT + "V_name" + ATT + "string" + ATT + ATT + "false" + ATT), grid);
        assertTrue(grid.contains("Reference Description" + ATT + "PartVersion_V_description" + ATT + "string" + ATT + ATT + "false" + ATT), grid);
        // The row ends with the instance's uuid and flags, then the reference's uuid and its lock.
        assertTrue(grid.endsWith(ROW + "SE-120.1" + COL + "Front axle" + COL + "Steel axle" + COL + id("SE-AXLE-1") + COL + "1" + COL
                + "1" + LOCK + "JDOE" + COL + id("SE-AXLE") + COL + "2" + LOCK + "ASMITH" + COL + ROW), grid);
        String items = read(logon(), "GETLCKOWR;GETROWUPDATABLE", "SE-LEVER-1", "SE-AXLE-2");
        // An unlocked object shows "0", LOCK and an empty owner.
        assertTrue(items.contains(ROW + "SE-131.1" + COL + "Lever link" + COL + id("SE-LEVER-1") + COL + "0" + COL + "0" + LOCK + COL
                + id("SE-LEVER") + COL + "1" + LOCK + "JDOE" + COL + ROW), items);
        assertTrue(items.endsWith(ROW + "SE-120.2" + COL + "Rear axle" + COL + id("SE-AXLE-2") + COL + "1" + COL + "0" + LOCK + COL
                + id("SE-AXLE") + COL + "2" + LOCK + "ASMITH" + COL + ROW), items);
    }

    @Test
    void unknownFirstIdLeavesTheGridToTheOthers() throws Exception {
        // An unknown first id does not stop the grid: the header is built from SE-READ-B. Without
        // GETDOMAIN, "Part Number" follows the type directly.
        String grid = read(logon(), "", "NO-SUCH", "SE-READ-B");
        assertTrue(grid.startsWith(ATT + VAL + COL + ROW + LOCK + "SE_PartVersion" + ATT + "Part Number" + ATT), grid);
        assertTrue(grid.endsWith(ROW + "SE-101" + COL + "Latch" + COL + "Brass" + COL + COL + COL + id("SE-READ-B") + COL + "2" + COL + ROW), grid);
        // With only an unknown id, the grid is empty.
        assertEquals("", read(logon(), "", "NO-SUCH"));
    }

    @Test
    void sheetEditorSaveStoresWhatTheReadAndTheIdCardShow() throws Exception {
        PluginClient c = logon();
        long due = seconds("2026-01-01");
        // The date goes in as seconds. The row shows it as seconds, and the ID card shows it as
        // "2026-01-01".
        assertEquals("", save(c, block("SE-SAVE", "V_name", "Wall bracket", "V_due", String.valueOf(due))));
        assertEquals("SE-110" + COL + "Wall bracket" + COL + "Steel" + COL + due + COL + COL, row(c, "SE-SAVE"));
        assertTrue(card(c, "SE-SAVE").contains("\u0012SE-110" + C + "Wall bracket" + C + "A" + C + "IN_WORK" + C + "Steel" + C + "2026-01-01" + C), card(c, "SE-SAVE"));
    }

    @Test
    void onlyLockedObjectsOrDesignActionsAreSaved() throws Exception {
        PluginClient c = logon();
        // An object the user has not locked is refused and keeps "Plate".
        assertEquals("<ERROR>" + msg("SE-FREE", "The object is not locked: lock it before you change it.") + "</ERROR>",
                save(c, block("SE-FREE", "V_name", "Big plate")));
        assertTrue(row(c, "SE-FREE").startsWith("SE-113" + COL + "Plate" + COL), row(c, "SE-FREE"));
        // A design action saves without a lock.
        assertEquals("", save(c, block("SE-ACTD", "V_name", "Design review 2")));
        assertEquals("ACT-0701" + COL + "Design review 2" + COL, row(c, "SE-ACTD"));
    }

    @Test
    void requiredAttributeCannotBeEmptied() throws Exception {
        PluginClient c = logon();
        // A blank V_ID draws two messages for the same block. The block's V_name change is not
        // stored either, so the block is refused as a whole.
        assertEquals("<ERROR>" + msg("SE-REQ", "A required attribute cannot be left empty.") + msg("SE-REQ", "The value is not valid for this attribute.")
                + "</ERROR>", save(c, block("SE-REQ", "V_name", "Small clamp", "V_ID", " ")));
        assertTrue(row(c, "SE-REQ").startsWith("SE-111" + COL + "Clamp" + COL), row(c, "SE-REQ"));
    }

    @Test
    void dateTakesSecondsOrAWrittenDateButNoOtherText() throws Exception {
        PluginClient c = logon();
        // "31/02/2025" is refused and the old date stays. A written date "2025-12-24" is stored as
        // its seconds.
        assertEquals("<ERROR>" + msg("SE-DATE", "The value is not a valid date.") + "</ERROR>", save(c, block("SE-DATE", "V_due", "31/02/2025")));
        assertTrue(row(c, "SE-DATE").contains(COL + seconds("2025-01-01") + COL), row(c, "SE-DATE"));
        assertEquals("", save(c, block("SE-DATE", "V_due", "2025-12-24")));
        assertTrue(row(c, "SE-DATE").contains(COL + seconds("2025-12-24") + COL), row(c, "SE-DATE"));
    }

    @Test
    void serverRefusalsNameTheBlockTheyBelongTo() throws Exception {
        PluginClient c = logon();
        // Messages come in block order, and only for the refused blocks. SE-TWO is stored even
        // though the other two blocks in the same request fail.
        String reply = save(c, block("SE-TWO", "V_name", "Long rod"), block("SE-THEIRS", "V_name", "Thick gasket"), block("SE-DONE", "V_name", "Old seal"));
        assertEquals("<ERROR>" + msg("SE-THEIRS", "Gasket is locked by ASMITH")
                + msg("SE-DONE", "Operation not authorized on Old seal (the object has reached its final status)") + "</ERROR>", reply);
        assertTrue(row(c, "SE-TWO").startsWith("SE-114" + COL + "Long rod" + COL), row(c, "SE-TWO"));
        assertTrue(row(c, "SE-THEIRS").startsWith("SE-115" + COL + "Gasket" + COL), row(c, "SE-THEIRS"));
    }

    @Test
    void partInstanceValidationRefusesATakenName() throws Exception {
        PluginClient c = logon();
        // The instance name is already taken by its sibling SE-LEVER-1, so SE-LEVER-2 keeps
        // SE-131.2.
        assertEquals("<ERROR>" + msg("SE-LEVER-2", "Item Instance SE-131.1 already exists") + "</ERROR>", save(c, block("SE-LEVER-2", "V_ID", "SE-131.1")));
        assertTrue(card(c, "SE-LEVER-2").contains("\u0012SE-131.2" + C + "Lever stop" + C), card(c, "SE-LEVER-2"));
    }

    @Test
    void malformedSaveIsRefusedWithoutAnEarlierSavesMessages() throws Exception {
        PluginClient c = logon();
        // This save leaves refusal messages behind. The malformed requests that follow answer an
        // empty ERROR without carrying those messages.
        save(c, block("SE-FREE", "V_name", "Big plate"));
        assertEquals("<ERROR></ERROR>", c.servlet("SheetEditorSaveController", "<LOAD>" + block("SE-TWO", "V_name", "Short rod") + "</LOAD>").body);
        assertEquals("<ERROR></ERROR>", c.servlet("SheetEditorSaveController", "SAVE V_name=Short rod").body);
        assertFalse(row(c, "SE-TWO").contains("Short rod"));
    }

    @Test
    void indentedSaveIsSavedAndAnAttributeTheObjectLacksIsRefused() throws Exception {
        PluginClient c = logon();
        // Whitespace around and inside the block is accepted. An attribute the object lacks is
        // refused as not valid.
        assertEquals("", save(c, "\n " + block("SE-TWO", "V_material", "Aluminium").replace("\"/>", "\"/>\n  ") + "\n"));
        assertTrue(row(c, "SE-TWO").contains(COL + "Aluminium" + COL), row(c, "SE-TWO"));
        assertEquals("<ERROR>" + msg("SE-TWO", "The value is not valid for this attribute.") + "</ERROR>", save(c, block("SE-TWO", "V_colour", "Red")));
    }

    @Test
    void actionBlockThenPartBlockAreBothSaved() throws Exception {
        PluginClient c = logon();
        // A part block after an action block in the same request is stored as well.
        assertEquals("", save(c, block("SE-ACT", "V_name", "Stiffen the frame"), block("SE-AFTER", "V_name", "Thin spacer")));
        assertTrue(row(c, "SE-ACT").startsWith("ACT-0700" + COL + "Stiffen the frame" + COL), row(c, "SE-ACT"));
        assertTrue(row(c, "SE-AFTER").startsWith("SE-117" + COL + "Thin spacer" + COL), row(c, "SE-AFTER"));
    }

    @Test
    void idCardStreamsDisplaysAndSavesWhatTheUserLocked() throws Exception {
        PluginClient c = logon();
        assertTrue(card(c, "SE-CARD").startsWith(C + "\u0012Bushing" + C + "SE_PartVersion\u0012V_ID" + C + "Part Number" + C + "true" + C), card(c, "SE-CARD"));
        assertTrue(card(c, "SE-CARD").endsWith(C + id("SE-CARD") + C + "JDOE" + C + "\u0012"), card(c, "SE-CARD"));
        // Without a mode the dialog opens read-only, with OK titled Edit and enabled because the
        // user holds the lock. OK switches the dialog to text fields and a Save button, and a
        // second OK with field values stores them.
        assertTrue(c.open("DynamicIDCard", id("SE-CARD")).body.contains("okTitle=\"Edit\" okEnabled=\"true\""));
        String edit = c.call("DynamicIDCard", "OK", "").body;
        assertTrue(edit.contains("<CATTextField name=\"Field2\" text=\"Bushing\"/>") && edit.contains("okTitle=\"Save\""), edit);
        c.call("DynamicIDCard", "OK", "Field2=Steel bushing\nField3=Steel");
        assertTrue(card(c, "SE-CARD").contains("\u0012SE-130" + C + "Steel bushing" + C + "A" + C + "IN_WORK" + C + "Steel" + C), card(c, "SE-CARD"));
        // SE-READ-B is locked by another user, so OK is disabled.
        assertTrue(c.open("DynamicIDCard", id("SE-READ-B")).body.contains("okEnabled=\"false\""));
    }

    @Test
    void idCardStaysOpenWhenOneOfTheObjectsIsNotSaved() throws Exception {
        PluginClient c = logon();
        // Two objects are opened in Edit mode. An empty Field1 breaks SE-REQ's required attribute,
        // so a message box comes back with the dialog still open.
        c.open("DynamicIDCard", id("SE-REQ") + ";" + id("SE-TWO") + ";Edit");
        String saved = c.call("DynamicIDCard", "OK", "Field1=").body; // the second object's update goes through
        assertTrue(saved.contains("is required.</messagebox>") && saved.contains("<dialog name=\"DynamicIDCard\""), saved);
    }

    @Test
    void idCardOfAnUnlockedInstanceShowsBothLocks() throws Exception {
        // An unlocked instance of a locked reference shows an empty instance lock and the
        // reference's owner, and OK stays enabled.
        String dialog = logon().open("DynamicIDCard", id("SE-LEVER-1") + ";" + id("SE-LEVER")).body;
        assertTrue(dialog.contains("<CATLabel name=\"InstLockValue\" title=\"\"/>") && dialog.contains("<CATLabel name=\"RefLockValue\" title=\"JDOE\"/>"), dialog);
        assertTrue(dialog.contains("okEnabled=\"true\"") && dialog.contains("<CATLabel name=\"Field4\" title=\"Lever link\"/>"), dialog);
    }

    @Test
    void idCardOfAnObjectThatCannotBeReadSaysSo() throws Exception {
        // An object that cannot be read answers only a message box, with no dialog.
        String reply = logon().open("DynamicIDCard", id("SE-NO-SUCH")).body;
        assertTrue(reply.contains("<messagebox title=\"Object not found\">") && !reply.contains("<dialog"), reply);
    }

    @Test
    void createObjectRunsTheTypesCreateCommand() throws Exception {
        PluginClient c = logon();
        // The document is a first field, DOMAIN, OBJTYPE and then attribute=value pairs. The
        // createObject call answers the new uuid as the CreateObjectCommand message.
        c.open("CreateObjectController", "X;DOMAIN=ENOVIA_VPMPart;OBJTYPE=SE_PartVersion;V_ID=SE-900;V_name=Spring;V_material=Brass;V_due=" + seconds("2026-06-30"));
        String uuid = c.call("CreateObjectController", "createObject", "").message("CreateObjectCommand");
        assertTrue(c.open("DynamicIDCard", uuid + ";READ;0").message("DynamicIDCard").contains("\u0012SE-900" + C + "Spring" + C + "A" + C + "IN_WORK" + C + "Brass" + C + "2026-06-30" + C));
        // No V_ID is given here, and the card shows the first field, SPEC-900, as its first cell.
        c.open("CreateObjectController", "SPEC-900;DOMAIN=ENOVIA_VPMDocument;OBJTYPE=SE_DocRevision;V_name=Hinge drawing");
        uuid = c.call("CreateObjectController", "createObject", "").message("CreateObjectCommand");
        assertTrue(c.open("DynamicIDCard", uuid + ";READ;0").message("DynamicIDCard").contains("\u0012SPEC-900" + C + "Hinge drawing" + C + "A" + C + "IN_WORK" + C));
        // A part without V_ID gets the required-attribute error as the CreateObjectError message.
        c.open("CreateObjectController", "X;DOMAIN=ENOVIA_VPMPart;OBJTYPE=SE_PartVersion;V_name=Nameless");
        assertEquals("<ERROR><MSG>Part Number is required</MSG></ERROR>", c.call("CreateObjectController", "createObject", "").message("CreateObjectError"));
    }

    @Test
    void createObjectSkipsAnUnreadableDateAndAnswersAnUnknownType() throws Exception {
        PluginClient c = logon();
        // The unreadable date is skipped, but the object is still created with its other values.
        c.open("CreateObjectController", "X;DOMAIN=ENOVIA_VPMPart;OBJTYPE=SE_PartVersion;V_ID=SE-905;V_name=Washer;V_due=soon;V_thumbnail=89504E470D0A");
        String uuid = c.call("CreateObjectController", "createObject", "").message("CreateObjectCommand");
        String card = c.open("DynamicIDCard", uuid + ";READ;0").message("DynamicIDCard");
        assertTrue(card.contains(C + C + "89504E470D0A" + C), card); // no due date, the thumbnail after it set
        // An unknown type gets a general error and no dialog.
        c.open("CreateObjectController", "X;DOMAIN=ENOVIA_VPMPart;OBJTYPE=SE_Gadget;V_ID=SE-906");
        PluginClient.Reply r = c.call("CreateObjectController", "createObject", "");
        assertEquals("<ERROR><MSG>The object could not be created.</MSG></ERROR>", r.message("CreateObjectError"));
        assertFalse(r.body.contains("<dialog"), r.body);
    }

    @Test
    void lockBulkLocksAllOrNone() throws Exception {
        PluginClient c = logon();
        // The reply names the lock owner for each id. When one object is locked by another user,
        // nothing is locked, so SE-LOCK-3 stays unlocked.
        assertEquals("JDOE;JDOE;", c.servlet("LockBulk/" + id("SE-LOCK-1") + ";" + id("SE-LOCK-2"), "").body);
        assertTrue(read(c, "GETLCKOWR", "SE-LOCK-2").endsWith(COL + "1" + LOCK + "JDOE" + COL + ROW));
        assertEquals("<ERROR><MSG>Gasket is locked by ASMITH</MSG></ERROR>", c.servlet("LockBulk", id("SE-LOCK-3") + ";" + id("SE-THEIRS")).body);
        assertTrue(read(c, "GETLCKOWR", "SE-LOCK-3").endsWith(COL + "0" + LOCK + COL + ROW));
    }

    @Test
    void appliedTransitionChangesTheTransitionsOffered() throws Exception {
        PluginClient c = logon();
        // After Release the object is RELEASED and the offer changes to Obsolete and Clean.
        // Repeating Release answers "id;state;reason" instead of an ERROR.
        assertEquals(id("SE-LC-1") + ";Release=Release;Clean=Clean up", transitions(c, "SE-LC-1"));
        assertEquals(id("SE-LC-1") + ";RELEASED", c.servlet("ApplyTransitionService/" + id("SE-LC-1") + ";Release", "").body);
        assertEquals(id("SE-LC-1") + ";Obsolete=Make obsolete;Clean=Clean up", transitions(c, "SE-LC-1"));
        assertEquals(id("SE-LC-1") + ";RELEASED;The transition Release is not offered for Cam in the state RELEASED",
                c.servlet("ApplyTransitionService", id("SE-LC-1") + ";Release").body);
        // An unknown id gets an ERROR naming it.
        assertEquals("<ERROR><MSG>GetTransitions: no object with the id NOTHING</MSG></ERROR>", c.servlet("GetTransitionsService/NOTHING", "").body);
    }

    @Test
    void transitionDialogAppliesTheChoiceThenShowsTheIdCard() throws Exception {
        PluginClient c = logon();
        // The combo lists the transition names. onOK applies the chosen one and answers the ID
        // card showing the new state.
        assertTrue(c.open("TransitionController", id("SE-LC-2")).body.contains("items=\"[Release, Clean]\""));
        PluginClient.Reply r = c.call("TransitionController", "onOK", "_stateCombo=Release");
        assertNull(r.message("TransitionControllerError"), r.body);
        assertTrue(r.body.contains("<dialog name=\"DynamicIDCard\" document=\"" + id("SE-LC-2") + "\"") && r.body.contains("title=\"RELEASED\""), r.body);
        assertTrue(c.open("TransitionController", id("SE-LC-2")).body.contains("items=\"[Obsolete, Clean]\""));
        r = c.call("TransitionController", "onOK", "_stateCombo=Release");
        assertEquals("<ERROR><MSG>The transition Release is not offered for Wedge in the state RELEASED</MSG></ERROR>", r.message("TransitionControllerError"));
    }

    @Test
    void cleanVersionsConfirmsAfterTheLogonThenCleansEachObject() throws Exception {
        PluginClient c = PluginClient.connect();
        // Before the logon, opening the cleaner answers the EV5Logon dialog. It takes two onOK
        // steps: the credentials, then the role. The confirmation dialog that follows is answered
        // as "CleanVersions".
        assertTrue(c.open("CleanVersionsController", id("SE-CLEAN-A") + ";" + id("SE-CLEAN-B")).body.startsWith("<dialog name=\"EV5Logon\""));
        c.call("EV5Logon", "onOK", "_login=jdoe\n_password=secret\n_hosts=" + PluginClient.HOST);
        String dialog = c.call("EV5Logon", "onOK", "_roles=DESIGNER").body;
        assertTrue(dialog.contains("title=\"Clean versions\"") && dialog.contains("<CATLabel name=\"msg1\" title=\"The selected versions will be cleaned:\"/>"), dialog);
        PluginClient.Reply r = c.call("CleanVersions", "onOK", "");
        assertNull(r.message("CleanVersionsControllerError"), r.body);
        assertFalse(r.body.contains("CleanVersions"), r.body);
        // Cleaned objects offer no transition, so only the id comes back.
        assertEquals(id("SE-CLEAN-A"), transitions(c, "SE-CLEAN-A"));
        assertEquals(id("SE-CLEAN-B"), transitions(c, "SE-CLEAN-B"));
        // An object that is already cleaned is refused, and the dialog stays open.
        c.open("CleanVersionsController", id("SE-CLEANED"));
        r = c.call("CleanVersionsController", "onOK", "");
        assertEquals("<ERROR><MSG>The transition Clean is not offered for Stud in the state Cleaned</MSG></ERROR>", r.message("CleanVersionsControllerError"));
        assertTrue(r.body.contains("<dialog name=\"CleanVersionsController\""), r.body);
    }
}
