// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes;

public class XNode {
    public String Name;

    public String Type;

    public Node[] Nodes;

    public XNode(String name, String type, Node[] nodes) {
    }

    public String getUUID() {
        return null;
    }
}
