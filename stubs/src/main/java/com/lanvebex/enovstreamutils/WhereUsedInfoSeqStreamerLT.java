// Stand-in for the PLM server: com.lanvebex.enovstreamutils.WhereUsedInfoSeqStreamerLT, with only the members the plug-in calls.
package com.lanvebex.enovstreamutils;

import com.lanvebex.vpm.idl_interfaces.WhereUsedInfo;

public class WhereUsedInfoSeqStreamerLT {
    public final WhereUsedInfo[] infos;

    public WhereUsedInfoSeqStreamerLT(WhereUsedInfo[] infos) {
        this.infos = infos;
    }
}
