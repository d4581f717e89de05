// Host stand-in: what every widget of a dialog shares (a name, a parent, children, and the values the reply shows).
package com.lanvebex.standin.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Widget {

    public final String name;
    final List<Widget> children = new ArrayList<>();
    final Map<String, Object> values = new LinkedHashMap<>();
    /** Made by the host for a controller's field (not by the controller). */
    boolean bound;

    protected Widget(Widget parent, String name) {
        this.name = name;
        if (parent != null)
            parent.children.add(this);
    }

    protected void put(String key, Object value) {
        values.put(key, value);
    }

    protected Object value(String key) {
        return values.get(key);
    }

    /** Takes the value the client sent for this widget (a text, a selection...). */
    protected void receive(String value) {
        put("value", value);
    }

    /** Lines shown inside the widget's element besides its children (table rows). */
    protected void content(List<String> lines) {
    }

    void attributes(StringBuilder out) {
        for (Map.Entry<String, Object> e : values.entrySet())
            out.append(' ').append(e.getKey()).append("=\"").append(String.valueOf(e.getValue()).replace("\"", "&quot;")).append('"');
    }

    /** One line per widget, children indented; widgets in skip (no longer held by a field) are left out. */
    void render(StringBuilder out, String indent, Set<Widget> skip) {
        out.append(indent).append('<').append(getClass().getSimpleName()).append(" name=\"").append(name).append('"');
        attributes(out);
        List<String> lines = new ArrayList<>();
        content(lines);
        if (lines.isEmpty() && children.isEmpty()) {
            out.append("/>\n");
            return;
        }
        out.append(">\n");
        for (String line : lines)
            out.append(indent).append("  ").append(line).append('\n');
        for (Widget child : children)
            if (!skip.contains(child))
                child.render(out, indent + "  ", skip);
        out.append(indent).append("</").append(getClass().getSimpleName()).append(">\n");
    }
}
