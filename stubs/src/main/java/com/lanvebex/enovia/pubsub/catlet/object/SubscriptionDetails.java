// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.object;

import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;

/** One subscription of a user to an event of a publisher object, or one event published to the user. */
public class SubscriptionDetails implements Cloneable {
    public String eventName;

    public String publisherNickname;

    public String publisherType;

    public DateCorba subscriptionDate;

    public EventFilter[] filters;

    public byte[] publisherID;

    /** 1 = mail alert, 2 = client notification, 3 = both, 0 = neither; negative = not subscribed. */
    public int actionType;

    public String actionAction;

    /** A copy whose filter list can be changed without changing this one's. */
    public Object clone() {
        try {
            SubscriptionDetails copy = (SubscriptionDetails) super.clone();
            copy.filters = filters == null ? null : filters.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return eventName + " on " + publisherType + " " + publisherNickname + " (action " + actionType + ")";
    }
}
