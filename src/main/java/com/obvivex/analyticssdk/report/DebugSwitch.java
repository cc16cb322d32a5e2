/*
 * Process-wide flag, off by default, deciding whether AppInfo.logInfo writes to the log.
 */
package com.obvivex.analyticssdk.report;

public class DebugSwitch
{
    private static boolean enabled = false;
    
    public static void setEnabled(boolean on)
    {
        enabled = on;
    }
    public static boolean isEnabled()
    {
        return enabled;
    }
}
