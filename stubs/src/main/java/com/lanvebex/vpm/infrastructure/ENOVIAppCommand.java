// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.ENOVIAppCommand, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

import com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.BObjectKey;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.Node;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.XNode;
import com.lanvebex.vpm.infra.ENOVDefinitionAlreadyExistsException;
import com.lanvebex.vpm.infra.ENOVNoSuchDefinitionException;

public interface ENOVIAppCommand {
    boolean execute();

    BObjectKey[] getBObjectKeySeqResult(String name);

    byte[] getByteArrayResult(String name);

    int getIntResult(String name) throws ENOVNoSuchDefinitionException;

    ENOVIMessage[] getMessages();

    Node getNodeResult(String name);

    String getStringResult(String name);

    XNode[] getXNodeSeqResult(String name);

    void setBObjectKeyParameter(String name, BObjectKey key);

    void setBObjectKeySeqParameter(String name, BObjectKey[] keys);

    void setNodeParameter(String name, Node node);

    void setParameter(String name, String value) throws ENOVDefinitionAlreadyExistsException;

    void setParameter(String name, boolean value) throws ENOVDefinitionAlreadyExistsException;

    void setParameter(String name, WhereUsedInfoSeqStreamerLT value) throws ENOVDefinitionAlreadyExistsException;

    void setXNodeParameter(String name, XNode node);

    void setXNodeSeqParameter(String name, XNode[] nodes);
}
