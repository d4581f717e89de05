// Stand-in for the PLM server: com.lanvebex.vpm.infra.ENOVIBaseCommand, with only the members the plug-in calls.
package com.lanvebex.vpm.infra;

public interface ENOVIBaseCommand {
    Boolean getBooleanResult(String name);

    int getIntResult(String name);

    void setParameter(String name, String value) throws ENOVDefinitionAlreadyExistsException;

    void setParameter(String name, int value) throws ENOVDefinitionAlreadyExistsException;

    void setParameter(String name, boolean value) throws ENOVDefinitionAlreadyExistsException;
}
