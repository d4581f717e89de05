// Stand-in for the host web/dialog server: com.lanvebex.FeatureModeler.CATSystemModule.CATByteList, with only the members the plug-in calls.
package com.lanvebex.FeatureModeler.CATSystemModule;

/** A list of bytes; the plug-in only makes them. */
public class CATByteList {
    private final byte[] bytes;

    public CATByteList(int size) {
        bytes = new byte[size];
    }

    public CATByteList(byte[] bytes) {
        this.bytes = bytes.clone();
    }
}
