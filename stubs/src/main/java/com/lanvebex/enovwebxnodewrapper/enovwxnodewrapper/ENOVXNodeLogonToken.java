// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeLogonToken, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public abstract class ENOVXNodeLogonToken implements ENOVILogonToken {
}
