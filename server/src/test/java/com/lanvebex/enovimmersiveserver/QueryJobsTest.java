/*
 * Checks the query and metadata dialogs and servlets end to end. Each test logs on through
 * PluginClient, sends a query document to a controller by opening a dialog or posting to a
 * servlet, and compares the reply with fixed expectations. Replies come back either as delimited
 * text, which uuids splits into rows and cells on COL and ROW, or as XML, whose attribute values
 * all pulls out with a regex. ids and uuids put the expected and actual results into the same list
 * form, so they can be compared in order. Tests that set SHOW_CLEAN or OrderedCATNls clear them in
 * finally, and the count test changes the shared Store, so its counts are relative.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvebex.standin.plm.Store;

/** Query and metadata jobs (J26-J31) through the joined program. */
class QueryJobsTest {

    /**
     * These are the cell, row, value-list and criterion delimiters of the text replies and
     * documents. AND joins two criteria inside one query row, and GetVersions documents also use
     * it between the id and the name text.
     */
    private static final String COL = "\u0011", ROW = "\u0012", VAL = "\u0013", AND = "\u0016";

    private static PluginClient logon() throws Exception {
        // Each call builds a new logged-on client, so a test that needs several requests keeps the
        // one it gets.
        return PluginClient.loggedOn("JDOE", "secret");
    }

    /** The uuids (last cell) of the rows of a CSV reply, header rows skipped. */
    private static List<String> uuids(String csv) {
        // A row counts only if it ends with a cell delimiter and is longer than 125 characters,
        // which leaves out the short header rows. lastIndexOf starts at length-2 to skip the row's
        // closing COL. For "a␑b␑X␑" it finds the COL before X, and the substring from there+1 to
        // length-1 yields X.
        List<String> ids = new ArrayList<>();
        for (String row : csv.split(ROW))
            if (row.endsWith(COL) && row.length() > 125)
                ids.add(row.substring(row.lastIndexOf(COL, row.length() - 2) + 1, row.length() - 1));
        return ids;
    }

    /**
     * Keeps the order of the keys, because the tests assert the order in which results come back.
     */
    private static List<String> ids(String... keys) {
        List<String> ids = new ArrayList<>();
        for (String key : keys)
            ids.add(id(key));
        return ids;
    }

    private static List<String> query(PluginClient c, String document) throws Exception {
        // The query goes through the QueryController dialog, its QueryResults message is read, and
        // only the ids of the result rows are kept.
        return uuids(c.open("QueryController", document).message("QueryResults"));
    }

    /** The values of an XML attribute in the order they occur. */
    private static List<String> all(String xml, String attr) {
        List<String> values = new ArrayList<>();
        // The leading space stops the attribute from matching the tail of a longer name. The group
        // stops at the first quote, so each value is taken up to its closing quote.
        for (Matcher m = Pattern.compile(" " + attr + "=\"([^\"]*)\"").matcher(xml); m.find();)
            values.add(m.group(1));
        return values;
    }

    @Test
    void attributeQueryListsVisibleAttributesOfMatchesNameSorted() throws Exception {
        // % acts as a wildcard. The header row comes first, then one row per match, and the match
        // order asserted below follows the names: two washers, then the wing nut.
        String csv = logon().open("QueryController", "Part;V_name=W%").message("QueryResults");
        assertTrue(csv.startsWith(COL + ROW + "Part Number" + COL + "Name" + COL + "Version" + COL), csv);
        assertTrue(csv.contains(ROW + "WINGNUT" + COL + "Wing nut" + COL + "A" + COL + "RELEASED" + COL), csv);
        assertEquals(ids("Q-WASHER-A", "Q-WASHER-B", "Q-WINGNUT-A"), uuids(csv));
    }

