// Stand-in for the PLM server: the commands of change management actions and documents.
package com.lanvebex.standin.plm;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

/**
 * Data: an action (web type ENOVIA_Action) reaches its configured views (type
 * ENOVIA_AFLAssociatedProduct) under "ConfiguredViews", a view its PRC under "PRC"; the action's
 * modifications are under "Modifications", each naming its view under "ConfiguredView"; its affected,
 * attached and associated objects are under "AffectedObjects", "Attachments", "AssociatedObjects";
 * records "actionhistory ACTION event=.. user=.. date=.. comment=..". A document revision reaches its
 * documents under "Documents" (V_preferred=TRUE first); a checked-out document has checkedOutBy=LOGIN;
 * records "vault NAME" are the vaults; a part reaches its secondary format file under "SecondaryFormat".
 */
class ActionHandlers {

    /** A configuration context: its current PRC, action and modification. */
    static class Context {
        Store.Obj prc, action, modification;
    }

    /** Contexts by id (the id of the session that asked for it), and the context the server made current. */
    private static final Map<Integer, Context> CONTEXTS = new HashMap<>();
    private static Context current;

    private static final char COL = 17, ROW = 18, DATE = 21, LABEL = 24;

    static void register(Map<String, Command.Handler> h) {
        h.put("VDPContextgetContextID", c -> {
            int id = token(c).session.id;
            CONTEXTS.computeIfAbsent(id, i -> new Context());
            c.result("result", id);
        });
        h.put("VDPContextsetCurrent", c -> current = context(c));
        h.put("ECW_CWConfiguredViewsGetAll", c -> {
            XNode[] actions = (XNode[]) c.param("Param0");
            if (actions == null || actions.length == 0 || actions[0] == null)
                throw new Command.Failure(c.name + ": no action given");
            XNode[] views = new XNode[actions.length];
            int count = 0;
            for (int i = 0; i < actions.length; i++) {
                List<Node> nodes = new ArrayList<>(Arrays.asList(actions[i].Nodes));
                for (Store.Obj view : action(c, actions[i].getUUID()).related("ConfiguredViews"))
                    nodes.add(PlmObject.node(view));
                count += nodes.size() - actions[i].Nodes.length;
                views[i] = new XNode(actions[i].Name, actions[i].Type, nodes.toArray(new Node[0]));
            }
            c.result("Param0", views);
            c.result("result", count);
        });
        h.put("ECS_getPRCFromCV", c -> {
            Store.Obj view = node(c, "Param0");
            if (view.related("PRC").isEmpty())
                throw new Command.Failure("The configured view " + view.name() + " has no PRC");
            c.result("result0", PlmObject.node(view.related("PRC").get(0)));
        });
        h.put("VDPContextsetCurrentPRC", c -> {
            Context ctx = context(c);
            ctx.prc = node(c, "Param0");
            ctx.action = ctx.modification = null;
        });
        h.put("VDPSetCurrentAction", c -> {
            if (current == null || current.prc == null)
                throw new Command.Failure("No current context with a PRC");
            XNode node = (XNode) c.param("Param0");
            Store.Obj action = open(action(c, node == null ? null : node.getUUID()));
            if (views(action, current.prc).isEmpty())
                throw new Command.Failure("Action " + id(action) + " is not linked to the PRC " + current.prc.name());
            current.action = action;
            current.modification = null;
        });
        h.put("VDPContextsetCurrentCfgModif", c -> {
            Context ctx = context(c);
            BObjectKey key = (BObjectKey) c.param("Param0");
            if (key == null || key.UUID == null || key.UUID.length == 0) {
                ctx.modification = null;
                return;
            }
            Store.Obj mod = c.store.find(Store.hex(key.UUID));
            if (mod == null || ctx.action == null || !ctx.action.related("Modifications").contains(mod))
                throw new Command.Failure("The modification is not one of the current action");
            ctx.modification = mod;
        });
        h.put("VPMNAV_CheckSaveUnderActionAuth", c -> {
            Store.Obj prc = c.object("uuid");
            Context ctx = CONTEXTS.get(token(c).session.id);
            if (ctx == null || ctx.action == null)
                throw new Command.Failure("No current action is set");
            boolean granted = prc == ctx.prc && ctx.modification != null && "OPEN".equals(ctx.action.attrs.get("V_status"));
            c.result("Result", granted ? "1" : "0");
        });
        h.put("VPMNAV_GetActHistoryCmd", c -> {
            List<String[]> rows = new ArrayList<>();
            for (Store.Obj action : actions(c, c.require("uuids")))
                for (Store.Record r : c.store.records("actionhistory"))
                    if (r.words.get(0).equals(action.key))
                        rows.add(new String[] { action.name(), LABEL + r.options.get("event") + LABEL, r.options.get("user"),
                                date(r.options.get("date"), ""), r.options.getOrDefault("comment", ""), action.uuid });
            c.result("result", table(rows, label("HISTORY.Action"), label("HISTORY.Event"), label("HISTORY.User"),
                    label("HISTORY.Date"), label("HISTORY.Comment")));
        });
        h.put("VPMNAV_GetActionMods", c -> {
            Store.Obj action = action(c, c.require("action"));
            List<Store.Obj> views = views(action, c.object("prc"));
            List<String[]> rows = new ArrayList<>();
            for (Store.Obj mod : action.related("Modifications"))
                if (!Collections.disjoint(mod.related("ConfiguredView"), views))
                    rows.add(new String[] { mod.name(), id(mod), mod.attrs.getOrDefault("V_status", ""), mod.uuid });
            c.result("result", table(rows, "Name", "Id", "Status"));
        });
        h.put("VPMNAV_GetAffObjCmd", list("AffectedObjects", ""));
        h.put("VPMNAV_GetAttachCmd", list("Attachments", " "));
        h.put("VPMNAV_GetAssociatedObjCmd", list("AssociatedObjects", ""));
        h.put("VPMNAV_ManageAffObjCmd", manage("AffectedObjects", true));
        h.put("VPMNAV_ManageAttachCmd", manage("Attachments", false));
        h.put("VPMNAV_ManageAssociatedObjCmd", manage("AssociatedObjects", false));
        h.put("DocumentGetVaultNames", c -> {
            List<String> names = new ArrayList<>();
            for (Store.Record r : c.store.records("vault"))
                names.add(r.words.get(0));
            c.result("VaultNames", names);
        });
        h.put("GetDocumentCommand", c -> {
            List<Store.Obj> docs = new ArrayList<>(c.object("Object").related("Documents"));
            docs.sort((a, b) -> Boolean.compare("TRUE".equals(b.attrs.get("V_preferred")), "TRUE".equals(a.attrs.get("V_preferred"))));
            for (Store.Obj doc : docs)
                c.resultObjects.add(new PlmObject(doc));
        });
        h.put("DocumentCancelCheckOutCmd", c -> {
            ENOVIDataObject[] given = (ENOVIDataObject[]) c.param("objects");
            List<Store.Obj> docs = new ArrayList<>();
            for (ENOVIDataObject o : given == null ? new ENOVIDataObject[0] : given) {
                Store.Obj doc = o == null ? null : c.store.find(o.getObjectUUID());
                if (doc == null || !is(doc, "Document"))
                    throw new Command.Failure(c.name + ": " + (doc == null ? "no such object" : doc.name() + " is not a document"));
                String owner = doc.attrs.get("checkedOutBy");
                if (owner == null || owner.isEmpty())
                    throw new Command.Failure("The document " + doc.name() + " is not checked out");
                if (!owner.equalsIgnoreCase(token(c).user.login))
                    throw new Command.Failure("The document " + doc.name() + " is checked out by " + owner);
                docs.add(doc);
            }
            if (docs.isEmpty())
                throw new Command.Failure(c.name + ": no document given");
            for (Store.Obj doc : docs)
                doc.attrs.remove("checkedOutBy");
            c.result("objects", docs);
        });
        h.put("CES_GetSecondaryFormat", c -> {
            String number = c.require("part_number");
            boolean known = false;
            for (Store.Obj part : c.store.objects.values())
                if (number.equals(part.attrs.get("V_ID")) && is(part, "Part")) {
                    known = true;
                    if (!part.related("SecondaryFormat").isEmpty()) {
                        c.result("result", part.related("SecondaryFormat").get(0).uuid);
                        return;
                    }
                }
            throw new Command.Failure(known ? "The part " + number + " has no secondary format" : "No part has the number " + number);
        });
    }

