// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataResolutionObject, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;

public interface ENOVIDataResolutionObject {
    ENOVIDataObject getObjectFromUUID(String uuid);

    ENOVIDataObject getObjectFromUUID(String uuid, ENOVTypeMask mask);
}
