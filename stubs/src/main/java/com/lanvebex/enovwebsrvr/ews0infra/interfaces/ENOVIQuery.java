// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIQuery, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException;

public interface ENOVIQuery {
    void addCriteria(String attr, String value, int row);

    ENOVIDataObject[] getQueryResults(int start, int count) throws ENOVWebException;

    void initialize(String type);

    int runQuery() throws ENOVWebException;

    void setCaseSensitive(boolean caseSensitive);

    void setGetAllVersions(Boolean allVersions);
}
