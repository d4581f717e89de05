// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.VaultUtilities, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

import java.io.File;
import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;

public class VaultUtilities {
    public static byte[] getFileFromVault(byte[] vaultDocUUID, ENOVILogonToken token) {
        return null;
    }

    public static boolean sendFileToVault(File file, byte[] vaultDoc, ENOVILogonToken token) {
        return false;
    }
}