    @Test
    void orRowsAreJoinedAndCriteriaOfARowAllHold() throws Exception {
        PluginClient c = logon();
        // OR separates rows, so the result is every part matching either row: the spring by name,
        // and the hinge and the wing nut by BRASS.
        assertEquals(ids("Q-HINGE-A", "Q-SPRING-A", "Q-WINGNUT-A"), query(c, "Part;V_name=Spring;OR;V_material=BRASS"));
        // Within one row, AND requires both criteria. Only the wing nut has an id starting with W
        // and is made of BRASS.
        assertEquals(ids("Q-WINGNUT-A"), query(c, "Part;V_ID=W%" + AND + "V_material=BRASS"));
    }

    @Test
    void cleanedVersionsAreHiddenFromPartQueriesOnlyAndAllVersionsCanBeTurnedOff() throws Exception {
        PluginClient c = logon();
        assertEquals(ids("Q-WASHER-A", "Q-WASHER-B"), query(c, "Part;V_name=Washer;GetAllVersions=true;"));
        // With GetAllVersions=false, only Q-WASHER-B of the two visible washer versions is
        // answered.
        assertEquals(ids("Q-WASHER-B"), query(c, "Part;V_name=Washer;GetAllVersions=false;"));
        // Querying the version type directly also returns Q-WASHER-0, which the Part query above
        // left out.
        assertEquals(ids("Q-WASHER-0", "Q-WASHER-A", "Q-WASHER-B"), query(c, "ENOVIA_VPMPartVersion;V_ID=WASHER"));
        // The server reads this property at query time, as the next query shows, and finally
        // clears it so other tests keep the default.
        System.setProperty("SHOW_CLEAN", "true");
        try {
            assertEquals(ids("Q-WASHER-0", "Q-WASHER-A", "Q-WASHER-B"), query(c, "Part;V_ID=WASHER"));
        } finally {
            System.clearProperty("SHOW_CLEAN");
        }
    }

    @Test
    void simpleQueryMatchesAnyQueryAttribute() throws Exception {
        // BRA% matches the BRASS material of the hinge and the wing nut, although the criterion
        // names no attribute.
        assertEquals(ids("Q-HINGE-A", "Q-WINGNUT-A"), query(logon(), "Part;SIMPLE=BRA%"));
    }

    @Test
    void datesAreTheUsersOthersGiveTheCatalogTextAndUnknownAttributeTheServerMessage() throws Exception {
        PluginClient c = logon();
        // Query dates must be in the default locale's MEDIUM format. The criterion is built with
        // the same formatter, so the test holds in any locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(ids("Q-HANDLE-A", "Q-WINGNUT-A"), query(c, "Part;V_ctime=" + format.format(java.sql.Date.valueOf("2024-01-15"))));
        String sample = format.format(java.sql.Date.valueOf("2003-01-21"));
        // ISO text is refused in the QueryResults message, with a sample date written in that same
        // format.
        assertEquals("The date is not valid. Write it like " + sample + ".", c.open("QueryController", "Part;V_ctime=2024-01-15").message("QueryResults"));
        // An unknown attribute is answered under LockBaseError rather than QueryResults.
        assertEquals("The type Part has no attribute V_color", c.open("QueryController", "Part;V_color=red").message("LockBaseError"));
    }

    @Test
    void withoutLogonTokenTheQueryDialogsOpenTheLogonAndAnswerNoData() throws Exception {
        // Each entry gives the dialog name, its document and the message name a logged-on client
        // would get back.
        String[][] dialogs = { { "QueryController", "Part;V_name=W%", "QueryResults" }, { "ObjectAttributes", "Part;QUERY", "QueryResults" },
                { "GetObjectMetaDataController", "READ", "GetObjectMetaData" }, { "GetVersionsController", id("Q-KIT-B2") + ";KIT-01 x y z", "QueryResults" } };
        for (String[] d : dialogs) {
            PluginClient.Reply r = PluginClient.connect().open(d[0], d[1]);
            // A client that never logged on gets no message of that name, and the body is the
            // logon dialog.
            assertTrue(r.message(d[2]) == null && r.body.startsWith("<dialog name=\"EV5Logon\""), d[0] + ": " + r.body);
        }
    }

