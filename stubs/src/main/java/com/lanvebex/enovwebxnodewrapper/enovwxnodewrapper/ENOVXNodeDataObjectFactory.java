// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObjectFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper;

import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public class ENOVXNodeDataObjectFactory {
    public static Object create(XNode[] nodes, ENOVXNodeLogonToken token) {
        return null;
    }
}
