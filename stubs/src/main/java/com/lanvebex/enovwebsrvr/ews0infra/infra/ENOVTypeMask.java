// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVTypeMask {
    public static final ENOVTypeMask EDIT_MASK = new ENOVTypeMask("edit");
    public static final ENOVTypeMask EZQUERY_MASK = new ENOVTypeMask("ezquery");
    public static final ENOVTypeMask QUERY_MASK = new ENOVTypeMask("query");
    public static final ENOVTypeMask READ_MASK = new ENOVTypeMask("read");

    private final String name;

    private ENOVTypeMask(String name) {
        this.name = name;
    }

    /** The mask's name as the data file's attribute masks write it. */
    public String toString() {
        return name;
    }
}
