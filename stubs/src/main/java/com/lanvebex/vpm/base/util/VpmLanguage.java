// Stand-in for the PLM server: com.lanvebex.vpm.base.util.VpmLanguage, with only the members the plug-in calls.
package com.lanvebex.vpm.base.util;

import java.util.ResourceBundle;

public class VpmLanguage {
    public static ResourceBundle SheetEditorSaveControllerRB;
}