    /** Lists the objects related to the given actions (uuids joined without separator); noDate: the date text of an object without one. */
    private static Command.Handler list(String relation, String noDate) {
        return c -> {
            List<String[]> rows = new ArrayList<>();
            for (Store.Obj action : actions(c, c.require("uuids")))
                for (Store.Obj o : action.related(relation))
                    rows.add(new String[] { o.name(), LABEL + o.type.alias + LABEL, id(o), o.attrs.getOrDefault("V_status", ""),
                            date(o.attrs.get("V_ctime"), noDate), o.uuid });
            c.result("result", table(rows, label("ActionServices.Column.Name"), label("ActionServices.Column.Type"),
                    label("ActionServices.Column.Id"), label("ActionServices.Column.Status"), label("ActionServices.Column.Date")));
        };
    }

    /** Adds the objects to an open action's relation, or removes them (mode add / remove); typed: each object must be of that type. */
    private static Command.Handler manage(String relation, boolean typed) {
        return c -> {
            Store.Obj action = open(action(c, c.require("actUUID")));
            String mode = c.require("mode"), type = typed ? c.require("type") : null;
            List<Store.Obj> objects = objects(c, c.require("affUUIDs")), linked = action.related(relation);
            if (!mode.equals("add") && !mode.equals("remove"))
                throw new Command.Failure(c.name + ": unknown mode " + mode);
            for (Store.Obj o : objects) {
                if (type != null && !is(o, type))
                    throw new Command.Failure(o.name() + " is not of the type " + type);
                if (linked.contains(o) == mode.equals("add"))
                    throw new Command.Failure(o.name() + (mode.equals("add") ? " is already" : " is not") + " linked to the action " + id(action));
            }
            if (mode.equals("add"))
                linked.addAll(objects);
            else
                linked.removeAll(objects);
        };
    }

