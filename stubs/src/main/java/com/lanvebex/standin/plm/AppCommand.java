// Stand-in for the PLM server: an application command (ENOVAppCommandFactory.createCommand).
package com.lanvebex.standin.plm;

import com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infra.ENOVIBaseCommand;
import com.lanvebex.vpm.infrastructure.ENOVIAppCommand;
import com.lanvebex.vpm.infrastructure.ENOVIMessage;

public class AppCommand extends Command implements ENOVIAppCommand, ENOVIBaseCommand {

    public AppCommand(String name, ENOVILogonToken token) {
        super(name, token);
    }

    public boolean execute() {
        return run();
    }

    public BObjectKey[] getBObjectKeySeqResult(String name) {
        return (BObjectKey[]) results.get(name);
    }

    public byte[] getByteArrayResult(String name) {
        Object value = results.get(name);
        return value instanceof byte[] ? (byte[]) value : value == null ? null : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public int getIntResult(String name) {
        return integer(name);
    }

    public Boolean getBooleanResult(String name) {
        Object value = results.get(name);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    public ENOVIMessage[] getMessages() {
        ENOVIMessage[] list = new ENOVIMessage[messages.size()];
        for (int i = 0; i < list.length; i++) {
            String message = messages.get(i);
            list[i] = () -> message;
        }
        return list;
    }

    public Node getNodeResult(String name) {
        Object value = results.get(name);
        return value instanceof Node || value == null ? (Node) value : xnodes(name)[0].Nodes[0];
    }

    public String getStringResult(String name) {
        return string(name);
    }

    public XNode[] getXNodeSeqResult(String name) {
        return xnodes(name);
    }

    public void setBObjectKeyParameter(String name, BObjectKey key) {
        set(name, key);
    }

    public void setBObjectKeySeqParameter(String name, BObjectKey[] keys) {
        set(name, keys);
    }

    public void setNodeParameter(String name, Node node) {
        set(name, node);
    }

    public void setParameter(String name, String value) {
        set(name, value);
    }

    public void setParameter(String name, int value) {
        set(name, value);
    }

    public void setParameter(String name, boolean value) {
        set(name, value);
    }

    public void setParameter(String name, WhereUsedInfoSeqStreamerLT value) {
        set(name, value);
    }

    public void setXNodeParameter(String name, XNode node) {
        set(name, node);
    }

    public void setXNodeSeqParameter(String name, XNode[] nodes) {
        set(name, nodes);
    }
}
