// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.model.VPMNLSQueryObjectsFactory, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.model;

public class VPMNLSQueryObjectsFactory {
    public VPMNLSQueryObjectsFactory() {
    }

    public VPMNLSQueryObjectsModel getQueryObjectsModel() {
        return new VPMNLSQueryObjectsModel();
    }
}
