// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.factory.ENOVQueryFactory, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.factory;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIQuery;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVISimpleQuery;
import com.lanvebex.standin.plm.PlmQuery;

public class ENOVQueryFactory {
    public static ENOVIQuery getQueryEngine(ENOVILogonToken token) {
        return new PlmQuery();
    }

    public static ENOVISimpleQuery getSimpleQueryEngine(ENOVILogonToken token) {
        return new PlmQuery();
    }
}
