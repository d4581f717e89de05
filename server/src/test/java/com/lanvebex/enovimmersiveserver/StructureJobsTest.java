/*
 * Exercises the product structure dialogs and services against a bike fixture: expansion by level
 * and filter, document expansion, parent branches, configuration handlers, where-used, impact
 * graphs, bounding boxes and zones. One client, logged on once in @BeforeAll, is shared by every
 * test, so dialogs such as BoundingBoxController are opened again before each call to their
 * method. Most checks count a name or tag in the XML reply with count, or test whether labels are
 * present or absent. Two tests cover requests without a logon token, which the logon dialog
 * answers, and show that dialogs left under it answer once logged on. One test removes
 * PartInstance from the shared Store and restores it in finally.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.standin.plm.Store;

/** Product structure jobs J5-J13, on the bike of the PLM data (section of issue 5). */
class StructureJobsTest {

    private static PluginClient c;

    @BeforeAll
    static void logon() throws Exception {
        c = PluginClient.loggedOn("JDOE", "secret");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a part at the very end still counts, and
        // quote makes the part literal. For example, "a<b<" with "<" splits into ["a","b",""],
        // which gives 2. Without -1 it would give 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    // ---- one test a job ---------------------------------------------------------------------

    @Test
    void psExpandDialogExpandsTheLevelsAsked() throws Exception {
        // The document is the id, the levels and a document flag. At 1 level with documents, the
        // frame and its CATPart appear, but not the fork one level deeper.
        String one = c.open("PSExpand", id("PS-BIKE") + ";1;1").message("PSExpand");
        assertTrue(one.contains("\"Main frame\"") && one.contains("\"FRAME.CATPart\"") && !one.contains("Front fork"), one);
        // With -1 levels and no documents, every ball bearing instance at every depth appears, and
        // no Document element does.
        String all = c.open("PSExpand", id("PS-BIKE") + ";-1;0").message("PSExpand");
        assertEquals(4, count(all, "\"Ball bearing\""), all);
        assertEquals(0, count(all, "<Document"), all);
    }

    @Test
    void psExpandServiceTranslatesItsParameters() throws Exception {
        // The service takes &-separated parameters after the slash. Depth 2 with a name filter
        // keeps the wheels, but not the frame or the hub instance below them.
        String r = c.servlet("PSExpandService/Uuid=" + id("PS-BIKE") + "&Depth=2&WithDoc=0&AttributeFilter=V_name~*wheel", "").body;
        assertTrue(r.contains("\"Front wheel\"") && r.contains("\"Rear wheel\"") && !r.contains("\"Main frame\"") && !r.contains("\"HUB.1\""), r);
        r = c.servlet("PSExpandService/Uuid=" + id("PS-BIKE") + "&WithDomain=true", "").body;
        // Without Depth, only the first level is expanded. WithDomain adds the Domain attribute,
        // and documents are included unless WithDoc=0.
        assertTrue(r.contains("Domain=\"ENOVIA_VPMPart\"") && r.contains("\"FRAME.1\"") && !r.contains("\"FORK.1\"") && r.contains("<Document"), r);
    }

    @Test
    void docExpandJoinsTheLinkedDocuments() throws Exception {
        // With the VPMTpDependence link and one level, the CATParts appear, but not the STEEL
        // document behind them.
        String one = c.open("DocExpand", id("PSD-BIKE") + ";VPMTpDependence;1").message("DocExpand");
        assertTrue(one.contains("\"FRAME.CATPart\"") && one.contains("\"WHEEL.CATPart\"") && !one.contains("STEEL"), one);
        assertEquals(5, count(c.open("DocExpand", id("PSD-BIKE")).message("DocExpand"), "<Document"));
        // With no link type given, the drawing answers nothing. Naming VPMTpDrawing reaches the
        // CATPart.
        assertEquals("", c.open("DocExpand", id("PSD-FRAME-DRW")).message("DocExpand"));
        assertTrue(c.open("DocExpand", id("PSD-FRAME-DRW") + ";VPMTpDrawing").message("DocExpand").contains("\"FRAME.CATPart\""));
    }

    @Test
    void parentBranchAnswersTheBranchesNotTheResultName() throws Exception {
        String all = c.servlet("ParentBranchService/Uuid=" + id("PS-BEARING"), "").body;
        // Without Level, the branches run up to the root bike, giving four of them.
        assertTrue(all.startsWith("<ParentBranch") && all.contains("\"City Bike\""), all);
        assertEquals(4, count(all, "<Branch>"));
        // The dialog form carries the same parameters in its document. Level=1 leaves the root out
        // and gives three branches.
        String one = c.open("ParentBranchService", "Uuid=" + id("PS-BEARING") + "&Level=1").message("ParentBranch");
        assertEquals(3, count(one, "<Branch>"), one);
        assertTrue(!one.contains("City Bike") && one.contains("\"Fork\"") && one.contains("\"Hub\""), one);
    }

    @Test
    void getConfigHandlersAnswersTheHandlers() throws Exception {
        // The Name wildcard keeps the two model-year handlers of the three.
        String r = c.servlet("GetConfigHandlersService/Uuid=" + id("PS-BIKE") + "&Name=Model*", "").body;
        assertTrue(r.startsWith("<ConfigHandlers") && r.contains("\"CH-MY24\"") && r.contains("\"CH-MY25\"") && !r.contains("CH-EXPORT"), r);
        // The dialog answers under the ParentBranch message name.
        assertEquals(3, count(c.open("GetConfigHandlersService", "Uuid=" + id("PS-BIKE")).message("ParentBranch"), "<ConfigHandler "));
    }

    @Test
    void whereUsedListsTheUsersOfTheKindAsked() throws Exception {
        // The reply prefix is compared literally, delimiters and all. With true, only the direct
        // user parts appear, the fork and the hub, and not the bike above them.
        String parts = c.open("WhereUsedController", id("PS-BEARING") + ";Part;true").message("WhereUsedTypes");
        assertTrue(parts.startsWith("\u0011\u0014\u0012\u00130\u0011ENOVIA_VPMPartVersion\u0011V_ID\u0014Part Number\u0011"), parts);
        assertTrue(parts.contains("\u0011FORK\u0011Fork\u0011") && parts.contains("\u0011HUB\u0011Hub\u0011") && !parts.contains("BIKE"), parts);
        String instances = c.open("WhereUsedController", id("PS-BEARING") + ";PartInstance;true").message("WhereUsedTypes");
        // Asking for PartInstance answers the three bearing instances instead of their parents.
        assertEquals(3, count(instances, "\u0011BEARING."), instances);
        // With false, the direction is reversed: the fork lists what it uses, the bearing, and not
        // itself.
        String used = c.open("WhereUsedController", id("PS-FORK") + ";Part;false").message("WhereUsedTypes");
        assertTrue(used.contains("\u0011BEARING\u0011") && !used.contains("FORK"), used);
    }

    @Test
    void impactGraphFollowsTheDirectionAndDepth() throws Exception {
        String steel = "ImpactGraphController/Uuid=" + id("PSD-STEEL") + "&Direction=ImpactsOn";
        String one = c.servlet(steel, "").body;
        // The default depth follows one step, reaching the hub's CATPart but not the top product.
        assertTrue(one.contains("\"HUB.CATPart\"") && !one.contains("BIKE.CATProduct") && one.contains("<Connection"), one);
        String all = c.servlet(steel + "&Depth=999", "").body;
        // Depth=999 reaches the top with five connections. HideConn keeps the same nodes and drops
        // every connection.
        assertTrue(all.contains("\"BIKE.CATProduct\"") && count(all, "<Connection") == 5, all);
        String nodes = c.servlet(steel + "&Depth=999&HideConn=1", "").body;
        assertTrue(count(nodes, "<Node") == count(all, "<Node") && !nodes.contains("<Connection"), nodes);
        // Without Direction, only the starting node is answered.
        assertEquals(1, count(c.servlet("ImpactGraphController/Uuid=" + id("PSD-STEEL"), "").body, "<Node"));
        // An empty Depth behaves like no Depth.
        assertEquals(one, c.servlet(steel + "&Depth=", "").body);
    }

    @Test
    void boundingBoxEnclosesTheInstancesGiven() throws Exception {
        // Opening the dialog with ';'-separated instance ids sets the instances, and the later
        // call answers one box for all of them as six numbers.
        c.open("BoundingBoxController", id("PSI-FORK") + ";" + id("PSI-SEATPOST"));
        assertEquals("200;25;0;1000;175;900", c.call("BoundingBoxController", "getBoundingBox", "").message("BoundingBox"));
        c.open("BoundingBoxController", id("PSI-HUB"));
        assertEquals("300;-30;300;400;70;400", c.call("BoundingBoxController", "getBoundingBox", "").message("BoundingBox"));
        c.open("BoundingBoxController", id("PSD-STEEL"));
        // A document has no geometry, so the call answers an error message instead.
        assertTrue(c.call("BoundingBoxController", "getBoundingBox", "").message("BoundingBoxControllerError").contains("no geometry"));
    }

    @Test
    void getZonesListsTheProductsZones() throws Exception {
        // The open sets the product, and the separate getZones call answers its zones.
        c.open("GetZonesController", id("PS-BIKE"));
        String zones = c.call("GetZonesController", "getZones", "").message("GetZones");
        assertTrue(zones.contains("V_ID=\"Z1\"") && zones.contains("Xmin=\"-400\" Ymin=\"0\" Zmin=\"0\" Xmax=\"400\""), zones);
    }

    @Test
    void createZoneAddsAZoneListedAfterwards() throws Exception {
        // the zone id "2" also occurs inside the hub's id
        String zone = "2", doc = id("PS-HUB") + ";" + zone + ";Core;inner part;10;10;0;90;90";
        // The reply lists the zone with the name and description from this document, Xmin as 10
        // and Zmax as 0.
        c.open("CreateZoneController", doc);
        String uuid = c.call("CreateZoneController", "createZone", "").message("CreateZoneCommand");
        // The new zone gets a fresh uuid of 128 upper-case hex digits.
        assertTrue(uuid.matches("[0-9A-F]{128}"), uuid);
        c.open("GetZonesController", id("PS-HUB"));
        String zones = c.call("GetZonesController", "getZones", "").message("GetZones");
        assertTrue(zones.contains(uuid) && zones.contains("V_name=\"Core\" V_description=\"inner part\" Xmin=\"10\"") && zones.contains("Zmax=\"0\""), zones);
        c.open("CreateZoneController", doc);
        // Creating the same zone id on the same part again is refused.
        assertTrue(c.call("CreateZoneController", "createZone", "").message("CreateZoneError").contains("already has a zone " + zone));
        c.open("CreateZoneController", id("PS-HUB") + ";ZX;Bad;;10;0;0;5");
        // Coordinates with Xmax below Xmin are refused.
        assertTrue(c.call("CreateZoneController", "createZone", "").message("CreateZoneError").contains("Xmax is less than Xmin"));
    }

    @Test
    void createZoneWithoutLogonStacksTheLogonThenCreatesAfterIt() throws Exception {
        PluginClient anonymous = PluginClient.connect();
        anonymous.open("CreateZoneController", id("PS-HUB") + ";ZL;Late;after logon;0;0;0;5;5;5");
        PluginClient.Reply r = anonymous.call("CreateZoneController", "createZone", "");
        // The create is not refused. The logon dialog is answered instead, and the create waits
        // under it.
        assertTrue(r.message("CreateZoneError") == null && r.body.startsWith("<dialog name=\"EV5Logon\""), r.body);
        anonymous.call("EV5Logon", "onOK", "_login=jdoe\n_password=secret\n_hosts=" + PluginClient.HOST);
        // Choosing the role completes the logon and brings back the waiting CreateZoneController
        // dialog, whose createZone then succeeds.
        assertTrue(anonymous.call("EV5Logon", "onOK", "_roles=DESIGNER").body.contains("<dialog name=\"CreateZoneController\""));
        assertTrue(anonymous.call("CreateZoneController", "createZone", "").message("CreateZoneCommand").matches("[0-9A-F]{128}"));
    }

    // ---- rules: levels, filters, missing token ----------------------------------------------

    @Test
    void levelsAndTheProductRootClassAreChecked() throws Exception {
        // A Depth that is not a number is answered with the CATPSExpand error.
        assertTrue(c.servlet("PSExpandService/Uuid=" + id("PS-BIKE") + "&Depth=two", "").body.contains("<ERROR><MSG>CATPSExpand: Level is not a number: two"));
        // The fourth field carries a product root class after &. A class that does not hold the
        // bike is refused.
        assertTrue(c.open("PSExpand", id("PS-BIKE") + ";-1;0;0&CARS").message("PSExpand").contains("not in the product root class CARS"));
        // Level 0 answers just the root Part, with no children.
        assertTrue(c.open("PSExpand", id("PS-BIKE") + ";0;0;0&BIKES").message("PSExpand").matches("<PSExpand Level=\"0\"><Part [^<]*</Part></PSExpand>"));
        // An empty document is refused for the missing Uuid.
        assertTrue(c.open("PSExpand", "").message("PSExpand").contains("parameter Uuid is missing"));
        String one = c.servlet("PSExpandService/Uuid=" + id("PS-BIKE") + "&WithDoc=0", "").body;
        assertEquals(one, c.servlet("PSExpandService/Uuid=" + id("PS-BIKE") + "&WithDoc=0&Depth=", "").body);
    }

    @Test
    void filtersKeepTheInstancesThatMeetThemAndTheirPath() throws Exception {
        // The fields after & filter by product root class, zone and attribute. Zone Z2 keeps the
        // rear wheel and the frame on its path, but not the front wheel or the seat post.
        String volume = c.open("PSExpand", id("PS-BIKE") + ";-1;0;0&*&Z2").message("PSExpand");
        assertTrue(volume.contains("\"Rear wheel\"") && volume.contains("\"Main frame\"") && !volume.contains("\"Front wheel\"") && !volume.contains("\"Seat post\""), volume);
        String name = c.open("PSExpand", id("PS-BIKE") + ";-1;0;0&*&*&V_name=*bearing").message("PSExpand");
        assertTrue(name.contains("\"Front fork\"") && name.contains("\"Hub bearing\"") && !name.contains("\"Seat post\""), name);
        // An empty zone field filters the same way as *.
        assertEquals(name, c.open("PSExpand", id("PS-BIKE") + ";-1;0;0&*&&V_name=*bearing").message("PSExpand"));
        // The date is written in the default locale's MEDIUM format, the form the server reads.
        String july = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse("2024-07-01"));
        // The parameters may also come in the body, with no slash after the service name.
        String date = c.servlet("PSExpandService", "Uuid=" + id("PS-BIKE") + "&Depth=-1&WithDoc=0&AttributeFilter=V_ctime>" + july).body;
        assertTrue(date.contains("\"Rear wheel\"") && !date.contains("\"Seat post\"") && !date.contains("\"Front wheel\"") && !date.contains("\"HUB.1\""), date);
        // A Filter query on the part versions' V_user keeps the instances it selects and their
        // path.
        String query = c.servlet("PSExpandService", "Uuid=" + id("PS-BIKE") + "&Depth=-1&Filter=<QUERY><OBJECT NAME=\"ENOVIA_VPMPartVersion\""
                + " DOMAIN=\"ENOVIA_VPMPart\"><ATTR NAME=\"V_user\" VALUE=\"ASMITH\"/></OBJECT></QUERY>").body;
        assertTrue(query.contains("\"Front wheel\"") && query.contains("\"Lower bearing\"") && !query.contains("\"Seat post\""), query);
        // An unknown attribute in the filter is answered with the instance type's error.
        assertTrue(c.servlet("PSExpandService", "Uuid=" + id("PS-BIKE") + "&AttributeFilter=V_colour~red").body.contains("PartInstance has no attribute V_colour"));
    }