    @Test
    void enhancedQueryAnswersTheObjectsOfConvertedWebTypes() throws Exception {
        PluginClient c = logon();
        String query = "<QUERY><OBJECT NAME=\"Part\" DOMAIN=\"X\"><ATTR NAME=\"V_material\" VALUE=\"BRASS\"/></OBJECT></QUERY>";
        String brass = c.servlet("EnhancedQueryController", query).body;
        // The servlet accepts the query either as the body or appended to its path, and answers
        // both the same way.
        assertEquals(brass, c.servlet("EnhancedQueryController/" + query, "").body);
        assertTrue(brass.startsWith("<RESULTS COUNT=\"2\">"), brass);
        assertEquals(ids("Q-HINGE-A", "Q-WINGNUT-A"), all(brass, "UUID"));
        // A query on instances in another domain works the same way and answers the two item
        // instances.
        String items = c.servlet("EnhancedQueryController", "<QUERY><OBJECT NAME=\"ENOVIA_VPMItemInstance\" DOMAIN=\"ENOVIA_VPMItem\"><ATTR NAME=\"V_ID\" VALUE=\"HINGE.%\"/></OBJECT></QUERY>").body;
        assertEquals(ids("Q-ITEM-1", "Q-ITEM-2"), all(items, "UUID"));
    }

    @Test
    void enhancedQueryRangeEmptyResultAndErrors() throws Exception {
        PluginClient c = logon();
        // The value unescapes to <>Cleaned. Of the 6 matches, only positions 2 to 3 are sent, and
        // START and END echo the range.
        String range = c.servlet("EnhancedQueryController", "<QUERY STARTRANGEVALUE=\"2\" ENDRANGEVALUE=\"3\" MINORMAX=\"MAX\">"
                + "<OBJECT NAME=\"Part\" DOMAIN=\"\"><ATTR NAME=\"V_status\" VALUE=\"&lt;&gt;Cleaned\"/></OBJECT></QUERY>").body;
        assertTrue(range.startsWith("<RESULTS COUNT=\"6\" START=\"2\" END=\"3\""), range);
        assertEquals(ids("Q-WASHER-B", "Q-WASHER-A"), all(range, "UUID"));
        // An empty result is plain text, not an XML element.
        assertEquals("No results returned from execution of command.",
                c.servlet("EnhancedQueryController", "<QUERY><OBJECT NAME=\"Part\" DOMAIN=\"X\"><ATTR NAME=\"V_name\" VALUE=\"Zebra%\"/></OBJECT></QUERY>").body);
        assertEquals("<ERROR><MSG>VDQ_PPRQLInitFetchedQuery: unknown type Gadget</MSG></ERROR>",
                c.servlet("EnhancedQueryController", "<QUERY><OBJECT NAME=\"Gadget\" DOMAIN=\"X\"/></QUERY>").body);
        // The OBJECT element is left unclosed here, and the server answers its generic
        // no-information error.
        assertEquals("<ERROR><MSG>The server returned no information.</MSG></ERROR>", c.servlet("EnhancedQueryController", "<QUERY><OBJECT></QUERY>").body);
    }

    @Test
    void queryCountMatchesItsQueryThroughServletAndDialog() throws Exception {
        PluginClient c = logon();
        String query = "<QUERY><OBJECT NAME='Part' DOMAIN='X'><ATTR NAME='V_material' VALUE='BRASS'/></OBJECT></QUERY>";
        // The count comes back as bare text from the servlet body, the servlet path and the dialog
        // message alike.
        assertEquals("2", c.servlet("EnhancedQueryCountController", query).body);
        assertEquals("2", c.servlet("EnhancedQueryCountController/" + query, "").body);
        assertEquals("2", c.open("EnhancedQueryCountController", query).message("EnhancedQueryCount"));
        // For the same unknown type, the servlet gives only a generic text, while the dialog gives
        // the server's message under EnhancedQueryCountError.
        assertEquals("Unknown ERROR occurred while processing query count !!!", c.servlet("EnhancedQueryCountController", "<QUERY><OBJECT NAME='Gadget'/></QUERY>").body);
        assertEquals("<ERROR><MSG>VDQ_PPRQLSelectCount: unknown type Gadget</MSG></ERROR>",
                c.open("EnhancedQueryCountController", "<QUERY><OBJECT NAME='Gadget'/></QUERY>").message("EnhancedQueryCountError"));
    }

