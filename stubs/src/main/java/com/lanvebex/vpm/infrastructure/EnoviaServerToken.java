// Stand-in for the PLM server: the server token that EnoviaServerTokenProvider.getServerToken answers (its name is never written by the plug-in).
package com.lanvebex.vpm.infrastructure;

public class EnoviaServerToken {
    private final String id;

    EnoviaServerToken(String id) {
        this.id = id;
    }

    public String getServerTokenId() {
        return id;
    }

    public String toString() {
        return id;
    }
}
