// Stand-in for the host web/dialog server: com.lanvebex.catjsystem.catjsysetting.CATSettingException, with only the members the plug-in calls.
package com.lanvebex.catjsystem.catjsysetting;

public class CATSettingException extends Exception {
}
