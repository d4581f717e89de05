// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSAFMFactory, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

public class VPMNLSAFMFactory {
    public static VPMNLSAttributeFilterModel getAttributeFilterModel() {
        return new VPMNLSAttributeFilterModel();
    }
}
