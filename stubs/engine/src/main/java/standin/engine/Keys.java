// Stand-in for the native engine: key indexes and key queries (KeyQuery and its KeyIterator,
// KeyManager). Each completed object's key values are kept in an index entry that the
// transaction which wrote it undoes on abort; queries read the index, never the live fields.
package standin.engine;

import static standin.engine.Dispatcher.on;
import static standin.engine.Dispatcher.r;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class Keys
{
    private static final int EQ = 1;
    private static final int NEQ = 2;
    private static final int GTE = 3;
    private static final int GT = 4;
    private static final int LTE = 5;
    private static final int DESCENDING = 2;

    /** One key of a type: its fields' slots and signatures, in key order. */
    static final class Key
    {
        final int id;
        final Boot.Type owner;
        final String name;
        final boolean unique;
        final boolean ordered;
        final List<String> fields = new ArrayList<>();
        final List<Long> slots = new ArrayList<>();
        final List<String> sigs = new ArrayList<>();

        Key(int id, Boot.Type owner, Object kd)
        {
            this.id = id;
            this.owner = owner;
            this.name = (String) Boot.get(kd, "m_name");
            this.unique = (Boolean) Boot.get(kd, "m_isUnique");
            this.ordered = (Boolean) Boot.get(kd, "m_isOrdered");
            for (String scoped : (String[]) Boot.call(kd, "getFields"))
            {
                String f = scoped.substring(scoped.lastIndexOf(':') + 1);
                int slot = owner.slots.lastIndexOf(f);
                fields.add(f);
                slots.add((long) slot);
                sigs.add(owner.signatures.get(slot));
            }
        }
    }

    /** An open key iterator: the matching objects, in order, and how far it has got. */
    private static final class Cursor
    {
        final List<Store.Obj> objs;
        final int lock;
        int pos;

        Cursor(List<Store.Obj> objs, int lock)
        {
            this.objs = objs;
            this.lock = lock;
        }
    }

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<Integer, Key> BY_ID = new ConcurrentHashMap<>();
    private static final Map<Long, Map<Integer, List<Object>>> INDEX = new ConcurrentHashMap<>();
    private static final Map<Long, Cursor> CURSORS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_KEY = new AtomicInteger(1);
    private static final AtomicLong NEXT_CURSOR = new AtomicLong(1);

    private Keys()
    {
    }

    static void register()
    {
        on("KeyQuery", "_getKeyDescriptor", (s, a) -> describe(a[0]));
        on("KeyQuery", "_attachObject", (s, a) ->
            first(find((Integer) a[1], (Integer) a[3], bound((Integer) a[3], r(a, 4), -1, EQ), null), (Integer) a[5]));
        on("KeyQuery", "_attachMinimum", (s, a) ->
            first(find((Integer) a[1], (Integer) a[3], bound((Integer) a[3], r(a, 6), (Integer) a[4], (Integer) a[5]),
                       null), (Integer) a[7]));
        on("KeyQuery", "_attachMaximum", (s, a) ->
            last(find((Integer) a[1], (Integer) a[3], bound((Integer) a[3], r(a, 6), (Integer) a[4], (Integer) a[5]),
                      null), (Integer) a[7]));
        on("KeyQuery", "_createObject", (s, a) -> create((Integer) a[1], (Integer) a[3], r(a, 4), (Object[]) a[5]));
        on("KeyQuery$KeyIterator", "_initKey", (s, a) ->
            open(find((Integer) a[1], (Integer) a[3], bound((Integer) a[3], r(a, 5), -1, EQ), null), 1, (Integer) a[4]));
        on("KeyQuery$KeyIterator", "_initRange1", (s, a) ->
            open(find((Integer) a[1], (Integer) a[3],
                      bound((Integer) a[3], r(a, 8), (Integer) a[6], (Integer) a[7]), (Object[]) a[9]),
                 (Integer) a[4], (Integer) a[5]));
        on("KeyQuery$KeyIterator", "_initRange2", (s, a) ->
        {
            List<Store.Obj> in = find((Integer) a[1], (Integer) a[3],
                                      bound((Integer) a[3], r(a, 8), (Integer) a[6], (Integer) a[7]), (Object[]) a[12]);
            Object[] second = bound((Integer) a[3], r(a, 11), (Integer) a[9], (Integer) a[10]);
            in.removeIf(o -> !matches(INDEX.get(o.oid).get((Integer) a[3]), second));
            return open(in, (Integer) a[4], (Integer) a[5]);
        });
        on("KeyQuery$KeyIterator", "_size", (s, a) -> CURSORS.get((Long) a[0]).objs.size());
        on("KeyQuery$KeyIterator", "_next", (s, a) -> next(CURSORS.get((Long) a[0])));
        on("KeyQuery$KeyIterator", "_delete", (s, a) ->
        {
            CURSORS.remove((Long) a[0]);
            return null;
        });
        on("KeyManager", "_updateIndexes", (s, a) ->
        {
            index(Store.obj(r(a, 0)), false);
            return null;
        });
        on("KeyManager", "_getKeyData", (s, a) ->
        {
            Store.Obj o = Store.obj(r(a, 0));
            for (Key k : keysOf(o.type))
            {
                if (k.name.equals(a[1]))
                {
                    return encode(k, o);
                }
            }
            throw error("KeyUnknownKeyNameError", "Unknown keyName " + a[1] + " for " + o.type);
        });
    }

    // ---- the keys of the registered types ----

    /** The keys that hold for objects of the type: its own and its ancestors'. */
    static List<Key> keysOf(String type)
    {
        List<Key> list = new ArrayList<>();
        for (Boot.Type t = Boot.TYPES.get(type); t != null; t = t.parent == null ? null : Boot.TYPES.get(t.parent))
        {
            for (Object kd : t.keys)
            {
                list.add(key(t, kd));
            }
        }
        return list;
    }

    private static Key key(Boot.Type t, Object kd)
    {
        String name = t.name + "." + Boot.get(kd, "m_name");
        Key k = KEYS.get(name);
        if (k == null || k.owner != t)
        {
            // first use, or the type was registered again
            k = new Key(NEXT_KEY.getAndIncrement(), t, kd);
            KEYS.put(name, k);
            BY_ID.put(k.id, k);
        }
        return k;
    }

    /** Fills KeyQuery's descriptor of a key; false if the type has no such key. */
    private static boolean describe(Object desc) throws ReflectiveOperationException
    {
        String type = (String) Boot.get(desc, "m_className");
        if (!Boot.TYPES.containsKey(type))
        {
            // asked by name before the class was loaded: loading it registers the type
            Class.forName(type, true, desc.getClass().getClassLoader());
        }
        for (Key k : keysOf(type))
        {
            if (k.name.equals(Boot.get(desc, "m_keyName")))
            {
                java.lang.reflect.Constructor<?> fd = Class.forName(desc.getClass().getName().replace("KeyDescriptor",
                    "FieldDescriptor"), false, desc.getClass().getClassLoader())
                    .getDeclaredConstructor(String.class, int.class);
                fd.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<Object> fields = (List<Object>) Boot.get(desc, "m_fields");
                for (int i = 0; i < k.fields.size(); i++)
                {
                    fields.add(fd.newInstance(k.fields.get(i), typeCode(k.sigs.get(i))));
                }
                Boot.set(desc, "m_ordered", k.ordered);
                Boot.set(desc, "m_unique", k.unique);
                Boot.set(desc, "m_objDomainId", Boot.DOMAIN);
                Boot.set(desc, "m_objTypeId", Boot.TYPES.get(type).typeId);
                Boot.set(desc, "m_keyDomainId", Boot.DOMAIN);
                Boot.set(desc, "m_keyTypeId", k.id);
                return true;
            }
        }
        return false;
    }

    /** The platform's type code of a field signature (KeyQuery's tk* numbers). */
    private static int typeCode(String sig)
    {
        String codes = "S1 I2 J3 F7 D8 Z9 B11 C22 Ljava/lang/Short;1 Ljava/lang/Integer;2 Ljava/lang/Long;3 "
            + "Ljava/lang/Float;7 Ljava/lang/Double;8 Ljava/lang/Boolean;9 Ljava/lang/Byte;11 Ljava/lang/Character;22 "
            + "Ljava/lang/String;15 Ljava/util/Date;27";
        for (String e : codes.split(" "))
        {
            if (e.startsWith(sig) && Character.isDigit(e.charAt(sig.length())))
            {
                return Integer.parseInt(e.substring(sig.length()));
            }
        }
        return sig.startsWith("[") ? 16 : isEnum(sig) ? 14 : 12;
    }

    private static boolean isEnum(String sig)
    {
        Boot.Type t = Boot.TYPES.get(sig.substring(1, sig.length() - 1).replace('/', '.'));
        return t != null && t.enumClass != null;
    }

    // ---- the index ----

    /**
     * Enters the object's key values in the index (at creation and on updateIndexes), undone with
     * the transaction. A unique key already held by another object: ObjectNotUniqueError, and at
     * creation the object is cancelled.
     */
    static void index(Store.Obj o, boolean creating) throws Throwable
    {
        Map<Integer, List<Object>> entry = new HashMap<>();
        for (Key k : keysOf(o.type))
        {
            List<Object> values = values(k, o);
            if (k.unique)
            {
                for (Store.Obj other : Store.extent(k.owner.name))
                {
                    Map<Integer, List<Object>> e = INDEX.get(other.oid);
                    if (other.oid != o.oid && e != null && values.equals(e.get(k.id)))
                    {
                        if (creating)
                        {
                            Store.cancel(o.ref);
                        }
                        throw error("ObjectNotUniqueError", "duplicate key " + k.name + " " + values + " of "
                                    + o.type + " (held by " + Store.toReference(other.ref) + ")");
                    }
                }
            }
            entry.put(k.id, values);
        }
        Map<Integer, List<Object>> old = INDEX.put(o.oid, entry);
        if (Store.isActive())
        {
            Store.current().undo.push(() ->
            {
                if (old == null)
                {
                    INDEX.remove(o.oid);
                }
                else
                {
                    INDEX.put(o.oid, old);
                }
            });
        }
    }

    private static List<Object> values(Key k, Store.Obj o)
    {
        List<Object> values = new ArrayList<>();
        for (long slot : k.slots)
        {
            values.add(comparable(Store.get(o.ref, slot)));
        }
        return values;
    }

    /** A field value in the form keys compare: whole numbers as long, decimals as double. */
    private static Object comparable(Object v)
    {
        if (v instanceof Boolean)
        {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Character)
        {
            return (long) (Character) v;
        }
        if (v instanceof Date)
        {
            return ((Date) v).getTime();
        }
        if (v instanceof Enum)
        {
            return (long) ((Enum<?>) v).ordinal();
        }
        if (v instanceof Float || v instanceof Double)
        {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Number)
        {
            return ((Number) v).longValue();
        }
        if (v instanceof byte[])
        {
            return Store.toReference((byte[]) v);
        }
        if (v != null && !(v instanceof String))
        {
            return Store.toReference(Store.refOf(v));
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Double || b instanceof Double)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static int compare(List<Object> a, List<Object> b)
    {
        for (int i = 0; i < a.size(); i++)
        {
            int c = compare(a.get(i), b.get(i));
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }

    // ---- queries ----

    /**
     * A bound of a query: {key, operator, values of the first fields}. The fields before the last
     * must be equal, the last one compares by the operator; no values: every object. depth -1:
     * as many fields as the data holds.
     */
    private static Object[] bound(int keyId, byte[] data, int depth, int rop)
    {
        Key k = BY_ID.get(keyId);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < k.sigs.size() && b.hasRemaining() && (depth < 0 || i < depth); i++)
        {
            values.add(comparable(decode(b, k.sigs.get(i))));
        }
        return new Object[] {k, rop, values};
    }

    @SuppressWarnings("unchecked")
    private static boolean matches(List<Object> key, Object[] bound)
    {
        List<Object> values = (List<Object>) bound[2];
        for (int i = 0; i < values.size(); i++)
        {
            int c = compare(key.get(i), values.get(i));
            if (i < values.size() - 1 ? c != 0 : !holds(c, (Integer) bound[1]))
            {
                return false;
            }
        }
        return true;
    }

    /** True if a comparison result {@code c} (field against value) satisfies the operator. */
    private static boolean holds(int c, int rop)
    {
        switch (rop)
        {
            case EQ:
                return c == 0;
            case NEQ:
                return c != 0;
            case GTE:
                return c >= 0;
            case GT:
                return c > 0;
            case LTE:
                return c <= 0;
            default:
                return c < 0;
        }
    }

    /**
     * The indexed objects of the type (and subtypes) inside the bound and kept by the filters, in
     * ascending key order (creation order among equal keys). A filter names a field by its depth
     * and drops the objects whose field satisfies the filter's operator.
     */
    private static List<Store.Obj> find(int typeId, int keyId, Object[] bound, Object[] filters) throws Throwable
    {
        Key k = BY_ID.get(keyId);
        List<Object[]> drops = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length; i++)
        {
            int depth = (Integer) Boot.get(filters[i], "m_keyDepth");
            ByteBuffer b = ByteBuffer.wrap((byte[]) Reflect.method(filters[i].getClass(), "array").invoke(filters[i]))
                .order(ByteOrder.nativeOrder());
            for (int f = 0; f < depth; f++)
            {
                b.position(b.position() + width(k.sigs.get(f)));
            }
            drops.add(new Object[] {depth, Boot.get(filters[i], "m_rop"), comparable(decode(b, k.sigs.get(depth)))});
        }
        List<Store.Obj> found = new ArrayList<>();
        next: for (Store.Obj o : Store.extent(Boot.BY_ID.get(typeId).name))
        {
            Map<Integer, List<Object>> e = INDEX.get(o.oid);
            List<Object> key = e == null ? null : e.get(keyId);
            if (key == null || !matches(key, bound))
            {
                continue;
            }
            for (Object[] d : drops)
            {
                if (holds(compare(key.get((Integer) d[0]), d[2]), (Integer) d[1]))
                {
                    continue next;
                }
            }
            found.add(o);
        }
        found.sort((x, y) -> compare(INDEX.get(x.oid).get(keyId), INDEX.get(y.oid).get(keyId)));
        return found;
    }

    /** The bytes KeyQuery sets aside for a field before a filter's value (its getKeyOffset). */
    private static int width(String sig)
    {
        switch (typeCode(sig))
        {
            case 1:
                return 2;
            case 9:
            case 11:
                return 1;
            case 3:
            case 8:
            case 15:
            case 27:
                return 8;
            case 12:
                return Store.REF_SIZE;
            default:
                return 4;
        }
    }

    private static long open(List<Store.Obj> objs, int orderBy, int lock)
    {
        if (orderBy == DESCENDING)
        {
            java.util.Collections.reverse(objs);
        }
        long h = NEXT_CURSOR.getAndIncrement();
        CURSORS.put(h, new Cursor(objs, lock));
        return h;
    }

    private static Object next(Cursor c) throws InterruptedException
    {
        while (c != null && c.pos < c.objs.size())
        {
            Store.Obj o = c.objs.get(c.pos++);
            if (!Store.isEmpty(o.ref))
            {
                return locked(o, c.lock);
            }
        }
        return null;
    }

    private static Object first(List<Store.Obj> objs, int lock) throws InterruptedException
    {
        return objs.isEmpty() ? null : locked(objs.get(0), lock);
    }

    private static Object last(List<Store.Obj> objs, int lock) throws InterruptedException
    {
        return objs.isEmpty() ? null : locked(objs.get(objs.size() - 1), lock);
    }

    /** The object's handle, read or write locked for the caller's transaction as asked. */
    private static Object locked(Store.Obj o, int lock) throws InterruptedException
    {
        if ((lock == Store.READ_LOCK || lock == Store.WRITE_LOCK) && Store.isActive())
        {
            Store.lock(lock, o.ref);
        }
        return Store.handle(o);
    }

    /**
     * getOrCreateSingleResult without a keyed constructor: a new object of the type, its key
     * fields from the key data and the other fields from the create buffers, completed (indexed).
     */
    private static Object create(int typeId, int keyId, byte[] data, Object[] values) throws Throwable
    {
        Key k = BY_ID.get(keyId);
        Boot.Type t = Boot.BY_ID.get(typeId);
        byte[] ref = Store.create(t.name);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        for (int i = 0; i < k.slots.size(); i++)
        {
            Store.set(ref, k.slots.get(i), decode(b, k.sigs.get(i)));
        }
        for (int i = 0; values != null && i < values.length; i++)
        {
            int slot = t.slots.lastIndexOf((String) Boot.get(values[i], "m_name"));
            byte[] bytes = (byte[]) Reflect.method(values[i].getClass(), "array").invoke(values[i]);
            Store.set(ref, slot, decode(ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()), t.signatures.get(slot)));
        }
        Store.complete(ref);
        return Store.handle(Store.obj(ref));
    }

    // ---- key bytes: the AnyBuffer form of the values ----

    /** Reads one value of a field of the given signature, as the field holds it. */
    private static Object decode(ByteBuffer b, String sig)
    {
        switch (sig)
        {
            case "I":
            case "Ljava/lang/Integer;":
                return b.getInt();
            case "J":
            case "Ljava/lang/Long;":
                return b.getLong();
            case "S":
            case "Ljava/lang/Short;":
                return b.getShort();
            case "B":
            case "Ljava/lang/Byte;":
                return b.get();
            case "Z":
            case "Ljava/lang/Boolean;":
                return b.get() != 0;
            case "C":
            case "Ljava/lang/Character;":
                return (char) b.getInt();
            case "F":
            case "Ljava/lang/Float;":
                return b.getFloat();
            case "D":
            case "Ljava/lang/Double;":
                return b.getDouble();
            case "Ljava/util/Date;":
                return new Date(b.getLong());
            case "Ljava/lang/String;":
                byte[] s = new byte[(int) b.getLong()];
                b.get(s);
                return new String(s, StandardCharsets.UTF_8);
            default:
                if (isEnum(sig))
                {
                    return Boot.TYPES.get(sig.substring(1, sig.length() - 1).replace('/', '.'))
                        .enumClass.getEnumConstants()[b.getInt()];
                }
                byte[] ref = new byte[Store.REF_SIZE];
                b.get(ref);
                return Store.fromReference(Store.toReference(ref));
        }
    }

    /** The object's current values of the key's fields, written the way AnyBuffer writes them. */
    private static byte[] encode(Key k, Store.Obj o)
    {
        List<Object> values = new ArrayList<>();
        int size = 0;
        for (long slot : k.slots)
        {
            Object v = Store.get(o.ref, slot);
            values.add(v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : v);
            size += 24 + (v instanceof String ? ((byte[]) values.get(values.size() - 1)).length : 0);
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for (int i = 0; i < values.size(); i++)
        {
            Object v = values.get(i);
            switch (typeCode(k.sigs.get(i)))
            {
                case 1:
                    b.putShort(Dispatcher.num(v).shortValue());
                    break;
                case 3:
                    b.putLong(Dispatcher.num(v).longValue());
                    break;
                case 7:
                    b.putFloat(Dispatcher.num(v).floatValue());
                    break;
                case 8:
                    b.putDouble(Dispatcher.num(v).doubleValue());
                    break;
                case 9:
                case 11:
                    b.put(Dispatcher.num(v).byteValue());
                    break;
                case 15:
                    b.putLong(v == null ? 0 : ((byte[]) v).length).put(v == null ? new byte[0] : (byte[]) v);
                    break;
                case 27:
                    b.putLong(v == null ? 0 : ((Date) v).getTime());
                    break;
                case 12:
                    b.put(v == null ? new byte[Store.REF_SIZE] : v instanceof byte[] ? (byte[]) v : Store.refOf(v));
                    break;
                default:
                    b.putInt(v instanceof Enum ? ((Enum<?>) v).ordinal() : Dispatcher.num(v).intValue());
            }
        }
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }

    private static Throwable error(String name, String message) throws ReflectiveOperationException
    {
        return (Throwable) Class.forName("com.lanbeto.platform." + name, true, ClassLoader.getSystemClassLoader())
            .getConstructor(String.class).newInstance(message);
    }
}