    @Test
    void queryCountSeesAChangeToTheStore() throws Exception {
        PluginClient c = logon();
        String query = "<QUERY><OBJECT NAME='TechPack' DOMAIN='X'><ATTR NAME='V_ID' VALUE='KIT-COUNT%'/></OBJECT></QUERY>";
        // The expected counts are relative to before, because addKit changes the shared Store and
        // nothing here removes its objects.
        int before = Integer.parseInt(c.servlet("EnhancedQueryCountController", query).body);
        assertEquals(String.valueOf(before), c.open("EnhancedQueryCountController", query).message("EnhancedQueryCount"));
        addKit();
        // The count after one addKit is checked through the servlet and the count after the second
        // through the dialog, so both paths see the new object.
        assertEquals(String.valueOf(before + 1), c.servlet("EnhancedQueryCountController", query).body);
        addKit();
        assertEquals(String.valueOf(before + 2), c.open("EnhancedQueryCountController", query).message("EnhancedQueryCount"));
    }

    private static void addKit() {
        // The object is created and stored while holding the store's monitor, the same lock
        // StructureJobsTest takes when it edits the types.
        Store store = Store.get();
        synchronized (store) {
            Store.Obj kit = store.newObject(store.types.get("TechPack"));
            kit.attrs.put("V_ID", "KIT-COUNT");
            store.put(kit);
        }
    }

    @Test
    void typeAttributesOfAMaskWithValidValues() throws Exception {
        PluginClient c = logon();
        // The QUERY mask with WithValidValues answers a header with the type name, then one row
        // per attribute: id, label, then the valid values, each followed by VAL. V_ID has none.
        String query = c.open("ObjectAttributes", "Part;QUERY;WithValidValues").message("QueryResults");
        assertTrue(query.startsWith(COL + ROW + VAL + "Part" + COL + ROW + "V_ID" + COL + "Part Number" + COL + COL), query);
        assertTrue(query.contains(COL + "V_status" + COL + "Status" + COL + "IN_WORK" + VAL + "RELEASED" + VAL + "OBSOLETE" + VAL + COL), query);
        assertTrue(query.endsWith(COL + "V_standard" + COL + "Standard Part" + COL + "Yes" + VAL + "No" + VAL + COL + ROW), query);
        // V_weight is not part of the QUERY mask.
        assertFalse(query.contains("V_weight"), query);
        // The EZQUERY mask has no valid-values column, and it does include V_weight.
        String ezquery = c.open("ObjectAttributes", "Part;EZQUERY").message("QueryResults");
        assertEquals(COL + ROW + "Part" + COL + ROW + "V_ID" + COL + "Part Number" + COL + "V_name" + COL + "Name" + COL + "V_description" + COL
                + "Description" + COL + "V_material" + COL + "Material" + COL + "V_weight" + COL + "Weight" + COL + ROW, ezquery);
    }

