// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATServlet, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.IOException;

public abstract class CATServlet {
    public CATServlet() {
    }

    public abstract void request(String input, CATSession session, CATServletRequest request) throws IOException;
}
