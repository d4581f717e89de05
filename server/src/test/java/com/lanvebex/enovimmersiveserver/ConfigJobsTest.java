/*
 * Checks the configuration, effectivity, config handler, product context, specification, settings,
 * synchronize and transfer servlets through logged-on PluginClient sessions, comparing whole reply
 * strings. Most replies are records of fields each ended by ';', with each record ended by '$'.
 * Requests either join fields with the separator in S or use name=value pairs joined by '&'.
 * Several servlets accept the argument either after a '/' in the servlet path or as the body, and
 * the tests use both forms. Saving a handler or context, assigning an effectivity, and
 * transferring objects all change server data that later assertions in the same test read back.
 */
package com.lanvebex.enovimmersiveserver;

import static com.lanvebex.enovimmersiveserver.PluginClient.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Configuration, context and transfer jobs (J14-J25) through the joined program. */
class ConfigJobsTest {

    /**
     * Separator between the fields of a request body and between the records of the specification
     * replies.
     */
    private static final String S = "\u0011";

    private static PluginClient logon() throws Exception {
        return PluginClient.loggedOn("JDOE", "secret");
    }

    /**
     * Returns only the body. Tests that check an HTTP status call c.servlet directly.
     */
    private static String post(PluginClient c, String servlet, String body) throws Exception {
        return c.servlet(servlet, body).body;
    }

    @Test
    void isConfiguredTellsInstancesWithAnEffectivity() throws Exception {
        PluginClient c = logon();
        // The instance id may follow the servlet name after '/' with an empty body, or be the
        // whole body.
        assertEquals("1", post(c, "IsConfiguredService/" + id("CFG-I-DOOR-L"), ""));
        assertEquals("0", post(c, "IsConfiguredService", id("CFG-I-MIRROR")));
    }

    @Test
    void isConfiguredAnswersMinusOneForAnUnknownIdAndAnErrorForANonInstance() throws Exception {
        PluginClient c = logon();
        // An unknown id and an empty body both answer "-1". An object that is not an instance gets
        // an ERROR instead.
        assertEquals("-1", post(c, "IsConfiguredService/" + id("NO-SUCH"), ""));
        assertEquals("<ERROR><MSG>VDPInstanceIsConfigured: Door panel is not an instance</MSG></ERROR>", post(c, "IsConfiguredService/" + id("CFG-DOOR-A"), ""));
        assertEquals("-1", post(c, "IsConfiguredService", ""));
    }

    @Test
    void configurePartsTellsNewlyAndAlreadyConfiguredParts() throws Exception {
        PluginClient c = logon();
        // Each part gets "id;flag;$" in request order. WIPER-A answers 1 and DOOR-A answers 0, so
        // 1 marks a part configured by this call and 0 a part that already was.
        assertEquals(id("CFG-WIPER-A") + ";1;$" + id("CFG-DOOR-A") + ";0;$", post(c, "ConfigurePartService", id("CFG-WIPER-A") + S + id("CFG-DOOR-A")));
        // An instance where a part is expected, and an empty body, each get an ERROR naming the
        // command.
        assertEquals("<ERROR><MSG>VPMNAV_ConfigurePartsCmd: Left door is not a part</MSG></ERROR>", post(c, "ConfigurePartService", id("CFG-I-DOOR-L")));
        assertEquals("<ERROR><MSG>VPMNAV_ConfigurePartsCmd: parameter uuids is missing</MSG></ERROR>", post(c, "ConfigurePartService", ""));
    }

