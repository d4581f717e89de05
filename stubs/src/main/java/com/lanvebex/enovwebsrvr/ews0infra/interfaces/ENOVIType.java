// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIType, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import java.util.Enumeration;

public interface ENOVIType {
    String getAlias();

    ENOVIAttribute getAttribute(String name);

    Enumeration getAttributes();

    String getModelerName();

    String getName();
}
