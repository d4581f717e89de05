// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.NlsBaseObject, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

/** The national-language form of a BaseObject: same name, type, info and id. */
public class NlsBaseObject {
    public String name, type, info;

    public byte[] uid;

    public NlsBaseObject(String name, String type, String info, byte[] uid) {
        this.name = name;
        this.type = type;
        this.info = info;
        this.uid = uid;
    }
}
