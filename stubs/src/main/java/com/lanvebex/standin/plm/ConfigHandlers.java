// Stand-in for the PLM server: the commands of configuration, context and transfer.
package com.lanvebex.standin.plm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;

/**
 * Data read here (seed.txt, section of issue 6): product root classes (type CfgPRC) with their config
 * handlers (type CfgHandler: V_range "from-to", V_options "A,B"; relation ConfigHandlers), instances
 * (web type ENOVIA_PartInstance) with their part under "reference" (a part is configured when
 * V_configured=Yes), effectivities of instances (records "cfgeff INSTANCE prc=PRC range=from-to
 * options=A,B"), product contexts (type CfgContext, relations PRC, Part, Zone, CH), specifications (the
 * objects of an object's relation Specifications), sites (records "cfgsite NAME", one with home=yes;
 * an object's site is its V_site) and per-user settings (records "cfgsetting LOGIN LoadCGR=.. locked=yes").
 * Result strings hold fields ended by ';' and rows ended by '$'.
 */
class ConfigHandlers {

    static void register(Map<String, Command.Handler> h) {
        h.put("VDPInstanceIsConfigured", c -> c.result("Result", !effectivities(c, find(c, c.require("Param0"), "ENOVIA_PartInstance", "an instance")).isEmpty()));
        h.put("VPMNAV_ConfigurePartsCmd", ConfigHandlers::configureParts);
        h.put("VPMNAV_AssignEffCmd", ConfigHandlers::assignEffectivity);
        h.put("VPMNAV_SaveCHCmd", ConfigHandlers::saveConfigHandler);
        h.put("VPMNAV_LoadCHCmd", ConfigHandlers::loadConfigHandler);
        h.put("AssyReuse", ConfigHandlers::assemblyReuse);
        h.put("SaveContext", ConfigHandlers::saveContext);
        h.put("OpenContext", ConfigHandlers::openContext);
        h.put("LCANAV_GetSpecificationsCmd", ConfigHandlers::specifications);
        h.put("CatSettings", ConfigHandlers::catSettings);
        h.put("SynchronizeCmd", ConfigHandlers::synchronize);
        h.put("VDO_GenericTransfer", ConfigHandlers::transfer);
    }

    /** The object of the id, of the type (or web type) given. */
    private static Store.Obj find(Command c, String id, String type, String what) throws Command.Failure {
        Store.Obj o = c.find(id);
        if (!o.type.name.equals(type) && !o.type.isA.contains(type))
            throw new Command.Failure(c.name + ": " + o.name() + " is not " + what);
        return o;
    }

    /** The object that an optional parameter names, or null. */
    private static Store.Obj optional(Command c, String param, String type, String what) throws Command.Failure {
        String id = c.str(param);
        return id == null || id.isEmpty() ? null : find(c, id, type, what);
    }

    private static String first(Store.Obj o, String relation) {
        return o.related(relation).isEmpty() ? "" : o.related(relation).get(0).uuid;
    }

    /** The '\u0011'-separated fields of a parameter, at least min of them. */
    private static String[] fields(Command c, String param, int min, String form) throws Command.Failure {
        String[] f = c.require(param).split(String.valueOf((char) 17));
        if (f.length < min)
            throw new Command.Failure(c.name + ": " + param + " must be " + form);
        return f;
    }

    /** A unit range "from-to" (1 <= from <= to). */
    private static int[] range(Command c, String text) throws Command.Failure {
        String[] ends = text == null ? new String[0] : text.split("-");
        try {
            int[] r = { Integer.parseInt(ends[0].trim()), Integer.parseInt(ends[1].trim()) };
            if (ends.length == 2 && 1 <= r[0] && r[0] <= r[1])
                return r;
        } catch (RuntimeException e) {
            // not a range
        }
        throw new Command.Failure(c.name + ": " + text + " is not a unit range from-to");
    }

    private static List<Store.Record> effectivities(Command c, Store.Obj instance) {
        List<Store.Record> list = new ArrayList<>();
        for (Store.Record e : c.store.records("cfgeff"))
            if (c.store.find(e.words.get(0)) == instance)
                list.add(e);
        return list;
    }

    /** uuids = "u1;u2;": each part becomes configured; a row "uuid;1;" if it was not yet, "uuid;0;" if it was. */
    private static void configureParts(Command c) throws Command.Failure {
        List<Store.Obj> parts = new ArrayList<>();
        for (String id : c.require("uuids").split(";"))
            if (!id.isEmpty())
                parts.add(find(c, id, "ENOVIA_Part", "a part"));
        StringBuilder s = new StringBuilder();
        for (Store.Obj p : parts)
            s.append(p.uuid).append(';').append("Yes".equals(p.attrs.put("V_configured", "Yes")) ? 0 : 1).append(";$");
        c.result("result", s.toString());
    }

