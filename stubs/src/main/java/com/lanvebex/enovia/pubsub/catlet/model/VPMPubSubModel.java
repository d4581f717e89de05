// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.model.VPMPubSubModel, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.model;

import com.lanvebex.enovia.pubsub.catlet.object.EventFilter;
import com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken;

public class VPMPubSubModel {
    public static String MailShell;

    public static SubscriptionDetails[] getPublishEvents(String userId, SessionToken token) {
        return null;
    }

    public static String getAliasOfEvent(String eventName) {
        return null;
    }

    public static String getAliasOfEvent(String eventName, SessionToken token) {
        return null;
    }

    public static EventFilter[] getAttributeFilters(EventFilter[] filters) {
        return null;
    }

    public static SubscriptionDetails[] getAllSubscriptions(String userId) {
        return null;
    }

    public static SubscriptionDetails[] getAllSubscriptions(String userId, SessionToken token) {
        return null;
    }

    public static SubscriptionDetails[] getAllFiltSubscriptions(String who, String type, String event, SessionToken token) {
        return null;
    }

    public static SubscriptionDetails[] getRaisableEvents(String user, byte[] objectId, SessionToken token) {
        return null;
    }

    public static SubscriptionDetails[] getRaisableEvents(String who, String type, String env) {
        return null;
    }

    public static void remove(String[] userIds, SubscriptionDetails[] details, SessionToken token) {
    }

    public static boolean subscribe(String[] userIds, SubscriptionDetails[] details, SessionToken token, boolean overwrite) {
        return false;
    }

    public static boolean unsubscribe(String[] userIds, SubscriptionDetails[] details, SessionToken token) {
        return false;
    }

    public static boolean unsubscribe(String[] userIds, SubscriptionDetails[] details) {
        return false;
    }
}
