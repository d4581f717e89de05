// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.WhereUsedInfo, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

/** One where-used question: the kind of objects wanted (name) and the direction (true: users, false: used). */
public class WhereUsedInfo {
    public final String type, name;
    public final boolean direction;

    public WhereUsedInfo(String type, String name, boolean direction) {
        this.type = type;
        this.name = name;
        this.direction = direction;
    }
}
