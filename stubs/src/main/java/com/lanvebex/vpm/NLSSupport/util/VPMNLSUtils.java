// Stand-in for the PLM server: com.lanvebex.vpm.NLSSupport.util.VPMNLSUtils, with only the members the plug-in calls.
package com.lanvebex.vpm.NLSSupport.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The labels of a catalog are the classpath files nls/&lt;catalog&gt;[_&lt;language&gt;].properties (key=label, UTF-8). */
public class VPMNLSUtils {
    /** The label of the key in the catalog for the locale (null: the default one), or null. */
    public static String getExternalValue(String value, String catalog, Locale locale) {
        try {
            return value == null ? null : ResourceBundle.getBundle("nls." + catalog, locale == null ? Locale.getDefault() : locale, VPMNLSUtils.class.getClassLoader()).getString(value);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
