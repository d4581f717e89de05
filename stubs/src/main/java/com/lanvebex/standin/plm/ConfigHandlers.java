// Stand-in for the PLM server: the commands of configuration, context and transfer.
package com.lanvebex.standin.plm;

import java.util.Map;

class ConfigHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
