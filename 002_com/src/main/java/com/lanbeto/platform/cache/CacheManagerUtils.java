package com.lanbeto.platform.cache;

/**
 * Cache manager operations.
 */
public final class CacheManagerUtils
{
    // Prevent instantiation
    private CacheManagerUtils()
    {
        
    }

    // Create the cache if it doesn't exist
    public static final native long getOrCreateReferenceCache (String name);

    // Delete a cache
    public static final native boolean deleteCache (String name);

    // Returns an array of types being cached
    public static final native String[] getTypes (String name);

    // Add a type to be cached
    public static final native void addType (String name, 
                                             String objectTypeName);

    // Enable or disable a cache
    public static final native void enable (String name,
                                            boolean disable);

    // Returns the list of caches
    public static final native String[] getCacheNames ();

    // Returns true if cache is disabled
    public static final native boolean isDisabled (String name);

    // Returns the size of a cache
    public static final native long getCacheSizeBytes (String cacheName);

    // Sets the size of a cache
    public static final native void setSizeBytes (String cacheName, long size);

    // Returns the number of objects in the cache
    public static final native long getNumberInstances (String cacheName);

    // Returns the memory usage, in bytes, of the cache tables as well as the
    // data in the collection
    public static final native long getMemoryUsage (String cacheName);

    // Sets the frequency of cache flushes
    public static final native void setFlushIntervalSeconds (long seconds);

    // Sets the maximum objects per flush
    public static final native void setMaxObjectsPerFlush (long maxObjects);

    /**
     * Runtime type name, written in the double-colon scoped form rather than the dotted Java class
     * name.
     */
    private static final String _RuntimeType = "cache::CacheManagerUtils";
}
