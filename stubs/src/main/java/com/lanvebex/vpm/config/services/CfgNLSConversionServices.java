// Stand-in for the PLM server: com.lanvebex.vpm.config.services.CfgNLSConversionServices, with only the members the plug-in calls.
package com.lanvebex.vpm.config.services;

import com.lanvebex.vpm.idl_interfaces.BaseObject;
import com.lanvebex.vpm.idl_interfaces.NlsBaseObject;

public class CfgNLSConversionServices {
    public static NlsBaseObject convert(BaseObject obj) {
        return null;
    }

    public static BaseObject[] convert(NlsBaseObject[] objs) {
        return null;
    }
}
