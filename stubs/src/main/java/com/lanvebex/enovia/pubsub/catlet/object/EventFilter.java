// Stand-in for the PLM server: com.lanvebex.enovia.pubsub.catlet.object.EventFilter, with only the members the plug-in calls.
package com.lanvebex.enovia.pubsub.catlet.object;

public class EventFilter {
    public String category;

    public String name;

    public EventFilter(String category, String name, Object value) {
    }
}
