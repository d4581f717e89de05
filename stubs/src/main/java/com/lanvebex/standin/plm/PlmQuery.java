// Stand-in for the PLM server: its query engines (ENOVQueryFactory): attribute rows or a simple criteria,
// evaluated on the store; also the matching rules that the PPRQL query commands use.
package com.lanvebex.standin.plm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIQuery;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISimpleQuery;

/**
 * A query of one type (its subtypes included). Rows of criteria added with addCriteria are joined by OR,
 * the criteria of a row by AND; a simple query's criteria matches any attribute of the type's QUERY mask.
 * A criteria value may start with an operator (=, <>, !=, <, <=, >, >=; = by default); '%' matches any text.
 * Without setGetAllVersions(false) every version is found; with it, only the highest V_version of each V_ID.
 */
public class PlmQuery implements ENOVIQuery, ENOVISimpleQuery {

    private static final String[] OPERATORS = { "<>", "!=", "<=", ">=", "<", ">", "=" };

    private final Store store = Store.get();
    private final TreeMap<Integer, List<String[]>> rows = new TreeMap<>();
    private Store.Type type;
    private String criteria;
    private boolean caseSensitive, allVersions = true;

    public void initialize(String typeName) {
        type = type(store, typeName);
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setGetAllVersions(Boolean allVersions) {
        this.allVersions = allVersions == null || allVersions;
    }

    public void addCriteria(String attr, String value, int row) {
        rows.computeIfAbsent(row, r -> new ArrayList<>()).add(new String[] { attr, value });
    }

    public void setCriteria(String predicate) {
        criteria = predicate;
    }

    public int runQuery() throws ENOVWebException {
        return results().size();
    }

    public ENOVIDataObject[] getQueryResults(int start, int count) throws ENOVWebException {
        return page(results(), start, count);
    }

    public int runSimpleQuery() {
        return simpleResults().size();
    }

    public ENOVIDataObject[] getSimpleQueryResults(int start, int count) {
        return page(simpleResults(), start, count);
    }

    private List<Store.Obj> results() throws ENOVWebException {
        for (List<String[]> row : rows.values())
            for (String[] c : row)
                if (type.attr(c[0]) == null)
                    throw new ENOVWebException("The type " + type.name + " has no attribute " + c[0]);
        List<Store.Obj> found = new ArrayList<>();
        synchronized (store) {
            for (Store.Obj o : candidates(store, type, allVersions)) {
                boolean any = rows.isEmpty();
                for (List<String[]> row : rows.values()) {
                    boolean all = true;
                    for (String[] c : row)
                        all &= matches(o, c[0], c[1], caseSensitive);
                    any |= all;
                }
                if (any)
                    found.add(o);
            }
        }
        return found;
    }

    private List<Store.Obj> simpleResults() {
        List<Store.Obj> found = new ArrayList<>();
        synchronized (store) {
            for (Store.Obj o : candidates(store, type, allVersions))
                for (Store.Attr a : type.attrs.values())
                    if (a.masks.contains("query") && matches(o, a.id, criteria, caseSensitive)) {
                        found.add(o);
                        break;
                    }
        }
        return found;
    }

    private static ENOVIDataObject[] page(List<Store.Obj> found, int start, int count) {
        List<ENOVIDataObject> list = new ArrayList<>();
        for (int i = Math.max(start, 0); i < found.size() && i - start < count; i++)
            list.add(new PlmObject(found.get(i)));
        return list.toArray(new ENOVIDataObject[0]);
    }

    /** The type of this name or web type name, or null. */
    static Store.Type type(Store store, String name) {
        return store.types.containsKey(name) ? store.types.get(name) : store.typeByWebType(name);
    }

    /** The objects of the type and its subtypes, in store order; all versions or the last of each V_ID. */
    static List<Store.Obj> candidates(Store store, Store.Type type, boolean allVersions) {
        Map<String, Store.Obj> found = new LinkedHashMap<>();
        for (Store.Obj o : store.objects.values()) {
            if (!o.type.isA.contains(type.webType))
                continue;
            String id = o.attrs.get("V_ID"), key = allVersions || id == null ? o.uuid : o.type.name + "\n" + id;
            Store.Obj last = found.get(key);
            if (last == null || last.attrs.getOrDefault("V_version", "").compareTo(o.attrs.getOrDefault("V_version", "")) < 0)
                found.put(key, o);
        }
        return new ArrayList<>(found.values());
    }

    /** Whether the object's attribute (id or alias) meets the condition "[operator]value". */
    static boolean matches(Store.Obj o, String attr, String condition, boolean caseSensitive) {
        Store.Attr a = o.type.attr(attr);
        String value = a == null ? null : o.attrs.get(a.id), op = "=";
        for (String each : OPERATORS)
            if (condition.startsWith(each)) {
                op = each;
                condition = condition.substring(each.length());
                break;
            }
        value = value == null ? "" : value;
        int compare;
        if (a != null && a.valueType.equals("date")) {
            Date wanted = date(condition.trim()), actual = date(value);
            if (wanted == null || actual == null)
                return op.equals("<>") || op.equals("!=");
            compare = actual.compareTo(wanted);
        } else if (op.equals("=") || op.equals("<>") || op.equals("!=")) {
            List<String> parts = new ArrayList<>();
            for (String part : condition.split("%", -1))
                parts.add(Pattern.quote(part));
            compare = Pattern.compile(String.join(".*", parts), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(value).matches() ? 0 : 1;
        } else {
            compare = caseSensitive ? value.compareTo(condition) : value.compareToIgnoreCase(condition);
        }
        switch (op) {
        case "=":
            return compare == 0;
        case "<":
            return compare < 0;
        case "<=":
            return compare <= 0;
        case ">":
            return compare > 0;
        case ">=":
            return compare >= 0;
        default:
            return compare != 0;
        }
    }

    /** A date as the store writes it (yyyy-MM-dd) or as the user does (DateFormat.MEDIUM), or null. */
    private static Date date(String text) {
        for (DateFormat format : new DateFormat[] { new SimpleDateFormat(PlmObject.DATE_FORMAT), DateFormat.getDateInstance(DateFormat.MEDIUM) })
            try {
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // not of this format
            }
        return null;
    }
}
