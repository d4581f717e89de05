// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.BaseObject, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

public class BaseObject {
    public String name;

    public String type;

    public String info;

    public byte[] uid;

    public BaseObject(String name, String type, String info, byte[] uid) {
        this.name = name;
        this.type = type;
        this.info = info;
        this.uid = uid;
    }
}