    @Test
    void loadConfigHandlerKeepsTheInstancesEffectiveInItsRangeAndOptions() throws Exception {
        PluginClient c = logon();
        // The load reply is "name;range;options;$" followed by "id;$" for each instance effective
        // in the range with those options. The "1-40" handler with no options keeps only the left
        // door, and the RHD handler on "150-300" keeps only the right door.
        assertEquals("Early series;1-40;;$" + id("CFG-I-DOOR-L") + ";$", post(c, "ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + id("CFG-CH-EARLY")));
        assertEquals("Right-hand drive;150-300;RHD;$" + id("CFG-I-DOOR-R") + ";$", post(c, "ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + id("CFG-CH-RHD")));
    }

    @Test
    void loadConfigHandlerWantsTwoTokensAndAHandlerOfThePrc() throws Exception {
        PluginClient c = logon();
        // One, zero or three fields all answer HTTP 403 rather than an ERROR body. Two fields with
        // a handler of another PRC get an ERROR.
        assertEquals(403, c.servlet("ConfigHandlerLoadService", id("CFG-PRC-CAR")).status);
        assertEquals(403, c.servlet("ConfigHandlerLoadService", "").status);
        assertEquals(403, c.servlet("ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + id("CFG-CH-EARLY") + S + "x").status);
        assertEquals("<ERROR><MSG>VPMNAV_LoadCHCmd: Van base is not a config handler of Car program</MSG></ERROR>",
                post(c, "ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + id("CFG-CH-VAN")));
    }

    @Test
    void aSavedConfigHandlerLoadsBackAndASecondSaveUpdatesIt() throws Exception {
        PluginClient c = logon();
        // The save body is PRC, name, range and optional options, and the reply is the handler's
        // id, which the load then takes as its second field. With "60-80" only the left door is
        // effective.
        String ch = post(c, "ConfigHandlerSaveService", id("CFG-PRC-CAR") + S + "Pilot run" + S + "60-80");
        assertEquals("Pilot run;60-80;;$" + id("CFG-I-DOOR-L") + ";$", post(c, "ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + ch));
        // Saving the same name again returns the same id, so the handler is updated, not
        // duplicated. With "90-160" and RHD both doors load.
        assertEquals(ch, post(c, "ConfigHandlerSaveService", id("CFG-PRC-CAR") + S + "Pilot run" + S + "90-160" + S + "RHD"));
        assertEquals("Pilot run;90-160;RHD;$" + id("CFG-I-DOOR-L") + ";$" + id("CFG-I-DOOR-R") + ";$", post(c, "ConfigHandlerLoadService", id("CFG-PRC-CAR") + S + ch));
    }

    @Test
    void saveConfigHandlerRefusesABadRangeOrAMissingField() throws Exception {
        PluginClient c = logon();
        // "80-60" is refused because from exceeds to. A body without a range gets the message
        // describing the expected layout.
        assertEquals("<ERROR><MSG>VPMNAV_SaveCHCmd: 80-60 is not a unit range from-to</MSG></ERROR>", post(c, "ConfigHandlerSaveService", id("CFG-PRC-CAR") + S + "Bad" + S + "80-60"));
        assertEquals("<ERROR><MSG>VPMNAV_SaveCHCmd: effStr must be PRC, name and range separated by \\u0011</MSG></ERROR>", post(c, "ConfigHandlerSaveService", id("CFG-PRC-CAR") + S + "Bad"));
    }

    @Test
    void assignEffectivityMakesTheInstanceConfigured() throws Exception {
        PluginClient c = logon();
        // The instance answers "0" before the assignment and "1" after it. The reply names the PRC
        // as "PRC-VAN", not by its id, and then gives the range, the options and '$'.
        assertEquals("0", post(c, "IsConfiguredService/" + id("CFG-I-DOOR-S"), ""));
        assertEquals(id("CFG-I-DOOR-S") + ";PRC-VAN;5-9;LHD;$", post(c, "AssignEffectivityService", id("CFG-I-DOOR-S") + S + id("CFG-PRC-VAN") + S + "5-9" + S + "LHD"));
        assertEquals("1", post(c, "IsConfiguredService/" + id("CFG-I-DOOR-S"), ""));
    }

    @Test
    void assignEffectivityNeedsAConfiguredPartAndAPrc() throws Exception {
        PluginClient c = logon();
        // The instance's part must be configured, and the second field must be a product root
        // class.
        assertEquals("<ERROR><MSG>VPMNAV_AssignEffCmd: the part of Left mirror is not configured</MSG></ERROR>",
                post(c, "AssignEffectivityService", id("CFG-I-MIRROR") + S + id("CFG-PRC-VAN") + S + "1-5"));
        assertEquals("<ERROR><MSG>VPMNAV_AssignEffCmd: Door panel is not a product root class</MSG></ERROR>",
                post(c, "AssignEffectivityService", id("CFG-I-DOOR-L") + S + id("CFG-DOOR-A") + S + "1-5"));
    }

    @Test
    void assemblyReuseListsWhatCannotBeReusedElseZero() throws Exception {
        PluginClient c = logon();
        // Only the ids that cannot be reused come back, each as "id;reason;$", in request order.
        // When every id can be reused the reply is "0", whether the request comes through the path
        // or with an empty mode.
        assertEquals(id("CFG-CRANK-A") + ";Window crank A is obsolete;$" + id("CFG-SPEC-PAINT") + ";Paint specification is not a part;$" + id("NO-SUCH") + ";no object with this id;$",
                post(c, "AssemblyReuse", "uuidList=" + id("CFG-DOOR-A") + ";" + id("CFG-CRANK-A") + ";" + id("CFG-SPEC-PAINT") + ";" + id("NO-SUCH") + "&mode=copy"));
        assertEquals("0", post(c, "AssemblyReuse/uuidList=" + id("CFG-DOOR-A"), ""));
        assertEquals("0", post(c, "AssemblyReuse", "uuidList=" + id("CFG-DOOR-A") + "&mode="));
        // An empty body still answers HTTP 200.
        assertEquals(200, c.servlet("AssemblyReuse", "").status);
    }

    @Test
    void openContextAnswersItsFilterPrcPartZoneChDomainAndPage() throws Exception {
        PluginClient c = logon();
        // The open reply is the filter, then ';' and this list: PRC, part, zone, handler, domain
        // and active page, each ended by ';'.
        String links = id("CFG-PRC-CAR") + ";" + id("CFG-DOOR-A") + ";" + id("CFG-ZONE-CABIN") + ";" + id("CFG-CH-EARLY") + ";ENOVIA_VPMPart;2;";
        assertEquals("<QUERY><OBJECT NAME='ENOVIA_VPMPartVersion' DOMAIN='ENOVIA_VPMPart'/></QUERY>;" + links, post(c, "ProductContextOpen", "CtxtUUID=" + id("CFG-CTX-REVIEW")));
        // A context is looked up by name for the logged-on user, and an unknown name gets an
        // ERROR.
        assertEquals("<ERROR><MSG>OpenContext: JDOE has no product context Nothing</MSG></ERROR>", post(c, "ProductContextOpen", "Name=Nothing"));
        // An empty DomainID or a cut-off Filter in the request leaves the answer unchanged.
        assertEquals("<QUERY><OBJECT NAME='ENOVIA_VPMPartVersion' DOMAIN='ENOVIA_VPMPart'/></QUERY>;" + links, post(c, "ProductContextOpen", "CtxtUUID=" + id("CFG-CTX-REVIEW") + "&DomainID="));
        assertEquals("<QUERY><OBJECT NAME='ENOVIA_VPMPartVersion' DOMAIN='ENOVIA_VPMPart'/></QUERY>;" + links, post(c, "ProductContextOpen", "CtxtUUID=" + id("CFG-CTX-REVIEW") + "&Filter=<QUERY><OBJECT"));
    }

    @Test
    void aSavedContextOpensWithItsConvertedFilter() throws Exception {
        PluginClient c = logon();
        // The saved Filter uses double quotes and the names ENOVIA_Part and
        // ENOVIA_VPMItemInstance. On opening, the filter comes back as XML with a declaration and
        // alphabetized attributes, and the names are converted: ENOVIA_Part becomes
        // ENOVIA_VPMPartVersion in domain ENOVIA_VPMPart, and the item instance becomes
        // VPMBOPartInstance. Part, zone and domain stay empty, and the page is 4.
        String ctx = post(c, "ProductContextSave", "Name=Van check&PRCUUID=" + id("CFG-PRC-VAN") + "&CHUUID=" + id("CFG-CH-VAN") + "&ActivePage=4"
                + "&Filter=<QUERY><OBJECT NAME=\"ENOVIA_Part\" DOMAIN=\"X\"/><OBJECT NAME=\"ENOVIA_VPMItemInstance\" DOMAIN=\"X\"/></QUERY>");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><QUERY><OBJECT DOMAIN=\"ENOVIA_VPMPart\" NAME=\"ENOVIA_VPMPartVersion\"/><OBJECT DOMAIN=\"X\" NAME=\"VPMBOPartInstance\"/></QUERY>;"
                + id("CFG-PRC-VAN") + ";;;" + id("CFG-CH-VAN") + ";;4;", post(c, "ProductContextOpen", "Name=Van check"));
        // Only the length of the returned context id is fixed here.
        assertEquals(128, ctx.length());
        // A filter that does not parse and an empty ActivePage are saved as empty, so the open
        // answers only the PRC among empty fields.
        post(c, "ProductContextSave", "Name=Van plain&PRCUUID=" + id("CFG-PRC-VAN") + "&ActivePage=&Filter=<QUERY");
        assertEquals(";" + id("CFG-PRC-VAN") + ";;;;;;", post(c, "ProductContextOpen", "Name=Van plain"));
    }

    @Test
    void saveContextChecksItsPrcAndConfigHandler() throws Exception {
        PluginClient c = logon();
        assertEquals("<ERROR><MSG>SaveContext: Door panel is not a product root class</MSG></ERROR>", post(c, "ProductContextSave", "Name=Bad&PRCUUID=" + id("CFG-DOOR-A")));
        assertEquals("<ERROR><MSG>SaveContext: Van base is not a config handler of Car program</MSG></ERROR>",
                post(c, "ProductContextSave", "Name=Bad&PRCUUID=" + id("CFG-PRC-CAR") + "&CHUUID=" + id("CFG-CH-VAN")));
    }

    @Test
    void specificationsOfAContextMatchTheWhereClause() throws Exception {
        PluginClient c = logon();
        // The body is PRC and where clause, or PRC, part and where clause. Each match comes back
        // as "id;name" followed by S.
        assertEquals(id("CFG-SPEC-PAINT") + ";Paint specification" + S + id("CFG-SPEC-CRASH") + ";Crash test specification" + S,
                post(c, "GetSpecificationsService", id("CFG-PRC-CAR") + S + "V_name=*specification"));
        assertEquals(id("CFG-SPEC-HINGE") + ";Hinge drawing" + S,
                post(c, "GetSpecificationsService", id("CFG-PRC-CAR") + S + id("CFG-DOOR-A") + S + "Name=*n* AND V_extension=CATDrawing"));
    }

    @Test
    void specificationsWantTwoTokensAndAnswerNothingForAnUnknownContext() throws Exception {
        PluginClient c = logon();
        // A single field answers HTTP 403, and an unknown context answers an empty body.
        assertEquals(403, c.servlet("GetSpecificationsService", id("CFG-PRC-CAR")).status);
        assertEquals("", post(c, "GetSpecificationsService", id("NO-SUCH") + S + "V_name=*"));
    }

    @Test
    void catSettingsAnswersZeroUnlessTheUsersSettingIsLocked() throws Exception {
        // For this user, the setting in the path or in the body answers "0", and an empty body
        // still gets HTTP 200.
        assertEquals("0", post(logon(), "CatSettingsService/LoadCGR=1", ""));
        assertEquals("0", post(logon(), "CatSettingsService", "LoadCGR="));
        assertEquals(200, logon().servlet("CatSettingsService", "").status);
        // connect followed by logon is the two-step form of loggedOn. This second user gets "1"
        // for the same request.
        PluginClient other = PluginClient.connect();
        other.logon("ASMITH", "welcome");
        assertEquals("1", post(other, "CatSettingsService", "LoadCGR=true"));
    }

    @Test
    void synchronizeAnswersEachObjectsVersionAndStatus() throws Exception {
        PluginClient c = logon();
        // Each object comes back as "id;name;version;status;$" in request order.
        assertEquals(id("CFG-DOOR-A") + ";Door panel;A;RELEASED;$" + id("CFG-MIRROR-A") + ";Side mirror;A;RELEASED;$",
                post(c, "SynchronizeService", id("CFG-DOOR-A") + ";" + id("CFG-MIRROR-A")));
        // One unknown id makes the whole reply an ERROR.
        assertEquals("<ERROR><MSG>SynchronizeCmd: no object with the id " + id("NO-SUCH") + "</MSG></ERROR>", post(c, "SynchronizeService", id("NO-SUCH")));
    }

    @Test
    void synchronizeR17AddsTheLatestVersionAndRefusesAnEmptyList() throws Exception {
        PluginClient c = logon();
        // The R17 form adds the id of the latest version after the status. Here that is DOOR-B for
        // DOOR-A.
        assertEquals(id("CFG-DOOR-A") + ";Door panel;A;RELEASED;" + id("CFG-DOOR-B") + ";$", post(c, "SynchronizeServiceR17", id("CFG-DOOR-A")));
        assertEquals("<ERROR><MSG>SynchronizeCmd: parameter uuidList is missing</MSG></ERROR>", post(c, "SynchronizeServiceR17", ""));
    }

    @Test
    void transferMovesObjectsAndTheirDocumentsToTheTarget() throws Exception {
        PluginClient c = logon();
        // A successful transfer answers an empty body. The document is already at SITE2
        // afterwards, so withDocs=true moved the hinge part's document too.
        assertEquals("", post(c, "TransferService/uuidList=" + id("CFG-HINGE-A") + "&target=SITE2&withDocs=true", ""));
        // A failure reply starts with ";$", then gives "id;ERROR;$" for each object that failed,
        // then '#' and a summary ERROR with the failed count out of the total.
        assertEquals(";$" + id("CFG-HINGE-DOC") + ";<ERROR><MSG>Hinge part is already at site SITE2</MSG></ERROR>;$#<ERROR><MSG>VDO_GenericTransfer: 1 of 1 objects cannot be transferred to SITE2</MSG></ERROR>",
                post(c, "TransferService", "uuidList=" + id("CFG-HINGE-DOC") + "&target=SITE2"));
    }

    @Test
    void transferReportsEachFailedObjectOrAnUnknownSite() throws Exception {
        PluginClient c = logon();
        assertEquals(";$" + id("CFG-LATCH-A") + ";<ERROR><MSG>Door latch is already at site SITE2</MSG></ERROR>;$" + id("NO-SUCH") + ";<ERROR><MSG>No object with this id</MSG></ERROR>;$"
                + "#<ERROR><MSG>VDO_GenericTransfer: 2 of 2 objects cannot be transferred to SITE2</MSG></ERROR>",
                post(c, "TransferService", "uuidList=" + id("CFG-LATCH-A") + ";" + id("NO-SUCH") + "&target=SITE2"));
        // An unknown site gets only the '#' and the summary, with no per-object records.
        assertEquals("#<ERROR><MSG>VDO_GenericTransfer: unknown target site SITE9</MSG></ERROR>", post(c, "TransferService", "uuidList=" + id("CFG-LATCH-A") + "&target=SITE9"));
        assertEquals(";$" + id("CFG-LATCH-A") + ";<ERROR><MSG>Door latch is already at site SITE2</MSG></ERROR>;$#<ERROR><MSG>VDO_GenericTransfer: 1 of 1 objects cannot be transferred to SITE2</MSG></ERROR>",
                post(c, "TransferService", "uuidList=" + id("CFG-LATCH-A") + "&target=SITE2&withDocs="));
        // Creates a part through the dialog; its id comes back as the CreateObjectCommand message.
        // Moving the new part to SITE1, where it already is, is refused.
        c.open("CreateObjectController", "X;DOMAIN=ENOVIA_VPMPart;OBJTYPE=SE_PartVersion;V_ID=CLIP;V_name=Door_clip");
        String clip = c.call("CreateObjectController", "createObject", "").message("CreateObjectCommand");
        assertEquals(";$" + clip + ";<ERROR><MSG>Door_clip is already at site SITE1</MSG></ERROR>;$#<ERROR><MSG>VDO_GenericTransfer: 1 of 1 objects cannot be transferred to SITE1</MSG></ERROR>",
                post(c, "TransferService", "uuidList=" + clip + "&target=SITE1"));
        // "ZZ" matches no object, so the summary says there is nothing to transfer.
        assertEquals("#<ERROR><MSG>VDO_GenericTransfer: no objects to transfer</MSG></ERROR>", post(c, "TransferService/uuidList=ZZ&target=SITE2", ""));
    }

    @Test
    void everyServletRefusesASessionWithoutLogon() throws Exception {
        // A session that has connected but not logged on gets HTTP 403 from every servlet listed.
        PluginClient c = PluginClient.connect();
        for (String servlet : new String[] { "IsConfiguredService", "ConfigurePartService", "ConfigHandlerLoadService", "ConfigHandlerSaveService",
                "AssignEffectivityService", "AssemblyReuse", "ProductContextOpen", "ProductContextSave", "GetSpecificationsService",
                "CatSettingsService", "SynchronizeService", "SynchronizeServiceR17", "TransferService" })
            assertEquals(403, c.servlet(servlet, id("CFG-PRC-CAR")).status, servlet);
    }
}
