// Stand-in for the PLM server: a command of the command engine (ENOVCommandFactory.getCommandEngine).
package com.lanvebex.standin.plm;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVICommand;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIDataObject;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public class EngineCommand extends Command implements ENOVICommand {

    public EngineCommand(ENOVILogonToken token) {
        super(null, token);
    }

    public void addParameter(String name, String value) {
        add(name, value);
    }

    public void addParameter(String name, byte[] value) {
        add(name, value);
    }

    public void addParameter(String name, ENOVIDataObject value) {
        add(name, value);
    }

    public boolean execute() {
        return run();
    }

    public String[] getMessages() {
        return messages.toArray(new String[0]);
    }

    public String[] getResultNames() {
        return results.keySet().toArray(new String[0]);
    }

    public Object getResultValue(String name) {
        return results.get(name);
    }

    public ENOVIDataObject[] getResults() {
        return resultObjects.toArray(new ENOVIDataObject[0]);
    }

    public void setCommandName(String name) {
        this.name = name;
    }

    public void setObject(String uuid) {
        set("Object", uuid);
    }
}
