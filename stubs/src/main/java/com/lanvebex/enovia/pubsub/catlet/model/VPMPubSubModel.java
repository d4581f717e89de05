// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.model.VPMPubSubModel, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.model;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.enovia.pubsub.catlet.object.EventFilter;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;
import com.lanvebex.standin.plm.AppCommand;
import com.lanvebex.standin.plm.PlmToken;

/** The publish / subscribe service of the PLM server: each call runs a PubSub command on the store. */
public class VPMPubSubModel {
    /** The action of a subscription that sends a mail. */
    public static String MailShell = "MailShell";

    /** Runs the command with the parameters (name, value, ...); its result, or null when it fails. */
    private static Object run(String command, SessionToken token, Object... params) {
        AppCommand c = new AppCommand(command, token == null ? null : ((PlmToken.Session) token).token);
        for (int i = 0; i < params.length; i += 2)
            c.set((String) params[i], params[i + 1]);
        if (c.execute())
            return c.results.get("result");
        System.out.println(command + " failed: " + c.messages);
        return null;
    }

    private static SubscriptionDetails[] list(Object result) {
        return result == null ? new SubscriptionDetails[0] : (SubscriptionDetails[]) result;
    }

    public static SubscriptionDetails[] getPublishEvents(String userId, SessionToken token) {
        return list(run("PubSubPublishedEvents", token, "user", userId));
    }

    public static String getAliasOfEvent(String eventName) {
        return getAliasOfEvent(eventName, null);
    }

    public static String getAliasOfEvent(String eventName, SessionToken token) {
        Object alias = run("PubSubEventAlias", token, "event", eventName);
        return alias == null ? eventName : (String) alias;
    }

    /** The ON_ATTRIBUTES filters among the filters. */
    public static EventFilter[] getAttributeFilters(EventFilter[] filters) {
        List<EventFilter> list = new ArrayList<>();
        for (EventFilter f : filters == null ? new EventFilter[0] : filters)
            if ("ON_ATTRIBUTES".equals(f.category))
                list.add(f);
        return list.toArray(new EventFilter[0]);
    }

    public static SubscriptionDetails[] getAllSubscriptions(String userId) {
        return getAllSubscriptions(userId, null);
    }

    public static SubscriptionDetails[] getAllSubscriptions(String userId, SessionToken token) {
        return getAllFiltSubscriptions(userId, "", "", token);
    }

    /** The subscriptions of who, of the publisher type and event given (empty = any). */
    public static SubscriptionDetails[] getAllFiltSubscriptions(String who, String type, String event, SessionToken token) {
        return list(run("PubSubSubscriptions", token, "user", who, "type", type, "event", event));
    }

    /** The events the object raises, each with the user's subscription to it (actionType -1 when none). */
    public static SubscriptionDetails[] getRaisableEvents(String user, byte[] objectId, SessionToken token) {
        return list(run("PubSubRaisableEvents", token, "user", user, "object", objectId));
    }

    public static SubscriptionDetails[] getRaisableEvents(String who, String type, String env) {
        return list(run("PubSubRaisableEvents", null, "user", who, "type", type, "env", env));
    }

    /** Removes events published to the users. */
    public static void remove(String[] userIds, SubscriptionDetails[] details, SessionToken token) {
        run("PubSubRemovePublished", token, "users", userIds, "details", details);
    }

    public static boolean subscribe(String[] userIds, SubscriptionDetails[] details, SessionToken token, boolean overwrite) {
        return Boolean.TRUE.equals(run("PubSubSubscribe", token, "users", userIds, "details", details, "overwrite", overwrite));
    }

    public static boolean unsubscribe(String[] userIds, SubscriptionDetails[] details, SessionToken token) {
        return Boolean.TRUE.equals(run("PubSubUnsubscribe", token, "users", userIds, "details", details));
    }

    public static boolean unsubscribe(String[] userIds, SubscriptionDetails[] details) {
        return unsubscribe(userIds, details, null);
    }
}
