package com.lanbeto.store;

import com.lanbeto.platform.annotation.Managed;

/**
 * Base class for query. If you need to write a query
 * notifier you should not subclass this class.
 */
@Managed
class QueryBase
{
    /**
     * Private and never read in Java. install() is native and has no Java body.
     */
    private static final String _RuntimeType = "store::QueryBase";

    /**
     * Used to install the notifier into the Object Store. The fields
     * m_className and m_keyName must be initialized first.
     */
    final native void install();

    /**
     * Default constructor.
     */
    public QueryBase()
    {
    }

    /**
     * Matching class name. Initialized by notifier constructor.
     */
    String m_className;

    /**
     * Matching key name. Initialized by notifier constructor.
     */
    String m_keyName;
}
