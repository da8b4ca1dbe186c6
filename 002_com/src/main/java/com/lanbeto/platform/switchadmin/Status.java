/*
 * Ok or Failed result of PluginService's help lookups.
 */
package com.lanbeto.platform.switchadmin;

public enum Status
{
    Ok,
    Failed;

    private static Status from_ordinal(int ordinal)
    {
        return Status.class.getEnumConstants()[ordinal];
    }
}
