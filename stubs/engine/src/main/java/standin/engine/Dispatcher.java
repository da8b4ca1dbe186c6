// Stand-in for the native engine: the one entry point of every native body the agent writes.
// Each served native is a handler keyed by owner and name; any other native throws
// UnsatisfiedLinkError naming it, as a missing native would.
package standin.engine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Dispatcher
{
    interface Handler
    {
        Object run(Object self, Object[] a) throws Throwable;
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    private Dispatcher()
    {
    }

    public static Object call(String owner, String name, String desc, Object self, Object[] args) throws Throwable
    {
        Handler h = HANDLERS.get(owner + "." + name);
        if (h == null)
        {
            throw new UnsatisfiedLinkError("native method not served by the engine stand-in: "
                                           + owner.replace('/', '.') + "." + name + desc);
        }
        Wrapper w = WRAPPERS.get(owner + "." + name);
        return w == null ? h.run(self, args) : w.run(self, args, h);
    }

    static void on(String owner, String names, Handler h)
    {
        for (String n : names.split(" "))
        {
            HANDLERS.put("com/lanbeto/platform/" + owner + "." + n, h);
        }
    }

    /** Like on(), for natives of classes outside com/lanbeto/platform: the owner is given in full. */
    static void onClass(String owner, String names, Handler h)
    {
        for (String n : names.split(" "))
        {
            HANDLERS.put(owner + "." + n, h);
        }
    }

    /** Runs around a native's handler, whichever part registers that handler and when. */
    interface Wrapper
    {
        Object run(Object self, Object[] a, Handler inner) throws Throwable;
    }

    private static final Map<String, Wrapper> WRAPPERS = new HashMap<>();

    static void around(String owner, String names, Wrapper w)
    {
        for (String n : names.split(" "))
        {
            WRAPPERS.put("com/lanbeto/platform/" + owner + "." + n, w);
        }
    }

    static byte[] r(Object[] a, int i)
    {
        return (byte[]) a[i];
    }

    static long slot(Object[] a, int i)
    {
        return (Long) a[i];
    }

    static Number num(Object v)
    {
        if (v == null)
        {
            return 0;
        }
        if (v instanceof Boolean)
        {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof Character)
        {
            return (int) (Character) v;
        }
        return (Number) v;
    }

    static {
        // ---- node start, traces, shutdown ----
        on("MainWrapper", "_traceShutdownInfo", (s, a) ->
        {
            Boot.trace("INFO", null, 0, (String) a[0]);
            return null;
        });
        on("Shutdown", "exit", (s, a) -> Host.exit((Integer) a[0]));
        on("Reference", "_isStopping", (s, a) -> Host.isStopping());
        on("Reference", "_objectExists", (s, a) -> !Store.isEmpty(r(a, 0)));
        // the deploy directories: the folders of the application class path's entries; null when none holds the file
        on("component/ComponentUtils", "findFileInDeployDirectories", (s, a) ->
        {
            for (String entry : System.getProperty("standin.classPath").split(File.pathSeparator))
            {
                File e = new File(entry).getAbsoluteFile();
                File f = new File(e.isDirectory() ? e : e.getParentFile(), (String) a[0]);
                if (f.isFile())
                {
                    return f.getPath();
                }
            }
            return null;
        });
        on("componentservice/ConfigLoader", "authenticate deauthenticate", (s, a) -> null);
        on("componentservice/ConfigLoader", "traceDebug traceInfo traceWarning traceFatal", (s, a) ->
        {
            Boot.trace("INFO", null, 0, (String) a[0]);
            return null;
        });

        // ---- the platform's view of the type registry ----
        on("TypeDescriptor", "_loadDescriptorByName", (s, a) ->
            Boot.describe(Boot.TYPES.get((String) Boot.get(a[0], "m_className")), a[0]));
        on("TypeDescriptor", "_loadDescriptorByType", (s, a) ->
            Boot.describe(Boot.BY_ID.get((Integer) Boot.get(a[0], "m_typeId")), a[0]));
        on("TypeDescriptor", "_loadDescriptorByOffset", (s, a) ->
            Boot.describe(Boot.BY_ID.get(((Long) a[0]).intValue()), a[1]));
        on("TypeDescriptor", "_getSpecies", (s, a) -> Boot.species((Integer) a[0], (Integer) a[1]));
        // enum values are their ordinals in the stand-in
        on("TypeDescriptor", "_value_to_ordinal", (s, a) -> a[2]);
        on("TypeDescriptor", "_ordinal_to_value", (s, a) -> a[1]);

        // ---- objects ----
        on("NativeRuntime", "createSMObject", (s, a) -> Store.create((String) a[0]));
        on("NativeRuntime", "completeSMObject", (s, a) ->
        {
            Store.complete(r(a, 0));
            return null;
        });
        on("NativeRuntime", "cancelSMObject", (s, a) ->
        {
            Store.cancel(r(a, 0));
            return null;
        });
        on("NativeRuntime", "deleteSMObject", (s, a) ->
        {
            Store.delete(r(a, 0));
            return null;
        });
        on("NativeRuntime", "isEmpty", (s, a) -> Store.isEmpty(r(a, 0)));
        on("NativeRuntime", "isLocal isLocalToJVM", (s, a) -> true);
        on("NativeRuntime", "locality", (s, a) -> (byte) 1);
        on("NativeRuntime", "cardinality", (s, a) -> Store.extent((String) a[0]).size());
        on("NativeRuntime", "objectToReference", (s, a) -> Store.toReference(r(a, 0)));
        on("NativeRuntime", "referenceToObject", (s, a) -> Store.fromReference((String) a[0]));
        on("NativeRuntime", "enableTriggers", (s, a) ->
        {
            Store.enableTriggers(r(a, 0));
            return null;
        });
        on("ManagedObject$ExtentIterator", "_new", (s, a) -> Store.openExtent((String) a[0]));
        on("ManagedObject$ExtentIterator", "_next", (s, a) -> Store.nextInExtent((Long) a[0]));
        on("ManagedObject$ExtentIterator", "_delete", (s, a) ->
        {
            Store.closeExtent((Long) a[0]);
            return null;
        });

        // scalar slots: getters take (ref, slot), setters (value, ref, slot)
        on("NativeRuntime", "getInteger", (s, a) -> num(Store.read(r(a, 0), slot(a, 1))).intValue());
        on("NativeRuntime", "getLong", (s, a) -> num(Store.read(r(a, 0), slot(a, 1))).longValue());
        on("NativeRuntime", "getFloat", (s, a) -> num(Store.read(r(a, 0), slot(a, 1))).floatValue());
        on("NativeRuntime", "getDouble", (s, a) -> num(Store.read(r(a, 0), slot(a, 1))).doubleValue());
        on("NativeRuntime", "getReference getBooleanRef getByteRef getCharacterRef getShortRef getIntegerRef "
           + "getLongRef getFloatRef getDoubleRef", (s, a) -> Store.read(r(a, 0), slot(a, 1)));
        on("NativeRuntime", "setBoolean setBooleanRef setByte setByteRef setChar setCharacterRef setShort "
           + "setShortRef setInteger setIntegerRef setLong setLongRef setFloat setFloatRef setDouble setDoubleRef "
           + "setReference", (s, a) ->
        {
            Store.set(r(a, 1), slot(a, 2), a[0]);
            return null;
        });
        on("NativeRuntime", "isNull", (s, a) -> Store.read(r(a, 0), slot(a, 1)) == null);
        on("NativeRuntime", "setNull", (s, a) ->
        {
            Store.set(r(a, 0), slot(a, 1), null);
            return null;
        });

        // array elements: (ref, slot, coords, pos[, value])
        on("NativeRuntime", "getArrayLength", (s, a) ->
            java.lang.reflect.Array.getLength(Store.array(r(a, 0), slot(a, 1), (int[]) a[2])));
        on("NativeRuntime", "getByteArray", (s, a) -> num(elem(a)).byteValue());
        on("NativeRuntime", "getShortArray", (s, a) -> num(elem(a)).shortValue());
        on("NativeRuntime", "getIntArray", (s, a) -> num(elem(a)).intValue());
        on("NativeRuntime", "getLongArray", (s, a) -> num(elem(a)).longValue());
        on("NativeRuntime", "getFloatArray", (s, a) -> num(elem(a)).floatValue());
        on("NativeRuntime", "getDoubleArray", (s, a) -> num(elem(a)).doubleValue());
        on("NativeRuntime", "getCharArray", (s, a) -> (char) num(elem(a)).intValue());
        on("NativeRuntime", "getReferenceArray", (s, a) -> Store.copy(elem(a)));
        on("NativeRuntime", "setByteArray setCharArray setDoubleArray setFloatArray setIntArray setLongArray "
           + "setShortArray setReferenceArray", (s, a) ->
        {
            Store.setElement(r(a, 0), slot(a, 1), (int[]) a[2], (Integer) a[3], a[4]);
            return null;
        });

        // ---- transactions ----
        on("Transaction", "begin", (s, a) ->
        {
            Store.begin((String) a[0], (Integer) a[1]);
            return null;
        });
        on("Transaction", "prepare", (s, a) ->
        {
            Store.prepare();
            return null;
        });
        on("Transaction", "commit", (s, a) ->
        {
            Store.commit();
            return null;
        });
        on("Transaction", "abort", (s, a) ->
        {
            Store.abort();
            return null;
        });
        on("Transaction", "deadlockBackoff", (s, a) ->
        {
            Thread.sleep(10L * Math.min((Integer) a[2], 10));
            return null;
        });
        on("Transaction", "isActive", (s, a) -> Store.isActive());
        on("Transaction", "getTransactionName", (s, a) -> Store.current().name);
        on("Transaction", "getIsolationLevel", (s, a) -> Store.current().isolation);
        on("Transaction", "getTransactionDescription", (s, a) -> Store.current().description);
        on("Transaction", "setTransactionDescription", (s, a) ->
        {
            Store.current().description = (String) a[0];
            return null;
        });
        on("Transaction", "getId", (s, a) -> Store.current().id);
        on("Transaction", "lockObject", (s, a) ->
        {
            Store.lock((Integer) a[0], r(a, 1));
            return null;
        });
        on("Transaction", "hasLock", (s, a) -> Store.hasLock((Integer) a[0], r(a, 1)));
        on("Transaction", "_createdInTransaction", (s, a) -> Store.current().created.contains(Store.oid(r(a, 0))));
        on("Transaction", "_deletedInTransaction", (s, a) -> Store.current().deleted.contains(Store.oid(r(a, 0))));
        on("Transaction", "_modifiedInTransaction", (s, a) -> Store.current().modified.contains(Store.oid(r(a, 0))));
        on("Transaction", "_runObjectNotifier", (s, a) ->
        {
            Store.runInTransaction(a[0], "ObjectNotifier");
            return null;
        });
        // the notifier's own hooks do nothing unless a subclass overrides them
        on("swbuiltin/TransactionNotifier", "onPrepare onPrepare_super onCommit onCommit_super onRollback "
           + "onRollback_super", (s, a) -> null);
        on("swbuiltin/ObjectServices", "createdInTransaction", (s, a) ->
            Store.current().created.contains(Store.oid(Store.refOf(a[0]))));
        on("swbuiltin/ObjectServices", "deletedInTransaction", (s, a) ->
            Store.current().deleted.contains(Store.oid(Store.refOf(a[0]))));
        on("swbuiltin/ObjectServices", "modifiedInTransaction", (s, a) ->
            Store.current().modified.contains(Store.oid(Store.refOf(a[0]))));
        on("swbuiltin/ObjectServices", "objectToString", (s, a) -> Store.toReference(Store.refOf(a[0])));
        on("swbuiltin/ObjectServices", "stringToObject", (s, a) -> Store.fromReference((String) a[0]));
        on("swbuiltin/ObjectServices", "flush", (s, a) -> null);
        on("swbuiltin/ObjectServices", "runObjectNotifier", (s, a) ->
        {
            Store.runInTransaction(a[0], "ObjectNotifier");
            return null;
        });

        // ---- the other jobs' natives: each part registers its own handlers ----
        Events.register();
        Security.register();
        UnitTests.register();
        Keys.register();
        Remote.register();
        HA.register();
        Config.register();
        Notifiers.register();
        Channels.register();
        SwUnitTest.register();
        ObjectCalls.register();
        Jmx.register();
    }

    private static Object elem(Object[] a) throws InterruptedException
    {
        return Store.getElement(r(a, 0), slot(a, 1), (int[]) a[2], (Integer) a[3]);
    }
}
