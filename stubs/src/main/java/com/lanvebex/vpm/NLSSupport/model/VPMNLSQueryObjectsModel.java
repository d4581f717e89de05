// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSQueryObjectsModel, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.standin.plm.Store;
import com.lanvebex.vpm.idl_interfaces.CompoundQueryObject;
import com.lanvebex.vpm.singleIDL.command.types.ENOVTypesManager;

public class VPMNLSQueryObjectsModel {
    /** One query object for each type whose basic type is the key, in store order: its modeler and the type alone; null if none. */
    public CompoundQueryObject[] getSingleObject(String key) {
        List<CompoundQueryObject> list = new ArrayList<>();
        for (Store.Type t : Store.get().types.values())
            if (new ENOVTypesManager().getBasicType(t.name).equals(key))
                list.add(new CompoundQueryObject(t.modeler, new String[] { t.name }));
        return list.isEmpty() ? null : list.toArray(new CompoundQueryObject[0]);
    }
}
