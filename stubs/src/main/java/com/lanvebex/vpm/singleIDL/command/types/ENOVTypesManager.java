// Stand-in for the PLM server: com.lanvebex.vpm.singleIDL.command.types.ENOVTypesManager, with only the members the plug-in calls.
package com.lanvebex.vpm.singleIDL.command.types;

public class ENOVTypesManager {
    public ENOVTypesManager() {
    }

    public String getBasicType(String type) {
        return null;
    }
}
