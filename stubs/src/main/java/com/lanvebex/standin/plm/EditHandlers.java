// Stand-in for the PLM server: the commands of editing and lifecycle.
package com.lanvebex.standin.plm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

/**
 * The data (see the editing and lifecycle section of seed.txt): an object's lock owner is its value lockUser, its
 * state its V_status; records "transition TYPE FROM NAME TO" give each type's lifecycle, and a state that no
 * transition of its type leaves is final. Objects resolved for editing are working copies (PlmServer): the update
 * commands store what changed in them.
 */
class EditHandlers {

    static void register(Map<String, Command.Handler> h) {
        h.put("GetLockOwnerCmd", EditHandlers::lockOwners);
        h.put("LockCmd_BULK", EditHandlers::lock);
        h.put("VDO_IsUpdatable", EditHandlers::isUpdatable);
        h.put("VDPInstanceValidateAttributeChange", EditHandlers::validateChange);
        h.put("UpdateObjectCommand", c -> update(c, c.object("object"), ((PlmObject) c.param("object")).obj.attrs));
        h.put("ECW_UpdateCWObjects", EditHandlers::updateNodes);
        h.put("CreatePartVersion", EditHandlers::create);
        h.put("CreateDocRevisionCmd", EditHandlers::create);
        h.put("GetTransitions", EditHandlers::transitions);
        h.put("PSApplyTransition", c -> apply(c.store, c.object("object"), c.require("transition")));
        h.put("ImmApplyTransitionCmd", EditHandlers::applyAll);
    }

    private static String login(Command c) throws Command.Failure {
        if (c.token == null)
            throw new Command.Failure(c.name + ": no session, log on first");
        return c.token.user.login;
    }

    private static String owner(Store.Obj o) {
        String owner = o.attrs.get("lockUser");
        return owner == null ? "" : owner;
    }

    /** The ids of a parameter: a list "u1;u2;" or an array. */
    private static List<Store.Obj> objects(Command c, String name) throws Command.Failure {
        Object value = c.param(name);
        List<Store.Obj> list = new ArrayList<>();
        for (String id : value instanceof String[] ? (String[]) value : c.require(name).split(";")) {
            list.add(c.find(id));
        }
        return list;
    }

    /** result: "owner;" for each locked object of UUIDs; "" when none is locked. */
    private static void lockOwners(Command c) throws Command.Failure {
        StringBuilder owners = new StringBuilder();
        for (Store.Obj o : objects(c, "UUIDs"))
            if (!owner(o).isEmpty())
                owners.append(owner(o)).append(';');
        c.result("result", owners.toString());
    }

    /** Locks every object of UUIDs for the user, or none if one is locked by another user. */
    private static void lock(Command c) throws Command.Failure {
        String user = login(c);
        List<Store.Obj> list = objects(c, "UUIDs");
        for (Store.Obj o : list)
            if (!owner(o).isEmpty() && !owner(o).equals(user))
                throw new Command.Failure(o.name() + " is locked by " + owner(o));
        for (Store.Obj o : list)
            o.attrs.put("lockUser", user);
        lockOwners(c);
    }

    private static Store.Obj object(Command c, XNode x) throws Command.Failure {
        Store.Obj o = x == null ? null : c.store.find(x.getUUID());
        if (o == null)
            throw new Command.Failure(c.name + ": no object for the node given");
        return o;
    }

    private static Map<String, String> values(XNode x, Store.Obj o) {
        for (Node n : x.Nodes)
            if (Store.hex(n.UUID).equals(o.uuid))
                return n.values;
        return new LinkedHashMap<>();
    }

    /** Result0: -1 when the object of one of the nodes is in a final state, else 1. */
    private static void isUpdatable(Command c) throws Command.Failure {
        XNode x = (XNode) c.param("Param0");
        int result = 1;
        object(c, x);
        for (Node n : x.Nodes) {
            Store.Obj o = c.store.find(Store.hex(n.UUID));
            if (o != null && isFinal(c.store, o))
                result = -1;
        }
        c.result("Result0", result);
    }

    /** The node's part number (and version) must not be that of another object of its type. */
    private static void validateChange(Command c) throws Command.Failure {
        XNode x = (XNode) c.param("Param0");
        Store.Obj o = object(c, x);
        Map<String, String> v = values(x, o);
        if (v.get("V_ID") != null)
            for (Store.Obj other : c.store.objects.values())
                if (other != o && other.type == o.type && v.get("V_ID").equals(other.attrs.get("V_ID"))
                        && Objects.equals(v.get("V_version"), other.attrs.get("V_version")))
                    throw new Command.Failure(o.type.alias + " " + v.get("V_ID") + " already exists");
    }

    /** Stores the changed values of the object's attributes: none if it is locked by another user or one is not editable. */
    private static void update(Command c, Store.Obj o, Map<String, String> values) throws Command.Failure {
        if (!owner(o).isEmpty() && !owner(o).equals(login(c)))
            throw new Command.Failure(o.name() + " is locked by " + owner(o));
        Map<String, String> changed = new LinkedHashMap<>();
        for (Store.Attr a : o.type.attrs.values())
            if (values.containsKey(a.id) && !Objects.equals(values.get(a.id), o.attrs.get(a.id))) {
                if (!a.flags.contains("editable"))
                    throw new Command.Failure(a.alias + " of " + o.name() + " cannot be changed");
                changed.put(a.id, values.get(a.id));
            }
        o.attrs.putAll(changed);
    }

