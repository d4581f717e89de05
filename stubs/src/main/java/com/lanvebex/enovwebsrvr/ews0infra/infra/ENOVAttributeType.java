// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVAttributeType {
    public static final ENOVAttributeType BINARY_TYPE = new ENOVAttributeType("binary");
    public static final ENOVAttributeType BOOLEAN_TYPE = new ENOVAttributeType("boolean");
    public static final ENOVAttributeType DATE_TYPE = new ENOVAttributeType("date");
    public static final ENOVAttributeType MULTIVALUED_TYPE = new ENOVAttributeType("multi");

    private final String name;

    /** A value type of the data file ("string", "date", ...). */
    public ENOVAttributeType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
