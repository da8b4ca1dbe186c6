package com.lanbeto.platform;

import com.lanbeto.platform.cache.CacheManagerUtils;
import com.lanbeto.platform.flusher.FlushManager;
import com.lanbeto.platform.flusher.Notifier;

import java.util.ArrayList;

/**
 * Class for obtaining references to Caches in order to add types and
 * manipulate them.
 */
public final class CacheManager {

  /**
   * Exception thrown when the Cache was destroyed
   */
  public static final class CacheDestroyed extends java.lang.Error {
    public static final long serialVersionUID = 1;

    public CacheDestroyed (String message) {
      super (message);
    }
  }

  /**
   * A handle to a Cache used for setting attributes, flushing etc the Cache
   */
  public static final class Cache {
    /**
     * Add a managed type to the Cache.
     * @param klass the managed class to add to the Cache
     * @throws ManagedClassError if klass is not an annotated managed class
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public void addClass (Class<?> klass) throws ManagedClassError, CacheDestroyed {

      // The class is checked before the cache is contacted, so a rejected class leaves the cache
      // unchanged.
      ManagedObject.checkManagedClass (klass, "addClass");
      try {
        CacheManagerUtils.addType (m_name, klass.getName ());
      }
      catch (ResourceUnavailableException ex) {
        // A ResourceUnavailableException from the cache utilities is reported as CacheDestroyed,
        // here and in every other Cache method.
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Set the size of the Cache in bytes.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @param size the desired size of the cache in bytes
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public void setSizeBytes (long size) throws IllegalArgumentException, CacheDestroyed {
      // The allowed range is 0 through m_memorySize inclusive. m_memorySize is the value captured
      // when this handle was created.
      if (size < 0 || size > m_memorySize)
        throw new IllegalArgumentException ("Invalid size " + size +
				     ", maximum size allowed is " + m_memorySize);
      try {
        CacheManagerUtils.setSizeBytes (m_name, size);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Set the size of the Cache in size as a percentage of the
     * amount of TPContainer address space.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @param percent the desired size of the Cache as a percentage of TPContainer address size
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public void setSizePercent (int percent) throws CacheDestroyed {
      // Only whole percentages from 1 to 100 are accepted.
      if (percent < 1 || percent > 100) throw new IllegalArgumentException ("Invalid percent " + percent);

      try {
        // m_memorySize is a long, so the product is computed in long before dividing. For example,
        // 25 percent of 1,000,000 bytes gives 250,000.
        CacheManagerUtils.setSizeBytes (m_name, percent * m_memorySize / 100);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Disable this Cache.
     * When a Cache is disabled no automatic or manual pushing of objects from the
     * Cache to secondary storage occurs.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public void disable () throws CacheDestroyed {
      try {
        CacheManagerUtils.enable (m_name, false);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Enable this Cache.
     * When a Cache is enabled automatic or manual pushing of objects from the
     * Cache to secondary storage resumes.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public void enable () throws CacheDestroyed {
      try {
        CacheManagerUtils.enable (m_name, true);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Cause an immediate flush of objects in this Cache.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @param numberObjects The upper limit of objects to be flushed.
     * @return the remaining number of objects to be flushed
     * @throws CacheDestroyed if this Cache was destroyed
     * @throws IllegalArgumentException numberObjects is negative
     */
    public long flush (long numberObjects) throws IllegalArgumentException, CacheDestroyed {
      // Zero is accepted; only negative counts are rejected.
      checkNegative (numberObjects, "numberObjects");
      try {
	      return FlushManager.flushCache (m_name, numberObjects);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Return the name of the Cache.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return the name of the Cache
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public String getName () throws CacheDestroyed {
      // Called only to raise CacheDestroyed for a deleted cache; the disabled flag itself is
      // ignored.
      isDisabled (); // verify cache was not destroyed
      return m_name;
    }

    /**
     * Return an Iterable containing the Java Classes that are assigned to this Cache.
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return an Iterable containing all the types assigned to this Cache.
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public Iterable<Class<?> > getClasses () throws CacheDestroyed {
      String[] classNames;
      try {
         classNames = CacheManagerUtils.getTypes (m_name);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }

      // A class name that cannot be loaded is skipped after its stack trace is printed, so the
      // result may hold fewer classes than the cache has types.
      ArrayList<Class<?> > classes = new ArrayList<Class<?> > (classNames.length);
      for (int i = 0; i < classNames.length; i++) {
	try {
	  classes.add (Class.forName (classNames[i]));
	}
	catch (ClassNotFoundException e) {
	  e.printStackTrace ();
	}
      }
      return classes;
    }

    /**
     * Returns true if the Cache is disabled
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return true if the Cache is disabled
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public boolean isDisabled () throws CacheDestroyed {
      try {
        return CacheManagerUtils.isDisabled (m_name);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Return the number of instances in the Cache
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return the number of instances of Objects stored in the Cache
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public long getNumberInstances () throws CacheDestroyed {
      try {
        return CacheManagerUtils.getNumberInstances (m_name);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Return the size of the Cache
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return the size in bytes of the Cache
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public long getCacheSizeBytes () throws CacheDestroyed {
      try {
        return CacheManagerUtils.getCacheSizeBytes (m_name);
      }
      catch (ResourceUnavailableException ex) {
        throw new CacheDestroyed (ex.getMessage ());
      }
    }

    /**
     * Return the percentage utilization of the Cache
     * Once a Cache has been destroyed by deleteCache its methods cannot be invoked.
     * @return the percentage utilization of the Cache.  If the size of the Cache is the
     * maximum or 0 then return 0.
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public int getCacheUtilization () throws CacheDestroyed {
      
      long cacheSize = getCacheSizeBytes ();
      // A size of 0 returns before the division, so there is no divide by zero. A cache sized at
      // the full memory also reports 0.
      if (cacheSize == m_memorySize || cacheSize == 0)
	    return 0;

      long memoryUsage;
      try {
	      memoryUsage = CacheManagerUtils.getMemoryUsage (m_name);
      }
      catch (ResourceUnavailableException ex) {
	    throw new CacheDestroyed (ex.getMessage ());
      }
      // Multiplying before dividing keeps the precision, and the result is truncated. For example,
      // 30,000 bytes used of 120,000 gives 25.
      return (int)(100 * memoryUsage / cacheSize);
    }

    /**
     * Get the memory utilization of the Cache.
     * This is the amount of memory used as a percentage of the maximum
     * TPContainer memory available to the process in which it is running
     * @return the memory utilization of the Cache
     * @throws CacheDestroyed if this Cache was destroyed
     */
    public int getMemoryUtilization () throws CacheDestroyed {
      long memoryUsage;
      try {
	      memoryUsage = CacheManagerUtils.getMemoryUsage (m_name);
      }
      catch (ResourceUnavailableException ex) {
	    throw new CacheDestroyed (ex.getMessage ());
      }
      // This is measured against the total memory captured at handle creation, not against the
      // cache size.
      return (int) (100 * memoryUsage / m_memorySize);
    }

    /**
     * The memory size is read once, by getOrCreateCache, and is not refreshed for this handle.
     */
    private Cache (String name, long memorySize) {
      m_name = name;
      m_memorySize = memorySize;
    }

    private String m_name;
    /**
     * The name is the only link to the cache, so after deleteCache every call through this handle
     * throws CacheDestroyed.
     */
    private long m_memorySize; // total TPContainer memory in bytes available to the process
  }

  /**
   * Class for managing flushes
   */
  public static final class CacheFlusher {

    /**
     * Set the Cache flush interval in seconds.
     * @param seconds the interval between flushes in seconds
     * @throws IllegalArgumentException if seconds is negative
     */
    public void setFlushIntervalSeconds (long seconds) throws IllegalArgumentException {
      // The flush settings take no cache name, so they apply to flushing as a whole, not to one
      // cache.
      checkNegative (seconds, "seconds");
      CacheManagerUtils.setFlushIntervalSeconds (seconds);
    }

    /**
     * Set the maximum number of objects to be flushed per
     * flush session.
     * @param numberObjects The upper limit of objects to be flushed.
     * @throws IllegalArgumentException if numberObjects is negative
     */
    public void setMaximumObjectsPerFlush (long numberObjects) throws IllegalArgumentException {
      checkNegative (numberObjects, "numberObjects");
      CacheManagerUtils.setMaxObjectsPerFlush (numberObjects);
    }

    /**
     * Set the notifier object.
     * @param notifier the new Notifier
     * @return the previous notifier object or null if one is not set.
     * @throws ManagedClassError if the specified notifiee is not managed
     */
    public static final Notifier<?> setNotifier (Notifier<?> notifier) throws ManagedClassError {

      return FlushManager.setNotifier (notifier);
    }

    /**
     * Remove the Notification previously added for this class.
     * @param managedClass the managed class with which the Notifier is currently registered
     * @return the old notifier object or null if one was not assigned
     * @throws ManagedClassError if the notifier for managedClass cannot be cleared
     */
    public static final Notifier<?> clearNotifier (Class<?> managedClass) throws ManagedClassError {
      try {
        return FlushManager.clearNotifier (managedClass);
      }
      catch (ResourceUnavailableException ex) {
        // A failure to clear the notifier is reported as ManagedClassError rather than
        // CacheDestroyed.
        throw new ManagedClassError (ex.getMessage ());
      }
    }

    /**
     * Direct the flusher to flush the specified object.
     * @param object the object to be flushed
     * @throws ManagedClassError if the specified object is not a Managed object
     */
    public static void flush (Object object) throws ManagedClassError {
      if (!ManagedObject.isManaged (object))
	      throw new ManagedClassError (
	        "Class " + object.getClass ().getName () + " is not Managed. " +
	          "Cache.flush() can only be  applied to Managed classes.");
      FlushManager.flush (object);
    }

    private CacheFlusher () {}
  }

  /**
   * Factory method for the Cache class which manageds all
   * aspects of Caches.
   * @param cacheName the name to use for the Cache
   * @return a reference to the new or existing Cache
   * @see #deleteCache
   */
  public static Cache getOrCreateCache (String cacheName) {
    // Each call returns a new handle. Handles with the same name refer to the same cache.
    long memorySize = _getOrCreateCache (cacheName);
    return new Cache (cacheName, memorySize);
  }

  /**
   * Delete a cache with name cacheName.
   * @return true if the cache exists and is deleted, false otherwise
   * @see #getOrCreateCache
   */
  public static boolean deleteCache (String cacheName) {

    // Handles already handed out are not invalidated here. Their next call throws CacheDestroyed.
    return CacheManagerUtils.deleteCache (cacheName);
  }

  /**
   * Return an Iterable of the existing Cache objects.
   * @return an Iterable containing the Caches in the application.
   */
  public static Iterable<Cache> getCaches () {
    
    String[] cacheNames = CacheManagerUtils.getCacheNames ();
    ArrayList<Cache> caches = new ArrayList<Cache> (cacheNames.length);
    for (int i = 0; i < cacheNames.length; i++) {
      // Each handle is built through getOrCreateCache, so it gets the same memory size a direct
      // call would.
      caches.add (getOrCreateCache (cacheNames[i]));
    }
    return caches;
  }

  /**
   * Get the CacheFlusher for manipulating flushing.
   * @return a CacheFlusher object that can be used as a handle for managing flushes
   */
  public static CacheFlusher getCacheFlusher () {
    // CacheFlusher holds no state, so a new instance per call is equivalent to sharing one.
    return new CacheFlusher ();
  }

  private CacheManager () {}

  private static void checkNegative (long val, String param) throws IllegalArgumentException {
    // Zero passes this check.
    if (val < 0) throw new IllegalArgumentException ("Invalid " + param + " " + val);
  }

  private static long _getOrCreateCache (String name) {
    return CacheManagerUtils.getOrCreateReferenceCache (name);
  }
}
