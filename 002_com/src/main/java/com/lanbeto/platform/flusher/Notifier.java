package com.lanbeto.platform.flusher;

import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.annotation.Managed;

/**
 * Notifier
 * <p>
 * This is the base class for all notifiers. You subclass this type to
 * supply the implementation of the abstract method associated with the
 * notifier.
 */
@Managed
public abstract class Notifier<T>
extends NotifierBase {
    /**
     * Subclasses cannot call this constructor, so each one must supply a flush type class through
     * the protected one.
     */
    private Notifier() {
        mTargetClassName = null;
    }

    /**
     * Notifier
     * <p>
     * Construct the Notifier base class. This associates the notifier with
     * the class that you indicate. This constructor does not register a
     * notifier with an object class. See FlushManager.setNotifier
     * for details.
     *
     * @param flushTypeClass is the Class of the object type that the notifier
     *        should be called for.
     * @exception ManagedClassError if the class is not managed or not found.
     */
    protected Notifier(Class<T> flushTypeClass)
    throws ManagedClassError {
        // Binary name, so a nested type gives Outer$Inner. FlushManager registers the notifier
        // under this same string.
        mTargetClassName = flushTypeClass.getName();
        try {
            // Audits the class at construction, so a class that is not managed or not found fails
            // before any registration.
            FlushManagerUtil.audit(mTargetClassName);
        } catch (ResourceUnavailableException ex) {
            throw new ManagedClassError(ex.getMessage());
        }
    }

    @Override
    boolean canFlush(Object object) {
        // The cast is unchecked because T is erased. An object of another type fails with
        // ClassCastException only when the subclass override receives it.
        return isFlushable((T) object);
    }

    /**
     * isFlushable
     * <p>
     * This abstract method is overridden to supply your notification handler.
     * It is called when an attempt is made to flush an object of the
     * type that you have indicated in your call to the super class
     * constructor.
     *
     * @param object the object to be flushed.
     * @return true if the object may be flushed, else false.
     */
    public abstract boolean
    isFlushable(T object);

    /**
     * Final and set exactly once by each constructor. FlushManager uses it as the registration
     * key.
     */
    final String mTargetClassName;
}
