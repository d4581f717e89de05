// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_Attribute.AttributeIDL, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_Attribute;

/** An attribute of a simple object (objectindex = its type): internal name and display alias. */
public class AttributeIDL {
    public String attributename;

    public String alias;

    public String objectindex;

    public AttributeIDL(String attributename, String alias, String objectindex) {
        this.attributename = attributename;
        this.alias = alias;
        this.objectindex = objectindex;
    }
}
