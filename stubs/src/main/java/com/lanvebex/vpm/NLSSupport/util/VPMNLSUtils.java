// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.util;

import java.util.Locale;

public class VPMNLSUtils {
    public static String getExternalValue(String value, String catalog, Locale locale) {
        return null;
    }
}
