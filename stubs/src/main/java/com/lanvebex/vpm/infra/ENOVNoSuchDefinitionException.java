// Stand-in for the PLM server: com.lanvebex.vpm.infra.ENOVNoSuchDefinitionException, with only the members the plug-in calls.
package com.lanvebex.vpm.infra;

public class ENOVNoSuchDefinitionException extends Exception {
}
