// Stand-in for the native engine: the distribution engine's partition manager (disteng natives)
// on one local node. Partitions are a name -> record map; mappers are kept per type; every object
// is local, so distributed queries have nothing to fetch. The local node's name is the system
// property standin.nodeName, by default the host name.
package standin.engine;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps all partition, notifier and mapper state in static maps, and every handler registered
 * through on runs under one lock on HA.class, so no two run at once. Enabling and disabling change
 * a partition's state through setState, which calls that partition's notifier in a serializable
 * transaction of its own; nodeNotifiers then calls every stored DENodeNotifier, but only when the
 * node goes from having no enabled partition to having one, or back. map caches each object's
 * partition by its object id, and getObjectPartition returns that cached name before asking the
 * mapper again. The waitForNode and getRemotePartitions handler throws
 * ResourceUnavailableException for any node name other than the local one.
 */
final class HA
{
    private static final String DE = "com.lanbeto.platform.disteng.";
    private static final String NOT_PARTITIONED = "__none_";

    /** name -> DEPartition record (the engine's own copy; callers get copies). */
    private static final Map<String, Object> PARTITIONS = new TreeMap<>();
    private static final Map<String, Object> NOTIFIERS = new HashMap<>();
    /** type name -> mapper, and the partition each object was mapped to. */
    private static final Map<String, Object> MAPPERS = new HashMap<>();
    private static final Map<Long, String> OBJECT_PARTITIONS = new HashMap<>();
    private static boolean s_trace;
    private static boolean s_nodeActive;
    private static int s_nodeTimeout;

    private HA()
    {
    }

    static void register()
    {
        on("disteng/DEPartitionManager", "definePartition", (s, a) -> define((String) a[0], a[1], (String[]) a[2], (Object[]) a[3]));
        on("disteng/DEPartitionManager", "updatePartition", (s, a) -> update((String) a[0], a[1], null, null));
        on("disteng/DEPartitionManager", "migratePartition", (s, a) -> update((String) a[0], a[1], (String[]) a[2], (Object[]) a[3]));
        on("disteng/DEPartitionManager", "enablePartition", (s, a) -> enable((String) a[0]));
        on("disteng/DEPartitionManager", "disablePartition", (s, a) -> disable((String) a[0]));
        on("disteng/DEPartitionManager", "enablePartitions", (s, a) ->
        {
            for (String name : names())
            {
                enable(name);
            }
            return null;
        });
        on("disteng/DEPartitionManager", "disablePartitions", (s, a) ->
        {
            for (String name : names())
            {
                disable(name);
            }
            return null;
        });
        on("disteng/DEPartitionManager", "getPartition", (s, a) -> copy(find((String) a[0], "DEPartitionNotFound")));
        on("disteng/DEPartitionManager", "getPartitions", (s, a) -> partitions());
        on("disteng/DEPartitionManager", "getCardinality", (s, a) ->
            (long) ((String[]) Boot.get(known((String) a[0]), "nodes")).length);
        on("disteng/DEPartitionManager", "getPartitionStats", (s, a) -> stats((String) a[0]));
        on("disteng/DEPartitionManager", "clearPartitionStats", (s, a) ->
        {
            known((String) a[0]);
            return null;
        });
        on("disteng/DEPartitionManager", "setNotifier", (s, a) ->
        {
            known((String) a[0]);
            NOTIFIERS.put((String) a[0], a[1]);
            return null;
        });
        on("disteng/DEPartitionManager", "setMapperAudit", (s, a) -> setMapper((String) a[0], a[1], a[2]));
        on("disteng/DEPartitionManager", "getObjectPartition", (s, a) ->
        {
            String p = OBJECT_PARTITIONS.get(Store.oid(Store.refOf(a[0])));
            return p != null ? p : map(a[0]);
        });
        on("disteng/DEPartitionManager", "repartitionObject", (s, a) -> map(a[0]));
        on("disteng/DEPartitionManager", "waitForNode getRemotePartitions", (s, a) ->
        {
            if (!Events.nodeName().equals(a[0]))
            {
                throw unavailable("node " + a[0] + " is not reachable from " + Events.nodeName());
            }
            return null;
        });
        on("disteng/DEPartitionManager", "debugTrace", (s, a) ->
        {
            s_trace = (Boolean) a[0];
            return null;
        });
        // every object is local: nothing to fetch from other nodes
        on("disteng/DEPartitionManager", "findObjectByKey loadObjects", (s, a) -> null);
        on("disteng/DEPartitionMapper", "NotPartitioned", (s, a) -> NOT_PARTITIONED);
        // test hooks, one node: distribution runs from node start; there is no other node to time
        // out, write to, or share type state with (setNodeTimeout keeps the value, returns the last)
        on("disteng/TestManager", "startDistribution", (s, a) -> null);
        on("disteng/WhiteBox", "cleanWriteChannels resetTypes", (s, a) -> null);
        on("disteng/WhiteBox", "setNodeTimeout", (s, a) ->
        {
            int old = s_nodeTimeout;
            s_nodeTimeout = (Integer) a[0];
            return old;
        });
        // a type is partitioned once a mapper is set for it
        on("NativeRuntime", "isPartitioned", (s, a) -> MAPPERS.containsKey((String) a[0]));
    }

