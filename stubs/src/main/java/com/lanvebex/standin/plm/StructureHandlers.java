// Stand-in for the PLM server: the commands of product structure.
package com.lanvebex.standin.plm;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT;
import com.lanvebex.vpm.idl_interfaces.WhereUsedInfo;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

/**
 * The data (see the product structure section of seed.txt): a part lists its instances under "instances", an
 * instance names its part under "reference"; parts carry box=xmin,..,zmax, instances position=x,y,z in their
 * parent's axes; documents hang under "Documents" and link to each other by relations such as VPMTpDependence;
 * a product's zones hang under "zones"; its config handlers are records "confighandler PRODUCT ID Opt=.." (a
 * product root class of the configuration data links its own under "ConfigHandlers").
 */
class StructureHandlers {

    static void register(Map<String, Command.Handler> h) {
        put(h, "CATPSExpand", StructureHandlers::expand);
        put(h, "CATDocExpand", StructureHandlers::docExpand);
        put(h, "ParentBranch", StructureHandlers::parentBranch);
        put(h, "GetConfigHandlers", StructureHandlers::configHandlers);
        put(h, "VDQ_GetWhereUsed", StructureHandlers::whereUsed);
        put(h, "ImpactGraph", StructureHandlers::impactGraph);
        put(h, "GetBoundingBox", StructureHandlers::boundingBox);
        put(h, "GetZones", StructureHandlers::zones);
        put(h, "CreateZone", StructureHandlers::createZone);
    }

    /** These commands work in a user's session only. */
    private static void put(Map<String, Command.Handler> h, String name, Command.Handler handler) {
        h.put(name, c -> {
            if (c.token == null)
                throw new Command.Failure(name + ": no session, log on first");
            handler.run(c);
        });
    }

    // ---- CATPSExpand ------------------------------------------------------------------------

    /** One expansion: its settings and its output. */
    private static class Expansion {
        int depth;
        boolean docs, domain;
        List<String[]> conditions = new ArrayList<>();
        List<Element> objects = new ArrayList<>();
        double[] volume;
        StringBuilder out = new StringBuilder();
        Set<Store.Obj> path = new HashSet<>();

        /** Writes the part and what is kept below it; answers whether an instance was kept. */
        boolean part(Store.Obj part, int level, double[] at) {
            out.append("<Part").append(attrs(part));
            if (domain)
                out.append(" Domain=\"").append(xml(part.type.modeler)).append('"');
            out.append('>');
            path.add(part);
            boolean kept = false;
            for (Store.Obj inst : level < depth ? part.related("instances") : new ArrayList<Store.Obj>()) {
                Store.Obj ref = first(inst, "reference");
                double[] pos = shift(at, position(inst)), box = ref == null ? null : box(ref);
                if (ref == null || path.contains(ref) || volume != null && (box == null || !intersect(shift(box, pos), volume)))
                    continue;
                int mark = out.length();
                out.append("<Instance").append(attrs(inst)).append('>');
                if (part(ref, level + 1, pos) | meets(inst, ref)) {
                    out.append("</Instance>");
                    kept = true;
                } else
                    out.setLength(mark);
            }
            path.remove(part);
            for (Store.Obj doc : docs ? part.related("Documents") : new ArrayList<Store.Obj>())
                out.append("<Document").append(attrs(doc)).append("/>");
            out.append("</Part>");
            return kept;
        }

        /** Whether an instance meets the attribute filter and one of the Filter's objects (it or its part). */
        boolean meets(Store.Obj inst, Store.Obj ref) {
            for (String[] condition : conditions)
                if (!PlmQuery.matches(inst, condition[0], condition[1], true))
                    return false;
            boolean any = objects.isEmpty();
            for (Element object : objects) {
                Store.Type type = PlmQuery.type(Store.get(), object.getAttribute("NAME"));
                Store.Obj o = type == null ? null : inst.type.isA.contains(type.webType) ? inst : ref.type.isA.contains(type.webType) ? ref : null;
                NodeList attrs = object.getElementsByTagName("ATTR");
                boolean all = o != null;
                for (int j = 0; all && j < attrs.getLength(); j++)
                    all = PlmQuery.matches(o, ((Element) attrs.item(j)).getAttribute("NAME"), ((Element) attrs.item(j)).getAttribute("VALUE"), true);
                any |= all;
            }
            return any;
        }
    }

