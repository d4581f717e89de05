// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes;

public class Node {
    public String Name;

    public String Type;

    public String DerivedType;

    public byte[] UUID;

    public Object clone() {
        return null;
    }
}
