// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATServletRequest, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.*;
import java.util.*;
import com.lanvebex.FeatureModeler.CATSystemModule.*;
import com.lanvebex.PortalBaseApps.PLBApclAppSvr.keepAliveServer.*;
import com.lanvebex.catjdialog.*;
import com.lanvebex.catjdialog.catjdgxml.*;
import com.lanvebex.catjsystem.catjsyenv.*;
import com.lanvebex.catjsystem.catjsysetting.*;
import com.lanvebex.catweb.base.catlet.model.*;
import com.lanvebex.catweb.base.util.*;
import com.lanvebex.catweb.base.xml.*;
import com.lanvebex.enovia.pubsub.catlet.model.*;
import com.lanvebex.enovia.pubsub.catlet.object.*;
import com.lanvebex.enovia.pubsub.util.*;
import com.lanvebex.enovstreamutils.*;
import com.lanvebex.enovwebsrvr.ews0infra.factory.*;
import com.lanvebex.enovwebsrvr.ews0infra.infra.*;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.*;
import com.lanvebex.enovwebsrvr.ews0infra.utils.*;
import com.lanvebex.enovwebxnodewrapper.enovwxnodeinfra.*;
import com.lanvebex.enovwebxnodewrapper.enovwxnodewrapper.*;
import com.lanvebex.pprdispatcherjclient.pprdjcservices.*;
import com.lanvebex.vpm.NLSSupport.model.*;
import com.lanvebex.vpm.NLSSupport.util.*;
import com.lanvebex.vpm.base.util.*;
import com.lanvebex.vpm.config.services.*;
import com.lanvebex.vpm.idl_interfaces.*;
import com.lanvebex.vpm.idl_interfaces.VPM_Attribute.*;
import com.lanvebex.vpm.idl_interfaces.VPM_NlsProductTypes.*;
import com.lanvebex.vpm.idl_interfaces.VPM_OrbixTypes.*;
import com.lanvebex.vpm.idl_interfaces.VPM_ProductTypes.*;
import com.lanvebex.vpm.infra.*;
import com.lanvebex.vpm.infrastructure.*;
import com.lanvebex.vpm.product.catlet.model.object.*;
import com.lanvebex.vpm.singleIDL.command.types.*;
import com.lanvebex.vpm.single_idl.*;
import com.lanvebex.vpm.util.*;
import com.lanvebex.xmlparser.xmlutils.*;

public class CATServletRequest {
    public InputStream getInput() {
        return null;
    }

    public OutputStream getOutput() {
        return null;
    }

    public void sendError(int code) {
    }

    public void setContentLength(int length) {
    }
}
