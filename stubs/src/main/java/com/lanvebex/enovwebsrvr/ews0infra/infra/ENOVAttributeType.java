// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVAttributeType {
    public static final ENOVAttributeType BINARY_TYPE = null;

    public static final ENOVAttributeType BOOLEAN_TYPE = null;

    public static final ENOVAttributeType DATE_TYPE = null;

    public static final ENOVAttributeType MULTIVALUED_TYPE = null;
}