    /** effStr = "instance[;instance..]\u0011prc\u0011from-to[\u0011options]": replaces the instances' effectivity for that PRC. */
    private static void assignEffectivity(Command c) throws Command.Failure {
        String[] f = fields(c, "effStr", 3, "instances, PRC and range separated by \\u0011");
        Store.Obj prc = find(c, f[1], "CfgPRC", "a product root class");
        int[] r = range(c, f[2]);
        String options = f.length > 3 ? f[3].trim() : "";
        List<Store.Obj> instances = new ArrayList<>();
        for (String id : f[0].split(";")) {
            Store.Obj inst = find(c, id, "ENOVIA_PartInstance", "an instance");
            Store.Obj part = inst.related("reference").isEmpty() ? null : inst.related("reference").get(0);
            if (part == null || !"Yes".equals(part.attrs.get("V_configured")))
                throw new Command.Failure(c.name + ": the part of " + inst.name() + " is not configured");
            instances.add(inst);
        }
        StringBuilder s = new StringBuilder();
        for (Store.Obj inst : instances) {
            c.store.records.removeAll(effectivities(c, inst).stream().filter(e -> c.store.find(e.options.get("prc")) == prc).toList());
            Store.Record e = new Store.Record();
            e.kind = "cfgeff";
            e.words.add(inst.uuid);
            e.options.put("prc", prc.uuid);
            e.options.put("range", r[0] + "-" + r[1]);
            e.options.put("options", options);
            c.store.records.add(e);
            s.append(inst.uuid).append(';').append(prc.attrs.get("V_ID")).append(';').append(r[0]).append('-').append(r[1]).append(';').append(options).append(";$");
        }
        c.result("result", s.toString());
    }

    /** effStr = "prc\u0011name\u0011from-to[\u0011options]": creates or updates the PRC's config handler of that name; result = its uuid. */
    private static void saveConfigHandler(Command c) throws Command.Failure {
        String[] f = fields(c, "effStr", 3, "PRC, name and range separated by \\u0011");
        Store.Obj prc = find(c, f[0], "CfgPRC", "a product root class");
        String name = f[1].trim();
        int[] r = range(c, f[2]);
        if (name.isEmpty())
            throw new Command.Failure(c.name + ": the config handler has no name");
        Store.Obj ch = null;
        for (Store.Obj o : prc.related("ConfigHandlers"))
            if (o.name().equals(name))
                ch = o;
        if (ch == null) {
            ch = c.store.newObject(c.store.types.get("CfgHandler"));
            ch.attrs.put("V_name", name);
            c.store.put(ch);
            prc.related("ConfigHandlers").add(ch);
        }
        ch.attrs.put("V_range", r[0] + "-" + r[1]);
        ch.attrs.put("V_options", f.length > 3 ? f[3].trim() : "");
        c.result("result", ch.uuid);
    }

    /** Result: "name;from-to;options;$" then "uuid;$" for each instance that the handler keeps. */
    private static void loadConfigHandler(Command c) throws Command.Failure {
        Store.Obj prc = find(c, c.require("uuidPRC"), "CfgPRC", "a product root class");
        Store.Obj ch = find(c, c.require("uuidCH"), "CfgHandler", "a config handler");
        if (!prc.related("ConfigHandlers").contains(ch))
            throw new Command.Failure(c.name + ": " + ch.name() + " is not a config handler of " + prc.name());
        int[] r = range(c, ch.attrs.get("V_range"));
        String options = ch.attrs.getOrDefault("V_options", "");
        StringBuilder s = new StringBuilder(ch.name() + ";" + r[0] + "-" + r[1] + ";" + options + ";$");
        for (Store.Record e : c.store.records("cfgeff")) {
            int[] er = range(c, e.options.get("range"));
            if (c.store.find(e.options.get("prc")) == prc && er[0] <= r[1] && r[0] <= er[1]
                    && Store.list(options, ",").containsAll(Store.list(e.options.get("options"), ",")))
                s.append(c.store.find(e.words.get(0)).uuid).append(";$");
        }
        c.result("result", s.toString());
    }

