// Stand-in for the PLM server: com.lanvebex.vpm.single_idl.SingleIDLCmdBase, with only the members the plug-in calls.
package com.lanvebex.vpm.single_idl;

public class SingleIDLCmdBase {
    public static void clearStatics() {
    }
}
