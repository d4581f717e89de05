// Stand-in for the PLM server: the commands of publish / subscribe and the server's memory.
package com.lanvebex.standin.plm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.lanvebex.enovia.pubsub.catlet.object.EventFilter;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;

/**
 * Records of the data file (all in the store's records, changed there by the commands):
 * <pre>
 * eventalias EVENT "Alias"                              the display name of an event
 * raisable TYPE env=PRODUCT events=E1,E2                the events a publisher type (a type or web type) raises
 * subscription USER EVENT OBJECT action=0..3 mail=.. "filters=CATEGORY:name|.." date=..   a subscription of a user
 * published USER EVENT OBJECT date=.. "filters=.." type=.. name=..                         an event published to a user
 * </pre>
 * OBJECT is an object key or id; dates are yyyy-MM-dd HH:mm:ss. The object of a subscription publishes
 * NewVersion when it gets a new version (relation versions or PV, or another object of its type and V_ID),
 * Transition when its V_status changes and Modify when another attribute of its type changes: each subscription of that
 * event then gets a published record with the subscription's filters.
 */
class PubSubHandlers {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The state last seen of each subscribed object: the values of its type's attributes and its number of versions. */
    private static final Map<String, Map<String, String>> seen = new HashMap<>();

    static void register(Map<String, Command.Handler> h) {
        h.put("ServerMemSize", c -> c.result("MemorySize", (int) (Runtime.getRuntime().totalMemory() / 1024)));
        h.put("PubSubEventAlias", c -> c.result("result", alias(c.store, c.require("event"))));
        h.put("PubSubPublishedEvents", c -> {
            changes(c.store);
            c.result("result", details(c.store, "published", c.require("user"), null, null));
        });
        h.put("PubSubSubscriptions", c -> c.result("result", details(c.store, "subscription", c.require("user"), c.str("type"), c.str("event"))));
        h.put("PubSubRaisableEvents", PubSubHandlers::raisable);
        h.put("PubSubSubscribe", PubSubHandlers::subscribe);
        h.put("PubSubUnsubscribe", c -> c.result("result", remove(c, "subscription")));
        h.put("PubSubRemovePublished", c -> c.result("result", remove(c, "published")));
    }

    /** After each command: the subscribed objects that changed since last seen publish their events. */
    static void changes(Store store) {
        Set<Store.Obj> watched = new LinkedHashSet<>();
        for (Store.Record r : store.records("subscription"))
            if (store.find(r.words.get(2)) != null)
                watched.add(store.find(r.words.get(2)));
        seen.keySet().removeIf(uuid -> !watched.contains(store.find(uuid)));
        for (Store.Obj o : watched) {
            Map<String, String> now = new HashMap<>();
            for (String id : o.type.attrs.keySet())
                now.put(id, o.attrs.get(id));
            now.put(" versions", String.valueOf(versions(store, o)));
            Map<String, String> before = seen.put(o.uuid, now);
            if (before == null || before.equals(now))
                continue;
            List<String> events = new ArrayList<>();
            Map<String, String> a = new HashMap<>(now), b = new HashMap<>(before);
            if (Integer.parseInt(a.remove(" versions")) > Integer.parseInt(b.remove(" versions")))
                events.add("NewVersion");
            if (!Objects.equals(a.remove("V_status"), b.remove("V_status")))
                events.add("Transition");
            if (!a.equals(b))
                events.add("Modify");
            for (Store.Record s : store.records("subscription"))
                if (o == store.find(s.words.get(2)) && events.contains(s.words.get(1)))
                    store.records.add(record("published", s.words.get(0), s.words.get(1), o.uuid, "date", DATE.format(LocalDateTime.now()),
                            "filters", s.options.getOrDefault("filters", ""), "type", o.type.name, "name", o.name()));
        }
    }