    /** Each id that cannot be reused gives "uuid;why;$" in OutGoingErrorList. */
    private static void assemblyReuse(Command c) {
        List<String> errors = new ArrayList<>();
        String[] ids = c.param("IncomingUUIDList") instanceof String[] ? (String[]) c.param("IncomingUUIDList") : new String[0];
        for (String id : ids) {
            Store.Obj o = c.store.find(id);
            String why = o == null ? "no object with this id"
                    : !o.type.isA.contains("ENOVIA_Part") ? o.name() + " is not a part"
                    : "OBSOLETE".equals(o.attrs.get("V_status")) ? o.name() + " " + o.attrs.get("V_version") + " is obsolete" : null;
            if (why != null)
                errors.add(id + ";" + why + ";$");
        }
        c.result("OutGoingErrorList", errors);
    }

    /** Name, PRCUUID required; PartUUID, ZoneUUID, CHUUID (of the PRC), Filter, DomainID, ActivePage optional. */
    private static void saveContext(Command c) throws Command.Failure {
        String name = c.require("Name");
        Store.Obj prc = find(c, c.require("PRCUUID"), "CfgPRC", "a product root class");
        Store.Obj part = optional(c, "PartUUID", "ENOVIA_Part", "a part");
        Store.Obj zone = optional(c, "ZoneUUID", "ENOVIA_Zone", "a zone");
        Store.Obj ch = optional(c, "CHUUID", "CfgHandler", "a config handler");
        if (ch != null && !prc.related("ConfigHandlers").contains(ch))
            throw new Command.Failure(c.name + ": " + ch.name() + " is not a config handler of " + prc.name());
        Store.Obj ctx = context(c, name);
        if (ctx == null) {
            ctx = c.store.newObject(c.store.types.get("CfgContext"));
            c.store.put(ctx);
        }
        ctx.attrs.put("V_name", name);
        ctx.attrs.put("V_user", c.token.user.login);
        ctx.attrs.put("QueryFilter", c.str("Filter") == null ? "" : c.str("Filter"));
        ctx.attrs.put("DomainID", c.str("DomainID") == null ? "" : c.str("DomainID"));
        ctx.attrs.put("ActivePage", c.str("ActivePage") == null ? "" : c.str("ActivePage"));
        Store.Obj[] links = { prc, part, zone, ch };
        String[] relations = { "PRC", "Part", "Zone", "CH" };
        for (int i = 0; i < links.length; i++)
            ctx.rels.put(relations[i], links[i] == null ? new ArrayList<>() : new ArrayList<>(List.of(links[i])));
        c.result("CtxtUUIDString", ctx.uuid);
    }

    /** The user's product context of that name, or null. */
    private static Store.Obj context(Command c, String name) {
        Store.Obj ctx = null;
        for (Store.Obj o : c.store.objects.values())
            if (o.type.name.equals("CfgContext") && o.name().equals(name) && c.token.user.login.equals(o.attrs.get("V_user")))
                ctx = o;
        return ctx;
    }

    /** The context named by CtxtUUID, or the user's context of that Name; a Filter given replaces its filter. */
    private static void openContext(Command c) throws Command.Failure {
        String name = c.str("CtxtUUID") == null ? c.require("Name") : null;
        Store.Obj ctx = name == null ? find(c, c.str("CtxtUUID"), "CfgContext", "a product context") : context(c, name);
        if (ctx == null)
            throw new Command.Failure(c.name + ": " + c.token.user.login + " has no product context " + name);
        c.result("QueryFilter", c.str("Filter") != null ? c.str("Filter") : ctx.attrs.getOrDefault("QueryFilter", ""));
        c.result("PRCUUID", first(ctx, "PRC"));
        c.result("PartUUID", first(ctx, "Part"));
        c.result("ZoneUUID", first(ctx, "Zone"));
        c.result("CHUUID", first(ctx, "CH"));
        c.result("DomainID", ctx.attrs.getOrDefault("DomainID", ""));
        c.result("ActivePage", ctx.attrs.getOrDefault("ActivePage", ""));
    }

