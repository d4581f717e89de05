// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVIServerMessage {
    String getMessage();
}
