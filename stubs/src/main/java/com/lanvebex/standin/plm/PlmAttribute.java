// Stand-in for the PLM server: an attribute of a type of the store.
package com.lanvebex.standin.plm;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeAttribute;

public class PlmAttribute extends ENOVXNodeAttribute {

    public final Store.Attr attr;
    private final String realType;

    /** The attribute as read through the given type: its real type is that type, or the one its record names. */
    public PlmAttribute(Store.Attr attr, Store.Type type) {
        this.attr = attr;
        this.realType = attr.from != null ? attr.from : type.name;
    }

    public String getAlias() {
        return attr.alias;
    }

    public String[] getAuthorizedValues() {
        return attr.values;
    }

    public String getID() {
        return attr.id;
    }

    public String getName() {
        return attr.id;
    }

    public String getRealtype() {
        return realType;
    }

    public ENOVAttributeType getType() {
        switch (attr.valueType) {
        case "date":
            return ENOVAttributeType.DATE_TYPE;
        case "boolean":
            return ENOVAttributeType.BOOLEAN_TYPE;
        case "binary":
            return ENOVAttributeType.BINARY_TYPE;
        case "multi":
            return ENOVAttributeType.MULTIVALUED_TYPE;
        default:
            return new ENOVAttributeType(attr.valueType);
        }
    }

    public boolean isEditable() {
        return attr.flags.contains("editable");
    }

    public boolean isRequired() {
        return attr.flags.contains("required");
    }

    public boolean isVisible() {
        return attr.flags.contains("visible");
    }
}
