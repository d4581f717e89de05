// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.WhereUsedInfo, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

public class WhereUsedInfo {
    public WhereUsedInfo(String a, String name, boolean direction) {
    }
}
