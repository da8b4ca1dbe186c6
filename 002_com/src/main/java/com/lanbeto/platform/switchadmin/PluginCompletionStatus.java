/*
 * Outcome codes from PluginService's executeRequest and executePoll.
 */
package com.lanbeto.platform.switchadmin;

public enum PluginCompletionStatus
{
    PluginCompleted,
    PluginError,
    PluginNeedResourceData,
    PluginRunning;

    /**
     * Ordinal 2 yields PluginNeedResourceData, so the declaration order fixes each mapping.
     */
    private static PluginCompletionStatus from_ordinal(int ordinal)
    {
        return com.lanbeto.platform.switchadmin.PluginCompletionStatus.class.getEnumConstants()[ordinal];
    }
}
