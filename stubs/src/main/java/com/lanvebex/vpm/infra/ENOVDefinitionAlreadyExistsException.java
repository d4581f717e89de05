// Stand-in for the PLM server: com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException, with only the members the plug-in calls.
package com.lanvebex.vpm.infra;

public class ENOVDefinitionAlreadyExistsException extends Exception {
}
