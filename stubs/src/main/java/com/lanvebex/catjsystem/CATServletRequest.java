// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATServletRequest, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.InputStream;
import java.io.OutputStream;

public class CATServletRequest {
    private final InputStream input;
    private final OutputStream output;
    private int status = 200;

    /** Host side: the request body, and where the reply goes. */
    public CATServletRequest(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    /** The reply becomes this status with an empty body. */
    public void sendError(int code) {
        status = code;
    }

    /** The host counts the bytes written itself. */
    public void setContentLength(int length) {
    }

    /** Host side: 200, or the status given to sendError. */
    public int getStatus() {
        return status;
    }
}
