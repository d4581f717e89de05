// Host stand-in: the dialog documents of each session (a stack), and the reply to the request being served.
package com.lanvebex.standin.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjsystem.CATSession;

public class Dialogs {

    static final String PACKAGE = "com.lanvebex.enovimmersiveserver.jdialogcontroller.";

    private static final Map<CATSession, List<CATDialog>> stacks = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Request> current = new ThreadLocal<>();

    /** The request being served: its session, what the code sent, the documents it asked to open. */
    private static final class Request {
        final CATSession session;
        final StringBuilder reply = new StringBuilder();
        final List<String[]> pending = new ArrayList<>();

        Request(CATSession session) {
            this.session = session;
        }
    }

    /** The session of the request being served (null outside a request). */
    public static CATSession currentSession() {
        Request r = current.get();
        return r == null ? null : r.session;
    }

    /** Adds a line (a message, a message box) to the reply. */
    public static void reply(String line) {
        Request r = current.get();
        if (r == null)
            System.out.println(line);
        else
            r.reply.append(line).append('\n');
    }

    /** Opens the document once the running callback has returned. */
    public static void open(CATSession session, String name, String document) {
        current.get().pending.add(new String[] {name, document});
    }

    /** Takes the dialog off its session's stack, if it is there. */
    public static void close(CATDialog dialog) {
        stack(dialog.getSession()).remove(dialog);
    }

    static List<CATDialog> stack(CATSession session) {
        return stacks.computeIfAbsent(session, s -> Collections.synchronizedList(new ArrayList<>()));
    }

    static void begin(CATSession session) {
        current.set(new Request(session));
    }

    /** Ends the request; answers the reply: the lines sent, then the dialog left on top of the stack. */
    static String end() {
        Request r = current.get();
        current.remove();
        List<CATDialog> stack = stack(r.session);
        stack.removeIf(CATDialog::isDestroyed);
        if (!stack.isEmpty())
            render(stack.get(stack.size() - 1), r.reply);
        return r.reply.toString();
    }

    /** Opens the document name with the document string, then what it stacks or activates. */
    static void open(String name, String document) throws HostServer.Failure {
        Class<?> type = controller(name);
        if (type == null)
            throw new HostServer.Failure(404, "no dialog " + name);
        create(type, name, document);
        openPending();
    }

    /**
     * Sets the widget values (lines field=value) on the top-most open dialog of that name and calls the callback;
     * a source (a table's field) that fired the callback is handed to it in place of the dialog.
     */
    static void call(String name, String callback, String widgetValues, String source) throws HostServer.Failure {
        List<CATDialog> stack = stack(currentSession());
        CATDialog dialog = null;
        synchronized (stack) {
            for (CATDialog each : stack)
                if (each.name.equals(name) && !each.isDestroyed())
                    dialog = each;
        }
        if (dialog == null)
            throw new HostServer.Failure(404, "no open dialog " + name);
        for (String line : widgetValues.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (line.isEmpty())
                continue;
            Widget widget = eq < 0 ? null : widget(dialog, line.substring(0, eq));
            if (widget == null)
                throw new HostServer.Failure(400, "no widget for " + line);
            widget.receive(line.substring(eq + 1));
        }
        Object target = dialog.controller, opaque = null;
        String method = callback;
        Object[] added = ((CATDialogBox) dialog).callbacks.get(callback);
        if (!has(target, callback) && added != null) {
            target = added[0];
            method = (String) added[1];
            opaque = added[2];
        }
        if (!has(target, method))
            throw new HostServer.Failure(404, "no callback " + callback + " in " + name);
        Widget fired = source == null ? dialog : widget(dialog, source);
        if (!(fired instanceof CATDialog))
            throw new HostServer.Failure(400, "no table " + source + " in " + name);
        invoke(target, method, (CATDialog) fired, new CATNotification(callback), opaque);
        openPending();
    }

    private static void openPending() throws HostServer.Failure {
        List<String[]> pending = current.get().pending;
        for (int opened = 0; !pending.isEmpty(); opened++) {
            String[] next = pending.remove(0);
            Class<?> type = controller(next[0]);
            if (opened > 20)
                throw new HostServer.Failure(500, "documents keep opening documents: " + next[0]);
            if (type == null)
                reply("<error>no dialog " + next[0] + "</error>");
            else
                create(type, next[0], next[1]);
        }
    }

