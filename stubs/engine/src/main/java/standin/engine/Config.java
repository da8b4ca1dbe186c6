// Stand-in for the native engine: the configuration service (switchconfig, kcs,
// componentservice.ConfigLoader) in its plainest form. A configuration text is a
// java.util.Properties text with the keys type, name and version (the stand-in's own format).
// Kinds, groups and versions are managed objects in the store; notifiers are registered by kind
// name. One load or removal is all or nothing: it runs in a nested transaction that a veto aborts.
package standin.engine;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Config
{
    private static final String P = "com.lanbeto.platform.";
    private static final String KIND = P + "switchconfig.GroupKind";
    private static final String GROUP = P + "switchconfig.Group";
    private static final String VERSION = P + "switchconfig.Version";
    private static final String CONFIG = P + "switchconfig.Config";
    private static final String NOTIFIER = P + "switchconfig.Notifier";

    /** Notifier references by kind name, in registration order. */
    private static final Map<String, List<byte[]>> NOTIFIERS = new LinkedHashMap<>();
    /** The version each loaded Config belongs to, by the Config's object id. */
    private static final Map<Long, byte[]> VERSION_OF = new LinkedHashMap<>();
    /** The text each version was loaded from, by the version's object id. */
    static final Map<Long, String> TEXTS = new LinkedHashMap<>();
    private static volatile boolean s_hidden;

    /** A veto of a notifier audit: the reason given back to the caller. */
    static final class Veto extends Exception
    {
        Veto(String reason)
        {
            super(reason);
        }
    }

    private Config()
    {
    }

    /** Registers the configuration natives, and the built-in services' (Builtins). */
    static void register()
    {
        Builtins.register();
        Dispatcher.on("componentservice/ConfigLoader", "loadAndActivate", (s, a) -> load(a));
        Dispatcher.on("componentservice/ConfigLoader", "deactivateAndRemove", (s, a) -> remove(a));
        Dispatcher.on("componentservice/ConfigLoader", "whiteBoxHideConfigurationTarget", (s, a) ->
        {
            s_hidden = true;
            return null;
        });
        Dispatcher.on("componentservice/ConfigLoader", "whiteBoxRestoreConfigurationTarget", (s, a) ->
        {
            s_hidden = false;
            return null;
        });

        Dispatcher.on("switchconfig/GroupKind", "registerNotifier", (s, a) ->
        {
            String kind = str(Store.refOf(s), KIND, "groupKind");
            byte[] n = Store.refOf(getOut(a[0]));
            List<byte[]> list = NOTIFIERS.computeIfAbsent(kind, k -> new ArrayList<>());
            list.add(n);
            undo(() -> list.remove(n));
            return null;
        });
        Dispatcher.on("switchconfig/GroupKind", "unregisterNotifier", (s, a) ->
        {
            long oid = Store.oid(Store.refOf(getOut(a[0])));
            List<byte[]> list = NOTIFIERS.getOrDefault(str(Store.refOf(s), KIND, "groupKind"), new ArrayList<>());
            for (int i = 0; i < list.size(); i++)
            {
                if (Store.oid(list.get(i)) == oid)
                {
                    byte[] n = list.remove(i);
                    int at = i;
                    undo(() -> list.add(at, n));
                    break;
                }
            }
            return null;
        });
        Dispatcher.on("switchconfig/GroupKind", "toString", (s, a) -> str(Store.refOf(s), KIND, "groupKind"));
        Dispatcher.on("switchconfig/GroupKind", "getNames", (s, a) ->
            handles(GROUP, find(GROUP, "groupKind", str(Store.refOf(s), KIND, "groupKind"))));

        Dispatcher.on("switchconfig/Group", "toString", (s, a) ->
        {
            Store.Obj g = Store.obj(Store.refOf(s));
            return str(g.ref, GROUP, "groupKind") + "::" + str(g.ref, GROUP, "groupId");
        });
        Dispatcher.on("switchconfig/Group", "getType", (s, a) ->
        {
            List<Store.Obj> k = find(KIND, "groupKind", str(Store.refOf(s), GROUP, "groupKind"));
            return k.isEmpty() ? null : Store.handle(k.get(0));
        });
        Dispatcher.on("switchconfig/Group", "getVersions", (s, a) -> handles(VERSION, versions(Store.refOf(s))));
        Dispatcher.on("switchconfig/Group", "getActiveVersion", (s, a) ->
        {
            Store.Obj v = active(Store.refOf(s));
            return v == null ? null : Store.handle(v);
        });

        Dispatcher.on("switchconfig/Version", "getConfigs", (s, a) -> handles(CONFIG, configs(Store.refOf(s))));
        Dispatcher.on("switchconfig/Version", "isActive", (s, a) -> isActive(Store.obj(Store.refOf(s))));
        Dispatcher.on("switchconfig/Version", "getName", (s, a) ->
        {
            Store.Obj g = group(Store.refOf(s));
            return g == null ? null : Store.handle(g);
        });

        Dispatcher.on("switchconfig/Config", "getVersion", (s, a) -> versionOf(s));
        Dispatcher.on("switchconfig/Config", "getConfigGroupKind getConfigGroupKind_super", (s, a) -> kindOf(s));
        Dispatcher.on("kcs/Configuration", "getType getType_super getGroupKind getGroupKind_super", (s, a) -> kindOf(s));

        // the notifier's own callbacks accept and add nothing unless a subclass overrides them
        Dispatcher.on("switchconfig/Notifier", "load load_super auditLoad auditLoad_super", (s, a) ->
        {
            setOut(a[1], Array.newInstance(cls(CONFIG), 0));
            return null;
        });
        Dispatcher.on("switchconfig/Notifier", "active active_super inactive inactive_super replace replace_super "
                      + "remove remove_super audit audit_super auditReplace auditReplace_super auditInactive "
                      + "auditInactive_super auditRemove auditRemove_super", (s, a) -> null);
    }

    // ---- ConfigLoader ----

    /** loadAndActivate(file, text, outType, outName, outVersion, outError). */
    private static Object load(Object[] a) throws Throwable
    {
        if (s_hidden)
        {
            return fail(a[5], "configuration target of " + a[0] + " is hidden");
        }
        return atomically(a[5], () ->
        {
            byte[] v = loadVersion((String) a[0], (String) a[1]);
            activate(v);
            setOut(a[2], str(v, VERSION, "groupKindId"));
            setOut(a[3], str(v, VERSION, "groupId"));
            setOut(a[4], str(v, VERSION, "versionId"));
        });
    }

    /** The loaded version id of kind::name, or null. */
    static Store.Obj findVersion(String kind, String name, String id) throws ReflectiveOperationException
    {
        for (Store.Obj g : find(GROUP, "groupKind", kind))
        {
            if (name != null && name.equals(str(g.ref, GROUP, "groupId")))
            {
                return version(g.ref, id);
            }
        }
        return null;
    }

    /**
     * Loads a configuration text as a new inactive version: the kind's notifiers auditLoad and load
     * it; its text is kept for export.
     */
    static byte[] loadVersion(String file, String source) throws Throwable
    {
        Properties text = new Properties();
        text.load(new StringReader(source == null ? "" : source));
        String kind = text.getProperty("type");
        String name = text.getProperty("name");
        String id = text.getProperty("version");
        if (kind == null || name == null || id == null)
        {
            throw new Veto(file + ": the type, name and version properties are required");
        }
        if (findVersion(kind, name, id) != null)
        {
            throw new Veto("version " + id + " of " + kind + "::" + name + " is already loaded");
        }
        if (find(KIND, "groupKind", kind).isEmpty())
        {
            make(KIND, "groupKind", kind);
        }
        if (find(GROUP, "groupKind", kind).stream().noneMatch(o -> name.equals(str(o.ref, GROUP, "groupId"))))
        {
            make(GROUP, "groupKind", kind, "groupId", name);
        }
        Date now = new Date();
        byte[] v = make(VERSION, "versionId", id, "groupId", name, "groupKindId", kind, "loadDateTime", now,
                        "loadCommand", "load " + file, "principal", System.getProperty("user.name"),
                        "state", state("Inactive"), "stateChangeDateTime", now);
        TEXTS.put(Store.oid(v), source);
        undo(() -> TEXTS.remove(Store.oid(v)));
        Object vh = Store.handle(Store.obj(v));
        List<Object> notifiers = notifiers(kind);
        for (Object n : notifiers)
        {
            call(n, "auditLoad", vh, out());
        }
        for (Object n : notifiers)
        {
            Object additions = out();
            call(n, "load", vh, additions);
            Object[] configs = (Object[]) getOut(additions);
            for (int i = 0; configs != null && i < configs.length; i++)
            {
                byte[] c = Store.refOf(configs[i]);
                String type = Store.obj(c).type;
                Store.set(c, slot(type, "versionId"), id);
                Store.set(c, slot(type, "groupId"), name);
                VERSION_OF.put(Store.oid(c), v);
                undo(() -> VERSION_OF.remove(Store.oid(c)));
            }
        }
        return v;
    }

    /**
     * Activates an inactive version in place of its group's active one (if any): the kind's
     * notifiers audit (auditReplace), then see it active (replace).
     */
    static void activate(byte[] v) throws Throwable
    {
        Store.Obj version = Store.obj(v);
        if (isActive(version))
        {
            throw new Veto(describe(v) + " is already active");
        }
        Date now = new Date();
        Object vh = Store.handle(version);
        List<Object> notifiers = notifiers(str(v, VERSION, "groupKindId"));
        Store.Obj old = active(group(v).ref);
        Object oh = old == null ? null : Store.handle(old);
        for (Object n : notifiers)
        {
            if (old == null)
            {
                call(n, "audit", vh);
            }
            else
            {
                call(n, "auditReplace", oh, vh);
            }
        }
        if (old != null)
        {
            setState(old.ref, "Inactive", now);
        }
        setState(v, "Active", now);
        if (Store.get(v, slot(VERSION, "initialActiveDateTime")) == null)
        {
            Store.set(v, slot(VERSION, "initialActiveDateTime"), now);
        }
        for (Object n : notifiers)
        {
            if (old == null)
            {
                call(n, "active", vh);
            }
            else
            {
                call(n, "replace", oh, vh);
            }
        }
    }

    /** deactivateAndRemove(file, type, name, version, outError). */
    private static Object remove(Object[] a) throws Throwable
    {
        String kind = (String) a[1];
        String name = (String) a[2];
        String id = (String) a[3];
        if (s_hidden)
        {
            return fail(a[4], "configuration target of " + a[0] + " is hidden");
        }
        Store.Obj v = findVersion(kind, name, id);
        if (v == null)
        {
            return fail(a[4], "no version " + id + " of " + kind + "::" + name + " is loaded (" + a[0] + ")");
        }
        return atomically(a[4], () -> removeVersion(v));
    }

    /** Deactivates an active version: the kind's notifiers auditInactive, then see it inactive. */
    static void deactivate(Store.Obj version) throws Throwable
    {
        if (!isActive(version))
        {
            throw new Veto(describe(version.ref) + " is not active");
        }
        Object vh = Store.handle(version);
        List<Object> notifiers = notifiers(str(version.ref, VERSION, "groupKindId"));
        for (Object n : notifiers)
        {
            call(n, "auditInactive", vh);
        }
        setState(version.ref, "Inactive", new Date());
        for (Object n : notifiers)
        {
            call(n, "inactive", vh);
        }
    }

    /**
     * Removes a version, deactivated first if it is active: the kind's notifiers auditRemove and
     * remove it, then it and its configurations are deleted.
     */
    static void removeVersion(Store.Obj version) throws Throwable
    {
        if (isActive(version))
        {
            deactivate(version);
        }
        Object vh = Store.handle(version);
        List<Object> notifiers = notifiers(str(version.ref, VERSION, "groupKindId"));
        for (Object n : notifiers)
        {
            call(n, "auditRemove", vh);
        }
        for (Object n : notifiers)
        {
            call(n, "remove", vh);
        }
        for (Store.Obj c : configs(version.ref))
        {
            Store.delete(c.ref);
        }
        Store.delete(version.ref);
    }

    private static String describe(byte[] v)
    {
        return "version " + str(v, VERSION, "versionId") + " of " + str(v, VERSION, "groupKindId") + "::"
            + str(v, VERSION, "groupId");
    }

    interface Work
    {
        void run() throws Throwable;
    }

    /**
     * Runs the work in a nested transaction: Pass when it ends, Fail with the veto's reason (the
     * work undone) when a notifier throws OperationFailed.
     */
    static Object atomically(Object outError, Work work) throws Throwable
    {
        String veto = attempt(work);
        return veto == null ? status("Pass") : fail(outError, veto);
    }

    /** Runs the work in a nested transaction; a notifier's veto undoes it and is returned (else null). */
    static String attempt(Work work) throws Throwable
    {
        Store.begin("configuration", Store.isActive() ? Store.current().isolation : Store.SERIALIZABLE);
        try
        {
            work.run();
        }
        catch (Veto e)
        {
            Store.abort();
            return e.getMessage();
        }
        catch (Throwable t)
        {
            Store.abort();
            throw t;
        }
        Store.commit();
        return null;
    }

    private static Object fail(Object outError, String reason) throws ReflectiveOperationException
    {
        setOut(outError, reason);
        return status("Fail");
    }

    // ---- notifiers ----

    /** Handles of the live notifiers registered for the kind (deleted ones are passed over). */
    private static List<Object> notifiers(String kind)
    {
        List<Object> list = new ArrayList<>();
        for (byte[] n : NOTIFIERS.getOrDefault(kind, new ArrayList<>()))
        {
            if (!Store.isEmpty(n))
            {
                list.add(Store.handle(Store.obj(n)));
            }
        }
        return list;
    }

    /** Calls a notifier callback; an OperationFailed it throws becomes a Veto. */
    private static void call(Object notifier, String name, Object... args) throws Throwable
    {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
        {
            types[i] = i == 1 && name.endsWith("oad") ? cls(P + "OutParameter") : cls(VERSION);
        }
        Method m = Reflect.method(notifier.getClass(), name, types);
        try
        {
            m.invoke(notifier, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getCause();
            if (isA(t.getClass(), P + "switchadmin.OperationFailed"))
            {
                Object reason = Boot.get(t, "reason");
                throw new Veto(reason != null ? (String) reason : t.getMessage() != null ? t.getMessage()
                               : t.getClass().getName());
            }
            throw t;
        }
    }

    static boolean isA(Class<?> c, String className)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            if (k.getName().equals(className))
            {
                return true;
            }
        }
        return false;
    }

    // ---- objects ----

    private static byte[] make(String type, Object... fieldValues) throws Throwable
    {
        cls(type);
        byte[] ref = Store.create(type);
        for (int i = 0; i < fieldValues.length; i += 2)
        {
            Store.set(ref, slot(type, (String) fieldValues[i]), fieldValues[i + 1]);
        }
        Store.complete(ref);
        return ref;
    }

    static long slot(String type, String field)
    {
        int slot = Boot.TYPES.get(type).slots.lastIndexOf(field);
        if (slot < 0)
        {
            throw new IllegalStateException("no field " + field + " in " + type);
        }
        return slot;
    }

    static String str(byte[] ref, String type, String field)
    {
        return (String) Store.get(ref, slot(type, field));
    }

    static List<Store.Obj> find(String type, String field, String value) throws ReflectiveOperationException
    {
        cls(type);
        List<Store.Obj> list = new ArrayList<>();
        for (Store.Obj o : Store.extent(type))
        {
            if (value != null && value.equals(str(o.ref, type, field)))
            {
                list.add(o);
            }
        }
        return list;
    }

    static List<Store.Obj> versions(byte[] group) throws ReflectiveOperationException
    {
        List<Store.Obj> list = new ArrayList<>();
        for (Store.Obj v : find(VERSION, "groupId", str(group, GROUP, "groupId")))
        {
            if (str(group, GROUP, "groupKind").equals(str(v.ref, VERSION, "groupKindId")))
            {
                list.add(v);
            }
        }
        return list;
    }

    private static Store.Obj version(byte[] group, String id) throws ReflectiveOperationException
    {
        for (Store.Obj v : versions(group))
        {
            if (str(v.ref, VERSION, "versionId").equals(id))
            {
                return v;
            }
        }
        return null;
    }

    private static Store.Obj active(byte[] group) throws ReflectiveOperationException
    {
        for (Store.Obj v : versions(group))
        {
            if (isActive(v))
            {
                return v;
            }
        }
        return null;
    }

    private static Store.Obj group(byte[] version) throws ReflectiveOperationException
    {
        for (Store.Obj g : find(GROUP, "groupId", str(version, VERSION, "groupId")))
        {
            if (str(g.ref, GROUP, "groupKind").equals(str(version, VERSION, "groupKindId")))
            {
                return g;
            }
        }
        return null;
    }

    static boolean isActive(Store.Obj v)
    {
        Object s = Store.get(v.ref, slot(VERSION, "state"));
        return s != null && s.toString().equals("Active");
    }

    /** Sets the version's state, and re-indexes it: the state is a field of its ByGroupState key. */
    private static void setState(byte[] v, String state, Date when) throws Throwable
    {
        Store.set(v, slot(VERSION, "state"), state(state));
        Store.set(v, slot(VERSION, "stateChangeDateTime"), when);
        Keys.index(Store.obj(v), false);
    }

    private static List<Store.Obj> configs(byte[] version)
    {
        List<Store.Obj> list = new ArrayList<>();
        VERSION_OF.forEach((c, v) ->
        {
            Store.Obj o = Store.OBJECTS.get(c);
            if (Store.oid(v) == Store.oid(version) && o != null && !o.deleted)
            {
                list.add(o);
            }
        });
        return list;
    }

    private static Object versionOf(Object config)
    {
        byte[] v = VERSION_OF.get(Store.oid(Store.refOf(config)));
        return v == null || Store.isEmpty(v) ? null : Store.handle(Store.obj(v));
    }

    private static String kindOf(Object config)
    {
        byte[] v = VERSION_OF.get(Store.oid(Store.refOf(config)));
        return v == null || Store.isEmpty(v) ? null : str(v, VERSION, "groupKindId");
    }

    private static Object handles(String type, List<Store.Obj> objects) throws ReflectiveOperationException
    {
        Object array = Array.newInstance(cls(type), objects.size());
        for (int i = 0; i < objects.size(); i++)
        {
            Array.set(array, i, Store.handle(objects.get(i)));
        }
        return array;
    }

    // ---- values ----

    static Class<?> cls(String name) throws ClassNotFoundException
    {
        return Class.forName(name, true, ClassLoader.getSystemClassLoader());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object constant(String enumName, String name) throws ClassNotFoundException
    {
        return Enum.valueOf((Class<Enum>) cls(enumName), name);
    }

    private static Object status(String name) throws ClassNotFoundException
    {
        return constant(P + "componentservice.Status", name);
    }

    private static Object state(String name) throws ClassNotFoundException
    {
        return constant(VERSION + "$State", name);
    }

    static Object out() throws ReflectiveOperationException
    {
        return cls(P + "OutParameter").getConstructor().newInstance();
    }

    static Object getOut(Object parameter) throws ReflectiveOperationException
    {
        return Reflect.method(parameter.getClass(), "getValue").invoke(parameter);
    }

    static void setOut(Object parameter, Object value) throws ReflectiveOperationException
    {
        Reflect.method(parameter.getClass(), "setValue", Object.class).invoke(parameter, value);
    }

    /** Undoes an engine-side change of this stand-in when the enclosing transaction aborts. */
    private static void undo(Runnable r)
    {
        if (Store.isActive())
        {
            Store.current().undo.push(r);
        }
    }
}
