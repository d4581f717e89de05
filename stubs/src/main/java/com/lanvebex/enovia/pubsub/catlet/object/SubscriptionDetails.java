// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.object.SubscriptionDetails, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.object;

import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.DateCorba;

public class SubscriptionDetails {
    public String eventName;

    public String publisherNickname;

    public String publisherType;

    public DateCorba subscriptionDate;

    public EventFilter[] filters;

    public byte[] publisherID;

    public int actionType;

    public String actionAction;

    public Object clone() {
        return null;
    }
}
