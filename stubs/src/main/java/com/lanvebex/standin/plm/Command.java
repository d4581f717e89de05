// Stand-in for the PLM server: one command sent to it, with the parameters the caller set and the
// results that the handler of its name computes on the store.
package com.lanvebex.standin.plm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public class Command {

    /** Computes a command's results from its parameters and the store; throws Failure to refuse. */
    public interface Handler {
        void run(Command c) throws Failure;
    }

    /** A refusal of the server: its message reaches the caller through getMessages(). */
    public static class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    public String name;
    public final PlmToken token;
    public final Store store = Store.get();
    public final LinkedHashMap<String, List<Object>> params = new LinkedHashMap<>();
    public final LinkedHashMap<String, Object> results = new LinkedHashMap<>();
    public final List<ENOVIDataObject> resultObjects = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();

    public Command(String name, ENOVILogonToken token) {
        this.name = name;
        this.token = (PlmToken) token;
    }

    public void set(String name, Object value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        params.put(name, values);
    }

    public void add(String name, Object value) {
        params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    /** The first value of the parameter, or null. */
    public Object param(String name) {
        List<Object> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The parameter as text (a string, a number, an object's or an XNode's id), or null. */
    public String str(String name) {
        Object value = param(name);
        if (value instanceof ENOVIDataObject)
            return ((ENOVIDataObject) value).getObjectUUID();
        if (value instanceof XNode)
            return ((XNode) value).getUUID();
        if (value instanceof byte[])
            return Store.hex((byte[]) value);
        if (value instanceof String[])
            return ((String[]) value).length == 0 ? null : ((String[]) value)[0];
        return value == null ? null : value.toString();
    }

    public String require(String name) throws Failure {
        String value = str(name);
        if (value == null || value.isEmpty())
            throw new Failure(this.name + ": parameter " + name + " is missing");
        return value;
    }

    /** The object that a parameter names (by id, data object or XNode). */
    public Store.Obj object(String name) throws Failure {
        return find(require(name));
    }

    /** The object of the id; refuses an unknown id. */
    public Store.Obj find(String id) throws Failure {
        Store.Obj o = store.find(id);
        if (o == null)
            throw new Failure(this.name + ": no object with the id " + id);
        return o;
    }

    public void result(String name, Object value) {
        results.put(name, value);
    }

    boolean run() {
        Handler handler = Handlers.get(name);
        if (token != null && !token.valid) {
            messages.add("The session of " + token.user.login + " is closed");
            return false;
        }
        if (handler == null) {
            messages.add("Unknown command: " + name);
            return false;
        }
        try {
            synchronized (store) {
                handler.run(this);
                PubSubHandlers.changes(store);
            }
            return true;
        } catch (Failure f) {
            messages.add(f.getMessage());
            return false;
        }
    }

    String string(String name) {
        Object value = results.get(name);
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    int integer(String name) {
        Object value = results.get(name);
        return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** A result as data objects: the handler may give store objects, data objects, or lists and arrays of them. */
    ENOVIDataObject[] objects(String name) {
        Object value = results.get(name);
        List<Object> items = new ArrayList<>();
        if (value instanceof List)
            items.addAll((List<?>) value);
        else if (value instanceof Object[])
            items.addAll(java.util.Arrays.asList((Object[]) value));
        else if (value != null)
            items.add(value);
        ENOVIDataObject[] objects = new ENOVIDataObject[items.size()];
        for (int i = 0; i < objects.length; i++)
            objects[i] = items.get(i) instanceof Store.Obj ? new PlmObject((Store.Obj) items.get(i)) : (ENOVIDataObject) items.get(i);
        return objects;
    }

    /** A result as XNodes: the handler may give store objects or XNodes, alone or in lists and arrays. */
    XNode[] xnodes(String name) {
        ENOVIDataObject[] objects = results.get(name) instanceof XNode[] ? null : objects(name);
        if (objects == null)
            return (XNode[]) results.get(name);
        XNode[] nodes = new XNode[objects.length];
        for (int i = 0; i < nodes.length; i++)
            nodes[i] = ((PlmObject) objects[i]).getXNode();
        return nodes;
    }
}
