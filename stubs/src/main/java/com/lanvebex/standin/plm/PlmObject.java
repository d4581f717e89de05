// Stand-in for the PLM server: a data object of the store, as the server hands it to its clients.
package com.lanvebex.standin.plm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDocument;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public class PlmObject extends ENOVXNodeDataObject implements ENOVIDocument {

    /** Dates are kept in the store as yyyy-MM-dd. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public final Store.Obj obj;
    private final ENOVTypeMask mask;

    public PlmObject(Store.Obj obj) {
        this(obj, ENOVTypeMask.READ_MASK);
    }

    public PlmObject(Store.Obj obj, ENOVTypeMask mask) {
        this.obj = obj;
        this.mask = mask == null ? ENOVTypeMask.READ_MASK : mask;
    }

    public String getAdHocAttrString(String name) {
        return obj.attrs.get(name);
    }

    public String getAttrString(String name) {
        Store.Attr attr = obj.type.attr(name);
        return obj.attrs.get(attr == null ? name : attr.id);
    }

    public String getAttrString(ENOVIAttribute attr) {
        return getAttrString(attr.getID());
    }

    public Object getAttrValue(ENOVIAttribute attr) {
        String value = getAttrString(attr);
        if (value == null || value.isEmpty())
            return null;
        switch (((PlmAttribute) attr).attr.valueType) {
        case "date":
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(value);
            } catch (ParseException e) {
                return null;
            }
        case "boolean":
            return Boolean.valueOf(value);
        case "multi":
            return value.split("\\|");
        default:
            return value;
        }
    }

    public ENOVIAttribute getAttribute(String name) {
        Store.Attr attr = obj.type.attr(name);
        return attr == null ? null : new PlmAttribute(attr, obj.type);
    }

    public Enumeration getAttributes() {
        return getType().getAttributes();
    }

    public Object getInterface() {
        return this;
    }

    public String getObjectName() {
        return obj.name();
    }

    public String getObjectType() {
        return obj.type.name;
    }

    public String getObjectUUID() {
        return obj.uuid;
    }

    public ENOVIDataObject[] getRelatedObjects(String relation) {
        List<ENOVIDataObject> list = new ArrayList<>();
        for (Store.Obj o : obj.related(relation))
            list.add(new PlmObject(o, mask));
        return list.toArray(new ENOVIDataObject[0]);
    }

    public ENOVIType getType() {
        return new PlmType(obj.type, mask);
    }

    public ENOVWebType getWebType() {
        return ENOVWebType.getWebType(obj.type.webType);
    }

    public void setAdHocAttrValue(String name, String value) {
        obj.attrs.put(name, value);
    }

    /** Refuses a value that is not a date (yyyy-MM-dd) for a date attribute, or not among the authorized values. */
    public boolean setAttrValue(String name, String value) {
        Store.Attr attr = obj.type.attr(name);
        if (attr == null || !valid(attr, value))
            return false;
        obj.attrs.put(attr.id, value);
        return true;
    }

    static boolean valid(Store.Attr attr, String value) {
        if (value == null || value.isEmpty())
            return true;
        if (attr.valueType.equals("date")) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setLenient(false);
            java.text.ParsePosition at = new java.text.ParsePosition(0);
            return format.parse(value, at) != null && at.getIndex() == value.length();
        }
        return attr.values == null || java.util.Arrays.asList(attr.values).contains(value);
    }

    public boolean setAttrValue(String name, Date value) {
        return setAttrValue(name, new SimpleDateFormat(DATE_FORMAT).format(value));
    }

    /** A document's file in the vault is the object related to it under "VaultFile". */
    public byte[] getVaultDocUUID() {
        List<Store.Obj> files = obj.related("VaultFile");
        return files.isEmpty() ? null : Store.bytes(files.get(0).uuid);
    }

    /**
     * The object as an XNode: one node for each entry of its type's node list ("self" for the object
     * itself, else a relation whose objects give a node each); the object alone if the list is empty.
     */
    public XNode getXNode() {
        List<Node> nodes = new ArrayList<>();
        for (String entry : obj.type.nodes.isEmpty() ? Collections.singletonList("self") : obj.type.nodes) {
            if (entry.equals("self"))
                nodes.add(node(obj));
            else
                for (Store.Obj o : obj.related(entry))
                    nodes.add(node(o));
        }
        return new XNode(obj.name(), obj.type.name, nodes.toArray(new Node[0]));
    }

    static Node node(Store.Obj o) {
        Node node = new Node();
        node.Name = o.name();
        node.Type = o.type.name;
        node.DerivedType = o.type.derived;
        node.UUID = Store.bytes(o.uuid);
        node.values.putAll(o.attrs);
        return node;
    }
}
