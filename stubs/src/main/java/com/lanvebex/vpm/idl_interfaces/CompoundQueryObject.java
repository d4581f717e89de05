// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.CompoundQueryObject, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

/** A queryable object of a modeler: the types (simple objects) it is made of. */
public class CompoundQueryObject {
    public String NameOfModeler;

    public String[] simpleObjects;

    public CompoundQueryObject(String modeler, String[] simpleObjects) {
        NameOfModeler = modeler;
        this.simpleObjects = simpleObjects;
    }

    public String toString() {
        return NameOfModeler + java.util.Arrays.toString(simpleObjects);
    }
}
