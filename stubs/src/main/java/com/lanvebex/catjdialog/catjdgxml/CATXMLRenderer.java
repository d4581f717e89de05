// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer, with only the members the plug-in calls.
package com.lanvebex.catjdialog.catjdgxml;

import com.lanvebex.catjdialog.CATDialog;

public class CATXMLRenderer {
    public static void sendMessage(CATDialog dialog, String name, byte[] message) {
    }
}
