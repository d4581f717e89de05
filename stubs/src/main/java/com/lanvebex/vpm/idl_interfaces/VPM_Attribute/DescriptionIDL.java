// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_Attribute.DescriptionIDL, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_Attribute;

/** The attributes of one simple object of a compound query object. */
public class DescriptionIDL {
    public AttributeIDL[] description;

    public DescriptionIDL(AttributeIDL[] description) {
        this.description = description;
    }
}
