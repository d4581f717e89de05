// Stand-in for the PLM server: com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT, with only the members the plug-in calls.
package com.lanvebex.enovstreamutils;

import com.lanvebex.vpm.idl_interfaces.WhereUsedInfo;

public class WhereUsedInfoSeqStreamerLT {
    public WhereUsedInfoSeqStreamerLT(WhereUsedInfo[] infos) {
    }
}
