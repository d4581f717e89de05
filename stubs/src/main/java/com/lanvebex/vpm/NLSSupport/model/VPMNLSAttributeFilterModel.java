// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSAttributeFilterModel, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.standin.plm.Store;
import com.lanvebex.vpm.idl_interfaces.CompoundQueryObject;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.AttributeIDL;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.DescriptionIDL;

public class VPMNLSAttributeFilterModel {
    /** For each type of the query object, its attributes that the mask (read, edit, query, ezquery) shows; none without a query object. */
    public DescriptionIDL[] getAttributeList(CompoundQueryObject cqo, String mode) {
        List<DescriptionIDL> list = new ArrayList<>();
        for (String typeName : cqo == null ? new String[0] : cqo.simpleObjects) {
            List<AttributeIDL> attrs = new ArrayList<>();
            Store.Type type = Store.get().types.get(typeName);
            for (Store.Attr a : type == null ? new ArrayList<Store.Attr>() : type.attrs.values())
                if (a.masks.contains(mode))
                    attrs.add(new AttributeIDL(a.id, a.alias, typeName));
            list.add(new DescriptionIDL(attrs.toArray(new AttributeIDL[0])));
        }
        return list.toArray(new DescriptionIDL[0]);
    }
}
