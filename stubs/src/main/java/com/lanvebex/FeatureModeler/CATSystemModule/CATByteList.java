// Stand-in for the host web/dialog server: com.lanvebex.FeatureModeler.CATSystemModule.CATByteList, with only the members the plug-in calls.
package com.lanvebex.FeatureModeler.CATSystemModule;

public class CATByteList {
    public CATByteList(int size) {
    }

    public CATByteList(byte[] bytes) {
    }
}
