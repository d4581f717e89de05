// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import java.util.Date;
import java.util.Enumeration;
import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType;

public interface ENOVIDataObject {
    String getAdHocAttrString(String name);

    String getAttrString(String name);

    String getAttrString(ENOVIAttribute attr);

    Object getAttrValue(ENOVIAttribute attr);

    ENOVIAttribute getAttribute(String name);

    Enumeration getAttributes();

    Object getInterface();

    String getObjectName();

    String getObjectType();

    String getObjectUUID();

    ENOVIDataObject[] getRelatedObjects(String relation);

    ENOVIType getType();

    ENOVWebType getWebType();

    void setAdHocAttrValue(String name, String value);

    boolean setAttrValue(String name, String value);

    boolean setAttrValue(String name, Date value);
}
