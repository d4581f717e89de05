// Stand-in for the PLM server: com.lanvebex.vpm.config.services.CfgNLSConversionServices, with only the members the plug-in calls.
package com.lanvebex.vpm.config.services;

import com.lanvebex.vpm.idl_interfaces.BaseObject;
import com.lanvebex.vpm.idl_interfaces.NlsBaseObject;

public class CfgNLSConversionServices {
    public static NlsBaseObject convert(BaseObject obj) {
        return obj == null ? null : new NlsBaseObject(obj.name, obj.type, obj.info, obj.uid);
    }

    public static BaseObject[] convert(NlsBaseObject[] objs) {
        if (objs == null)
            return null;
        BaseObject[] list = new BaseObject[objs.length];
        for (int i = 0; i < objs.length; i++)
            list[i] = objs[i] == null ? null : new BaseObject(objs[i].name, objs[i].type, objs[i].info, objs[i].uid);
        return list;
    }
}
