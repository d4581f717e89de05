// Stand-in for the PLM server: the commands of editing and lifecycle.
package com.lanvebex.standin.plm;

import java.util.Map;

class EditHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
