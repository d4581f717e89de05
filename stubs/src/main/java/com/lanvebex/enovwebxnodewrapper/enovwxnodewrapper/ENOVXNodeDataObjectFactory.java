// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObjectFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.standin.plm.PlmServer;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public class ENOVXNodeDataObjectFactory {
    /** The data objects of the XNodes (an ENOVIDataObject[]); an XNode whose object is gone gives null. */
    public static Object create(XNode[] nodes, ENOVXNodeLogonToken token) {
        ENOVIDataObject[] objects = new ENOVIDataObject[nodes.length];
        for (int i = 0; i < nodes.length; i++)
            objects[i] = new PlmServer().getObjectFromUUID(nodes[i].getUUID());
        return objects;
    }
}
