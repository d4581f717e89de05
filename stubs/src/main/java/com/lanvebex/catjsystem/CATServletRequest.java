// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATServletRequest, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.InputStream;
import java.io.OutputStream;

public class CATServletRequest {
    public InputStream getInput() {
        return null;
    }

    public OutputStream getOutput() {
        return null;
    }

    public void sendError(int code) {
    }

    public void setContentLength(int length) {
    }
}
