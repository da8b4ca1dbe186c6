/*
 * Outcome of one PluginService executeCommand call.
 */
package com.lanbeto.platform.switchadmin;

public enum PluginResult
{
    PluginOk,
    PluginFailed,
    NeedResourceData;

    /**
     * Ordinal 0 yields PluginOk.
     */
    private static PluginResult from_ordinal(int ordinal)
    {
        return com.lanbeto.platform.switchadmin.PluginResult.class.getEnumConstants()[ordinal];
    }
}
