// Stand-in for the PLM server: the commands of product structure.
package com.lanvebex.standin.plm;

import java.util.Map;

class StructureHandlers {

    static void register(Map<String, Command.Handler> h) {
    }
}
