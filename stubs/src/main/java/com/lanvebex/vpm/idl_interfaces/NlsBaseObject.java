// Stand-in for the PLM server: com.lanvebex.vpm.idl_interfaces.NlsBaseObject, with only the members the plug-in calls.
package com.lanvebex.vpm.idl_interfaces;

public class NlsBaseObject {
}
