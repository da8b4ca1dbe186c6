// Stand-in for the native engine: the built-in services (swbuiltin EngineServices, AdminReport,
// AdminReportDecoder, DecodeToString) and the admin command paths of switchadmin (CommandManager,
// Command.update to a CommandNotifier, JavaCommand / JavaCommandFactory, and the engine's own
// plugin factories ha, history and statistics), in their plainest form.
package standin.engine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Builtins
{
    private static final String P = "com.lanbeto.platform.";
    private static final String COMMAND = P + "switchadmin.Command";
    private static final String FACTORY = P + "switchadmin.CommandFactory";
    private static final byte RESULT_SET = 0x05;
    private static final byte ROW = 0x06;
    /** The engine's own plugin targets and their factory classes. */
    private static final String[][] NATIVE_FACTORIES = {
        {"ha", P + "switchadmin.ha.HACommandFactory"},
        {"history", "lanbeto.platform.historyplugin.CommandFactory"},
        {"statistics", "lanbeto.platform.statisticsplugin.PluginFactory"}};

    /** An admin report: header and records. */
    private static final class Report
    {
        String[] header;
        final List<String[]> records = new ArrayList<>();
    }

    private static final Map<Long, Report> REPORTS = new ConcurrentHashMap<>();
    /** The notifier of each command handed out by CommandManager, by the command's object id. */
    private static final Map<Long, Object> COMMAND_NOTIFIERS = new ConcurrentHashMap<>();
    /** The last update of each command: status, result bytes, dialog text. */
    static final Map<Long, Object[]> COMMAND_RESULTS = new ConcurrentHashMap<>();
    /** Target, command and final status of each command run, in order (the history plugin's data). */
    private static final List<String[]> HISTORY = new ArrayList<>();

    private Builtins()
    {
    }

    static void register()
    {
        // ---- EngineServices ----
        Dispatcher.on("swbuiltin/EngineServices", "getNodeName", (s, a) -> Events.nodeName());
        Dispatcher.on("swbuiltin/EngineServices", "getEngineName", (s, a) -> engineName());
        // one engine on the stand-in node: its instance is system property standin.engineInstance, default 0
        Dispatcher.on("swbuiltin/EngineServices", "getEngineInstance", (s, a) ->
            Integer.getInteger("standin.engineInstance", 0));
        Dispatcher.on("swbuiltin/EngineServices", "isStopping", (s, a) -> Host.isStopping());
        Dispatcher.on("swbuiltin/EngineServices", "stop", (s, a) -> Host.exit((Integer) a[0]));
        // the stand-in's throttle rule, from the JVM's heap in use at each call: Clear below 80% of
        // the maximum heap, Throttled from 80%, Stall from 95%
        Dispatcher.on("swbuiltin/EngineServices", "throttle getThrottleState", (s, a) ->
        {
            Runtime r = Runtime.getRuntime();
            double used = (double) (r.totalMemory() - r.freeMemory()) / r.maxMemory();
            return Config.constant(P + "swbuiltin.EngineServices$ThrottleState",
                                   used < 0.8 ? "Clear" : used < 0.95 ? "Throttled" : "Stall");
        });

        // ---- AdminReport, its decoders ----
        Dispatcher.on("swbuiltin/AdminReport", "hasHeader", (s, a) -> report(s).header != null);
        Dispatcher.on("swbuiltin/AdminReport", "hasRecords", (s, a) -> !report(s).records.isEmpty());
        Dispatcher.on("swbuiltin/AdminReport", "setHeader", (s, a) ->
        {
            Report r = report(s);
            if (r.header != null || ((String[]) a[0]).length == 0)
            {
                return Config.constant(P + "swbuiltin.Status", "Fail");
            }
            r.header = ((String[]) a[0]).clone();
            return Config.constant(P + "swbuiltin.Status", "Pass");
        });
        Dispatcher.on("swbuiltin/AdminReport", "addRecord", (s, a) ->
        {
            Report r = report(s);
            if (r.header == null || ((String[]) a[0]).length != r.header.length)
            {
                return Config.constant(P + "swbuiltin.Status", "Fail");
            }
            r.records.add(((String[]) a[0]).clone());
            return Config.constant(P + "swbuiltin.Status", "Pass");
        });
        Dispatcher.on("swbuiltin/AdminReport", "getReport", (s, a) -> encode(report(s)));
        Dispatcher.on("swbuiltin/AdminReport", "setReport", (s, a) ->
        {
            REPORTS.put(Store.oid(Store.refOf(s)), decode((byte[]) a[0]));
            return null;
        });
        Dispatcher.on("swbuiltin/AdminReport", "reset", (s, a) ->
        {
            REPORTS.remove(Store.oid(Store.refOf(s)));
            return null;
        });
        Dispatcher.on("swbuiltin/AdminReport", "getReportHeader", (s, a) ->
        {
            String[] h = report(s).header;
            return h == null ? new String[0] : h.clone();
        });
        Dispatcher.on("swbuiltin/AdminReport", "getReportData", (s, a) -> report(s).records.toArray(new String[0][]));
        Dispatcher.on("swbuiltin/AdminReportDecoder", "decodeToString", (s, a) -> text((byte[]) a[0]));
        Dispatcher.on("swbuiltin/DecodeToString", "decodeAny", (s, a) ->
        {
            Config.setOut(a[1], String.valueOf(a[0].getClass().getMethod("get").invoke(a[0])));
            return null;
        });

        // ---- admin commands ----
        Dispatcher.on("switchadmin/CommandManager", "getCommand", (s, a) ->
            getCommand((String) a[0], (String) a[1], a[2], null));
        Dispatcher.on("switchadmin/CommandManager", "terminateCommand", (s, a) ->
        {
            long oid = Store.oid(Store.refOf(a[0]));
            COMMAND_NOTIFIERS.remove(oid);
            COMMAND_RESULTS.remove(oid);
            Store.delete(Store.refOf(a[0]));
            return null;
        });
        Dispatcher.on("switchadmin/CommandFactory", "deleteCommand deleteCommand_super", (s, a) ->
        {
            Object command = Config.getOut(a[0]);
            if (command != null)
            {
                Store.delete(Store.refOf(command));
            }
            Config.setOut(a[0], null);
            return null;
        });
        Dispatcher.on("switchadmin/Command", "update", (s, a) ->
        {
            update(s, a[0], (byte[]) a[1], (String) a[2]);
            return null;
        });
        Dispatcher.on("switchadmin/JavaCommand", "setAbortFlag", (s, a) -> null);
        Dispatcher.on("switchadmin/JavaCommand", "getCurrentPrincipalName", (s, a) -> Security.principal());
        for (String[] f : NATIVE_FACTORIES)
        {
            Dispatcher.onClass(f[1].replace('.', '/'), "createCommand", (s, a) ->
                nativeCommand(f[0], (String) a[0], (String) a[1]));
        }
    }

    /** The engine name: system property standin.engineName, else the application the engine runs. */
    private static String engineName()
    {
        String name = System.getProperty("standin.engineName");
        if (name != null)
        {
            return name;
        }
        String[] command = System.getProperty("sun.java.command", "").split(" ");
        return command.length > 1 ? command[1] : "engine";
    }

    // ---- reports ----

    private static Report report(Object adminReport)
    {
        return REPORTS.computeIfAbsent(Store.oid(Store.refOf(adminReport)), k -> new Report());
    }

    /** The bytes of a report with this header and these records. */
    static byte[] report(String[] header, List<String[]> records)
    {
        Report r = new Report();
        r.header = header;
        r.records.addAll(records);
        return encode(r);
    }

    /** 0x05, column count, the columns; then per record 0x06 and its values (long length + ISO-8859-1). */
    private static byte[] encode(Report r)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (r.header == null)
        {
            return new byte[0];
        }
        out.write(RESULT_SET);
        out.writeBytes(ByteBuffer.allocate(8).putLong(r.header.length).array());
        put(out, r.header);
        for (String[] record : r.records)
        {
            out.write(ROW);
            put(out, record);
        }
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String[] values)
    {
        for (String v : values)
        {
            byte[] b = (v == null ? "" : v).getBytes(StandardCharsets.ISO_8859_1);
            out.writeBytes(ByteBuffer.allocate(8).putLong(b.length).array());
            out.writeBytes(b);
        }
    }

    private static Report decode(byte[] data)
    {
        Report r = new Report();
        if (data == null || data.length == 0)
        {
            return r;
        }
        ByteBuffer b = ByteBuffer.wrap(data);
        if (b.get() != RESULT_SET)
        {
            throw new IllegalArgumentException("not an admin report: first byte " + data[0]);
        }
        int columns = (int) b.getLong();
        r.header = get(b, columns);
        while (b.hasRemaining())
        {
            if (b.get() != ROW)
            {
                throw new IllegalArgumentException("malformed admin report at byte " + (b.position() - 1));
            }
            r.records.add(get(b, columns));
        }
        return r;
    }

    private static String[] get(ByteBuffer b, int n)
    {
        String[] values = new String[n];
        for (int i = 0; i < n; i++)
        {
            byte[] v = new byte[(int) b.getLong()];
            b.get(v);
            values[i] = new String(v, StandardCharsets.ISO_8859_1);
        }
        return values;
    }

    /** A report as tab-separated lines (header first); other bytes as ISO-8859-1 text. */
    static String text(byte[] data)
    {
        if (data == null || data.length == 0 || data[0] != RESULT_SET)
        {
            return data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
        }
        Report r = decode(data);
        StringBuilder s = new StringBuilder(String.join("\t", r.header)).append('\n');
        for (String[] record : r.records)
        {
            s.append(String.join("\t", record)).append('\n');
        }
        return s.toString();
    }

    // ---- commands ----

    /**
     * Finds the target's factory, has it create the command, runs the command (with parameters as
     * its resource data when not null), returns it.
     */
    static Object getCommand(String target, String command, Object notifier, String[] parameters) throws Throwable
    {
        Object factory = factory(target);
        if (factory == null)
        {
            throw failure("unknown target: " + target);
        }
        if (Config.isA(factory.getClass(), P + "switchadmin.JavaCommandFactory"))
        {
            Store.invoke(factory, "audit", new Class<?>[0]);
        }
        Object c = Store.invoke(factory, "createCommand", new Class<?>[] {String.class, String.class}, target, command);
        if (c == null)
        {
            throw failure("target " + target + " has no command " + command);
        }
        byte[] ref = Store.refOf(c);
        Store.set(ref, Config.slot(Store.obj(ref).type, "targetName"), target);
        Store.set(ref, Config.slot(Store.obj(ref).type, "commandName"), command);
        if (notifier != null)
        {
            COMMAND_NOTIFIERS.put(Store.oid(ref), notifier);
        }
        if (parameters != null)
        {
            Store.set(ref, Config.slot(Store.obj(ref).type, "resourceData"), parameters);
        }
        if (Config.isA(c.getClass(), P + "switchadmin.JavaCommand"))
        {
            String[] data = (String[]) Store.get(ref, Config.slot(Store.obj(ref).type, "resourceData"));
            Store.invoke(c, "execute", new Class<?>[] {String[].class}, (Object) (data == null ? new String[0] : data));
        }
        else
        {
            runNative(c, target, command);
        }
        return c;
    }

    /** The names of the command factories: those in the store, then the engine's own not yet made. */
    static List<String> targets() throws Exception
    {
        Config.cls(FACTORY);
        List<String> names = new ArrayList<>();
        for (Store.Obj o : Store.extent(FACTORY))
        {
            names.add((String) Store.get(o.ref, Config.slot(o.type, "name")));
        }
        for (String[] f : NATIVE_FACTORIES)
        {
            if (!names.contains(f[0]))
            {
                names.add(f[0]);
            }
        }
        return names;
    }

    /** The factory named {@code target}; the engine's own plugin factories are made on first use. */
    private static Object factory(String target) throws Exception
    {
        Config.cls(FACTORY);
        for (Store.Obj o : Store.extent(FACTORY))
        {
            if (target.equals(Store.get(o.ref, Config.slot(o.type, "name"))))
            {
                return Store.handle(o);
            }
        }
        for (String[] f : NATIVE_FACTORIES)
        {
            if (f[0].equals(target))
            {
                return Config.cls(f[1]).getConstructor(String.class).newInstance(target);
            }
        }
        return null;
    }

    /** createCommand of the engine's plugin factories: a plain Command for a command they know. */
    private static Object nativeCommand(String plugin, String target, String command) throws Throwable
    {
        boolean known = plugin.equals("statistics") ? command.equals("objects")
            : plugin.equals("history") ? command.equals("display") || command.equals("clear")
            : command.equals("display");
        if (!known)
        {
            throw failure("unknown command " + command + " for target " + target);
        }
        Config.cls(COMMAND);
        byte[] ref = Store.create(COMMAND);
        Store.complete(ref);
        return Store.handle(Store.obj(ref));
    }

    /** Runs a command of the engine's plugins and reports its result through Command.update. */
    private static void runNative(Object c, String target, String command) throws Throwable
    {
        List<String[]> rows = new ArrayList<>();
        String[] header;
        if (target.equals("statistics"))
        {
            header = new String[] {"Type", "Objects"};
            Map<String, Integer> counts = new TreeMap<>();
            for (Store.Obj o : Store.OBJECTS.values())
            {
                if (o.complete && !o.deleted)
                {
                    counts.merge(o.type, 1, Integer::sum);
                }
            }
            counts.forEach((t, n) -> rows.add(new String[] {t, Integer.toString(n)}));
        }
        else if (target.equals("history"))
        {
            header = new String[] {"Target", "Command", "Status"};
            synchronized (HISTORY)
            {
                rows.addAll(HISTORY);
                if (command.equals("clear"))
                {
                    HISTORY.clear();
                    rows.clear();
                }
            }
        }
        else
        {
            // ha display: the partitions the high-availability service knows on this node
            header = new String[] {"Partition", "Active Node"};
            Class<?> pm = Config.cls(P + "highavailability.PartitionManager");
            for (Object p : (Object[]) pm.getMethod("getPartitions").invoke(null))
            {
                rows.add(new String[] {(String) p.getClass().getMethod("getName").invoke(p),
                                       (String) p.getClass().getMethod("getActiveNode").invoke(p)});
            }
        }
        Report r = new Report();
        r.header = header;
        r.records.addAll(rows);
        update(c, Config.constant(P + "switchadmin.CommandStatus", "CommandCompleted"), encode(r), "");
    }

    /** Command.update: keeps the result and passes it to the command's notifier. */
    private static void update(Object command, Object status, byte[] result, String dialog) throws Throwable
    {
        byte[] ref = Store.refOf(command);
        long oid = Store.oid(ref);
        String type = Store.obj(ref).type;
        String target = (String) Store.get(ref, Config.slot(type, "targetName"));
        String name = (String) Store.get(ref, Config.slot(type, "commandName"));
        COMMAND_RESULTS.put(oid, new Object[] {status, result, dialog});
        if (!status.toString().equals("CommandInProgress"))
        {
            synchronized (HISTORY)
            {
                HISTORY.add(new String[] {target, name, status.toString()});
            }
        }
        Object notifier = COMMAND_NOTIFIERS.get(oid);
        if (notifier != null)
        {
            Object holder = Config.cls(P + "InOutParameter").getConstructor(Object.class).newInstance(command);
            Store.invoke(notifier, "update",
                         new Class<?>[] {status.getClass(), String.class, String.class, holder.getClass()},
                         status, name, target, holder);
        }
    }

    private static Throwable failure(String reason) throws Exception
    {
        Object e = Config.cls(P + "switchadmin.OperationFailed").getConstructor(String.class).newInstance(reason);
        Boot.set(e, "reason", reason);
        return (Throwable) e;
    }
}
