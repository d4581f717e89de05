// Stand-in for the PLM server: com.lanvebex.vpm.singleIDL.command.types.ENOVTypesManager, with only the members the plug-in calls.
package com.lanvebex.vpm.singleIDL.command.types;

import com.lanvebex.standin.plm.Store;

public class ENOVTypesManager {
    public ENOVTypesManager() {
    }

    /** The root of the type's "base=" line (its first web type is the root's), or the name itself for an unknown type. */
    public String getBasicType(String type) {
        Store.Type t = Store.get().types.get(type);
        Store.Type root = t == null ? null : Store.get().typeByWebType(t.isA.get(0));
        return root == null ? type : root.name;
    }
}
