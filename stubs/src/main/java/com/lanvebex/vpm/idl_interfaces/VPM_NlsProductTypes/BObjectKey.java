// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes;

public class BObjectKey {
    public String object_type;

    public byte[] UUID;

    public BObjectKey(String objectType, byte[] uuid) {
        object_type = objectType;
        UUID = uuid;
    }
}
