/*
 * Native bridge used by FlushManager and Notifier: audits class names, installs or clears
 * per-class flush notifiers, and flushes single objects or counts from named caches.
 */
package com.lanbeto.platform.flusher;

final class FlushManagerUtil {
    private static final String _RuntimeType = "flusher::FlushManagerUtil";

    private FlushManagerUtil() {
    }

    static final native void
    audit(String className);

    static final native NotifierBase
    setFlushNotifier(
        String className,
        NotifierBase notifier);

    static final native
    NotifierBase clearFlushNotifier(
        String className);
    
    /**
     * Called only by the shutdown hook, with each class name and the object reference string that
     * setNotifier recorded.
     */
    static final native void
    shutdownClearNotifier(
        String className,
        String notifierInfo);     

    static final native long
    flushCache(
        String cacheName,
        long objectCount);

    static final native void
    flushObject(
        Object object);
}
