// Stand-in for the PLM server: the commands of queries, metadata and versions.
package com.lanvebex.standin.plm;

import java.util.Map;

class QueryHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
