// Stand-in for the native engine: channel administration. EndpointDelegateGroup.addEndpoint
// and ServiceDelegateGroup.addService keep each group's members. The admin targets "endpoint",
// "service" and "session" run a command on the delegate named by name= (its ByName key) or on each
// member of the group named by group= (a session: each session of the endpoint named by endpoint=,
// its ByEndpoint key), by calling the delegate's method; around start, stop, lock and unlock
// they send the EndpointEvents / ServiceEvents constants through the event service on topic
// com.lanbeto.io.channel, with the constant's name and the delegate's name as parameters.
package standin.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

final class Channels
{
    private static final String PKG = "com.lanbeto.io.channel.";
    private static final Map<String, List<String>> COMMANDS = Map.of(
        "endpoint", List.of("start", "stop", "lock", "unlock", "display", "enabletrace", "disabletrace",
                            "clearstatistics"),
        "service", List.of("start", "stop", "display"),
        "session", List.of("start", "stop", "display", "clearstatistics"));
    /** Delegate groups: target and group name -> delegate name -> delegate object id. */
    private static final Map<String, Map<String, Long>> GROUPS = new ConcurrentHashMap<>();

    private Channels()
    {
    }

    static void register()
    {
        String admin = PKG.replace('.', '/') + "administration/";
        Dispatcher.onClass(admin + "EndpointDelegateGroup", "addEndpoint", (s, a) -> join("endpoint", s, a[0]));
        Dispatcher.onClass(admin + "ServiceDelegateGroup", "addService", (s, a) -> join("service", s, a[0]));
    }

    static boolean serves(String target)
    {
        return COMMANDS.containsKey(target);
    }

    private static Object join(String target, Object group, Object parameter) throws Throwable
    {
        byte[] delegate = Store.refOf(Config.getOut(parameter));
        GROUPS.computeIfAbsent(target + " " + name(Store.refOf(group)), k -> new ConcurrentSkipListMap<>())
            .put(name(delegate), Store.oid(delegate));
        return null;
    }

    /** Runs the command on the delegate named name=, or on each member of the group named group=. */
    static Object[] command(String target, String command, Map<String, String> p) throws Throwable
    {
        String kind = Character.toUpperCase(target.charAt(0)) + target.substring(1);
        String type = PKG + "administration." + kind + "Delegate";
        boolean session = target.equals("session");
        String group = p.get(session ? "endpoint" : "group");
        if (!COMMANDS.get(target).contains(command))
        {
            return Jmx.error("unknown command " + command + " for target " + target);
        }
        List<Store.Obj> delegates = group == null ? Config.find(type, session ? "sessionName" : "name", p.get("name"))
            : session ? Config.find(type, "endpointName", group) : new ArrayList<>();
        if (group == null || session ? delegates.isEmpty() : Config.find(type + "Group", "name", group).isEmpty())
        {
            return Jmx.error("no " + target + (group == null ? " named " + p.get("name")
                : session ? " on endpoint " + group : " group " + group));
        }
        for (Long oid : GROUPS.getOrDefault(target + " " + group, Map.of()).values())
        {
            Store.Obj o = Store.OBJECTS.get(oid);
            if (o != null && !o.deleted)
            {
                delegates.add(o);
            }
        }
        Method m = null;
        for (Method k : Config.cls(type).getDeclaredMethods())
        {
            m = k.getName().equalsIgnoreCase(command) ? k : m;
        }
        String step = Character.toUpperCase(command.charAt(0)) + command.substring(1);
        boolean evented = !session && List.of("start", "stop", "lock", "unlock").contains(command);
        List<String[]> rows = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (Store.Obj o : delegates)
        {
            String name = name(o.ref);
            Object d = Store.handle(o);
            Object out = Config.out();
            Object[] args = command.equals("display")
                ? (session ? new Object[0] : new Object[] {p.getOrDefault("filter", "")})
                : command.equals("enabletrace")
                ? new Object[] {Integer.parseInt(p.get("tracelevel")), p.get("tracepoint"), out}
                : command.equals("disabletrace") ? new Object[] {p.get("tracepoint"), out} : new Object[] {out};
            if (evented)
            {
                send(kind, step + "Pending", d, name);
            }
            Object result = Store.invoke(d, m.getName(), m.getParameterTypes(), args);
            if (command.equals("display"))
            {
                for (String line : (String[]) result)
                {
                    rows.add(new String[] {name, line});
                }
                continue;
            }
            boolean ok = result.toString().equals("PluginOk");
            if (evented)
            {
                send(kind, ok ? (command.equals("stop") ? "Stopped" : step + "ed") : step + "Vetoed", d, name);
            }
            rows.add(new String[] {name, result.toString()});
            if (!ok)
            {
                failures.add(name + ": " + Config.getOut(out));
            }
        }
        return failures.isEmpty()
            ? new Object[] {"PluginCompleted", Builtins.report(new String[] {"Name", "Result"}, rows)}
            : Jmx.error(String.join("\n", failures));
    }

    /** Sends the delegate's event, if its enum (EndpointEvents or ServiceEvents) has one of that name. */
    private static void send(String kind, String event, Object delegate, String name) throws Throwable
    {
        for (Object c : Config.cls(PKG + kind + "Events").getEnumConstants())
        {
            if (c.toString().equals(kind + event))
            {
                Events.send("com.lanbeto.io.channel", ((Enum<?>) c).ordinal(), delegate,
                            new String[] {c.toString(), name});
            }
        }
    }

    private static String name(byte[] ref)
    {
        String type = Store.obj(ref).type;
        return Config.str(ref, type, Boot.isA(type, PKG + "administration.SessionDelegate") ? "sessionName" : "name");
    }
}
