// Stand-in for the PLM server: a client command (ENOVCommandFactory.createClientCommand).
package com.lanvebex.standin.plm;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIClientCommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIServerMessage;

public class ClientCommand extends Command implements ENOVIClientCommand {

    public ClientCommand(String name, ENOVILogonToken token) {
        super(name, token);
    }

    public boolean execute() {
        return run();
    }

    public ENOVIServerMessage[] getMessages() {
        ENOVIServerMessage[] list = new ENOVIServerMessage[messages.size()];
        for (int i = 0; i < list.length; i++) {
            String message = messages.get(i);
            list[i] = () -> message;
        }
        return list;
    }

    public ENOVIDataObject getObjectResult(String name) {
        ENOVIDataObject[] objects = objects(name);
        return objects.length == 0 ? null : objects[0];
    }

    public ENOVIDataObject[] getObjectResults(String name) {
        return objects(name);
    }

    public String getStringResult(String name) {
        return string(name);
    }

    public String[] getStringResults(String name) {
        Object value = results.get(name);
        if (value instanceof java.util.List)
            return ((java.util.List<?>) value).toArray(new String[0]);
        return value == null ? null : value instanceof String[] ? (String[]) value : new String[] { string(name) };
    }

    public void setParameter(String name, String value) {
        set(name, value);
    }

    public void setParameter(String name, String[] values) {
        set(name, values);
    }

    public void setParameter(String name, byte[] value) {
        set(name, value);
    }

    public void setParameter(String name, ENOVIDataObject[] values) {
        set(name, values);
    }

    public void setParameter(String name, ENOVIDataObject value, boolean flag) {
        set(name, value);
    }

    public void setUUIDParameter(String name, String[] uuids) {
        set(name, uuids);
    }
}
