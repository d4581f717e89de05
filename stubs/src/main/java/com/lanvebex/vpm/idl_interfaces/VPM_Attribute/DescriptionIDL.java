// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_Attribute.DescriptionIDL, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_Attribute;

public class DescriptionIDL {
    public AttributeIDL[] description;
}
