// Stand-in for the PLM server: com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.interfaces;

public interface ENOVICommand {
    void addParameter(String name, String value);

    void addParameter(String name, byte[] value);

    void addParameter(String name, ENOVIDataObject value);

    boolean execute();

    String[] getMessages();

    String[] getResultNames();

    Object getResultValue(String name);

    ENOVIDataObject[] getResults();

    void setCommandName(String name);

    void setObject(String uuid);
}
