package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.annotation.Managed;

/**
 * The Config class represents a set of configuration data belonging to a Version.
 */
@Managed
public class Config
{
    /**
     * The ID of the Version this configuration belongs to.
     */
    public String versionId;
    /**
     * Together with the kind, this identifies the Group, matching the fields of Group's
     * ByGroupKindId key.
     */
    public String groupId;

    /**
     * Returns a string representation of the group kind associated with this instance of the Config class.
     */
    public native String getConfigGroupKind();

    private native String getConfigGroupKind_super();

    /**
     * Final, unlike getConfigGroupKind, so subclasses cannot change how the owning Version is
     * found.
     */
    public final native Version getVersion();

    private static final String _RuntimeType = "switchconfig::Config";
}
