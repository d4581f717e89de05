// Stand-in for the host web/dialog server: com.lanvebex.catjdialog.CATTableSelection, with only the members the plug-in calls.
package com.lanvebex.catjdialog;

public class CATTableSelection {
    public int _column;

    public String _key;
}
