// Stand-in for the native engine: the admin service's plugin dispatch (switchadmin.PluginService)
// that the JMX agent's MBeans use, and management.JMXInfoRelay. executeRequest runs a command of a
// Java target (a CommandFactory in the store, Builtins.getCommand) or of the "configuration" target
// (the configuration service of Config, step by step: load, activate, deactivate, remove, display,
// export, clearhistory) or of a channel target (Channels); a command still in progress is polled by
// its request id. executeCommand and the help calls (the target's command "help") take the same
// path and wait for the command's end.
package standin.engine;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

final class Jmx
{
    private static final String P = "com.lanbeto.platform.";
    private static final String VERSION = P + "switchconfig.Version";
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** What the agent last published: JVM name, address (host:port), service URL. */
    static volatile String[] s_info;
    /** Commands still in progress, by request id. */
    private static final Map<String, Object> PENDING = new ConcurrentHashMap<>();
    /** The configuration target's history: date, command, type, name, version. */
    private static final List<String[]> HISTORY = new ArrayList<>();

    private Jmx()
    {
    }

    static void register()
    {
        Dispatcher.on("management/JMXInfoRelay", "setJMXInfo", (s, a) ->
        {
            s_info = new String[] {(String) a[0], (String) a[1], (String) a[2]};
            return null;
        });
        Dispatcher.on("switchadmin/PluginService", "getTargetList", (s, a) ->
        {
            List<String> names = Builtins.targets();
            names.addAll(List.of("configuration", "endpoint", "service", "session"));
            Config.setOut(a[0], names.toArray(new String[0]));
            return null;
        });
        // executeRequest(target, command, global parameters, parameters, resources, resourcesNeeded,
        // requestId, pollDelay, resultData), in the order PluginCommand hands them over
        Dispatcher.on("switchadmin/PluginService", "executeRequest", (s, a) ->
        {
            Config.setOut(a[7], 0);
            Object[] r = run((String) a[0], (String) a[1], (String[]) a[3], (String[]) a[4], a[6]);
            Config.setOut(a[8], r[1]);
            return status((String) r[0]);
        });
        // executeCommand(target, command, parameters, resources, resourcesNeeded, resultData)
        Dispatcher.on("switchadmin/PluginService", "executeCommand", (s, a) ->
        {
            Object[] r = await((String) a[0], (String) a[1], (String[]) a[2], (String[]) a[3]);
            Config.setOut(a[5], r[1]);
            return Config.constant(P + "switchadmin.PluginResult",
                                   r[0].equals("PluginCompleted") ? "PluginOk" : "PluginFailed");
        });
        Dispatcher.on("switchadmin/PluginService", "getPluginHelp getCommandHelp", (s, a) ->
        {
            Object[] r = await((String) a[0], "help", null, null);
            Config.setOut(a[a.length - 1], r[1]);
            return Config.constant(P + "switchadmin.Status", r[0].equals("PluginCompleted") ? "Ok" : "Failed");
        });
        Dispatcher.on("switchadmin/PluginService", "executePoll", (s, a) ->
        {
            Config.setOut(a[1], 0);
            Object c = PENDING.get((String) a[0]);
            Object[] r = c == null ? error("no command in progress has request id " + a[0]) : result(c, a[0]);
            Config.setOut(a[2], r[1]);
            return status((String) r[0]);
        });
    }

    /** Runs a command of the configuration target, a channel target or a Java target. */
    private static Object[] run(String target, String command, String[] parameters, String[] resources, Object id)
        throws Throwable
    {
        return "configuration".equals(target) ? configuration(command, pairs(parameters), resources)
            : Channels.serves(target) ? Channels.command(target, command, pairs(parameters))
            : command(target, command, parameters, id);
    }

    /** Runs a command and waits for its end, for the calls that have no poll. */
    private static Object[] await(String target, String command, String[] parameters, String[] resources)
        throws Throwable
    {
        Object id = Config.out();
        Object[] r = run(target, command, parameters, resources, id);
        while (r[0].equals("PluginRunning"))
        {
            Thread.sleep(10);
            Object requestId = Config.getOut(id);
            r = result(PENDING.get(requestId), requestId);
        }
        return r;
    }