    private static void updateNodes(Command c) throws Command.Failure {
        XNode[] nodes = (XNode[]) c.param("Param0");
        if (nodes == null)
            throw new Command.Failure(c.name + ": parameter Param0 is missing");
        for (XNode x : nodes) {
            Store.Obj o = object(c, x);
            update(c, o, values(x, o));
        }
    }

    /** Stores a new object: its required values given; version, state, owner and date filled when empty. */
    private static void create(Command c) throws Command.Failure {
        if (!(c.param("object") instanceof PlmObject))
            throw new Command.Failure(c.name + ": parameter object is missing");
        Store.Obj o = ((PlmObject) c.param("object")).obj;
        if (c.store.find(o.uuid) != null)
            throw new Command.Failure(o.name() + " exists already");
        for (Store.Attr a : o.type.attrs.values())
            if (a.flags.contains("required") && (o.attrs.get(a.id) == null || o.attrs.get(a.id).isEmpty()))
                throw new Command.Failure(a.alias + " is required");
        int versions = 0;
        for (Store.Obj other : c.store.objects.values())
            versions += other.type == o.type && Objects.equals(o.attrs.get("V_ID"), other.attrs.get("V_ID")) ? 1 : 0;
        List<Store.Record> lifecycle = lifecycle(c.store, o);
        fill(o, "V_version", String.valueOf((char) ('A' + versions)));
        fill(o, "V_status", lifecycle.isEmpty() ? null : lifecycle.get(0).words.get(1));
        fill(o, "V_user", login(c));
        fill(o, "V_ctime", new SimpleDateFormat(PlmObject.DATE_FORMAT).format(new Date()));
        c.store.put(o);
        c.result("object", o);
    }

    private static void fill(Store.Obj o, String id, String value) {
        if (o.type.attrs.containsKey(id) && (o.attrs.get(id) == null || o.attrs.get(id).isEmpty()))
            o.attrs.put(id, value);
    }

    /** The transitions of the object's type (or of a web type it is). */
    private static List<Store.Record> lifecycle(Store store, Store.Obj o) {
        List<Store.Record> list = new ArrayList<>();
        for (Store.Record r : store.records("transition"))
            if (r.words.get(0).equals(o.type.name) || o.type.isA.contains(r.words.get(0)))
                list.add(r);
        return list;
    }

    /** The transitions that leave the object's state. */
    private static List<Store.Record> offered(Store store, Store.Obj o) {
        List<Store.Record> list = new ArrayList<>();
        for (Store.Record r : lifecycle(store, o))
            if (r.words.get(1).equals(o.attrs.get("V_status")))
                list.add(r);
        return list;
    }

    private static boolean isFinal(Store store, Store.Obj o) {
        return !lifecycle(store, o).isEmpty() && offered(store, o).isEmpty();
    }

    private static String apply(Store store, Store.Obj o, String name) throws Command.Failure {
        for (Store.Record r : offered(store, o))
            if (r.words.get(2).equals(name)) {
                o.attrs.put("V_status", r.words.get(3));
                return r.words.get(3);
            }
        throw new Command.Failure("The transition " + name + " is not offered for " + o.name() + " in the state " + o.attrs.get("V_status"));
    }

    /**
     * Engine form (parameter Object): "transitions", the names offered. Client form (parameter object, ids):
     * "GetTransitions", a row "uuid;NAME=\x13\x17NAME\x17\x13;..." an object (the client puts the label in), rows joined by "&".
     */
    private static void transitions(Command c) throws Command.Failure {
        if (c.param("Object") != null) {
            List<String> names = new ArrayList<>();
            for (Store.Record r : offered(c.store, c.object("Object")))
                names.add(r.words.get(2));
            c.result("transitions", names.toArray(new String[0]));
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Store.Obj o : objects(c, "object")) {
            out.append(out.length() == 0 ? "" : "&").append(o.uuid);
            for (Store.Record r : offered(c.store, o))
                out.append(';').append(r.words.get(2)).append("=\u0013\u0017").append(r.words.get(2)).append("\u0017\u0013");
        }
        c.result("GetTransitions", out.toString());
    }

    /** "ApplyTransition": a row "uuid;STATE" an object, with ";reason" when its transition is refused; rows joined by "&". */
    private static void applyAll(Command c) throws Command.Failure {
        List<Store.Obj> list = objects(c, "object");
        String[] names = c.param("transitionName") instanceof String[] ? (String[]) c.param("transitionName") : new String[0];
        if (names.length != list.size())
            throw new Command.Failure(c.name + ": one transitionName an object is needed");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            Store.Obj o = list.get(i);
            out.append(i == 0 ? "" : "&").append(o.uuid).append(';');
            try {
                out.append(apply(c.store, o, names[i]));
            } catch (Command.Failure f) {
                out.append(o.attrs.get("V_status")).append(';').append(f.getMessage());
            }
        }
        c.result("ApplyTransition", out.toString());
    }
}
