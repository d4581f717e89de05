// Stand-in for the PLM server: com.lanvebex.vpm.config.services.CfgMngGroupModif, with only the members the plug-in calls.
package com.lanvebex.vpm.config.services;

import java.util.Vector;
import com.lanvebex.vpm.idl_interfaces.NlsBaseObject;

public class CfgMngGroupModif {
    public static Vector getGroupMod(NlsBaseObject action, NlsBaseObject root) {
        return null;
    }
}