    private static int versions(Store store, Store.Obj o) {
        Set<Store.Obj> versions = new LinkedHashSet<>(o.rels.getOrDefault("versions", new ArrayList<>()));
        versions.addAll(o.rels.getOrDefault("PV", new ArrayList<>()));
        for (Store.Obj each : store.objects.values())
            if (each != o && each.type == o.type && o.attrs.get("V_ID") != null && o.attrs.get("V_ID").equals(each.attrs.get("V_ID")))
                versions.add(each);
        return versions.size();
    }

    private static String alias(Store store, String event) {
        for (Store.Record r : store.records("eventalias"))
            if (r.words.get(0).equals(event))
                return r.words.get(1);
        return event;
    }

    /** The events that a type raises: by an object (parameter object, with the user's subscriptions to them) or by a type and environment. */
    private static void raisable(Command c) throws Command.Failure {
        String user = c.require("user");
        if (!c.store.users.containsKey(user.toUpperCase()))
            throw new Command.Failure("PubSub: unknown user " + user);
        Store.Obj o = c.str("object") == null ? null : c.object("object");
        Store.Record source = raisable(c.store, o, c.str("type"), c.str("env"));
        List<SubscriptionDetails> list = new ArrayList<>();
        for (String event : source == null ? new ArrayList<String>() : Store.list(source.options.get("events"), ",")) {
            Store.Record s = o == null ? null : find(c.store, "subscription", user, event, o.uuid, null);
            SubscriptionDetails d = s != null ? details(c.store, s) : new SubscriptionDetails();
            if (s == null) {
                d.eventName = event;
                d.publisherType = source.words.get(0);
                d.actionType = -1;
                d.filters = new EventFilter[0];
            }
            if (o != null)
                fill(d, o);
            list.add(d);
        }
        c.result("result", list.toArray(new SubscriptionDetails[0]));
    }

    /** Subscribes the users; an existing subscription is replaced only with overwrite. False if any could not be made. */
    private static void subscribe(Command c) throws Command.Failure {
        boolean all = true;
        for (String user : (String[]) c.param("users"))
            for (SubscriptionDetails d : (SubscriptionDetails[]) c.param("details")) {
                Store.Obj o = d == null || d.publisherID == null ? null : c.store.find(Store.hex(d.publisherID));
                Store.Record old = o == null ? null : find(c.store, "subscription", user, d.eventName, o.uuid, null);
                if (o == null || !c.store.users.containsKey(user.toUpperCase()) || d.actionType < 0 || d.actionType > 3
                        || !raises(c.store, o, d.eventName) || old != null && !Boolean.TRUE.equals(c.param("overwrite"))) {
                    all = false;
                    continue;
                }
                c.store.records.remove(old);
                c.store.records.add(record("subscription", user, d.eventName, o.uuid, "action", String.valueOf(d.actionType),
                        "mail", d.actionAction, "filters", filters(d.filters), "date", DATE.format(LocalDateTime.now())));
            }
        c.result("result", all);
    }

    /** The raisable record of an object's type, or of a type name in an environment. */
    private static Store.Record raisable(Store store, Store.Obj o, String type, String env) {
        for (Store.Record r : store.records("raisable"))
            if (o != null ? o.type.name.equals(r.words.get(0)) || o.type.isA.contains(r.words.get(0))
                    : r.words.get(0).equals(type) && r.options.getOrDefault("env", "PRODUCT").equals(env))
                return r;
        return null;
    }

    private static boolean raises(Store store, Store.Obj o, String event) {
        Store.Record r = raisable(store, o, null, null);
        return r != null && Store.list(r.options.get("events"), ",").contains(event);
    }

    /** Removes the records of the kind that the details name for the users; false if one is not there. */
    private static boolean remove(Command c, String kind) {
        boolean all = true;
        for (String user : (String[]) c.param("users"))
            for (SubscriptionDetails d : (SubscriptionDetails[]) c.param("details")) {
                Store.Record r = d == null || d.publisherID == null ? null
                        : find(c.store, kind, user, d.eventName, Store.hex(d.publisherID), kind.equals("published") ? date(d.subscriptionDate) : null);
                all &= r != null && c.store.records.remove(r);
            }
        return all;
    }

