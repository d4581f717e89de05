// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.ENOVIMessage, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

public interface ENOVIMessage {
    String getMessage();
}