    /** Param0 = a context id (or ids), Param1 = "attr=pattern[ AND attr=pattern..]" or "%"; result rows "uuid;name". */
    private static void specifications(Command c) throws Command.Failure {
        String[] ids = c.param("Param0") instanceof String[] ? (String[]) c.param("Param0") : new String[] { c.require("Param0") };
        List<String[]> conditions = new ArrayList<>();
        for (String cond : c.require("Param1").trim().split("(?i)\\s+AND\\s+")) {
            int eq = cond.indexOf('=');
            if (eq > 0)
                conditions.add(new String[] { cond.substring(0, eq).trim(), cond.substring(eq + 1).trim() });
            else if (!cond.equals("%"))
                throw new Command.Failure(c.name + ": cannot read the condition " + cond);
        }
        LinkedHashSet<Store.Obj> specs = new LinkedHashSet<>();
        for (String id : ids) {
            specs.addAll(c.find(id).related("Specifications"));
        }
        List<String> result = new ArrayList<>();
        for (Store.Obj spec : specs) {
            boolean match = true;
            for (String[] cond : conditions) {
                String value = new PlmObject(spec).getAttrString(cond[0]);
                match &= value != null && value.matches("\\Q" + cond[1].replace("%", "\\E.*\\Q") + "\\E");
            }
            if (match)
                result.add(spec.uuid + ";" + spec.name());
        }
        c.result("result", result);
    }

    /** Sets the user's LoadCGR setting unless an administrator locked it. */
    private static void catSettings(Command c) throws Command.Failure {
        String login = c.token.user.login;
        Store.Record setting = null;
        for (Store.Record r : c.store.records("cfgsetting"))
            if (r.words.get(0).equalsIgnoreCase(login))
                setting = r;
        if (setting == null) {
            setting = new Store.Record();
            setting.kind = "cfgsetting";
            setting.words.add(login);
            c.store.records.add(setting);
        }
        if ("yes".equals(setting.options.get("locked")))
            throw new Command.Failure(c.name + ": the CGR setting of " + login + " is locked");
        setting.options.put("LoadCGR", c.require("LoadCGR"));
    }

    /** uuidList = "[R17;]u1;u2": a row "uuid;name;version;status;$" an object; R17 adds the latest version's uuid before '$'. */
    private static void synchronize(Command c) throws Command.Failure {
        String[] ids = c.require("uuidList").split(";");
        boolean r17 = ids.length > 0 && ids[0].equals("R17");
        StringBuilder s = new StringBuilder();
        for (int i = r17 ? 1 : 0; i < ids.length; i++) {
            if (ids[i].isEmpty())
                continue;
            Store.Obj o = c.find(ids[i]);
            s.append(o.uuid).append(';').append(o.name()).append(';').append(o.attrs.getOrDefault("V_version", "")).append(';')
                    .append(o.attrs.getOrDefault("V_status", "")).append(';');
            if (r17) {
                Store.Obj latest = o;
                for (Store.Obj v : o.related("versions"))
                    if (v.attrs.getOrDefault("V_version", "").compareTo(latest.attrs.getOrDefault("V_version", "")) > 0)
                        latest = v;
                s.append(latest.uuid).append(';');
            }
            s.append('$');
        }
        if (s.length() == 0)
            throw new Command.Failure(c.name + ": no objects to synchronize");
        c.result("result", s.toString());
    }

    /** Moves the objects (withDocs=true: also their Documents) to the site "target"; any object that cannot move fails all. */
    private static void transfer(Command c) throws Command.Failure {
        String target = c.require("target");
        String home = null;
        boolean known = false;
        for (Store.Record site : c.store.records("cfgsite")) {
            known |= site.words.get(0).equals(target);
            if ("yes".equals(site.options.get("home")))
                home = site.words.get(0);
        }
        if (!known)
            throw new Command.Failure(c.name + ": unknown target site " + target);
        BObjectKey[] keys = c.param("uuidList") instanceof BObjectKey[] ? (BObjectKey[]) c.param("uuidList") : new BObjectKey[0];
        if (keys.length == 0)
            throw new Command.Failure(c.name + ": no objects to transfer");
        List<BObjectKey> errors = new ArrayList<>();
        List<Store.Obj> moving = new ArrayList<>();
        for (BObjectKey key : keys) {
            Store.Obj o = c.store.find(Store.hex(key.UUID));
            if (o == null)
                errors.add(new BObjectKey("No object with this id", key.UUID));
            else if (target.equals(o.attrs.getOrDefault("V_site", home)))
                errors.add(new BObjectKey(o.name() + " is already at site " + target, key.UUID));
            else {
                moving.add(o);
                if ("true".equals(c.str("withDocs")))
                    moving.addAll(o.related("Documents"));
            }
        }
        if (!errors.isEmpty()) {
            c.result("errorInfo", errors.toArray(new BObjectKey[0]));
            throw new Command.Failure(c.name + ": " + errors.size() + " of " + keys.length + " objects cannot be transferred to " + target);
        }
        for (Store.Obj o : moving)
            o.attrs.put("V_site", target);
    }
}