    /** The controller class of a document name: the class of that name, else the name with "Controller" added. */
    static Class<?> controller(String name) {
        try {
            return name.matches("\\w+") ? Class.forName(PACKAGE + name, true, Dialogs.class.getClassLoader()) : null;
        } catch (ClassNotFoundException e) {
            return name.endsWith("Controller") ? null : controller(name + "Controller");
        }
    }

    /** A new controller and its dialog, each public widget field bound, pushed on the stack; then onCreate if it has one. */
    private static void create(Class<?> type, String name, String document) throws HostServer.Failure {
        CATDialog dialog;
        try {
            Object controller = type.getConstructor().newInstance();
            dialog = new CATDialogBox(currentSession(), name, document, controller);
            for (Field field : type.getFields())
                if (!Modifier.isStatic(field.getModifiers()) && Widget.class.isAssignableFrom(field.getType()))
                    field.set(controller, field.getType().isInstance(dialog) ? dialog : widget(field.getType(), dialog, field.getName()));
        } catch (ReflectiveOperationException e) {
            throw new HostServer.Failure(500, "cannot make dialog " + name + ": " + e);
        }
        stack(dialog.getSession()).add(dialog);
        if (!has(dialog.controller, "onCreate"))
            return;
        try {
            invoke(dialog.controller, "onCreate", dialog, new CATNotification("onCreate"), null);
        } catch (HostServer.Failure e) {
            close(dialog);
            throw e;
        }
    }

    private static Widget widget(Class<?> type, CATDialog dialog, String name) throws ReflectiveOperationException {
        for (Constructor<?> c : type.getConstructors()) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 2 && p[0].isInstance(dialog) && p[1] == String.class) {
                Widget widget = (Widget) c.newInstance(dialog, name);
                widget.bound = true;
                return widget;
            }
        }
        throw new NoSuchMethodException(type.getName() + "(CATDialog, String)");
    }

    /** The widget held by the controller's field of that name, else the dialog's widget of that name. */
    private static Widget widget(CATDialog dialog, String name) {
        try {
            Object value = dialog.controller.getClass().getField(name).get(dialog.controller);
            if (value instanceof Widget)
                return (Widget) value;
        } catch (ReflectiveOperationException e) {
            // not a field: look for a widget of that name
        }
        return find(dialog, name);
    }

    private static Widget find(Widget parent, String name) {
        for (Widget child : parent.children) {
            Widget found = child.name.equals(name) ? child : find(child, name);
            if (found != null)
                return found;
        }
        return null;
    }

    private static boolean has(Object target, String method) {
        try {
            target.getClass().getMethod(method, CATDialog.class, CATNotification.class, Object.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static void invoke(Object target, String method, CATDialog dialog, CATNotification notification, Object data) throws HostServer.Failure {
        try {
            Method m = target.getClass().getMethod(method, CATDialog.class, CATNotification.class, Object.class);
            m.invoke(target, dialog, notification, data);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            throw new HostServer.Failure(500, dialog.name + "." + method + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new HostServer.Failure(404, "no callback " + method + " in " + dialog.name);
        }
    }

    private static void render(CATDialog dialog, StringBuilder out) {
        Set<Object> held = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Field field : dialog.controller.getClass().getFields())
            try {
                held.add(field.get(dialog.controller));
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // a static field of another kind: not a widget
            }
        Set<Widget> skip = Collections.newSetFromMap(new IdentityHashMap<>());
        collect(dialog, held, skip);
        StringBuilder xml = new StringBuilder("<dialog name=\"" + dialog.name + "\" document=\"" + dialog.document + "\"");
        Widget root = dialog;
        try {
            root.attributes(xml);
            xml.append(">\n");
            for (Widget child : root.children)
                if (!skip.contains(child))
                    child.render(xml, "  ", skip);
        } catch (RuntimeException e) {
            xml.append("<error>").append(e).append("</error>\n");
        }
        out.append(xml).append("</dialog>\n");
    }

    private static void collect(Widget parent, Set<Object> held, Set<Widget> skip) {
        for (Widget child : parent.children) {
            if (child.bound && !held.contains(child))
                skip.add(child);
            collect(child, held, skip);
        }
    }
}
