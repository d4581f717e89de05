// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATUtilities, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.File;

public class CATUtilities {
    public static File searchFile(String path, String fileName) {
        return null;
    }
}
