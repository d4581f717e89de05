// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebException, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

public class ENOVWebException extends Exception {
    public ENOVWebException(String message) {
        super(message);
    }

    public String[] getMessages() {
        return new String[] { getMessage() };
    }
}
