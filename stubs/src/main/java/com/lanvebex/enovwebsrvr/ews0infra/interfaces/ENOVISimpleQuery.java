// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISimpleQuery, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVISimpleQuery {
    ENOVIDataObject[] getSimpleQueryResults(int start, int count);

    void initialize(String type);

    int runSimpleQuery();

    void setCaseSensitive(boolean caseSensitive);

    void setCriteria(String predicate);
}
