// Stand-in for the native engine: the natives libjavaservice.so forwards here (trace, type
// registration) and the engine's type registry (ids, slot numbers, parents).
// Reached before the agents' premain: no logging frameworks, no getSystemClassLoader() here.
package standin.engine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Boot
{
    /** Domain id of the application types (domain 1 is the system domain of the platform). */
    static final int DOMAIN = 2;

    /** One registered type: ids, parent and the names of all its slots, parent slots first. */
    static final class Type
    {
        String name;
        String parent;
        int typeId;
        List<String> slots = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        Class<?> enumClass;
        Object[] keys = new Object[0];
        String version;
    }

    static final Map<String, Type> TYPES = new ConcurrentHashMap<>();
    static final Map<Integer, Type> BY_ID = new ConcurrentHashMap<>();
    private static int s_nextTypeId = 100;
    private static int s_nextOpId = 1;

    private Boot()
    {
    }

    public static boolean isDebugTraceEnabled()
    {
        return Boolean.getBoolean("com.lanbeto.platform.debugTrace");
    }

    public static boolean isStopping()
    {
        return Host.isStopping();
    }

    public static void trace(String level, String file, int line, String message)
    {
        if (!level.equals("DEBUG") || isDebugTraceEnabled())
        {
            System.err.println("[node " + level + "] " + (file == null ? "" : file + ":" + line + ": ") + message);
        }
    }

    public static void cacheFieldIDs()
    {
        // nothing to cache: the stand-in reaches fields by reflection
    }

    public static void initFieldCache(Object type, Field[] fields)
    {
        // nothing to cache
    }

    public static void findTypeDescriptor(Object td)
    {
        register(td);
    }

    /** Registers a managed type; false: no existing type was replaced (see engine.md). */
    public static boolean createKTPTypeDescriptor(Object td, boolean dropOld)
    {
        register(td);
        return false;
    }

    public static void setupEnumTypeDescriptor(Class<?> enumClass, Object td, String name)
    {
        Type t = register(td);
        t.enumClass = enumClass;
    }

    static synchronized Type register(Object td)
    {
        String name = (String) get(td, "m_name");
        Object parentTd = get(td, "m_parent");
        Type t = new Type();
        t.name = name;
        t.parent = parentTd == null ? null : (String) get(parentTd, "m_name");
        Type parent = t.parent == null ? null : TYPES.get(t.parent);
        if (parent != null)
        {
            t.slots.addAll(parent.slots);
            t.signatures.addAll(parent.signatures);
        }
        Type old = TYPES.get(name);
        t.typeId = old != null ? old.typeId : s_nextTypeId++;
        for (Object fd : (Object[]) call(td, "getFieldList"))
        {
            set(fd, "m_slotNumber", (long) t.slots.size());
            t.slots.add((String) get(fd, "m_name"));
            t.signatures.add((String) get(fd, "m_signature"));
        }
        for (Object md : (Object[]) call(td, "getMethodList"))
        {
            set(md, "m_opDomainId", DOMAIN);
            set(md, "m_opTypeId", s_nextOpId++);
        }
        t.keys = (Object[]) call(td, "getKeyList");
        set(td, "m_domainId", DOMAIN);
        set(td, "m_typeId", t.typeId);
        t.version = (String) get(td, "m_classVersion");
        TYPES.put(name, t);
        BY_ID.put(t.typeId, t);
        return t;
    }

    /**
     * Fills a com.lanbeto.platform.TypeDescriptor of a registered type: ids, species and one
     * field descriptor per slot, in slot order. False if the type is not registered.
     */
    static boolean describe(Type t, Object desc) throws ReflectiveOperationException
    {
        if (t == null)
        {
            return false;
        }
        set(desc, "m_className", t.name);
        set(desc, "m_domainId", DOMAIN);
        set(desc, "m_typeId", t.typeId);
        set(desc, "m_species", species(DOMAIN, t.typeId));
        set(desc, "m_serialVersionUID", t.version == null ? 0L : Long.parseLong(t.version));
        @SuppressWarnings("unchecked")
        List<Object> fields = (List<Object>) get(desc, "m_fields");
        java.lang.reflect.Constructor<?> fd = Class.forName(desc.getClass().getName() + "$FieldDescriptor", false,
            desc.getClass().getClassLoader()).getDeclaredConstructor(String.class, int.class, int.class, int.class);
        fd.setAccessible(true);
        fields.clear();
        for (int i = 0; i < t.slots.size(); i++)
        {
            int[] id = slotType(t.signatures.get(i));
            fields.add(fd.newInstance(t.slots.get(i), id[0], id[1], 0));
        }
        return true;
    }

    /** Domain and type id of a slot of the given signature (system ids as the platform numbers them). */
    private static int[] slotType(String sig)
    {
        String sys = "S20 I21 J22 F26 D27 Z28 B29 C41 Ljava/lang/Short;20 Ljava/lang/Integer;21 Ljava/lang/Long;22 "
            + "Ljava/lang/Float;26 Ljava/lang/Double;27 Ljava/lang/Boolean;28 Ljava/lang/Byte;29 "
            + "Ljava/lang/Character;41 Ljava/util/Date;33 Ljava/lang/String;236";
        for (String e : sys.split(" "))
        {
            if (e.startsWith(sig) && Character.isDigit(e.charAt(sig.length())))
            {
                return new int[] {1, Integer.parseInt(e.substring(sig.length()))};
            }
        }
        if (sig.startsWith("["))
        {
            return new int[] {1, 217};
        }
        Type t = TYPES.get(sig.substring(1, sig.length() - 1).replace('/', '.'));
        return t != null ? new int[] {DOMAIN, t.typeId} : new int[] {1, 216};
    }

    static int species(int domainId, int typeId)
    {
        Type t = domainId == DOMAIN ? BY_ID.get(typeId) : null;
        return t == null ? 0 : t.enumClass != null ? 9 : 6;
    }

    /** True if type {@code name} is {@code ancestor} or inherits from it. */
    static boolean isA(String name, String ancestor)
    {
        for (String n = name; n != null; )
        {
            if (n.equals(ancestor))
            {
                return true;
            }
            Type t = TYPES.get(n);
            n = t == null ? null : t.parent;
        }
        return false;
    }

    static Object get(Object o, String field)
    {
        try
        {
            return field(o.getClass(), field).get(o);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String field, Object value)
    {
        try
        {
            field(o.getClass(), field).set(o, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object o, String method)
    {
        try
        {
            return o.getClass().getMethod(method).invoke(o);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // try the parent
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }
}
