// Stand-in for the PLM server: the commands of queries, metadata and versions.
package com.lanvebex.standin.plm;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * PPRQL queries (Param0) are XML: a root element, optionally with STARTRANGEVALUE, ENDRANGEVALUE (1-based,
 * inclusive) and MINORMAX (MIN: names ascending, MAX: descending), holding OBJECT elements (NAME = a real type,
 * DOMAIN = its modeler) whose ATTR elements (NAME, VALUE = "[operator]value", '%' any text) must all match;
 * the OBJECT elements are joined by OR. The server keeps the objects each session fetched, by query; a count
 * reads them until RefreshCmd drops them, an init fetch fetches anew.
 */
class QueryHandlers {

    private static final String LABEL = String.valueOf((char) 0x18);
    private static final Map<PlmToken, Map<String, List<Store.Obj>>> FETCHED = new WeakHashMap<>();

    static void register(Map<String, Command.Handler> h) {
        h.put("VDQ_PPRQLInitFetchedQuery", c -> c.result("result", xml(fetch(c, true), 1, Integer.MAX_VALUE, "")));
        h.put("VDQ_PPRQLExecuteFetchedQuery", QueryHandlers::executeFetched);
        h.put("VDQ_PPRQLSelectCount", c -> c.result("result", fetch(c, false).size()));
        h.put("RefreshCmd", c -> FETCHED.remove(c.token));
        h.put("GetObjectMetaData", QueryHandlers::metaData);
        h.put("GetAllVersions", c -> {
            List<Store.Obj> versions = new ArrayList<>(Collections.singletonList(c.object("UUID")));
            for (int i = 0; i < versions.size(); i++)
                for (Store.Obj v : versions.get(i).related("versions"))
                    if (!versions.contains(v))
                        versions.add(v);
            c.result("Result", versions);
        });
    }

