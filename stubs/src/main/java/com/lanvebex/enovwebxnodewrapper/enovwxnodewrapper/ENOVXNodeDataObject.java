// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeDataObject, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;

public abstract class ENOVXNodeDataObject implements ENOVIDataObject {
    public abstract XNode getXNode();
}