    private static Store.Record find(Store store, String kind, String user, String event, String uuid, String date) {
        for (Store.Record r : store.records(kind)) {
            Store.Obj o = store.find(r.words.get(2));
            if (r.words.get(0).equalsIgnoreCase(user) && r.words.get(1).equals(event) && (o != null ? o.uuid : r.words.get(2)).equals(uuid)
                    && (date == null || date.equals(r.options.get("date"))))
                return r;
        }
        return null;
    }

    /** The user's records of the kind, those of a publisher type (a type or web type) and an event if given. */
    private static SubscriptionDetails[] details(Store store, String kind, String user, String type, String event) {
        List<SubscriptionDetails> list = new ArrayList<>();
        for (Store.Record r : store.records(kind)) {
            Store.Obj o = store.find(r.words.get(2));
            if (r.words.get(0).equalsIgnoreCase(user) && (event == null || event.isEmpty() || event.equals(r.words.get(1)))
                    && (type == null || type.isEmpty() || o != null && (o.type.name.equals(type) || o.type.isA.contains(type))))
                list.add(details(store, r));
        }
        return list.toArray(new SubscriptionDetails[0]);
    }

    private static SubscriptionDetails details(Store store, Store.Record r) {
        SubscriptionDetails d = new SubscriptionDetails();
        d.eventName = r.words.get(1);
        d.actionType = Integer.parseInt(r.options.getOrDefault("action", "0"));
        d.actionAction = r.options.get("mail");
        d.subscriptionDate = corba(r.options.get("date"));
        List<EventFilter> filters = new ArrayList<>();
        for (String f : Store.list(r.options.get("filters"), "\\|"))
            filters.add(new EventFilter(f.substring(0, f.indexOf(':')), f.substring(f.indexOf(':') + 1), ""));
        d.filters = filters.toArray(new EventFilter[0]);
        Store.Obj o = store.find(r.words.get(2));
        d.publisherID = Store.bytes(o != null ? o.uuid : r.words.get(2));
        d.publisherType = r.options.get("type");
        d.publisherNickname = r.options.get("name");
        if (o != null && d.publisherType == null)
            fill(d, o);
        return d;
    }

    private static void fill(SubscriptionDetails d, Store.Obj o) {
        d.publisherID = Store.bytes(o.uuid);
        d.publisherType = o.type.name;
        d.publisherNickname = o.name();
    }

    private static Store.Record record(String kind, String user, String event, String uuid, String... options) {
        Store.Record r = new Store.Record();
        r.kind = kind;
        r.words.addAll(Arrays.asList(user.toUpperCase(), event, uuid));
        for (int i = 0; i < options.length; i += 2)
            if (options[i + 1] != null)
                r.options.put(options[i], options[i + 1]);
        return r;
    }

    private static String filters(EventFilter[] filters) {
        StringBuilder s = new StringBuilder();
        for (EventFilter f : filters == null ? new EventFilter[0] : filters)
            s.append(s.length() == 0 ? "" : "|").append(f.category).append(':').append(f.name);
        return s.toString();
    }

    private static DateCorba corba(String date) {
        if (date == null)
            return null;
        LocalDateTime t = LocalDateTime.parse(date, DATE);
        DateCorba d = new DateCorba();
        d.year = t.getYear();
        d.month = t.getMonthValue();
        d.day = t.getDayOfMonth();
        d.hour = t.getHour();
        d.min = t.getMinute();
        d.sec = t.getSecond();
        return d;
    }

    private static String date(DateCorba d) {
        return d == null ? null : String.format("%04d-%02d-%02d %02d:%02d:%02d", d.year, d.month, d.day, d.hour, d.min, d.sec);
    }
}
