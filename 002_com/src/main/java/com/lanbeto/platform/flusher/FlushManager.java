package com.lanbeto.platform.flusher;

import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Flush manager is used to request that one or more cached items be
 * flushed from a cache.
 * <p>
 * The flush manager also allows you to register a notifier for a type. The
 * notifier is asked whether an object of that type may be flushed.
 */
public final class FlushManager {
    /**
     * Clear a flush notifier registered for an object type.
     *
     * @param type the object type of the object to clear.
     * @return the cleared flush notifier or null if one was not present.
     * @exception ManagedClassError if the class is not managed or not found.
     */
    public static final Notifier<?>
    clearNotifier(Class<?> type)
    throws ManagedClassError {
        try {
            // Keyed by the binary class name, the same string a Notifier stores in
            // mTargetClassName.
            return (Notifier<?>) FlushManagerUtil.clearFlushNotifier(type.getName());
        } catch (ResourceUnavailableException ex) {
            // Turns the checked resource failure into ManagedClassError, keeping only the message.
            throw new ManagedClassError(ex.getMessage());
        }
    }

    /**
     * Set a flush notifier for the notifier's type.
     *
     * @param notifier the notifier.
     * @return the previously installed notifier if one existed, else null.
     * @exception ManagedClassError if unable to set the flush notifier.
     */
    public static final Notifier<?>
    setNotifier(Notifier<?> notifier)
    throws ManagedClassError {
        Notifier<?> prevNotifier = null;
        try {
            // A null notifier throws NullPointerException here, before anything is registered.
            prevNotifier =
            (Notifier<?>) FlushManagerUtil.setFlushNotifier(
                notifier.mTargetClassName, notifier);
            // Recorded only after the native set succeeds, so a failed set leaves the shutdown
            // list unchanged. A later notifier for the same type replaces the earlier entry.
            NotifierHash.addToHash(
                notifier.mTargetClassName, ManagedObject.objectToReference(notifier));
        } catch (ResourceUnavailableException ex) {
            throw new ManagedClassError(ex.getMessage());
        }
        return prevNotifier;
    }

    /**
     * Flushes the object received as a parameter.
     *
     * @param object the object to be flushed
     */
    public static void
    flush(Object object) {
        FlushManagerUtil.flushObject(object);
    }

    /**
     * Flush objects in a named cache.
     *
     * @param cacheName the named cache.
     * @param objectCount number of objects to flush.
     * @return number of objects flushed.
     */
    public static long
    flushCache(
        String cacheName,
        long objectCount) {
        return FlushManagerUtil.flushCache(cacheName, objectCount);
    }

    // Clear all installed notifiers when the JVM shuts down.
    static {
        // The hook runs on its own thread at JVM exit, so the clearing is wrapped in a new
        // Transaction.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void
            run() {
                new Transaction("NotifierHash shutdown") {
                    @Override
                    protected void
                    run() {
                        NotifierHash.clearNotifiers();
                    }
                }.execute();
            }
        });
    }

    private static class NotifierHash {
       /**
        * Maps type name to notifier reference. ConcurrentHashMap lets setNotifier add entries from
        * several threads while the shutdown hook iterates.
        */
       static final ConcurrentHashMap<String, String> m_installedNotifiers =
           new ConcurrentHashMap<String, String>(); 
            
       static void addToHash(String typeName, String notifierReference) {
            m_installedNotifiers.put(typeName, notifierReference);
       }
       
       static void clearNotifiers() {
           // Iteration order is unspecified and weakly consistent, so it never throws
           // ConcurrentModificationException. Entries stay in the map after they are cleared.
           Set<Map.Entry<String,String>> set = m_installedNotifiers.entrySet();
           Iterator<Map.Entry<String,String>> iterator = set.iterator();
           
           while(iterator.hasNext()) {
               Map.Entry<String,String> entry = iterator.next();
               // Passes the stored reference string, not the notifier object.
               FlushManagerUtil.shutdownClearNotifier(entry.getKey(), entry.getValue());
           }
       }     
    }       
}
