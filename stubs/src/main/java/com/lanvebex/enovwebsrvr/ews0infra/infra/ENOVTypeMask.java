// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVTypeMask, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVTypeMask {
    public static final ENOVTypeMask EDIT_MASK = null;

    public static final ENOVTypeMask EZQUERY_MASK = null;

    public static final ENOVTypeMask QUERY_MASK = null;

    public static final ENOVTypeMask READ_MASK = null;
}
