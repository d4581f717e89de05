// Stand-in for the PLM server: its data, held in memory and seeded at start from one plain data file
// (plm/seed.txt of this module, or the file named by the system property plm.data).
package com.lanvebex.standin.plm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file holds one item a line; '#' starts a comment. Values holding blanks are quoted ("a b").
 * <pre>
 * user LOGIN password=.. roles=R1,R2 projects=P1,P2
 * type NAME modeler=.. webtype=.. alias=.. base=TYPE isa=WEBTYPE,.. create=COMMAND nodes=self,REL,.. derived=..
 * attr TYPE ID alias=.. type=string|date|boolean|binary|multi|int masks=read,edit,query,ezquery flags=visible,editable,required values=A|B
 *      from=TYPE (the type the attribute comes from, as a reference's attribute shown on an instance; else TYPE)
 * object KEY TYPE ATTR=VALUE ...
 * rel FROM RELATION TO
 * any other word: a record (word, its plain words, its NAME=VALUE options) that a command handler reads
 * </pre>
 * Object ids are the upper-case hex form of a 64-byte id made from the object's key.
 */
public class Store {

    public static class User {
        public String login, password;
        public List<String> roles, projects;
    }

    public static class Attr {
        public String id, alias, valueType = "string", from;
        public List<String> masks, flags;
        public String[] values;
    }

    public static class Type {
        public String name, modeler, webType, alias, create, derived;
        public List<String> isA = new ArrayList<>(), nodes = new ArrayList<>();
        public LinkedHashMap<String, Attr> attrs = new LinkedHashMap<>();

        public Attr attr(String name) {
            Attr a = attrs.get(name);
            if (a == null)
                for (Attr each : attrs.values())
                    if (name.equals(each.alias))
                        return each;
            return a;
        }
    }

    public static class Obj {
        public String key, uuid;
        public Type type;
        public LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        public LinkedHashMap<String, List<Obj>> rels = new LinkedHashMap<>();

        public String name() {
            String name = attrs.get("V_name");
            return name != null ? name : key;
        }

        public List<Obj> related(String relation) {
            return rels.computeIfAbsent(relation, r -> new ArrayList<>());
        }

        /** A working copy (same id, type and relations): its values change apart from the stored object's. */
        public Obj copy() {
            Obj c = new Obj();
            c.key = key;
            c.uuid = uuid;
            c.type = type;
            c.attrs.putAll(attrs);
            c.rels = rels;
            return c;
        }
    }

    public static class Record {
        public String kind;
        public List<String> words = new ArrayList<>();
        public LinkedHashMap<String, String> options = new LinkedHashMap<>();
    }

    private static Store current;

    public final LinkedHashMap<String, User> users = new LinkedHashMap<>();
    public final LinkedHashMap<String, Type> types = new LinkedHashMap<>();
    public final LinkedHashMap<String, Obj> objects = new LinkedHashMap<>();
    public final List<Record> records = new ArrayList<>();
    private int created;

    public static synchronized Store get() {
        if (current == null) {
            String file = System.getProperty("plm.data");
            try (InputStream in = file == null || file.isEmpty() ? Store.class.getResourceAsStream("/plm/seed.txt") : new FileInputStream(file)) {
                current = new Store(in);
            } catch (IOException e) {
                throw new IllegalStateException("PLM data file not readable: " + e.getMessage(), e);
            }
        }
        return current;
    }

    Store(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            List<String> words = split(line);
            if (words.isEmpty())
                continue;
            Record r = new Record();
            r.kind = words.get(0);
            for (String w : words.subList(1, words.size())) {
                int eq = w.indexOf('=');
                if (eq > 0)
                    r.options.put(w.substring(0, eq), w.substring(eq + 1));
                else
                    r.words.add(w);
            }
            add(r);
        }
    }

    private void add(Record r) {
        Map<String, String> o = r.options;
        switch (r.kind) {
        case "user":
            User u = new User();
            u.login = r.words.get(0);
            u.password = o.getOrDefault("password", "");
            u.roles = list(o.get("roles"), ",");
            u.projects = list(o.get("projects"), ",");
            users.put(u.login.toUpperCase(), u);
            break;
        case "type":
            Type t = new Type();
            t.name = r.words.get(0);
            Type base = o.containsKey("base") ? types.get(o.get("base")) : null;
            if (base != null) {
                t.attrs.putAll(base.attrs);
                t.isA.addAll(base.isA);
                t.nodes.addAll(base.nodes);
                t.modeler = base.modeler;
                t.create = base.create;
            }
            t.modeler = o.getOrDefault("modeler", t.modeler);
            t.webType = o.getOrDefault("webtype", t.name);
            t.alias = o.getOrDefault("alias", t.name);
            t.create = o.getOrDefault("create", t.create);
            t.derived = o.getOrDefault("derived", t.name);
            t.isA.add(t.webType);
            t.isA.addAll(list(o.get("isa"), ","));
            if (o.containsKey("nodes"))
                t.nodes = list(o.get("nodes"), ",");
            types.put(t.name, t);
            break;
        case "attr":
            Attr a = new Attr();
            a.id = r.words.get(1);
            a.alias = o.getOrDefault("alias", a.id);
            a.valueType = o.getOrDefault("type", "string");
            a.from = o.get("from");
            a.masks = list(o.getOrDefault("masks", "read,edit,query,ezquery"), ",");
            a.flags = list(o.getOrDefault("flags", "visible"), ",");
            a.values = o.containsKey("values") ? o.get("values").split("\\|") : null;
            type(r.words.get(0)).attrs.put(a.id, a);
            break;
        case "object":
            Obj obj = new Obj();
            obj.key = r.words.get(0);
            obj.type = type(r.words.get(1));
            obj.attrs.putAll(o);
            put(obj);
            break;
        case "rel":
            obj(r.words.get(0)).related(r.words.get(1)).add(obj(r.words.get(2)));
            break;
        default:
            records.add(r);
        }
    }

    private Type type(String name) {
        Type t = types.get(name);
        if (t == null)
            throw new IllegalArgumentException("Unknown type in the PLM data file: " + name);
        return t;
    }

    private Obj obj(String key) {
        Obj o = objects.get(uuidOf(key));
        if (o == null)
            throw new IllegalArgumentException("Unknown object in the PLM data file: " + key);
        return o;
    }

    /** Splits a line into words; a quoted part may hold blanks; '#' outside quotes ends the line. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (w == null)
                    w = new StringBuilder();
            } else if (!quoted && c == '#') {
                break;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (w != null)
                    words.add(w.toString());
                w = null;
            } else {
                if (w == null)
                    w = new StringBuilder();
                w.append(c);
            }
        }
        if (w != null)
            words.add(w.toString());
        return words;
    }

    static List<String> list(String value, String separator) {
        return value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(separator)));
    }

    public static String uuidOf(String key) {
        return hex(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 64));
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02X", b));
        return s.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public synchronized void put(Obj obj) {
        obj.uuid = uuidOf(obj.key);
        objects.put(obj.uuid, obj);
    }

    /** A new object of the type, not yet in the store: put() adds it. */
    public synchronized Obj newObject(Type type) {
        Obj obj = new Obj();
        obj.key = "NEW" + (++created);
        obj.type = type;
        obj.uuid = uuidOf(obj.key);
        return obj;
    }

    /** The object of this id (hex uuid, or a key of the data file), or null. */
    public Obj find(String id) {
        if (id == null)
            return null;
        Obj o = objects.get(id.trim().toUpperCase());
        return o != null ? o : objects.get(uuidOf(id.trim()));
    }

    public Type typeByWebType(String webType) {
        for (Type t : types.values())
            if (t.webType.equals(webType))
                return t;
        return null;
    }

    public List<Record> records(String kind) {
        List<Record> list = new ArrayList<>();
        for (Record r : records)
            if (r.kind.equals(kind))
                list.add(r);
        return list;
    }
}
