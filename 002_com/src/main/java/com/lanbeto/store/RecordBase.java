package com.lanbeto.store;

import com.lanbeto.platform.annotation.Managed;

/**
 * Base class for record notifiers. If you need to write a record
 * notifier you should not subclass this class.
 */
@Managed
class RecordBase
{
    /**
     * Private and never read in Java. install() is native and has no Java body.
     */
    private static final String _RuntimeType = "store::RecordBase";

    /**
     * Used to install the notifier into the Object Store. The field
     * m_className must be initialized first.
     */
    final native void install();

    /**
     * Default constructor.
     */
    public RecordBase()
    {
    }

    /**
     * Matching class name. Initialized by the notifier constructor.
     */
    String m_className;
}
