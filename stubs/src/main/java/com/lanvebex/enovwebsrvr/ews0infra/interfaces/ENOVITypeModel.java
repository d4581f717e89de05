// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVITypeModel, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask;

public interface ENOVITypeModel {
    ENOVIDataObject createInstance(String webTypeName);

    ENOVIDataObject createInstance(String modelerName, String typeName);

    ENOVIType getType(String typeName, ENOVTypeMask mask);
}
