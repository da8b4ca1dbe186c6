package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.annotation.Managed;

/** This class can be used to execute code under the context of
 * a transaction.
 */
@Deprecated
@Managed
public abstract class ObjectNotifier
{
    /** Run this method in a transactional context */
    public abstract void inTransaction(
        final Object o);

    /**
     * Deprecated, along with ObjectServices.runObjectNotifier, which takes it.
     */
    private final static String _RuntimeType = "swbuiltin::ObjectNotifier";

}
