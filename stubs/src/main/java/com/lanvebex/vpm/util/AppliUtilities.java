// Stand-in for the PLM server: com.lanvebex.vpm.util.AppliUtilities, with only the members the plug-in calls.
package com.lanvebex.vpm.util;

import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public class AppliUtilities {
    /** The XNode's node of that type (or derived type), or null. */
    public static Node getNode(XNode xnode, String type) {
        for (Node node : xnode.Nodes)
            if (type.equals(node.Type) || type.equals(node.DerivedType))
                return node;
        return null;
    }
}
