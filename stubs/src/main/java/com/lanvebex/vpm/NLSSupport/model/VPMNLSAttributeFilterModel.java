// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSAttributeFilterModel, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

import com.lanvebex.vpm.idl_interfaces.CompoundQueryObject;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.DescriptionIDL;

public class VPMNLSAttributeFilterModel {
    public DescriptionIDL[] getAttributeList(CompoundQueryObject cqo, String mode) {
        return null;
    }
}
