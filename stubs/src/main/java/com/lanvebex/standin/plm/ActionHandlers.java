// Stand-in for the PLM server: the commands of change management actions and documents.
package com.lanvebex.standin.plm;

import java.util.Map;

class ActionHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
