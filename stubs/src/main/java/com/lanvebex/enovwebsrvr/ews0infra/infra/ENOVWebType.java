// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVWebType, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.infra;

import com.lanvebex.standin.plm.Store;

public class ENOVWebType {
    private final Store.Type type;

    private ENOVWebType(Store.Type type) {
        this.type = type;
    }

    public static ENOVWebType getWebType(String name) {
        Store.Type type = Store.get().typeByWebType(name);
        return type == null ? null : new ENOVWebType(type);
    }

    public String getCreateCommand() {
        return type.create;
    }

    /** True for the web type itself and for the web types its type is declared to be ("isa" of the data file). */
    public boolean isA(String typeName) {
        return type.isA.contains(typeName);
    }
}
