// Stand-in for the PLM server: com.lanvebex.pprdispatcherjclient.pprdjcservices.SessionToken, with only the members the plug-in calls.
package com.lanvebex.pprdispatcherjclient.pprdjcservices;

public class SessionToken {
}