    @Test
    void filtersGoToTheServerWhenItDoesNotKnowThePartInstanceType() throws Exception {
        Store store = Store.get();
        // The copy is taken before removing the entry, and LinkedHashMap keeps the original order
        // for the restore.
        Map<String, Store.Type> types = new LinkedHashMap<>(store.types);
        synchronized (store) {
            store.types.remove("PartInstance");
        }
        try {
            String query = c.servlet("PSExpandService", "Uuid=" + id("PS-BIKE") + "&Depth=-1&Filter=<QUERY><OBJECT NAME=\"ENOVIA_VPMPartVersion\""
                    + " DOMAIN=\"ENOVIA_VPMPart\"><ATTR NAME=\"V_user\" VALUE=\"ASMITH\"/></OBJECT></QUERY>").body;
            // The query filter still answers without the instance type, while the attribute
            // filters below are refused with "no instance type".
            assertTrue(query.contains("\"Front wheel\"") && !query.contains("\"Seat post\""), query);
            assertTrue(c.servlet("PSExpandService", "Uuid=" + id("PS-BIKE") + "&AttributeFilter=V_name~*bearing").body.contains("no instance type"));
            assertTrue(c.open("PSExpand", id("PS-BIKE") + ";-1;0;0&*&*&V_name=*bearing").message("PSExpand").contains("no instance type"));
        } finally {
            synchronized (store) {
                // clear and putAll restore the same map object and its order, because other code
                // holds store.types.
                store.types.clear();
                store.types.putAll(types);
            }
        }
    }

