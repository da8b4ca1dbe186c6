package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * The GroupKind class identifies a kind of configuration Group.
 */
@KeyList(
    keys = @Key(
        name = "ByGroupKind",
        ordered = false,
        unique = true,
        fields = {"groupKind"}
    )
)
@Managed
public class GroupKind
{
    // Constructor
    public GroupKind(String groupKind)
    {
        // groupKind is the sole field of the unique ByGroupKind key. ConfigurationListener queries
        // that key to find or create a kind.
        this.groupKind = groupKind;
    }

    /**
     * Name of the group kind.
     */
    public final String groupKind;

    /**
     * Registers a notifier to be called on changes to Groups of this kind.
     *
     * @param notifier the notifier to register
     */
    @Deprecated
    public final native void registerNotifier(InOutParameter<Notifier> notifier);

    // Deprecated along with registerNotifier, which ConfigurationListener still calls to attach
    // its delegate. This is the matching removal call.
    @Deprecated
    public final native void unregisterNotifier(InOutParameter<Notifier> notifier);

    @Override
    public final native String toString();

    /**
     * Get the groups of this kind defined.
     *
     * @return the current groups for this kind
     */
    public final native Group[] getNames();
    private static final String _RuntimeType = "switchconfig::GroupKind";
}
