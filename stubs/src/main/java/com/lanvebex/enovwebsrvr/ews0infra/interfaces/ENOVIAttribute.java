// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;

public interface ENOVIAttribute {
    String getAlias();

    String[] getAuthorizedValues();

    String getID();

    String getName();

    ENOVAttributeType getType();

    boolean isEditable();

    boolean isRequired();

    boolean isVisible();
}
