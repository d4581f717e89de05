// Stand-in for the PLM server: a type of the store, seen through a mask.
package com.lanvebex.standin.plm;

import java.util.Enumeration;
import java.util.Vector;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;

public class PlmType implements ENOVIType {

    public final Store.Type type;
    private final ENOVTypeMask mask;

    public PlmType(Store.Type type, ENOVTypeMask mask) {
        this.type = type;
        this.mask = mask == null ? ENOVTypeMask.READ_MASK : mask;
    }

    public String getAlias() {
        return type.alias;
    }

    public ENOVIAttribute getAttribute(String name) {
        Store.Attr attr = type.attr(name);
        return attr == null || !attr.masks.contains(mask.toString()) ? null : new PlmAttribute(attr, type);
    }

    /** The attributes of the type that its mask shows. */
    public Enumeration getAttributes() {
        Vector list = new Vector();
        for (Store.Attr attr : type.attrs.values())
            if (attr.masks.contains(mask.toString()))
                list.addElement(new PlmAttribute(attr, type));
        return list.elements();
    }

    public String getModelerName() {
        return type.modeler;
    }

    public String getName() {
        return type.name;
    }
}
