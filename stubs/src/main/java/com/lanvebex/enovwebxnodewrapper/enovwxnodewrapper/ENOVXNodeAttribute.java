// Stand-in for the PLM server: com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.ENOVXNodeAttribute, with only the members the plug-in calls.
package com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper;

import com.lanvebex.enovwebsrvr.ews0infra.infra.ENOVAttributeType;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVIAttribute;

public abstract class ENOVXNodeAttribute implements ENOVIAttribute {
    public String getAlias() {
        return null;
    }

    public String[] getAuthorizedValues() {
        return null;
    }

    public String[] getHelpValues() {
        return null;
    }

    public String getID() {
        return null;
    }

    public String getRealtype() {
        return null;
    }

    public ENOVAttributeType getType() {
        return null;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }
}