    private static Element query(Command c) throws Command.Failure {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(c.require("Param0")))).getDocumentElement();
        } catch (Exception e) {
            throw new Command.Failure(c.name + ": the query is not XML: " + e.getMessage());
        }
    }

    /** The objects of the query, name-sorted; fresh: run anew, else those this session fetched last if any. */
    private static List<Store.Obj> fetch(Command c, boolean fresh) throws Command.Failure {
        NodeList objects = query(c).getElementsByTagName("OBJECT");
        StringBuilder key = new StringBuilder();
        List<Store.Obj> found = new ArrayList<>();
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            Store.Type type = c.store.types.get(object.getAttribute("NAME"));
            String domain = object.getAttribute("DOMAIN");
            if (type == null)
                throw new Command.Failure(c.name + ": unknown type " + object.getAttribute("NAME"));
            if (!domain.isEmpty() && !domain.equals(type.modeler))
                throw new Command.Failure(c.name + ": the type " + type.name + " is not of the domain " + domain);
            NodeList attrs = object.getElementsByTagName("ATTR");
            key.append(type.name);
            for (int j = 0; j < attrs.getLength(); j++) {
                Element attr = (Element) attrs.item(j);
                if (type.attr(attr.getAttribute("NAME")) == null)
                    throw new Command.Failure(c.name + ": the type " + type.name + " has no attribute " + attr.getAttribute("NAME"));
                key.append('\n').append(attr.getAttribute("NAME")).append('\n').append(attr.getAttribute("VALUE"));
            }
            key.append('\n').append('\n');
            for (Store.Obj o : PlmQuery.candidates(c.store, type, true)) {
                boolean all = !found.contains(o);
                for (int j = 0; j < attrs.getLength(); j++)
                    all &= PlmQuery.matches(o, ((Element) attrs.item(j)).getAttribute("NAME"), ((Element) attrs.item(j)).getAttribute("VALUE"), true);
                if (all)
                    found.add(o);
            }
        }
        found.sort(Comparator.comparing(Store.Obj::name));
        Map<String, List<Store.Obj>> fetched = FETCHED.computeIfAbsent(c.token, t -> new HashMap<>());
        if (!fresh && fetched.containsKey(key.toString()))
            return fetched.get(key.toString());
        fetched.put(key.toString(), found);
        return found;
    }

    private static void executeFetched(Command c) throws Command.Failure {
        Element root = query(c);
        List<Store.Obj> found = new ArrayList<>(fetch(c, false));
        int start, end;
        try {
            start = Integer.parseInt(root.getAttribute("STARTRANGEVALUE").trim());
            end = Integer.parseInt(root.getAttribute("ENDRANGEVALUE").trim());
        } catch (NumberFormatException e) {
            throw new Command.Failure(c.name + ": the range is not made of numbers");
        }
        String order = root.getAttribute("MINORMAX");
        if (start < 1 || end < start || !order.equals("MIN") && !order.equals("MAX"))
            throw new Command.Failure(c.name + ": bad range " + start + "-" + end + " " + order);
        if (order.equals("MAX"))
            Collections.reverse(found);
        c.result("result", xml(found, start, end, " START=\"" + start + "\" END=\"" + end + "\" MINORMAX=\"" + order + "\""));
    }

    /** Objects start..end (1-based) of the list as XML, "" if there are none. */
    private static String xml(List<Store.Obj> found, int start, int end, String range) {
        StringBuilder s = new StringBuilder("<RESULTS COUNT=\"" + found.size() + "\"" + range + ">");
        for (Store.Obj o : found.subList(Math.min(start - 1, found.size()), Math.min(end, found.size()))) {
            s.append("<OBJECT TYPE=\"").append(o.type.name).append("\" UUID=\"").append(o.uuid).append("\" NAME=\"").append(StructureHandlers.xml(o.name())).append("\">");
            for (Map.Entry<String, String> a : o.attrs.entrySet())
                s.append("<ATTR NAME=\"").append(StructureHandlers.xml(a.getKey())).append("\" VALUE=\"").append(StructureHandlers.xml(a.getValue())).append("\"/>");
            s.append("</OBJECT>");
        }
        return s.indexOf("<OBJECT") < 0 ? "" : s.append("</RESULTS>").toString();
    }

    /**
     * Answers, for each public then private type, its attributes in each mask (CREATE: the editable and the
     * required ones), labels between 0x18 characters: the type's web type label, "modeler.type.attribute".
     */
    private static void metaData(Command c) throws Command.Failure {
        String[] masks = strings(c, "masks", 0);
        StringBuilder s = new StringBuilder("<METADATA>");
        for (String[] group : new String[][] { { "enovObjs", "domains", "webTypes", "false" }, { "enovPrivObjs", "privDomains", "webTypesPriv", "true" } }) {
            String[] types = strings(c, group[0], 0), domains = strings(c, group[1], types.length), labels = strings(c, group[2], types.length);
            for (int i = 0; i < types.length; i++) {
                Store.Type t = c.store.types.get(types[i]);
                if (t == null || !t.modeler.equals(domains[i]))
                    throw new Command.Failure(c.name + ": no type " + types[i] + " in the domain " + domains[i]);
                s.append("<OBJECT TYPE=\"").append(t.name).append("\" DOMAIN=\"").append(t.modeler).append("\" WEBTYPE=\"").append(t.webType)
                        .append("\" PRIVATE=\"").append(group[3]).append("\" LABEL=\"").append(LABEL + labels[i] + LABEL).append("\">");
                for (String mask : masks) {
                    String m = mask.toLowerCase();
                    if (!m.equals("create") && !Store.list("read,edit,query,ezquery", ",").contains(m))
                        throw new Command.Failure(c.name + ": unknown mask " + mask);
                    s.append("<MASK NAME=\"").append(mask).append("\">");
                    for (Store.Attr a : t.attrs.values())
                        if (a.masks.contains(m) || m.equals("create") && (a.masks.contains("edit") || a.flags.contains("required")))
                            s.append("<ATTR ID=\"").append(a.id).append("\" LABEL=\"").append(LABEL + t.modeler + "." + t.name + "." + a.id + LABEL)
                                    .append("\" TYPE=\"").append(a.valueType).append("\" FLAGS=\"").append(String.join(",", a.flags)).append("\"/>");
                    s.append("</MASK>");
                }
                s.append("</OBJECT>");
            }
        }
        c.result("result", s.append("</METADATA>").toString());
    }

    /** A string array parameter of at least that length. */
    private static String[] strings(Command c, String name, int length) throws Command.Failure {
        Object value = c.param(name);
        if (!(value instanceof String[]) || ((String[]) value).length < length)
            throw new Command.Failure(c.name + ": parameter " + name + " is missing or too short");
        return (String[]) value;
    }
}
