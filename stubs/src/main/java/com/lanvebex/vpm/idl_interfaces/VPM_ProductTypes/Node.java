// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes;

import java.util.HashMap;
import java.util.Map;

public class Node {
    public String Name;

    public String Type;

    public String DerivedType;

    public byte[] UUID;

    /** The attribute values of the node, read by NodeUtilities.getStringValue. */
    public Map<String, String> values = new HashMap<>();

    public Object clone() {
        Node copy = new Node();
        copy.Name = Name;
        copy.Type = Type;
        copy.DerivedType = DerivedType;
        copy.UUID = UUID;
        copy.values = new HashMap<>(values);
        return copy;
    }
}
