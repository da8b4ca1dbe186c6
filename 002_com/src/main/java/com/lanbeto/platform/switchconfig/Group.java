package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * The Group class collects the Versions of configuration that belong together.
 */
@KeyList(
    keys = @Key(
        name = "ByGroupKindId",
        ordered = false,
        unique = true,
        fields = {"groupKind", "groupId"}
    )
)
@Managed
public class Group
{
    // natural lookup keys
    public final String groupKind = null;
    // groupKind and groupId together must be unique across Groups under ByGroupKindId. Both are
    // final and start as null in Java.
    public final String groupId = null;

    // Protected, so only subclasses and this package can construct a Group.
    protected Group()
    {
    }

    /**
     * Returns a string representation of the Group.
     */
    @Override
    public final native String toString();

    /**
     * Returns the GroupKind for the Group.
     */
    public final native GroupKind getType();

    /**
     * Returns all of the Versions associated with the Group.
     */
    public final native Version[] getVersions();

    // Native lookup of this Group's active Version. It is final like the other accessors.
    public final native Version getActiveVersion();

    private static final String _RuntimeType = "switchconfig::Group";
}
