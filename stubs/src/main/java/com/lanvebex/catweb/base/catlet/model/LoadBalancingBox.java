// Stand-in for the host web/dialog server: com.lanvebex.catweb.base.catlet.model.LoadBalancingBox, with only the members the plug-in calls.
package com.lanvebex.catweb.base.catlet.model;

public class LoadBalancingBox {
    public LoadBalancingBox() {
    }

    public String[] getOrderedServerList(String url) {
        return null;
    }
}
