// Stand-in for the PLM server: com.lanvebex.vpm.infrastructure.EnoviaServerToken, with only the members the plug-in calls.
package com.lanvebex.vpm.infrastructure;

public class EnoviaServerToken {
    public String getServerTokenId() {
        return null;
    }
}
