// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDocument, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVIDocument {
    byte[] getVaultDocUUID();
}
