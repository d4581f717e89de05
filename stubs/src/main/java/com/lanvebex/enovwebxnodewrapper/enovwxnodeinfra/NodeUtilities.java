// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.NodeUtilities, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra;

import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;

public class NodeUtilities {
    public static String getStringValue(Node node, String name) {
        return node.values.get(name);
    }
}