    // ---- Java targets ----

    /** Runs the command of a target; one still in progress gets a request id (out parameter id). */
    private static Object[] command(String target, String command, String[] parameters, Object id) throws Throwable
    {
        Object c;
        try
        {
            c = Builtins.getCommand(target, command, null, parameters == null ? new String[0] : parameters);
        }
        catch (Throwable t)
        {
            if (!Config.isA(t.getClass(), P + "switchadmin.OperationFailed"))
            {
                throw t;
            }
            Object reason = t.getClass().getField("reason").get(t);
            return error(reason != null ? (String) reason : t.getMessage());
        }
        String requestId = Long.toString(Store.oid(Store.refOf(c)));
        Config.setOut(id, requestId);
        return result(c, requestId);
    }

    /** The command's last update: Completed with its bytes, Error with its dialog text, or Running. */
    private static Object[] result(Object c, Object requestId) throws Throwable
    {
        long oid = Store.oid(Store.refOf(c));
        Object[] update = Builtins.COMMAND_RESULTS.get(oid);
        if (update == null || update[0].toString().equals("CommandInProgress"))
        {
            PENDING.put((String) requestId, c);
            return new Object[] {"PluginRunning", update == null ? new byte[0] : update[1]};
        }
        PENDING.remove((String) requestId);
        Builtins.COMMAND_RESULTS.remove(oid);
        Store.delete(Store.refOf(c));
        return update[0].toString().equals("CommandCompleted") ? new Object[] {"PluginCompleted", update[1]}
            : error((String) update[2]);
    }

    // ---- the configuration target ----

    private static Object[] configuration(String command, Map<String, String> p, String[] resources) throws Throwable
    {
        String kind = p.get("type");
        String name = p.get("name");
        String id = p.get("version");
        switch (command)
        {
        case "load":
            return load(p.get("source"), resources);
        case "display":
            return "true".equals(p.get("history")) ? history(kind, name, id) : display(kind, name, id);
        case "export":
            return export(kind, name, id);
        case "clearhistory":
            return clearHistory(kind, name, id, p.get("date"));
        case "activate":
        case "deactivate":
        case "remove":
            break;
        default:
            return error("unknown command " + command + " for target configuration");
        }
        Store.Obj v = Config.findVersion(kind, name, id);
        String what = "version " + id + " of " + kind + "::" + name;
        if (v == null)
        {
            return error("no " + what + " is loaded");
        }
        String veto = Config.attempt(() ->
        {
            if (command.equals("activate"))
            {
                Config.activate(v.ref);
            }
            else if (command.equals("deactivate"))
            {
                Config.deactivate(v);
            }
            else
            {
                Config.removeVersion(v);
            }
        });
        if (veto != null)
        {
            return error(veto);
        }
        record(command, kind, name, id);
        return text(command + "d " + what);
    }

    /** Loads the text the resources carry under the source's name; answers its type, name and version. */
    private static Object[] load(String source, String[] resources) throws Throwable
    {
        String data = null;
        for (int i = 0; resources != null && i + 1 < resources.length; i += 2)
        {
            data = resources[i].equals(source) ? resources[i + 1] : data;
        }
        if (data == null)
        {
            return error("no configuration data for " + source);
        }
        Properties text = new Properties();
        text.load(new StringReader(data));
        String kind = text.getProperty("type");
        String name = text.getProperty("name");
        String id = text.getProperty("version");
        String loaded = data;
        String veto = Config.attempt(() -> Config.loadVersion(source, loaded));
        if (veto != null)
        {
            return error(veto);
        }
        record("load", kind, name, id);
        return text("type = " + kind + "\nname = " + name + "\nversion = " + id);
    }

