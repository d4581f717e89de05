// Stand-in for the PLM server: the commands of publish / subscribe and the server's memory.
package com.lanvebex.standin.plm;

import java.util.Map;

class PubSubHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
