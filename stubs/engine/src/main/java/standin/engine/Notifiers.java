// Stand-in for the native engine: store notifiers (extent, record, query), caches and flushing
// with their flush notifiers, and channel administration delegate groups. Registries keyed by
// class name in memory; callbacks into the notifiers by reflection, as JNI would call them.
package standin.engine;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Notifiers
{
    private static final String STORE = "com/lanbeto/store/";
    private static final String CHANNEL = "com/lanbeto/io/channel/administration/";
    // Record.modifiedInternal codes
    private static final int CREATED = 1;
    private static final int DELETED = 2;
    private static final int MODIFIED = 3;
    private static final String SETTERS = "setBoolean setBooleanRef setByte setByteRef setChar setCharacterRef "
        + "setShort setShortRef setInteger setIntegerRef setLong setLongRef setFloat setFloatRef setDouble "
        + "setDoubleRef setReference";
    private static final String REF_FIRST_SETTERS = "setNull setByteArray setCharArray setDoubleArray setFloatArray "
        + "setIntArray setLongArray setShortArray setReferenceArray";

    /** Installed notifiers: class name (query: class name and key name) -> notifier object id. */
    private static final Map<String, Long> EXTENTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> QUERIES = new ConcurrentHashMap<>();
    private static final Map<String, Long> FLUSHERS = new ConcurrentHashMap<>();

    /** A named cache: the types it holds, whether it is disabled, its size in bytes. */
    private static final class Cache
    {
        final Set<String> types = new LinkedHashSet<>();
        boolean disabled;
        long size = memory();
    }

    private static final Map<String, Cache> CACHES = new LinkedHashMap<>();
    /** Objects flushed out of the caches. */
    private static final Set<Long> FLUSHED = ConcurrentHashMap.newKeySet();
    /** Delegate groups: group name -> delegate name -> delegate object id. */
    private static final Map<String, Map<String, Long>> GROUPS = new ConcurrentHashMap<>();

    private Notifiers()
    {
    }

    static void register()
    {
        // ---- store notifiers (N8) ----
        Dispatcher.onClass(STORE + "ExtentBase", "install", (s, a) -> install(EXTENTS, s, (String) field(s, "m_className")));
        Dispatcher.onClass(STORE + "RecordBase", "install", (s, a) -> install(RECORDS, s, (String) field(s, "m_className")));
        Dispatcher.onClass(STORE + "QueryBase", "install", (s, a) ->
            install(QUERIES, s, field(s, "m_className") + "/" + field(s, "m_keyName")));
        Dispatcher.onClass(STORE + "StoreUtil", "getExtentNotifier", (s, a) -> installed(EXTENTS, (String) a[0]));
        Dispatcher.onClass(STORE + "StoreUtil", "getRecordNotifier", (s, a) -> installed(RECORDS, (String) a[0]));
        Dispatcher.onClass(STORE + "StoreUtil", "getQueryNotifier", (s, a) ->
            installed(QUERIES, a[0] + "/" + a[1]));

        // an extent is about to be walked: its notifiers may first bring objects in
        Dispatcher.Handler open = Dispatcher.handler("ManagedObject$ExtentIterator", "_new");
        Dispatcher.on("ManagedObject$ExtentIterator", "_new", (s, a) ->
        {
            String type = (String) a[0];
            for (Object n : matching(EXTENTS, type))
            {
                call(n, "extentInternal", new Class<?>[] {Class.class, int.class}, load(type), a[1]);
            }
            return open.run(s, a);
        });

        // record notifiers: created once the constructor completed, deleted before the delete,
        // modified when an object the transaction did not create first becomes modified in it
        Dispatcher.Handler complete = Dispatcher.handler("NativeRuntime", "completeSMObject");
        Dispatcher.on("NativeRuntime", "completeSMObject", (s, a) ->
        {
            complete.run(s, a);
            record(Dispatcher.r(a, 0), CREATED);
            return null;
        });
        Dispatcher.Handler delete = Dispatcher.handler("NativeRuntime", "deleteSMObject");
        Dispatcher.on("NativeRuntime", "deleteSMObject", (s, a) ->
        {
            if (!Store.isEmpty(Dispatcher.r(a, 0)))
            {
                record(Dispatcher.r(a, 0), DELETED);
            }
            return delete.run(s, a);
        });
        for (String names : new String[] {SETTERS, REF_FIRST_SETTERS})
        {
            int at = names == SETTERS ? 1 : 0;
            for (String n : names.split(" "))
            {
                Dispatcher.Handler set = Dispatcher.handler("NativeRuntime", n);
                Dispatcher.on("NativeRuntime", n, (s, a) ->
                {
                    byte[] ref = Dispatcher.r(a, at);
                    boolean first = !RECORDS.isEmpty() && becomesModified(ref);
                    Object v = set.run(s, a);
                    if (first)
                    {
                        record(ref, MODIFIED);
                    }
                    return v;
                });
            }
        }

        // ---- caches and flushing (N9) ----
        String caches = "cache/CacheManagerUtils";
        Dispatcher.on(caches, "getOrCreateReferenceCache", (s, a) ->
        {
            synchronized (CACHES)
            {
                CACHES.computeIfAbsent((String) a[0], k -> new Cache());
            }
            return memory();
        });
        Dispatcher.on(caches, "deleteCache", (s, a) ->
        {
            synchronized (CACHES)
            {
                return CACHES.remove((String) a[0]) != null;
            }
        });
        Dispatcher.on(caches, "getCacheNames", (s, a) ->
        {
            synchronized (CACHES)
            {
                return CACHES.keySet().toArray(new String[0]);
            }
        });
        Dispatcher.on(caches, "getTypes", (s, a) -> cache(a[0]).types.toArray(new String[0]));
        Dispatcher.on(caches, "addType", (s, a) ->
        {
            cache(a[0]).types.add((String) a[1]);
            return null;
        });
        // the caller passes true to enable, false to disable
        Dispatcher.on(caches, "enable", (s, a) ->
        {
            cache(a[0]).disabled = !(Boolean) a[1];
            return null;
        });
        Dispatcher.on(caches, "isDisabled", (s, a) -> cache(a[0]).disabled);
        Dispatcher.on(caches, "getCacheSizeBytes", (s, a) -> cache(a[0]).size);
        Dispatcher.on(caches, "setSizeBytes", (s, a) ->
        {
            cache(a[0]).size = (Long) a[1];
            return null;
        });
        Dispatcher.on(caches, "getNumberInstances", (s, a) -> (long) cached(cache(a[0])).size());
        Dispatcher.on(caches, "getMemoryUsage", (s, a) ->
        {
            long bytes = 0;
            for (Store.Obj o : cached(cache(a[0])))
            {
                bytes += bytes(o);
            }
            return bytes;
        });
        Dispatcher.on(caches, "setFlushIntervalSeconds setMaxObjectsPerFlush", (s, a) -> null);

        String flusher = "flusher/FlushManagerUtil";
        Dispatcher.on(flusher, "audit", (s, a) ->
        {
            audit((String) a[0]);
            return null;
        });
        Dispatcher.on(flusher, "setFlushNotifier", (s, a) ->
        {
            audit((String) a[0]);
            Object old = installed(FLUSHERS, (String) a[0]);
            FLUSHERS.put((String) a[0], Store.oid(Store.refOf(a[1])));
            return old;
        });
        Dispatcher.on(flusher, "clearFlushNotifier", (s, a) ->
        {
            audit((String) a[0]);
            Object old = installed(FLUSHERS, (String) a[0]);
            FLUSHERS.remove((String) a[0]);
            return old;
        });
        Dispatcher.on(flusher, "shutdownClearNotifier", (s, a) ->
        {
            Object n = Store.fromReference((String) a[1]);
            FLUSHERS.remove((String) a[0], n == null ? null : Store.oid(Store.refOf(n)));
            return null;
        });
        Dispatcher.on(flusher, "flushCache", (s, a) ->
        {
            Cache c = cache(a[0]);
            List<Store.Obj> in = cached(c);
            long left = (Long) a[1];
            for (int i = 0; i < in.size() && left > 0 && !c.disabled; i++)
            {
                if (flush(in.get(i)))
                {
                    left--;
                }
            }
            return (long) cached(c).size();
        });
        Dispatcher.on(flusher, "flushObject", (s, a) ->
        {
            Store.Obj o = Store.obj(Store.refOf(a[0]));
            for (Cache c : cachesOf(o.type))
            {
                if (c.disabled)
                {
                    return null;
                }
            }
            flush(o);
            return null;
        });

        // ---- channel administration (N27): each group keeps its delegates by name ----
        Dispatcher.onClass(CHANNEL + "EndpointDelegateGroup", "addEndpoint", (s, a) -> join(s, a[0]));
        Dispatcher.onClass(CHANNEL + "ServiceDelegateGroup", "addService", (s, a) -> join(s, a[0]));
    }

    // ---- store notifiers ----

    /** A managed field of a managed object, read from its slot. */
    private static Object field(Object managed, String name)
    {
        byte[] ref = Store.refOf(managed);
        return Store.get(ref, Boot.TYPES.get(Store.obj(ref).type).slots.indexOf(name));
    }

    /** Installs the notifier under the key; a later one for the same key replaces it. */
    private static Object install(Map<String, Long> registry, Object notifier, String key)
    {
        registry.put(key, Store.oid(Store.refOf(notifier)));
        return null;
    }

    /** The notifier installed under the key, if it still exists. */
    private static Object installed(Map<String, Long> registry, String key)
    {
        Long oid = registry.get(key);
        Store.Obj o = oid == null ? null : Store.OBJECTS.get(oid);
        return o == null || o.deleted ? null : Store.handle(o);
    }

    /** The existing notifiers installed for the type or one of its ancestors. */
    private static List<Object> matching(Map<String, Long> registry, String type)
    {
        List<Object> found = new ArrayList<>();
        for (String key : registry.keySet())
        {
            Object n = installed(registry, key);
            if (n != null && Boot.isA(type, key))
            {
                found.add(n);
            }
        }
        return found;
    }

    private static boolean becomesModified(byte[] ref)
    {
        Store.Obj o = Store.OBJECTS.get(Store.oid(ref));
        if (o == null || !o.complete || o.deleted)
        {
            return false;
        }
        if (!Store.isActive())
        {
            return true;
        }
        Store.Tx tx = Store.current();
        return !tx.modified.contains(o.oid) && !tx.created.contains(o.oid);
    }

    private static void record(byte[] ref, int code) throws Throwable
    {
        Store.Obj o = Store.obj(ref);
        for (Object n : matching(RECORDS, o.type))
        {
            call(n, "modifiedInternal", new Class<?>[] {Object.class, int.class}, Store.handle(o), code);
        }
    }

    // ---- caches ----

    /** The memory the node's objects may use, in bytes. */
    private static long memory()
    {
        return Runtime.getRuntime().maxMemory();
    }

    private static Cache cache(Object name)
    {
        synchronized (CACHES)
        {
            Cache c = CACHES.get((String) name);
            if (c == null)
            {
                throw unavailable("no cache named " + name);
            }
            return c;
        }
    }

    private static List<Cache> cachesOf(String type)
    {
        List<Cache> found = new ArrayList<>();
        synchronized (CACHES)
        {
            for (Cache c : CACHES.values())
            {
                for (String t : c.types)
                {
                    if (Boot.isA(type, t))
                    {
                        found.add(c);
                        break;
                    }
                }
            }
        }
        return found;
    }

    /** The objects of the cache's types (and their subtypes) that are in the cache, not flushed. */
    private static List<Store.Obj> cached(Cache c)
    {
        Set<Store.Obj> in = new LinkedHashSet<>();
        for (String t : new ArrayList<>(c.types))
        {
            for (Store.Obj o : Store.extent(t))
            {
                if (!FLUSHED.contains(o.oid))
                {
                    in.add(o);
                }
            }
        }
        return new ArrayList<>(in);
    }

    /** Bytes an object takes in the cache: a header and its slot values. */
    private static long bytes(Store.Obj o)
    {
        long n = 16;
        for (Object v : o.slots.values())
        {
            n += v instanceof String ? 8 + 2L * ((String) v).length()
                : v != null && v.getClass().isArray() ? 8 + 8L * java.lang.reflect.Array.getLength(v) : 8;
        }
        return n;
    }

    /** Flushes the object unless the flush notifier of its type refuses; true if it was flushed. */
    private static boolean flush(Store.Obj o) throws Throwable
    {
        if (o.deleted || FLUSHED.contains(o.oid))
        {
            return false;
        }
        for (String t = o.type; t != null; t = Boot.TYPES.containsKey(t) ? Boot.TYPES.get(t).parent : null)
        {
            Object n = installed(FLUSHERS, t);
            if (n != null)
            {
                Object handle = Store.handle(o);
                if (!(Boolean) call(n, "canFlush", new Class<?>[] {Object.class}, handle))
                {
                    return false;
                }
                break;
            }
        }
        FLUSHED.add(o.oid);
        return true;
    }

    /** A class the flusher can serve: found and managed (registered with the engine). */
    private static void audit(String className)
    {
        try
        {
            Class.forName(className, true, ClassLoader.getSystemClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw unavailable("class " + className + " not found");
        }
        if (!Boot.TYPES.containsKey(className))
        {
            throw unavailable("class " + className + " is not managed");
        }
    }

    // ---- channel administration ----

    private static Object join(Object group, Object parameter) throws Throwable
    {
        Object delegate = Reflect.method(parameter.getClass(), "getValue").invoke(parameter);
        Object name = field(delegate, "name");
        GROUPS.computeIfAbsent((String) field(group, "name"), k -> new ConcurrentHashMap<>())
            .put((String) name, Store.oid(Store.refOf(delegate)));
        return null;
    }

    // ---- helpers ----

    private static Class<?> load(String type) throws ClassNotFoundException
    {
        return Class.forName(type, false, ClassLoader.getSystemClassLoader());
    }

    private static Object call(Object target, String method, Class<?>[] types, Object... args) throws Throwable
    {
        try
        {
            return Reflect.method(target.getClass(), method, types).invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    private static RuntimeException unavailable(String message)
    {
        try
        {
            return (RuntimeException) load("com.lanbeto.platform.ResourceUnavailableException")
                .getConstructor(String.class).newInstance(message);
        }
        catch (ReflectiveOperationException e)
        {
            return new IllegalStateException(message, e);
        }
    }
}
