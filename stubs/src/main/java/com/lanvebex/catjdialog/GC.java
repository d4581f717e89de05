// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.GC, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class GC {
    public GC(int x, int y, int w, int h, int anchor, int fill) {
    }
}
