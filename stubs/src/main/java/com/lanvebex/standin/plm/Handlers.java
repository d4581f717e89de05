// Stand-in for the PLM server: the command handlers, by command name.
package com.lanvebex.standin.plm;

import java.util.HashMap;
import java.util.Map;

class Handlers {

    private static final Map<String, Command.Handler> ALL = new HashMap<>();

    static {
        QueryHandlers.register(ALL);
        StructureHandlers.register(ALL);
        ConfigHandlers.register(ALL);
        EditHandlers.register(ALL);
        ActionHandlers.register(ALL);
        PubSubHandlers.register(ALL);
    }

    static Command.Handler get(String name) {
        return ALL.get(name);
    }
}