    /** A report of the loaded versions that match the given type, name and version. */
    private static Object[] display(String kind, String name, String id) throws Throwable
    {
        List<String[]> rows = new ArrayList<>();
        SimpleDateFormat date = new SimpleDateFormat(DATE);
        for (Store.Obj v : matching(kind, name, id))
        {
            rows.add(new String[] {field(v, "groupKindId"), field(v, "groupId"), field(v, "versionId"),
                                   Config.isActive(v) ? "Active" : "Inactive",
                                   date.format((Date) Store.get(v.ref, Config.slot(VERSION, "loadDateTime")))});
        }
        return new Object[] {"PluginCompleted",
                             Builtins.report(new String[] {"Type", "Name", "Version", "State", "Load Time"}, rows)};
    }

    /** The texts of the matching versions, one after the other. */
    private static Object[] export(String kind, String name, String id) throws Throwable
    {
        StringBuilder b = new StringBuilder();
        for (Store.Obj v : matching(kind, name, id))
        {
            b.append(Config.TEXTS.getOrDefault(Store.oid(v.ref), "")).append('\n');
        }
        return b.length() == 0 ? error("no configuration of type " + kind + " to export") : text(b.toString());
    }

    private static Object[] history(String kind, String name, String id)
    {
        List<String[]> rows = new ArrayList<>();
        synchronized (HISTORY)
        {
            for (String[] h : HISTORY)
            {
                if (matches(h, kind, name, id))
                {
                    rows.add(h);
                }
            }
        }
        return new Object[] {"PluginCompleted",
                             Builtins.report(new String[] {"Date", "Command", "Type", "Name", "Version"}, rows)};
    }

    /** Drops the matching history records (with a date: those recorded before it). */
    private static Object[] clearHistory(String kind, String name, String id, String date)
    {
        String before;
        try
        {
            before = date == null ? null : new SimpleDateFormat(DATE).format(new SimpleDateFormat(DATE).parse(date));
        }
        catch (ParseException e)
        {
            return error("bad date " + date + ": expected " + DATE);
        }
        int n = 0;
        synchronized (HISTORY)
        {
            for (int i = HISTORY.size() - 1; i >= 0; i--)
            {
                String[] h = HISTORY.get(i);
                if (matches(h, kind, name, id) && (before == null || h[0].compareTo(before) < 0))
                {
                    HISTORY.remove(i);
                    n++;
                }
            }
        }
        return text("cleared " + n + " history records");
    }

    private static void record(String command, String kind, String name, String id)
    {
        synchronized (HISTORY)
        {
            HISTORY.add(new String[] {new SimpleDateFormat(DATE).format(new Date()), command, kind, name, id});
        }
    }

    private static boolean matches(String[] h, String kind, String name, String id)
    {
        return (kind == null || kind.equals(h[2])) && (name == null || name.equals(h[3]))
            && (id == null || id.equals(h[4]));
    }

    /** The loaded versions whose type, name and version match those given (null matches all). */
    private static List<Store.Obj> matching(String kind, String name, String id) throws Throwable
    {
        List<Store.Obj> list = new ArrayList<>();
        Config.cls(VERSION);
        for (Store.Obj v : Store.extent(VERSION))
        {
            if (matches(new String[] {null, null, field(v, "groupKindId"), field(v, "groupId"), field(v, "versionId")},
                        kind, name, id))
            {
                list.add(v);
            }
        }
        return list;
    }

    private static String field(Store.Obj v, String name)
    {
        return Config.str(v.ref, VERSION, name);
    }

    // ---- values ----

    /** Name/value pairs of a parameter array; pairs without a name are passed over. */
    private static Map<String, String> pairs(String[] parameters)
    {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; parameters != null && i + 1 < parameters.length; i += 2)
        {
            if (parameters[i] != null)
            {
                map.put(parameters[i], parameters[i + 1]);
            }
        }
        return map;
    }

    private static Object[] text(String s)
    {
        return new Object[] {"PluginCompleted", s.getBytes(StandardCharsets.ISO_8859_1)};
    }

    static Object[] error(String s)
    {
        return new Object[] {"PluginError", (s == null ? "" : s).getBytes(StandardCharsets.ISO_8859_1)};
    }

    private static Object status(String name) throws ClassNotFoundException
    {
        return Config.constant(P + "switchadmin.PluginCompletionStatus", name);
    }
}