    /**
     * Uuid, Level (-1: all), Flags (31: with the documents; the callers' 15 and 16 leave them out), PRC (the
     * root's product root class, * any), VolumeFilter (a zone of the root by id, name or uuid, * none: only the
     * instances that meet its box), AttributeFilter (conditions on the instances, see conditions), Filter (query
     * XML as the PPRQL commands read it: OBJECT elements of a type with ATTR conditions, met by the instance or
     * its part), WithDomain ("true": the parts' modeler). An instance is kept if it meets the filters or an
     * instance below it does. Answers XML under "result".
     */
    static void expand(Command c) throws Command.Failure {
        Store.Obj root = c.object("Uuid");
        Expansion e = new Expansion();
        e.depth = depth(c, "Level");
        e.docs = (number(c, "Flags", 31) & 31) == 31;
        e.domain = "true".equals(c.str("WithDomain"));
        String prc = c.str("PRC");
        if (prc != null && !like(root.attrs.getOrDefault("prc", ""), prc))
            throw new Command.Failure("CATPSExpand: " + root.name() + " is not in the product root class " + prc);
        String volume = c.str("VolumeFilter");
        if (volume != null && !volume.equals("*")) {
            for (Store.Obj zone : root.related("zones"))
                if (volume.equals(zone.attrs.get("V_ID")) || volume.equals(zone.attrs.get("V_name")) || volume.equalsIgnoreCase(zone.uuid))
                    e.volume = box(zone);
            if (e.volume == null)
                throw new Command.Failure("CATPSExpand: " + root.name() + " has no zone " + volume);
        }
        e.conditions = conditions(c, c.str("AttributeFilter"), c.store.types.get("PartInstance"));
        String filter = c.str("Filter");
        if (filter != null && !filter.trim().isEmpty())
            try {
                NodeList objects = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(filter))).getElementsByTagName("OBJECT");
                for (int i = 0; i < objects.getLength(); i++)
                    e.objects.add((Element) objects.item(i));
            } catch (Exception x) {
                throw new Command.Failure("CATPSExpand: the Filter is not XML: " + x.getMessage());
            }
        e.out.append("<PSExpand Level=\"").append(xml(c.str("Level"))).append("\">");
        e.part(root, 0, new double[3]);
        c.result("result", e.out.append("</PSExpand>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An attribute filter: conditions "attribute operator value" joined by ';', all to be met, as the query
     * commands compare them (PlmQuery.matches); a date may be given in seconds (DMUQuery.treatDates).
     */
    static List<String[]> conditions(Command c, String filter, Store.Type type) throws Command.Failure {
        List<String[]> list = new ArrayList<>();
        for (String condition : filter == null ? new String[0] : filter.split(";")) {
            Matcher m = Pattern.compile("([^=<>!]+)(=|<>|!=|<|>|<=|>=)([^=<>!].*|)").matcher(condition.trim());
            if (condition.trim().isEmpty())
                continue;
            if (!m.matches())
                throw new Command.Failure(c.name + ": not a condition attribute-operator-value: " + condition);
            if (type == null)
                throw new Command.Failure(c.name + ": no instance type to read the condition " + condition.trim());
            Store.Attr attr = type.attr(m.group(1).trim());
            if (attr == null)
                throw new Command.Failure(c.name + ": " + type.name + " has no attribute " + m.group(1).trim());
            String value = m.group(3).trim();
            if (attr.valueType.equals("date") && value.matches("-?\\d+"))
                value = new SimpleDateFormat(PlmObject.DATE_FORMAT).format(new Date(Long.parseLong(value) * 1000));
            list.add(new String[] { attr.id, m.group(2) + value });
        }
        return list;
    }

    /** A pattern with % or * for any text. */
    static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray())
            regex.append(ch == '%' || ch == '*' ? ".*" : Pattern.quote(String.valueOf(ch)));
        return value.matches(regex.toString());
    }

    // ---- CATDocExpand -----------------------------------------------------------------------

    /** Uuid, Type (the relation, VPMTpDependence), Level: one linked document a result "1".."ArraySize". */
    static void docExpand(Command c) throws Command.Failure {
        Store.Obj from = c.object("Uuid");
        String relation = c.str("Type") == null ? "VPMTpDependence" : c.str("Type");
        List<String> found = new ArrayList<>();
        docs(from, relation, 1, depth(c, "Level"), found, new HashSet<>(List.of(from)));
        for (int i = 0; i < found.size(); i++)
            c.result(String.valueOf(i + 1), found.get(i));
        c.result("ArraySize", String.valueOf(found.size()));
    }

    private static void docs(Store.Obj from, String relation, int level, int depth, List<String> found, Set<Store.Obj> path) {
        for (Store.Obj doc : level <= depth ? links(from, relation) : new ArrayList<Store.Obj>())
            if (path.add(doc)) {
                found.add("<Document Level=\"" + level + "\" From=\"" + from.uuid + "\"" + attrs(doc) + "/>");
                docs(doc, relation, level + 1, depth, found, path);
                path.remove(doc);
            }
    }

    // ---- ParentBranch -----------------------------------------------------------------------

    /** Uuid (a part or an instance), Level (parent levels, -1 all): each branch from a root down to it. */
    static void parentBranch(Command c) throws Command.Failure {
        Store.Obj o = c.object("Uuid");
        List<List<Store.Obj>> branches = new ArrayList<>();
        up(c.store, o, depth(c, "Level"), new LinkedList<>(), branches);
        StringBuilder x = new StringBuilder("<ParentBranch Uuid=\"" + o.uuid + "\">");
        for (List<Store.Obj> branch : branches) {
            x.append("<Branch>");
            for (Store.Obj step : branch)
                x.append(links(step, "reference").isEmpty() ? "<Part" : "<Instance").append(attrs(step)).append("/>");
            x.append("</Branch>");
        }
        c.result("result", x.append("</ParentBranch>").toString());
    }

    private static void up(Store store, Store.Obj o, int levels, LinkedList<Store.Obj> branch, List<List<Store.Obj>> found) {
        branch.addFirst(o);
        boolean top = true;
        for (Store.Obj inst : levels > 0 ? users(store, o, "reference") : new ArrayList<Store.Obj>())
            for (Store.Obj parent : users(store, inst, "instances"))
                if (!branch.contains(parent)) {
                    branch.addFirst(inst);
                    up(store, parent, levels - 1, branch, found);
                    branch.removeFirst();
                    top = false;
                }
        for (Store.Obj parent : levels > 0 && !links(o, "reference").isEmpty() ? users(store, o, "instances") : new ArrayList<Store.Obj>()) {
            up(store, parent, levels - 1, branch, found);
            top = false;
        }
        if (top)
            found.add(new ArrayList<>(branch));
        branch.removeFirst();
    }

    // ---- GetConfigHandlers ------------------------------------------------------------------

    /**
     * Uuid (a product, or a product root class), Name (a pattern, optional): its config handlers, the records
     * that name it and the objects it links under "ConfigHandlers" (V_name, V_range, V_options).
     */
    static void configHandlers(Command c) throws Command.Failure {
        Store.Obj product = c.object("Uuid");
        List<String[]> found = new ArrayList<>();
        for (Store.Record r : c.store.records("confighandler"))
            if (c.store.find(r.words.get(0)) == product)
                found.add(new String[] { r.words.get(1), r.options.get("Name"), r.options.get("Range"), r.options.get("Options") });
        for (Store.Obj o : product.related("ConfigHandlers"))
            found.add(new String[] { o.uuid, o.attrs.get("V_name"), o.attrs.get("V_range"), o.attrs.get("V_options") });
        StringBuilder x = new StringBuilder("<ConfigHandlers Uuid=\"" + product.uuid + "\">");
        for (String[] h : found)
            if (c.str("Name") == null || like(String.valueOf(h[1]), c.str("Name")))
                x.append("<ConfigHandler Id=\"").append(xml(h[0])).append("\" Name=\"").append(xml(h[1])).append("\" Range=\"")
                        .append(xml(h[2])).append("\" Options=\"").append(xml(h[3])).append("\"/>");
        c.result("result", x.append("</ConfigHandlers>").toString());
    }

    // ---- VDQ_GetWhereUsed -------------------------------------------------------------------

    /**
     * Param0 (XNode of the object), Param1 (one WhereUsedInfo: name = the kind of objects wanted, by type
     * name, alias or web type with or without its ENOVIA_ prefix, empty or * for any; direction true = the
     * objects that use it, false = those it uses). Objects of other kinds on the way are passed through.
     */
    static void whereUsed(Command c) throws Command.Failure {
        Object node = c.param("Param0");
        Store.Obj o = node instanceof XNode ? c.store.find(((XNode) node).getUUID()) : null;
        if (o == null)
            throw new Command.Failure("VDQ_GetWhereUsed: no object given");
        Object infos = c.param("Param1");
        WhereUsedInfo info = infos instanceof WhereUsedInfoSeqStreamerLT ? ((WhereUsedInfoSeqStreamerLT) infos).infos[0] : new WhereUsedInfo("", "", true);
        List<Store.Obj> found = new ArrayList<>();
        walk(c.store, o, info.name == null ? "" : info.name, info.direction, new HashSet<>(List.of(o)), found);
        c.result("result", found);
    }

    private static void walk(Store store, Store.Obj o, String kind, boolean up, Set<Store.Obj> seen, List<Store.Obj> found) {
        List<Store.Obj> next = up ? users(store, o, null) : links(o, null);
        for (Store.Obj n : next)
            if (seen.add(n)) {
                if (kind.isEmpty() || kind.equals("*") || isA(n, kind))
                    found.add(n);
                else
                    walk(store, n, kind, up, seen, found);
            }
    }

    // ---- ImpactGraph ------------------------------------------------------------------------

    /**
     * Uuid, Level, Direction (ImpactedBy: what the object depends on; ImpactsOn: what depends on it), Type
     * (the relation, any case), HideConn ("1": also the connections, else nodes only).
     */
    static void impactGraph(Command c) throws Command.Failure {
        Store.Obj o = c.object("Uuid");
        String direction = c.require("Direction"), relation = c.require("Type");
        if (!direction.equals("ImpactedBy") && !direction.equals("ImpactsOn"))
            throw new Command.Failure("ImpactGraph: unknown direction " + direction);
        int depth = depth(c, "Level");
        LinkedHashMap<Store.Obj, Integer> nodes = new LinkedHashMap<>();
        StringBuilder connections = new StringBuilder();
        List<Store.Obj> frontier = List.of(o);
        nodes.put(o, 0);
        for (int level = 1; level <= depth && !frontier.isEmpty(); level++) {
            List<Store.Obj> next = new ArrayList<>();
            for (Store.Obj f : frontier)
                for (Store.Obj n : direction.equals("ImpactedBy") ? links(f, relation) : users(c.store, f, relation)) {
                    Store.Obj from = direction.equals("ImpactedBy") ? f : n, to = from == f ? n : f;
                    connections.append("<Connection From=\"").append(from.uuid).append("\" To=\"").append(to.uuid)
                            .append("\" Type=\"").append(xml(relation)).append("\"/>");
                    if (nodes.putIfAbsent(n, level) == null)
                        next.add(n);
                }
            frontier = next;
        }
        StringBuilder x = new StringBuilder("<ImpactGraph Direction=\"" + direction + "\" Type=\"" + xml(relation) + "\">");
        for (Map.Entry<Store.Obj, Integer> n : nodes.entrySet())
            x.append("<Node Level=\"").append(n.getValue()).append('"').append(attrs(n.getKey())).append("/>");
        if ("1".equals(c.str("HideConn")))
            x.append(connections);
        c.result("result", x.append("</ImpactGraph>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- GetBoundingBox, GetZones, CreateZone -----------------------------------------------

    /** Uuids (ids joined by ';' or ','): the box around them, in their parents' axes, "xmin;..;zmax". */
    static void boundingBox(Command c) throws Command.Failure {
        double[] all = null;
        for (String id : c.require("Uuids").split("[;,]")) {
            if (id.trim().isEmpty())
                continue;
            Store.Obj o = c.find(id);
            double[] box = box(o);
            if (box == null)
                throw new Command.Failure("GetBoundingBox: " + o.name() + " has no geometry");
            all = union(all, box);
        }
        if (all == null)
            throw new Command.Failure("GetBoundingBox: no instance given");
        StringBuilder s = new StringBuilder();
        for (double d : all)
            s.append(s.length() > 0 ? ";" : "").append(number(d));
        c.result("BoundingBox", s.toString());
    }

    /** Uuid: the product's zones. */
    static void zones(Command c) throws Command.Failure {
        Store.Obj product = c.object("Uuid");
        StringBuilder x = new StringBuilder("<Zones Uuid=\"" + product.uuid + "\">");
        for (Store.Obj zone : product.related("zones")) {
            x.append("<Zone").append(attrs(zone));
            double[] box = box(zone);
            for (int i = 0; i < 6; i++)
                x.append(' ').append(BOX[i]).append("=\"").append(number(box[i])).append('"');
            x.append("/>");
        }
        c.result("Zones", x.append("</Zones>").toString());
    }

    private static final String[] BOX = { "Xmin", "Ymin", "Zmin", "Xmax", "Ymax", "Zmax" };

    /** Uuid (a part), Id (new among its zones), Name, Description, Xmin..Zmax: the new zone's id. */
    static void createZone(Command c) throws Command.Failure {
        Store.Obj product = c.object("Uuid");
        if (!isA(product, "Part"))
            throw new Command.Failure("CreateZone: " + product.name() + " is not a part");
        String id = c.require("Id");
        for (Store.Obj zone : product.related("zones"))
            if (id.equals(zone.attrs.get("V_ID")))
                throw new Command.Failure("CreateZone: " + product.name() + " already has a zone " + id);
        StringBuilder box = new StringBuilder();
        for (int i = 0; i < 6; i++)
            try {
                double d = Double.parseDouble(c.require(BOX[i]));
                if (i >= 3 && d < Double.parseDouble(c.str(BOX[i - 3])))
                    throw new Command.Failure("CreateZone: " + BOX[i] + " is less than " + BOX[i - 3]);
                box.append(i > 0 ? "," : "").append(number(d));
            } catch (NumberFormatException e) {
                throw new Command.Failure("CreateZone: " + BOX[i] + " is not a number: " + c.str(BOX[i]));
            }
        Store.Obj zone = c.store.newObject(c.store.types.get("Zone"));
        zone.attrs.put("V_ID", id);
        zone.attrs.put("V_name", c.require("Name"));
        zone.attrs.put("V_description", c.str("Description") == null ? "" : c.str("Description"));
        zone.attrs.put("box", box.toString());
        c.store.put(zone);
        product.related("zones").add(zone);
        c.result("result", zone.uuid);
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The box of an object: an instance's part moved to its position, a part's own box with its instances'. */
    static double[] box(Store.Obj o) {
        Store.Obj ref = first(o, "reference");
        if (ref != null)
            return box(ref) == null ? null : shift(box(ref), position(o));
        double[] box = null;
        String own = o.attrs.get("box");
        if (own != null) {
            String[] v = own.split(",");
            box = new double[6];
            for (int i = 0; i < 6; i++)
                box[i] = Double.parseDouble(v[i]);
        }
        for (Store.Obj inst : o.related("instances"))
            box = union(box, box(inst));
        return box;
    }

    private static double[] union(double[] a, double[] b) {
        return a == null ? b : b == null ? a : new double[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[3], b[3]), Math.max(a[4], b[4]), Math.max(a[5], b[5]) };
    }

    private static double[] position(Store.Obj inst) {
        String[] v = inst.attrs.getOrDefault("position", "0,0,0").split(",");
        return new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) };
    }

    /** A box (6 values) or a point (3) moved by an offset. */
    private static double[] shift(double[] b, double[] by) {
        double[] s = b.clone();
        for (int i = 0; i < b.length; i++)
            s[i] += by[i % 3];
        return s;
    }

    private static boolean intersect(double[] a, double[] b) {
        return a[0] <= b[3] && b[0] <= a[3] && a[1] <= b[4] && b[1] <= a[4] && a[2] <= b[5] && b[2] <= a[5];
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** A level parameter: a number, negative for all levels. */
    private static int depth(Command c, String name) throws Command.Failure {
        int depth = number(c, name, -1);
        return depth < 0 ? Integer.MAX_VALUE : depth;
    }

    private static int number(Command c, String name, int otherwise) throws Command.Failure {
        String value = c.str(name);
        try {
            return value == null ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Command.Failure(c.name + ": " + name + " is not a number: " + value);
        }
    }

    private static Store.Obj first(Store.Obj o, String relation) {
        List<Store.Obj> list = links(o, relation);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The objects an object links to under a relation (any case; null: all relations). */
    static List<Store.Obj> links(Store.Obj o, String relation) {
        List<Store.Obj> list = new ArrayList<>();
        for (Map.Entry<String, List<Store.Obj>> rel : o.rels.entrySet())
            if (relation == null || rel.getKey().equalsIgnoreCase(relation))
                list.addAll(rel.getValue());
        return list;
    }

    /** The objects that link to an object under a relation (any case; null: all relations). */
    static List<Store.Obj> users(Store store, Store.Obj o, String relation) {
        List<Store.Obj> list = new ArrayList<>();
        for (Store.Obj each : store.objects.values())
            if (links(each, relation).contains(o))
                list.add(each);
        return list;
    }

    /** Whether an object is of a kind: its type's name, alias, or web type with or without ENOVIA_. */
    static boolean isA(Store.Obj o, String kind) {
        if (kind.equalsIgnoreCase(o.type.name) || kind.equalsIgnoreCase(o.type.alias))
            return true;
        for (String webType : o.type.isA)
            if (kind.equalsIgnoreCase(webType) || kind.equalsIgnoreCase(webType.replaceFirst("^ENOVIA_", "")))
                return true;
        return false;
    }

    /** Uuid, Type and the values of the type's attributes, as XML attributes. */
    static String attrs(Store.Obj o) {
        StringBuilder s = new StringBuilder(" Uuid=\"" + o.uuid + "\" Type=\"" + xml(o.type.name) + "\"");
        for (String id : o.type.attrs.keySet())
            if (o.attrs.get(id) != null)
                s.append(' ').append(id).append("=\"").append(xml(o.attrs.get(id))).append('"');
        return s.toString();
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
