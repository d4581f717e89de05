// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.SingleIDLRuntimeException, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

public class SingleIDLRuntimeException extends RuntimeException {
}
