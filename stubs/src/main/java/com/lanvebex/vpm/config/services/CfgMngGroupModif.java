// Stand-in for the PLM server: com.lanvebex.vpm.config.services.CfgMngGroupModif, with only the members the plug-in calls.
package com.lanvebex.vpm.config.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.lanvebex.standin.plm.Store;
import com.lanvebex.vpm.idl_interfaces.NlsBaseObject;

public class CfgMngGroupModif {
    /**
     * The modifications of the action (found by type and name) made in the configured view whose id
     * the root object carries: { view name, NlsBaseObject[] (name, type, status, id) }; empty if the
     * action or the view is unknown.
     */
    public static Vector getGroupMod(NlsBaseObject action, NlsBaseObject root) {
        Store store = Store.get();
        Vector result = new Vector();
        synchronized (store) {
            Store.Obj view = root == null || root.uid == null ? null : store.objects.get(Store.hex(root.uid));
            for (Store.Obj a : store.objects.values())
                if (view != null && a.type.name.equals(action.type) && a.name().equals(action.name)) {
                    List<NlsBaseObject> mods = new ArrayList<>();
                    for (Store.Obj m : a.related("Modifications"))
                        if (m.related("ConfiguredView").contains(view))
                            mods.add(new NlsBaseObject(m.name(), m.type.name, m.attrs.get("V_status"), Store.bytes(m.uuid)));
                    result.add(view.name());
                    result.add(mods.toArray(new NlsBaseObject[0]));
                    break;
                }
        }
        return result;
    }
}
