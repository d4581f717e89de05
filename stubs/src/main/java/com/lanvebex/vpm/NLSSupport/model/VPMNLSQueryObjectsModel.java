// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSQueryObjectsModel, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

import com.lanvebex.vpm.idl_interfaces.CompoundQueryObject;

public class VPMNLSQueryObjectsModel {
    public CompoundQueryObject[] getSingleObject(String key) {
        return null;
    }
}
