// Stand-in for the native engine: the shared-memory object store and its transactions, in their
// plainest form (in-memory maps, an undo log per transaction, a lock table, callbacks by reflection).
package standin.engine;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

final class Store
{
    /** Bytes of a reference: the platform's size (Any and AnyBuffer carry references as three longs) */
    static final int REF_SIZE = 24;

    static final int READ_LOCK = 1;
    static final int WRITE_LOCK = 2;
    /** Isolation levels, as Transaction numbers them */
    static final int SERIALIZABLE = 1;
    private static final int READ_COMMITTED_SNAPSHOT = 2;
    private static final String TRANSACTION_NOTIFIER = "com.lanbeto.platform.swbuiltin.TransactionNotifier";

    /** One managed object: its type and slot values (arrays held whole, as private copies). */
    static final class Obj
    {
        final long oid;
        final String type;
        final byte[] ref;
        final Map<Long, Object> slots = new HashMap<>();
        boolean complete;
        boolean deleted;

        Obj(long oid, String type, byte[] ref)
        {
            this.oid = oid;
            this.type = type;
            this.ref = ref;
        }
    }

    /** One transaction of a thread; a transaction begun inside another is nested in it. */
    static final class Tx
    {
        final String id;
        final String name;
        final int isolation;
        final Tx outer;
        String description;
        final ArrayDeque<Runnable> undo = new ArrayDeque<>();
        /** Of an outermost transaction: the slot values before its first change (object id, slot). */
        final Map<Long, Map<Long, Object>> before = new HashMap<>();
        final Set<Long> created = new HashSet<>();
        final Set<Long> deleted = new HashSet<>();
        final Set<Long> modified = new HashSet<>();
        final List<Object> triggers = new ArrayList<>();
        final List<Obj> notifiers = new ArrayList<>();
        /** Work the engine does once the outermost transaction has committed (queued events). */
        final List<Runnable> afterCommit = new ArrayList<>();
        /** The object and lock type an outermost transaction waits for (type 0: it does not wait). */
        long waitOid;
        int waitType;

        Tx(String id, String name, int isolation, Tx outer)
        {
            this.id = id;
            this.name = name;
            this.description = name;
            this.isolation = isolation;
            this.outer = outer;
        }
    }

    /** An object's entry in the lock table: the outermost transactions holding it. */
    private static final class Lock
    {
        Tx writer;
        final Set<Tx> readers = new HashSet<>();
    }

    /** The lock table; its monitor guards it and the waits. */
    private static final Map<Long, Lock> LOCKS = new HashMap<>();
    static final Map<Long, Obj> OBJECTS = new ConcurrentSkipListMap<>();
    private static final Map<Long, Iterator<Long>> EXTENTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<>();

    private Store()
    {
    }

    // ---- references and handles ----

    static long oid(byte[] ref)
    {
        return ByteBuffer.wrap(ref).getLong(8);
    }

    static Obj obj(byte[] ref)
    {
        Obj o = OBJECTS.get(oid(ref));
        if (o == null)
        {
            throw new IllegalStateException("no such object: " + toReference(ref));
        }
        return o;
    }

    static String toReference(byte[] ref)
    {
        ByteBuffer b = ByteBuffer.wrap(ref);
        return b.getInt(0) + ":" + b.getInt(4) + ":" + b.getLong(8);
    }

    static Object fromReference(String s)
    {
        String[] p = s.split(":");
        if (p.length != 3)
        {
            throw new IllegalArgumentException("malformed object reference: " + s);
        }
        Obj o = OBJECTS.get(Long.parseLong(p[2]));
        return o == null || o.deleted ? null : handle(o);
    }

    /** A Java handle of a stored object: allocated without a constructor, given its reference. */
    static Object handle(Obj o)
    {
        try
        {
            Class<?> c = Class.forName(o.type, false, ClassLoader.getSystemClassLoader());
            Object h = Reflect.allocate(c);
            Method set = Reflect.method(c, "$setObjectReference", byte[].class);
            set.invoke(h, (Object) o.ref.clone());
            return h;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot make a handle of " + o.type, e);
        }
    }

