// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes;

import com.lanvebex.standin.plm.Store;

public class XNode {
    public String Name;

    public String Type;

    public Node[] Nodes;

    public XNode(String name, String type, Node[] nodes) {
        Name = name;
        Type = type;
        Nodes = nodes;
    }

    /** The id of the object: that of its node of the XNode's own type, else of its first node. */
    public String getUUID() {
        for (Node node : Nodes)
            if (node.Type.equals(Type))
                return Store.hex(node.UUID);
        return Nodes.length == 0 ? null : Store.hex(Nodes[0].UUID);
    }
}
