package com.lanbeto.platform.flusher;

import com.lanbeto.platform.annotation.Managed;

/**
 * NotifierBase
 * <p>
 * This is the internal base class for the Notifier base class. You must
 * subclass the Notifier base class to define your notifier functionality.
 */
@Managed
public abstract class NotifierBase {
    /**
     * Package-private, so only classes in this package can implement it. Notifier does.
     */
    abstract boolean canFlush(Object object);

    private static final String _RuntimeType = "flusher::NotifierBase";
}