    static byte[] refOf(Object managed)
    {
        try
        {
            return (byte[]) Reflect.method(managed.getClass(), "_getObjectReference").invoke(managed);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---- objects ----

    static byte[] create(String type)
    {
        long oid = NEXT.getAndIncrement();
        Boot.Type t = Boot.TYPES.get(type);
        byte[] ref = ByteBuffer.allocate(REF_SIZE).putInt(Boot.DOMAIN).putInt(t == null ? 0 : t.typeId).putLong(oid).array();
        Obj o = new Obj(oid, type, ref);
        OBJECTS.put(oid, o);
        Tx tx = CURRENT.get();
        if (tx != null)
        {
            tx.created.add(oid);
            tx.undo.push(() -> OBJECTS.remove(oid));
            if (Boot.isA(type, TRANSACTION_NOTIFIER))
            {
                tx.notifiers.add(o);
            }
        }
        return ref.clone();
    }

    static void complete(byte[] ref) throws Throwable
    {
        Obj o = obj(ref);
        Keys.index(o, true);
        o.complete = true;
    }

    static void cancel(byte[] ref)
    {
        OBJECTS.remove(oid(ref));
    }

    static void delete(byte[] ref) throws Throwable
    {
        Obj o = obj(ref);
        if (o.deleted)
        {
            return;
        }
        Object h = handle(o);
        if (Reflect.implementsName(h.getClass(), "com.lanbeto.platform.DeleteTrigger"))
        {
            invoke(h, "uponDelete");
        }
        o.deleted = true;
        Tx tx = CURRENT.get();
        if (tx == null)
        {
            OBJECTS.remove(o.oid);
            return;
        }
        tx.deleted.add(o.oid);
        tx.undo.push(() -> o.deleted = false);
    }

    static boolean isEmpty(byte[] ref)
    {
        Obj o = OBJECTS.get(oid(ref));
        return o == null || o.deleted;
    }

    /** The objects of a type and its subtypes, in creation order. */
    static List<Obj> extent(String type)
    {
        List<Obj> list = new ArrayList<>();
        for (Obj o : OBJECTS.values())
        {
            if (o.complete && !o.deleted && Boot.isA(o.type, type))
            {
                list.add(o);
            }
        }
        return list;
    }

    static long openExtent(String type)
    {
        long h = NEXT.getAndIncrement();
        List<Long> oids = new ArrayList<>();
        for (Obj o : extent(type))
        {
            oids.add(o.oid);
        }
        EXTENTS.put(h, oids.iterator());
        return h;
    }

    static Object nextInExtent(long h)
    {
        Iterator<Long> it = EXTENTS.get(h);
        while (it != null && it.hasNext())
        {
            Obj o = OBJECTS.get(it.next());
            if (o != null && !o.deleted)
            {
                return handle(o);
            }
        }
        return null;
    }

    static void closeExtent(long h)
    {
        EXTENTS.remove(h);
    }

    // ---- slots ----

    static synchronized Object get(byte[] ref, long slot)
    {
        return copy(obj(ref).slots.get(slot));
    }

    /** A field read of the application, as its transaction's isolation level says. */
    static Object read(byte[] ref, long slot) throws InterruptedException
    {
        Obj o = obj(ref);
        readLock(o);
        synchronized (Store.class)
        {
            return copy(visible(o, slot));
        }
    }

    /**
     * The slot's value for the current transaction: in a read committed snapshot transaction, the
     * value before the first change of another live transaction (the one holding the write lock).
     */
    private static Object visible(Obj o, long slot)
    {
        Tx tx = CURRENT.get();
        if (tx != null && tx.isolation == READ_COMMITTED_SNAPSHOT)
        {
            Tx writer;
            synchronized (LOCKS)
            {
                Lock l = LOCKS.get(o.oid);
                writer = l == null ? null : l.writer;
            }
            Map<Long, Object> before = writer == null || writer == root(tx) ? null : writer.before.get(o.oid);
            if (before != null && before.containsKey(slot))
            {
                return before.get(slot);
            }
        }
        return o.slots.get(slot);
    }

    static void set(byte[] ref, long slot, Object value) throws InterruptedException
    {
        Obj o = obj(ref);
        writeLock(o);
        synchronized (Store.class)
        {
            remember(o, slot);
            o.slots.put(slot, copy(value));
        }
    }

    /** The element array that {@code coords} lead to inside the array the application reads in the slot. */
    static Object array(byte[] ref, long slot, int[] coords) throws InterruptedException
    {
        Obj o = obj(ref);
        readLock(o);
        synchronized (Store.class)
        {
            return walk(visible(o, slot), coords);
        }
    }

    /** The element array that {@code coords} lead to inside the array {@code a}. */
    private static Object walk(Object a, int[] coords)
    {
        if (a == null)
        {
            throw new NullPointerException("array field is null");
        }
        for (int i = 0; coords != null && i < coords.length; i++)
        {
            a = Array.get(a, coords[i]);
        }
        return a;
    }

    static Object getElement(byte[] ref, long slot, int[] coords, int pos) throws InterruptedException
    {
        Object a = array(ref, slot, coords);
        synchronized (Store.class)
        {
            return Array.get(a, pos);
        }
    }

    static void setElement(byte[] ref, long slot, int[] coords, int pos, Object value) throws InterruptedException
    {
        writeLock(obj(ref));
        synchronized (Store.class)
        {
            remember(obj(ref), slot);
            Object a = walk(obj(ref).slots.get(slot), coords);
            Array.set(a, pos, coerce(value, a.getClass().getComponentType()));
        }
    }

    /** The implicit write lock of a field write in a transaction (taken before the slots' monitor). */
    private static void writeLock(Obj o) throws InterruptedException
    {
        Tx tx = CURRENT.get();
        if (tx != null)
        {
            lock(root(tx), o.oid, WRITE_LOCK);
        }
    }

    /** The implicit read lock of a field read in a serializable transaction. */
    private static void readLock(Obj o) throws InterruptedException
    {
        Tx tx = CURRENT.get();
        if (tx != null && tx.isolation == SERIALIZABLE)
        {
            lock(root(tx), o.oid, READ_LOCK);
        }
    }

    /**
     * Logs the slot's old value for an abort, keeps it as the value before the outermost
     * transaction's first change, and marks the object modified.
     */
    private static void remember(Obj o, long slot)
    {
        Tx tx = CURRENT.get();
        if (tx == null)
        {
            return;
        }
        boolean had = o.slots.containsKey(slot);
        Object old = copy(o.slots.get(slot));
        Map<Long, Object> before = root(tx).before.computeIfAbsent(o.oid, k -> new HashMap<>());
        if (!before.containsKey(slot))
        {
            before.put(slot, old);
        }
        tx.undo.push(() ->
        {
            if (had)
            {
                o.slots.put(slot, old);
            }
            else
            {
                o.slots.remove(slot);
            }
        });
        tx.modified.add(o.oid);
    }

    /** Private copy of a stored value: arrays deep (managed elements stay handles), dates cloned. */
    static Object copy(Object v)
    {
        if (v instanceof Date)
        {
            return ((Date) v).clone();
        }
        if (v == null || !v.getClass().isArray())
        {
            return v;
        }
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++)
        {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }

    /** Converts a value handed in for a primitive element (byte for boolean[], ...). */
    static Object coerce(Object v, Class<?> type)
    {
        if (type == boolean.class && v instanceof Number)
        {
            return ((Number) v).intValue() != 0;
        }
        return v;
    }

    // ---- transactions ----

    static Tx current()
    {
        Tx tx = CURRENT.get();
        if (tx == null)
        {
            throw new IllegalAccessError("no active transaction");
        }
        return tx;
    }

    static boolean isActive()
    {
        return CURRENT.get() != null;
    }

    static void begin(String name, int isolation)
    {
        Tx outer = CURRENT.get();
        CURRENT.set(new Tx("0:" + NEXT.getAndIncrement(), name, isolation, outer));
    }

    static void prepare() throws Throwable
    {
        for (Obj n : new ArrayList<>(current().notifiers))
        {
            invoke(handle(n), "onPrepare");
        }
    }

    static void commit() throws Throwable
    {
        Tx tx = current();
        try
        {
            for (Obj n : new ArrayList<>(tx.notifiers))
            {
                invoke(handle(n), "onCommit");
            }
            for (Object t : new ArrayList<>(tx.triggers))
            {
                invoke(t, "uponCommit");
            }
        }
        finally
        {
            end(tx);
        }
        if (tx.outer != null)
        {
            // a nested transaction's work becomes part of the enclosing one
            Tx o = tx.outer;
            ArrayDeque<Runnable> inner = new ArrayDeque<>(tx.undo);
            while (!inner.isEmpty())
            {
                o.undo.push(inner.removeLast());
            }
            o.created.addAll(tx.created);
            o.deleted.addAll(tx.deleted);
            o.modified.addAll(tx.modified);
            o.afterCommit.addAll(tx.afterCommit);
        }
        else
        {
            for (Long oid : tx.deleted)
            {
                OBJECTS.remove(oid);
            }
            tx.afterCommit.forEach(Runnable::run);
        }
    }

    static void abort() throws Throwable
    {
        Tx tx = current();
        try
        {
            // notifiers see the transaction's objects before its work is undone
            try
            {
                for (Obj n : new ArrayList<>(tx.notifiers))
                {
                    invoke(handle(n), "onRollback");
                }
            }
            finally
            {
                synchronized (Store.class)
                {
                    while (!tx.undo.isEmpty())
                    {
                        tx.undo.pop().run();
                    }
                }
            }
            for (Object t : new ArrayList<>(tx.triggers))
            {
                invoke(t, "uponAbort");
            }
        }
        finally
        {
            end(tx);
        }
    }

    private static void end(Tx tx)
    {
        if (tx.outer == null)
        {
            CURRENT.remove();
            release(tx);
        }
        else
        {
            CURRENT.set(tx.outer);
        }
    }

    static void enableTriggers(byte[] ref)
    {
        current().triggers.add(handle(obj(ref)));
    }

    // ---- locks: held by the outermost transaction until it commits or aborts ----

    static Tx root(Tx tx)
    {
        return tx.outer == null ? tx : root(tx.outer);
    }

    static void lock(int type, byte[] ref) throws InterruptedException
    {
        lock(root(current()), oid(ref), type);
    }

    /**
     * Read locks are shared, a write lock is exclusive: a conflicting request waits until the
     * holders end. A request that would close a cycle of waiting transactions throws DeadlockError.
     */
    private static void lock(Tx tx, long oid, int type) throws InterruptedException
    {
        synchronized (LOCKS)
        {
            tx.waitOid = oid;
            tx.waitType = type;
            try
            {
                while (!blockers(tx).isEmpty())
                {
                    if (waitsFor(tx, tx, new HashSet<>()))
                    {
                        throw deadlock("deadlock: transaction " + tx.id + " waits for object " + oid);
                    }
                    LOCKS.wait();
                }
            }
            finally
            {
                tx.waitType = 0;
            }
            Lock l = LOCKS.computeIfAbsent(oid, k -> new Lock());
            if (type == WRITE_LOCK)
            {
                l.writer = tx;
            }
            else
            {
                l.readers.add(tx);
            }
        }
    }

    /** The other transactions whose locks keep the waiting transaction from the lock it asks for. */
    private static List<Tx> blockers(Tx tx)
    {
        List<Tx> list = new ArrayList<>();
        Lock l = LOCKS.get(tx.waitOid);
        if (l == null)
        {
            return list;
        }
        if (l.writer != null && l.writer != tx)
        {
            list.add(l.writer);
        }
        if (tx.waitType == WRITE_LOCK)
        {
            list.addAll(l.readers);
            list.remove(tx);
        }
        return list;
    }

    /** Whether tx waits, directly or through other waiting transactions, for target. */
    private static boolean waitsFor(Tx tx, Tx target, Set<Tx> seen)
    {
        for (Tx b : blockers(tx))
        {
            if (b == target || b.waitType != 0 && seen.add(b) && waitsFor(b, target, seen))
            {
                return true;
            }
        }
        return false;
    }

    private static Error deadlock(String message)
    {
        try
        {
            return (Error) Config.cls("com.lanbeto.ktvm.transaction.DeadlockError")
                .getConstructor(String.class).newInstance(message);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the ended outermost transaction's locks and wakes the waiting transactions. */
    private static void release(Tx tx)
    {
        synchronized (LOCKS)
        {
            LOCKS.values().removeIf(l ->
            {
                l.readers.remove(tx);
                if (l.writer == tx)
                {
                    l.writer = null;
                }
                return l.writer == null && l.readers.isEmpty();
            });
            LOCKS.notifyAll();
        }
    }

    static boolean hasLock(int type, byte[] ref)
    {
        Tx tx = root(current());
        synchronized (LOCKS)
        {
            Lock l = LOCKS.get(oid(ref));
            return l != null && (l.writer == tx || type == READ_LOCK && l.readers.contains(tx));
        }
    }

    /** Runs {@code body} on the notifier in a transaction of its own. */
    static void runInTransaction(Object notifier, String name) throws Throwable
    {
        begin(name, SERIALIZABLE);
        try
        {
            Method m = Reflect.method(notifier.getClass(), "inTransaction", Object.class);
            m.invoke(notifier, notifier);
        }
        catch (InvocationTargetException e)
        {
            abort();
            throw e.getCause();
        }
        commit();
    }

    static void invoke(Object target, String method) throws Throwable
    {
        invoke(target, method, new Class<?>[0]);
    }

    /** Calls the named method of the target (whatever its access); what it throws comes out as is. */
    static Object invoke(Object target, String method, Class<?>[] types, Object... args) throws Throwable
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
}
