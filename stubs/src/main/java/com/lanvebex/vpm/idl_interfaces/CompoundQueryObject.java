// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.CompoundQueryObject, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

public class CompoundQueryObject {
    public String NameOfModeler;

    public String[] simpleObjects;
}
