// Stand-in for the host web/dialog server: com.lanvebex.enovwebsrvr.ews0infra.utils.VaultUtilities, with only the members the plug-in calls.
package com.lanvebex.enovwebsrvr.ews0infra.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.lanvebex.enovwebsrvr.ews0infra.interfaces.ENOVILogonToken;
import com.lanvebex.standin.plm.PlmToken;
import com.lanvebex.standin.plm.Store;

public class VaultUtilities {
    /**
     * The content of a vault file of the PLM stand-in's store (attribute "content" of the object, in
     * the vault its V_vault names), given its id as bytes or as the text of its hex id; null for an
     * unknown file or vault, or a closed session.
     */
    public static byte[] getFileFromVault(byte[] vaultDocUUID, ENOVILogonToken token) {
        if (vaultDocUUID == null || !(token instanceof PlmToken) || !((PlmToken) token).valid)
            return null;
        Store store = Store.get();
        synchronized (store) {
            Store.Obj file = store.objects.get(Store.hex(vaultDocUUID));
            if (file == null)
                file = store.objects.get(new String(vaultDocUUID, StandardCharsets.ISO_8859_1).trim().toUpperCase());
            String content = file == null ? null : file.attrs.get("content");
            for (Store.Record vault : store.records("vault"))
                if (content != null && vault.words.get(0).equals(file.attrs.get("V_vault")))
                    return content.getBytes(StandardCharsets.UTF_8);
            return null;
        }
    }

    public static boolean sendFileToVault(File file, byte[] vaultDoc, ENOVILogonToken token) {
        return false;
    }
}
