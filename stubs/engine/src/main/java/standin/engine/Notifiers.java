// Stand-in for the native engine: store notifiers (extent, record, query), caches and flushing
// with their flush notifiers. Registries keyed by class name in memory; callbacks into the
// notifiers by reflection, as JNI would call them.
package standin.engine;

import static standin.engine.Dispatcher.r;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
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
    // Record.modifiedInternal codes
    private static final int CREATED = 1;
    private static final int DELETED = 2;
    private static final int MODIFIED = 3;
    // Query.queryOrderedInternal range query types, and 0 for a simple query
    private static final int SIMPLE = 0;
    private static final int RANGE = 1;
    private static final int MINIMUM = 2;
    private static final int MAXIMUM = 3;
    private static final Class<?>[] NONE = new Class<?>[0];
    private static final String SETTERS = "setBoolean setBooleanRef setByte setByteRef setChar setCharacterRef "
        + "setShort setShortRef setInteger setIntegerRef setLong setLongRef setFloat setFloatRef setDouble "
        + "setDoubleRef setReference";
    private static final String GETTERS = "getInteger getLong getFloat getDouble getReference getBooleanRef "
        + "getByteRef getCharacterRef getShortRef getIntegerRef getLongRef getFloatRef getDoubleRef isNull "
        + "getArrayLength getByteArray getShortArray getIntArray getLongArray getFloatArray getDoubleArray "
        + "getCharArray getReferenceArray";
    private static final String REF_FIRST_SETTERS = "setNull setByteArray setCharArray setDoubleArray setFloatArray "
        + "setIntArray setLongArray setShortArray setReferenceArray";

    /** Installed notifiers: class name (query: class name and key name) -> notifier object id. */
    private static final Map<String, Long> EXTENTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> QUERIES = new ConcurrentHashMap<>();
    private static final Map<String, Long> FLUSHERS = new ConcurrentHashMap<>();

    /** A key the Java side asked about: its class, name and fields in key order. */
    private static final class Key
    {
        String className;
        String name;
        final List<String> fields = new ArrayList<>();
    }

    /** Keys by key type id. */
    private static final Map<Integer, Key> KEYS = new ConcurrentHashMap<>();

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
    /** Automatic flushing: seconds between sessions (0: none), objects flushed per session at most. */
    private static volatile long s_interval;
    private static volatile long s_maxPerFlush = Long.MAX_VALUE;
    private static Thread s_flusher;

    private Notifiers()
    {
    }

    static void register()
    {
        // ---- store notifiers ----
        Dispatcher.onClass(STORE + "ExtentBase", "install", (s, a) ->
            install(EXTENTS, s, (String) field(s, "m_className")));
        Dispatcher.onClass(STORE + "RecordBase", "install", (s, a) ->
            install(RECORDS, s, (String) field(s, "m_className")));
        Dispatcher.onClass(STORE + "QueryBase", "install", (s, a) ->
            install(QUERIES, s, field(s, "m_className") + "/" + field(s, "m_keyName")));
        Dispatcher.onClass(STORE + "StoreUtil", "getExtentNotifier", (s, a) -> installed(EXTENTS, (String) a[0]));
        Dispatcher.onClass(STORE + "StoreUtil", "getRecordNotifier", (s, a) -> installed(RECORDS, (String) a[0]));
        Dispatcher.onClass(STORE + "StoreUtil", "getQueryNotifier", (s, a) ->
            installed(QUERIES, a[0] + "/" + a[1]));

        // an extent is about to be walked: its notifiers may first bring objects in
        Dispatcher.around("ManagedObject$ExtentIterator", "_new", (s, a, inner) ->
        {
            String type = (String) a[0];
            for (Object n : matching(EXTENTS, type))
            {
                Store.invoke(n, "extentInternal", new Class<?>[] {Class.class, int.class}, load(type), a[1]);
            }
            return inner.run(s, a);
        });

        // record notifiers: created once the constructor completed, deleted before the delete,
        // modified when an object the transaction did not create first becomes modified in it
        Dispatcher.around("NativeRuntime", "completeSMObject", (s, a, inner) ->
        {
            inner.run(s, a);
            record(r(a, 0), CREATED);
            return null;
        });
        Dispatcher.around("NativeRuntime", "deleteSMObject", (s, a, inner) ->
        {
            if (!Store.isEmpty(r(a, 0)))
            {
                record(r(a, 0), DELETED);
            }
            return inner.run(s, a);
        });
        for (String names : new String[] {SETTERS, REF_FIRST_SETTERS})
        {
            int at = names == SETTERS ? 1 : 0;
            Dispatcher.around("NativeRuntime", names, (s, a, inner) ->
            {
                byte[] ref = r(a, at);
                boolean first = !RECORDS.isEmpty() && becomesModified(ref);
                FLUSHED.remove(Store.oid(ref));
                Object v = inner.run(s, a);
                if (first)
                {
                    record(ref, MODIFIED);
                }
                return v;
            });
        }

        // a flushed object read again is back in its cache
        Dispatcher.around("NativeRuntime", GETTERS, (s, a, inner) ->
        {
            FLUSHED.remove(Store.oid(r(a, 0)));
            return inner.run(s, a);
        });

        // query notifiers: the engine learns each key's class, name and fields when the key
        // descriptor is asked for, and calls the notifiers before it looks the objects up
        Dispatcher.around("KeyQuery", "_getKeyDescriptor", (s, a, inner) ->
        {
            Object found = inner.run(s, a);
            if ((Boolean) found)
            {
                Key k = new Key();
                k.className = (String) Boot.get(a[0], "m_className");
                k.name = (String) Boot.get(a[0], "m_keyName");
                for (Object fd : (List<?>) Boot.get(a[0], "m_fields"))
                {
                    k.fields.add((String) Boot.get(fd, "m_name"));
                }
                KEYS.put((Integer) Boot.get(a[0], "m_keyTypeId"), k);
            }
            return found;
        });
        Dispatcher.around("KeyQuery", "_attachObject", (s, a, inner) ->
        {
            query(a[3], (Integer) a[5], SIMPLE, r(a, 4), 0, null, 0, null);
            return inner.run(s, a);
        });
        Dispatcher.around("KeyQuery$KeyIterator", "_initKey", (s, a, inner) ->
        {
            query(a[3], (Integer) a[4], SIMPLE, r(a, 5), 0, null, 0, null);
            return inner.run(s, a);
        });
        Dispatcher.around("KeyQuery", "_attachMinimum", (s, a, inner) ->
        {
            query(a[3], (Integer) a[7], MINIMUM, r(a, 6), (Integer) a[5], null, 0, null);
            return inner.run(s, a);
        });
        Dispatcher.around("KeyQuery", "_attachMaximum", (s, a, inner) ->
        {
            query(a[3], (Integer) a[7], MAXIMUM, r(a, 6), (Integer) a[5], null, 0, null);
            return inner.run(s, a);
        });
        Dispatcher.around("KeyQuery$KeyIterator", "_initRange1", (s, a, inner) ->
        {
            query(a[3], (Integer) a[5], RANGE, r(a, 8), (Integer) a[7], null, 0, (Object[]) a[9]);
            return inner.run(s, a);
        });
        Dispatcher.around("KeyQuery$KeyIterator", "_initRange2", (s, a, inner) ->
        {
            query(a[3], (Integer) a[5], (Integer) a[13], r(a, 8), (Integer) a[7], r(a, 11), (Integer) a[10],
                  (Object[]) a[12]);
            return inner.run(s, a);
        });

        // ---- caches and flushing ----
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
        Dispatcher.on(caches, "getMemoryUsage", (s, a) -> usage(cache(a[0])));
        Dispatcher.on(caches, "setFlushIntervalSeconds", (s, a) ->
        {
            s_interval = (Long) a[0];
            synchronized (CACHES)
            {
                if (s_interval > 0 && s_flusher == null)
                {
                    s_flusher = new Thread(Notifiers::flusher, "stand-in flusher");
                    s_flusher.setDaemon(true);
                    s_flusher.start();
                }
            }
            return null;
        });
        Dispatcher.on(caches, "setMaxObjectsPerFlush", (s, a) ->
        {
            s_maxPerFlush = (Long) a[0];
            return null;
        });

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
            Store.invoke(n, "modifiedInternal", new Class<?>[] {Object.class, int.class}, Store.handle(o), code);
        }
    }

    /**
     * Calls the query notifiers of the key's class (or its ancestors) for the key: a simple query
     * with all key values, else an ordered one with its bounds and filters.
     */
    private static void query(Object keyTypeId, int lock, int type, byte[] data1, int rop1, byte[] data2, int rop2,
                              Object[] filters) throws Throwable
    {
        Key k = KEYS.get((Integer) keyTypeId);
        if (k == null || QUERIES.isEmpty())
        {
            return;
        }
        List<Object> found = new ArrayList<>();
        for (String t = k.className; t != null; t = Boot.TYPES.containsKey(t) ? Boot.TYPES.get(t).parent : null)
        {
            Object n = installed(QUERIES, t + "/" + k.name);
            if (n != null)
            {
                found.add(n);
            }
        }
        Class<?> c = load(k.className);
        Class<?> in = load("com.lanbeto.platform.ManagedObjectInputStream");
        Class<?> desc = load("com.lanbeto.platform.ManagedObjectStreamClass");
        Class<?> filter = load("com.lanbeto.store.KeyFilter");
        for (Object n : found)
        {
            if (type == SIMPLE)
            {
                Store.invoke(n, "querySimpleInternal", new Class<?>[] {Class.class, int.class, in}, c, lock,
                     stream(k, data1)[1]);
                continue;
            }
            Object keyFilters = null;
            if (filters != null)
            {
                keyFilters = Array.newInstance(filter, filters.length);
                Constructor<?> make = filter.getDeclaredConstructor(in, int.class, int.class);
                make.setAccessible(true);
                for (int i = 0; i < filters.length; i++)
                {
                    Object f = filters[i];
                    Array.set(keyFilters, i, make.newInstance(
                        stream(k, (byte[]) Store.invoke(f, "getKeyData", NONE))[1],
                        Store.invoke(f, "getKeyDepth", NONE), Store.invoke(f, "getROP", NONE)));
                }
            }
            List<java.io.ObjectStreamField> all = new ArrayList<>();
            for (String f : k.fields)
            {
                all.add(new java.io.ObjectStreamField(f, Object.class));
            }
            Object[] first = stream(k, data1);
            Object[] second = stream(k, data2);
            Store.invoke(n, "queryOrderedInternal", new Class<?>[] {Class.class, int.class, int.class, desc, in,
                int.class, desc, in, int.class, desc, Array.newInstance(filter, 0).getClass()},
                c, lock, type, first[0], first[1], rop1, second[0], second[1], rop2, descriptor(all), keyFilters);
        }
    }

    /**
     * A stream class and an input stream of the key values in the bytes, key fields in order as
     * many as the bytes hold (a filter's bytes hold zeros for the fields before its own); nulls
     * for no bytes.
     */
    private static Object[] stream(Key k, byte[] data) throws Throwable
    {
        if (data == null)
        {
            return new Object[2];
        }
        Boot.Type t = Boot.TYPES.get(k.className);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.nativeOrder());
        List<java.io.ObjectStreamField> fields = new ArrayList<>();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        for (int i = 0; i < k.fields.size() && b.hasRemaining(); i++)
        {
            Object v = value(t.signatures.get(t.slots.indexOf(k.fields.get(i))), b);
            fields.add(new java.io.ObjectStreamField(k.fields.get(i), v.getClass()));
            out.writeObject(v);
        }
        out.flush();
        Object desc = descriptor(fields);
        java.lang.reflect.Constructor<?> make = load("com.lanbeto.platform.ManagedObjectInputStream")
            .getDeclaredConstructor(desc.getClass(), java.io.InputStream.class);
        make.setAccessible(true);
        return new Object[] {desc, make.newInstance(desc, new java.io.ByteArrayInputStream(bytes.toByteArray()))};
    }

    /** A stream class of the fields, made the way JNI would: allocated, its fields set. */
    private static Object descriptor(List<java.io.ObjectStreamField> fields) throws Throwable
    {
        Object desc = Reflect.allocate(load("com.lanbeto.platform.ManagedObjectStreamClass"));
        Boot.set(desc, "m_streamFields", fields.toArray(new java.io.ObjectStreamField[0]));
        return desc;
    }

    /** One key value of the field signature, read from its key bytes. */
    private static Object value(String sig, java.nio.ByteBuffer b) throws ClassNotFoundException
    {
        switch (sig)
        {
            case "I": case "Ljava/lang/Integer;":
                return b.getInt();
            case "J": case "Ljava/lang/Long;":
                return b.getLong();
            case "S": case "Ljava/lang/Short;":
                return b.getShort();
            case "F": case "Ljava/lang/Float;":
                return b.getFloat();
            case "D": case "Ljava/lang/Double;":
                return b.getDouble();
            case "Z": case "Ljava/lang/Boolean;":
                return b.get() != 0;
            case "B": case "Ljava/lang/Byte;":
                return b.get();
            case "C": case "Ljava/lang/Character;":
                return (char) b.getInt();
            case "Ljava/util/Date;":
                return new java.util.Date(b.getLong());
            case "Ljava/lang/String;":
                byte[] s = new byte[(int) b.getLong()];
                b.get(s);
                return new String(s, java.nio.charset.StandardCharsets.UTF_8);
            default:
                Boot.Type e = Boot.TYPES.get(sig.substring(1, sig.length() - 1).replace('/', '.'));
                if (e != null && e.enumClass != null)
                {
                    return e.enumClass.getEnumConstants()[b.getInt()];
                }
                byte[] ref = new byte[Store.REF_SIZE];
                b.get(ref);
                return Store.handle(Store.obj(ref));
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

    private static long usage(Cache c)
    {
        long bytes = 0;
        for (Store.Obj o : cached(c))
        {
            bytes += bytes(o);
        }
        return bytes;
    }

    /** Bytes an object takes in the cache: a header and its slot values. */
    private static long bytes(Store.Obj o)
    {
        long n = 16;
        synchronized (Store.class)
        {
            for (Object v : o.slots.values())
            {
                n += v instanceof String ? 8 + 2L * ((String) v).length()
                    : v != null && v.getClass().isArray() ? 8 + 8L * Array.getLength(v) : 8;
            }
        }
        return n;
    }

    /**
     * Every interval, in a transaction of its own, flushes each enabled cache that uses more than
     * its size until it fits, at most the maximum number of objects per session.
     */
    private static void flusher()
    {
        while (true)
        {
            try
            {
                Thread.sleep(Math.max(1, s_interval) * 1000);
                if (s_interval == 0)
                {
                    continue;
                }
                List<Cache> all;
                synchronized (CACHES)
                {
                    all = new ArrayList<>(CACHES.values());
                }
                Store.begin("flusher", Store.SERIALIZABLE);
                try
                {
                    long left = s_maxPerFlush;
                    for (Cache c : all)
                    {
                        for (Store.Obj o : cached(c))
                        {
                            if (c.disabled || left <= 0 || usage(c) <= c.size)
                            {
                                break;
                            }
                            if (flush(o))
                            {
                                left--;
                            }
                        }
                    }
                    Store.commit();
                }
                catch (Throwable t)
                {
                    Store.abort();
                    throw t;
                }
            }
            catch (Throwable t)
            {
                System.err.println("[node WARNING] flusher: " + t);
            }
        }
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
                if (!(Boolean) Store.invoke(n, "canFlush", new Class<?>[] {Object.class}, handle))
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

    // ---- helpers ----

    private static Class<?> load(String type) throws ClassNotFoundException
    {
        return Class.forName(type, false, ClassLoader.getSystemClassLoader());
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
