// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.CATUtilities, with only the members the plug-in calls.
package com.lanvebex.catjsystem;

import java.io.File;

public class CATUtilities {
    /** The file at fileName (either separator) under one of the folders of path; null if there is none. */
    public static File searchFile(String path, String fileName) {
        if (path == null || fileName == null)
            return null;
        String relative = fileName.replace('\\', '/');
        while (relative.startsWith("/"))
            relative = relative.substring(1);
        for (String folder : path.split(File.pathSeparator)) {
            File file = new File(folder, relative);
            if (!folder.isEmpty() && file.isFile())
                return file;
        }
        return null;
    }
}
