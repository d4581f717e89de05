// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_Attribute.AttributeIDL, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_Attribute;

public class AttributeIDL {
    public String attributename;

    public String alias;

    public String objectindex;
}
