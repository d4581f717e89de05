// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.catjdgxml.CATXMLRenderer, with only the members the plug-in calls.
package com.lanvebex.catjdialog.catjdgxml;

import java.nio.charset.StandardCharsets;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.standin.host.Dialogs;

public class CATXMLRenderer {
    /** The message goes to the client in the reply to the request being served. */
    public static void sendMessage(CATDialog dialog, String name, byte[] message) {
        Dialogs.reply("<message name=\"" + name + "\">" + new String(message, StandardCharsets.UTF_8) + "</message>");
    }
}