    @Test
    void objectMetaDataTranslatesLabelsOfPublicAndPrivateTypes() throws Exception {
        PluginClient c = logon();
        // Both READ and CREATE masks are asked for. The labels are translated, so V_ID reads "Part
        // number" here but "Part Number" in the query header.
        String meta = c.open("GetObjectMetaDataController", "READ;CREATE").message("GetObjectMetaData");
        assertTrue(meta.contains("<OBJECT TYPE=\"Part\" DOMAIN=\"ENOVIA_VPMPart\" WEBTYPE=\"Part\" PRIVATE=\"false\" LABEL=\"Part\"><MASK NAME=\"READ\">"
                + "<ATTR ID=\"V_ID\" LABEL=\"Part number\" TYPE=\"string\" FLAGS=\"visible,required\"/><ATTR ID=\"V_name\" LABEL=\"Part name\""), meta);
        // An attribute with no translated label keeps its id as the label.
        assertTrue(meta.contains("<ATTR ID=\"V_weight\" LABEL=\"V_weight\" TYPE=\"string\" FLAGS=\"visible\"/></MASK><MASK NAME=\"CREATE\">"), meta);
        assertTrue(meta.contains("WEBTYPE=\"TechPack\" PRIVATE=\"false\" LABEL=\"Technical package\"><MASK NAME=\"READ\"><ATTR ID=\"V_ID\" LABEL=\"Identifier\""), meta);
        assertTrue(meta.contains("WEBTYPE=\"ENOVIA_PartInstance\" PRIVATE=\"true\" LABEL=\"Part instance\""), meta);
        // OWNER is not among the masks answered, and the reply is empty.
        assertEquals("", c.open("GetObjectMetaDataController", "READ;OWNER").message("GetObjectMetaData"));
    }

    @Test
    void objectMetaDataKeepsTheCatalogOrderWhenOrderedCatNlsIsSet() throws Exception {
        PluginClient c = logon();
        List<String> catalogOrder = Arrays.asList("Part", "ENOVIA_Part", "ENOVIA_Document", "ENOVIA_Action", "TechPack");
        // These are the first five web types as answered without the property set.
        List<String> unordered = all(c.open("GetObjectMetaDataController", "READ").message("GetObjectMetaData"), "WEBTYPE").subList(0, 5);
        System.setProperty("OrderedCATNls", "1");
        try {
            List<String> ordered = all(c.open("GetObjectMetaDataController", "READ").message("GetObjectMetaData"), "WEBTYPE").subList(0, 5);
            assertEquals(catalogOrder, ordered);
            // The set of types is the same, and only the order changes when OrderedCATNls is set.
            assertFalse(unordered.equals(ordered));
            assertTrue(unordered.containsAll(catalogOrder));
        } finally {
            System.clearProperty("OrderedCATNls");
        }
    }

    @Test
    void versionsOfAPartComeFromTheQueryOneForEachVersion() throws Exception {
        // The reply has one row per version: the name twice, then that version's id.
        String body = logon().servlet("GetVersionsController", id("Q-WASHER-A") + AND + "WASHER A\n").body;
        assertEquals(COL + ROW + "Washer" + COL + "Washer" + COL + id("Q-WASHER-A") + COL + ROW
                + "Washer" + COL + "Washer" + COL + id("Q-WASHER-B") + COL + ROW, body);
    }

    @Test
    void versionsServletReadsADocumentWithoutDelimiterOrSpaceAndAnswersTheServersError() throws Exception {
        PluginClient c = logon();
        String all = c.servlet("GetVersionsController", id("Q-WASHER-A") + AND + "WASHER A\n").body;
        // The same rows come back whether the name text is dropped or shortened, so only the id
        // before AND decides the result.
        assertEquals(all, c.servlet("GetVersionsController", id("Q-WASHER-A") + "\n").body);
        assertEquals(all, c.servlet("GetVersionsController", id("Q-WASHER-A") + AND + "WASHER\n").body);
        // A vault file id gets the server's error, because its type has no V_ID to query on.
        assertEquals("<ERROR><MSG>The type VaultFile has no attribute V_ID</MSG></ERROR>",
                c.servlet("GetVersionsController", id("VF-BRACKET-CGR") + AND + "bracket.cgr\n").body);
    }

    @Test
    void versionsOfATechPackComeFromGetAllVersionsOneForEachVersion() throws Exception {
        // The dialog form separates the id and the text with ';'. The tech pack's versions are
        // both answered.
        String csv = logon().open("GetVersionsController", id("Q-KIT-B2") + ";KIT-01 x y z").message("QueryResults");
        assertEquals(ids("Q-KIT-A", "Q-KIT-B2"), uuids(csv));
    }
}
