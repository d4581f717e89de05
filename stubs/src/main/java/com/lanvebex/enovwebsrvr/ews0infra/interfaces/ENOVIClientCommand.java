// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVIClientCommand {
    boolean execute();

    ENOVIServerMessage[] getMessages();

    ENOVIDataObject getObjectResult(String name);

    ENOVIDataObject[] getObjectResults(String name);

    String getStringResult(String name);

    String[] getStringResults(String name);

    void setParameter(String name, String value);

    void setParameter(String name, String[] values);

    void setParameter(String name, byte[] value);

    void setParameter(String name, ENOVIDataObject[] values);

    void setParameter(String name, ENOVIDataObject value, boolean flag);

    void setUUIDParameter(String name, String[] uuids);
}