    private static void on(String owner, String names, Dispatcher.Handler h)
    {
        Dispatcher.on(owner, names, (s, a) ->
        {
            synchronized (HA.class)
            {
                return h.run(s, a);
            }
        });
    }

    // ---- partitions ----

    private static Object define(String name, Object props, String[] nodes, Object[] types) throws Throwable
    {
        Object old = PARTITIONS.get(name);
        if (old != null && status(old).equals("LocalEnabled"))
        {
            throw error("DENotActiveNode", "partition " + name + " is enabled: disable it before defining it again");
        }
        Object p = Class.forName(DE + "DEPartition", true, ClassLoader.getSystemClassLoader())
            .getDeclaredConstructor().newInstance();
        Boot.set(p, "name", name);
        Boot.set(p, "state", value("PartitionState", "PartitionUnavailable"));
        Boot.set(p, "status", value("PartitionStatus", "LocalDefined"));
        apply(p, props, nodes, types);
        PARTITIONS.put(name, p);
        trace("partition " + name + " defined on " + String.join(", ", nodes));
        return null;
    }

    /** updatePartition (nodes null) or migratePartition: new properties, and nodes for a migration. */
    private static Object update(String name, Object props, String[] nodes, Object[] types) throws Throwable
    {
        Object p = PARTITIONS.get(name);
        if (p == null)
        {
            throw error("DENotActiveNode", "partition " + name + " is not defined");
        }
        String active = ((String[]) Boot.get(p, "nodes"))[0];
        boolean enabled = status(p).equals("LocalEnabled");
        if (nodes == null && !active.equals(Events.nodeName()))
        {
            throw error("DENodeMismatch", "partition " + name + " is defined on " + Events.nodeName()
                        + " but its active node is " + active);
        }
        if (nodes != null && !(enabled && active.equals(Events.nodeName())))
        {
            throw error("DENotActiveNode", "partition " + name + " can only migrate from its active node "
                        + active + " while enabled there");
        }
        if (enabled)
        {
            setState(name, p, nodes == null ? "PartitionUpdating" : "PartitionMigrating");
        }
        apply(p, props, nodes, types);
        if (enabled)
        {
            setState(name, p, "PartitionActive");
        }
        return null;
    }

    /** Takes the properties (same-named fields), the nodes and replication types, and stamps the time. */
    private static void apply(Object p, Object props, String[] nodes, Object[] types) throws ReflectiveOperationException
    {
        for (Field f : props.getClass().getFields())
        {
            Boot.set(p, f.getName(), f.get(props));
        }
        if (nodes != null)
        {
            Boot.set(p, "nodes", nodes.clone());
            Boot.set(p, "replicationTypeList", Store.copy(types));
        }
        Boot.set(p, "lastUpdated", new Date());
    }

    private static Object enable(String name) throws Throwable
    {
        Object p = PARTITIONS.get(name);
        if (p == null)
        {
            throw error("DENodeMismatch", "partition " + name + " is not defined on " + Events.nodeName());
        }
        if (!List.of((String[]) Boot.get(p, "nodes")).contains(Events.nodeName()))
        {
            throw error("DENodeMismatch", "node " + Events.nodeName() + " is not in the node list of partition " + name);
        }
        if (status(p).equals("LocalEnabled"))
        {
            return null;
        }
        Boot.set(p, "status", value("PartitionStatus", "LocalEnabled"));
        setState(name, p, "PartitionInitial");
        setState(name, p, "PartitionActive");
        nodeNotifiers(true);
        return null;
    }

    private static Object disable(String name) throws Throwable
    {
        Object p = known(name);
        boolean enabled = status(p).equals("LocalEnabled");
        Boot.set(p, "status", value("PartitionStatus", "LocalDisabled"));
        if (enabled)
        {
            setState(name, p, "PartitionUnavailable");
            nodeNotifiers(false);
        }
        return null;
    }

    /** The new state, then the partition's notifier in a transaction of its own. */
    private static void setState(String name, Object p, String state) throws Throwable
    {
        Object old = Boot.get(p, "state");
        Object now = value("PartitionState", state);
        Boot.set(p, "state", now);
        trace("partition " + name + " " + old + " -> " + now);
        Object n = NOTIFIERS.get(name);
        if (n == null || Store.isEmpty(Store.refOf(n)))
        {
            return;
        }
        Store.begin("PartitionNotifier", Store.SERIALIZABLE);
        try
        {
            Reflect.method(n.getClass(), "stateChange", String.class, now.getClass(), now.getClass())
                .invoke(n, name, old, now);
        }
        catch (InvocationTargetException e)
        {
            Store.abort();
            throw e.getCause();
        }
        Store.commit();
    }

