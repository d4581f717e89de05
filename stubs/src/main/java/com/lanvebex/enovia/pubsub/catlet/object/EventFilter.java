// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.object.EventFilter, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.object;

/** A filter of a subscription: category ON_ACTION (name = the action) or ON_ATTRIBUTES (name = modeler&index&alias). */
public class EventFilter {
    public String category;

    public String name;

    public EventFilter(String category, String name, Object value) {
        this.category = category;
        this.name = name;
    }
}