    private static PlmToken token(Command c) throws Command.Failure {
        if (c.token == null)
            throw new Command.Failure(c.name + ": no session");
        return c.token;
    }

    private static Context context(Command c) throws Command.Failure {
        Context ctx = CONTEXTS.get(Integer.valueOf(c.require("contextID")));
        if (ctx == null)
            throw new Command.Failure(c.name + ": no context " + c.str("contextID"));
        return ctx;
    }

    /** The object of a Node parameter. */
    private static Store.Obj node(Command c, String name) throws Command.Failure {
        Node node = (Node) c.param(name);
        Store.Obj o = node == null ? null : c.store.find(Store.hex(node.UUID));
        if (o == null)
            throw new Command.Failure(c.name + ": " + (node == null ? "parameter " + name + " is missing" : "no object " + node.Name));
        return o;
    }

    private static Store.Obj action(Command c, String id) throws Command.Failure {
        Store.Obj o = c.store.find(id);
        if (o == null || !is(o, "Action"))
            throw new Command.Failure(c.name + ": " + (o == null ? "no action with the id " + id : o.name() + " is not an action"));
        return o;
    }

    private static Store.Obj open(Store.Obj action) throws Command.Failure {
        if (!"OPEN".equals(action.attrs.get("V_status")))
            throw new Command.Failure("The action " + id(action) + " is " + action.attrs.get("V_status"));
        return action;
    }

    /** The objects of ids joined without separator (each id is 128 characters). */
    private static List<Store.Obj> objects(Command c, String ids) throws Command.Failure {
        int size = Store.uuidOf("").length();
        if (ids.length() % size != 0)
            throw new Command.Failure(c.name + ": not a list of ids: " + ids);
        List<Store.Obj> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i += size) {
            list.add(c.find(ids.substring(i, i + size)));
        }
        return list;
    }

    private static List<Store.Obj> actions(Command c, String ids) throws Command.Failure {
        List<Store.Obj> list = objects(c, ids);
        for (Store.Obj o : list)
            action(c, o.uuid);
        return list;
    }

    /** The action's configured views of that PRC. */
    private static List<Store.Obj> views(Store.Obj action, Store.Obj prc) {
        List<Store.Obj> views = new ArrayList<>();
        for (Store.Obj view : action.related("ConfiguredViews"))
            if (view.related("PRC").contains(prc))
                views.add(view);
        return views;
    }

    /** Whether the object's type is that type, by name, alias or web type (ENOVIA_Part is a Part). */
    static boolean is(Store.Obj o, String type) {
        if (o.type.name.equals(type) || o.type.alias.equals(type))
            return true;
        for (String web : o.type.isA)
            if (web.equals(type) || web.endsWith("_" + type))
                return true;
        return false;
    }

    private static String id(Store.Obj o) {
        return o.attrs.getOrDefault("V_ID", o.name());
    }

    private static String label(String key) {
        return LABEL + key + LABEL;
    }

    /** A date of the store as the seconds the client's code translates; no date gives the text given. */
    private static String date(String day, String none) {
        if (day == null || day.isEmpty())
            return none.isEmpty() ? "" : DATE + none + DATE;
        return DATE + String.valueOf(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) + DATE;
    }

    /** A table as the client reads it: COL ROW (label COL)* ROW, then per row (value COL)* uuid COL ROW. */
    private static String table(List<String[]> rows, String... labels) {
        StringBuilder s = new StringBuilder().append(COL).append(ROW);
        for (String label : labels)
            s.append(label).append(COL);
        s.append(ROW);
        for (String[] row : rows) {
            for (String value : row)
                s.append(value).append(COL);
            s.append(ROW);
        }
        return s.toString();
    }
}