    /** The local node becomes active with its first enabled partition, unavailable with its last. */
    private static void nodeNotifiers(boolean active) throws Throwable
    {
        boolean any = false;
        for (Object p : PARTITIONS.values())
        {
            any |= status(p).equals("LocalEnabled");
        }
        if (any == s_nodeActive)
        {
            return;
        }
        s_nodeActive = any;
        for (Store.Obj o : Store.extent(DE + "DENodeNotifier"))
        {
            Object h = Store.handle(o);
            try
            {
                Reflect.method(h.getClass(), active ? "active" : "unavailable", String.class).invoke(h, Events.nodeName());
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
    }

    private static Object[] partitions() throws ReflectiveOperationException
    {
        Object[] all = (Object[]) java.lang.reflect.Array.newInstance(
            Class.forName(DE + "DEPartition", true, ClassLoader.getSystemClassLoader()), PARTITIONS.size());
        int i = 0;
        for (Object p : PARTITIONS.values())
        {
            all[i++] = copy(p);
        }
        return all;
    }

    private static Object stats(String name) throws ReflectiveOperationException
    {
        known(name);
        // one node replicates to no other: every replication counter is 0
        return Class.forName(DE + "DEPartitionStats", true, ClassLoader.getSystemClassLoader())
            .getDeclaredConstructor().newInstance();
    }

    // ---- mappers ----

    /** Sets (or with a null mapper clears) the type's mapper; returns the previous one. */
    private static Object setMapper(String type, Object mapper, Object audit)
    {
        Object old = mapper == null ? MAPPERS.remove(type) : MAPPERS.put(type, mapper);
        trace("mapper of " + type + (mapper == null ? " cleared" : " set, audit " + audit));
        return old == null || Store.isEmpty(Store.refOf(old)) ? null : old;
    }

    /** Maps the object with its type's mapper now; "" when it belongs to no partition. */
    private static String map(Object entity) throws Throwable
    {
        Object mapper = MAPPERS.get(entity.getClass().getName());
        String p = null;
        if (mapper != null && !Store.isEmpty(Store.refOf(mapper)))
        {
            try
            {
                p = (String) Reflect.method(mapper.getClass(), "getPartition", Object.class).invoke(mapper, entity);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
        p = p == null || p.equals(NOT_PARTITIONED) ? "" : p;
        OBJECT_PARTITIONS.put(Store.oid(Store.refOf(entity)), p);
        trace("object " + Store.toReference(Store.refOf(entity)) + " mapped to partition '" + p + "'");
        return p;
    }

    // ---- helpers ----

    private static List<String> names()
    {
        return new ArrayList<>(PARTITIONS.keySet());
    }

    private static Object find(String name, String error) throws Exception
    {
        Object p = PARTITIONS.get(name);
        if (p == null)
        {
            throw error(error, "partition " + name + " is not defined");
        }
        return p;
    }

    /** The partition, for natives that declare no error of their own. */
    private static Object known(String name) throws ReflectiveOperationException
    {
        Object p = PARTITIONS.get(name);
        if (p == null)
        {
            throw unavailable("partition " + name + " is not defined");
        }
        return p;
    }

    private static String status(Object p)
    {
        return Boot.get(p, "status").toString();
    }

    private static Object value(String enumName, String constant) throws ClassNotFoundException
    {
        return Config.constant(DE + enumName, constant);
    }

    /** A copy of a record: arrays and dates are the caller's own. */
    private static Object copy(Object p) throws ReflectiveOperationException
    {
        Object c = p.getClass().getDeclaredConstructor().newInstance();
        for (Field f : p.getClass().getFields())
        {
            f.set(c, Store.copy(f.get(p)));
        }
        return c;
    }

    private static RuntimeException unavailable(String message) throws ReflectiveOperationException
    {
        return (RuntimeException) Class.forName("com.lanbeto.platform.ResourceUnavailableException", true,
            ClassLoader.getSystemClassLoader()).getConstructor(String.class).newInstance(message);
    }

    /** A DE* exception of disteng with its errMsg (and message) set. */
    private static Exception error(String type, String message) throws ReflectiveOperationException
    {
        Exception e = (Exception) Class.forName(DE + type, true, ClassLoader.getSystemClassLoader())
            .getConstructor(String.class).newInstance(message);
        Boot.set(e, "errMsg", message);
        return e;
    }

    private static void trace(String message)
    {
        if (s_trace)
        {
            Boot.trace("INFO", null, 0, "distribution: " + message);
        }
    }
}
