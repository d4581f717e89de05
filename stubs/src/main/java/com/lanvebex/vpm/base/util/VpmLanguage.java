// Stand-in for the PLM server: com.lanvebex.vpm.base.util.VpmLanguage, with only the members the plug-in calls.
package com.lanvebex.vpm.base.util;

import java.util.ResourceBundle;

public class VpmLanguage {
    /** The texts of the sheet editor's save: the plain file vpm/SheetEditorSaveControllerRB.properties. */
    public static ResourceBundle SheetEditorSaveControllerRB = ResourceBundle.getBundle("vpm.SheetEditorSaveControllerRB");
}