    @Test
    void withoutLogonTokenNothingIsAnswered() throws Exception {
        PluginClient anonymous = PluginClient.connect();
        // Each service answers 403 to a client without a logon.
        assertEquals(403, anonymous.servlet("PSExpandService/Uuid=" + id("PS-BIKE"), "").status);
        assertEquals(403, anonymous.servlet("ParentBranchService/Uuid=" + id("PS-BIKE"), "").status);
        assertEquals(403, anonymous.servlet("ImpactGraphController/Uuid=" + id("PSD-BIKE"), "").status);
        PluginClient.Reply r = anonymous.open("PSExpand", id("PS-BIKE"));
        // The dialogs are answered with the logon dialog instead of their own messages.
        assertTrue(r.message("PSExpand") == null && r.body.contains("EV5Logon"), r.body);
        r = anonymous.open("WhereUsedController", id("PS-BEARING") + ";Part;true");
        assertTrue(r.message("WhereUsedTypes") == null && r.body.startsWith("<dialog name=\"EV5Logon\""), r.body);
        // Opening the dialog works without a logon. Only its method call meets the logon dialog.
        anonymous.open("GetZonesController", id("PS-BIKE"));
        r = anonymous.call("GetZonesController", "getZones", "");
        assertNull(r.message("GetZones"), r.body);
        assertTrue(r.message("LockBaseError") == null && r.body.contains("<dialog name=\"EV5Logon\""), r.body);
        anonymous.open("BoundingBoxController", id("PSI-HUB"));
        r = anonymous.call("BoundingBoxController", "getBoundingBox", "");
        assertTrue(r.message("BoundingBoxControllerError") == null && r.body.contains("<dialog name=\"EV5Logon\""), r.body);
        // after the logon the dialogs left under it answer
        anonymous.logon("JDOE", "secret");
        assertEquals("300;-30;300;400;70;400", anonymous.call("BoundingBoxController", "getBoundingBox", "").message("BoundingBox"));
        assertTrue(anonymous.call("GetZonesController", "getZones", "").message("GetZones").contains("V_ID=\"Z1\""));
    }
}
