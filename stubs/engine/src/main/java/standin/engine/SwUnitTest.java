// Stand-in for the native engine: test.swunittest ConfigLoader and PluginUtils. ConfigLoader loads
// a configuration file as an inactive version, activates, deactivates, removes and exports it
// through the configuration service (Config), each step all or nothing (Fail with the reason); it
// keeps each loader's application list and configuration files, and finds the folder of a named
// configuration file under a folder named for an application of the list. PluginUtils decodes an
// admin report handed over as ISO-8859-1 text (Builtins).
package standin.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class SwUnitTest
{
    private static final String LOADER = "com/lanbeto/test/swunittest/ConfigLoader";

    /** Each loader's application list and configuration files, by the loader's object id. */
    private static final Map<Long, String[]> APPLICATIONS = new ConcurrentHashMap<>();
    private static final Map<Long, List<String>> FILES = new ConcurrentHashMap<>();

    private SwUnitTest()
    {
    }

    static void register()
    {
        Dispatcher.onClass(LOADER, "setApplicationList", (s, a) ->
        {
            APPLICATIONS.put(Store.oid(Store.refOf(s)), ((String[]) a[0]).clone());
            return null;
        });
        Dispatcher.onClass(LOADER, "addConfigFile", (s, a) ->
        {
            FILES.computeIfAbsent(Store.oid(Store.refOf(s)), k -> new CopyOnWriteArrayList<>()).add((String) a[0]);
            return null;
        });
        Dispatcher.onClass(LOADER, "getConfigDirectoryPath", (s, a) ->
        {
            Config.setOut(a[2], directory(Store.oid(Store.refOf(s)), (String) a[0], (String) a[1]));
            return null;
        });
        Dispatcher.onClass(LOADER, "load", (s, a) -> result(a[2], () ->
        {
            String text;
            try
            {
                text = Files.readString(Path.of((String) a[0]));
            }
            catch (IOException e)
            {
                throw new Config.Veto("cannot read " + a[0] + ": " + e);
            }
            Config.setOut(a[1], Store.handle(Store.obj(Config.loadVersion((String) a[0], text))));
        }));
        Dispatcher.onClass(LOADER, "activate", (s, a) -> result(a[1], () -> Config.activate(version(a[0]).ref)));
        Dispatcher.onClass(LOADER, "deactivate", (s, a) -> result(a[1], () -> Config.deactivate(version(a[0]))));
        Dispatcher.onClass(LOADER, "remove", (s, a) -> result(a[1], () -> Config.removeVersion(version(a[0]))));
        Dispatcher.onClass(LOADER, "exportData", (s, a) -> result(a[2], () ->
            Config.setOut(a[1], Config.TEXTS.get(Store.oid(version(a[0]).ref)))));

        Dispatcher.onClass("com/lanbeto/test/swunittest/PluginUtils", "decodeToString", (s, a) ->
            Builtins.text(((String) a[0]).getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** The step, all or nothing, as a unit-test Result; on Fail the message holds the reason. */
    private static Object result(Object message, Config.Work step) throws Throwable
    {
        String status = ((Enum<?>) Config.atomically(message, step)).name();
        return Config.constant("com.lanbeto.test.unittest.Result", status);
    }

    /** The stored version a Version handle names. */
    private static Store.Obj version(Object handle) throws Config.Veto
    {
        if (handle == null || Store.isEmpty(Store.refOf(handle)))
        {
            throw new Config.Veto("no such version");
        }
        return Store.obj(Store.refOf(handle));
    }

    /**
     * The folder of the loader's first configuration file whose name without extension is
     * configName, in a folder named for the application; null if there is none or the application
     * is not in the loader's list.
     */
    private static String directory(long loader, String application, String configName)
    {
        if (!Arrays.asList(APPLICATIONS.getOrDefault(loader, new String[0])).contains(application))
        {
            return null;
        }
        for (String f : FILES.getOrDefault(loader, List.of()))
        {
            Path p = Path.of(f);
            Path folder = p.getParent();
            String name = p.getFileName().toString();
            int dot = name.lastIndexOf('.');
            if (folder != null && (dot < 0 ? name : name.substring(0, dot)).equals(configName))
            {
                for (Path part : folder)
                {
                    if (part.toString().equals(application))
                    {
                        return folder.toString();
                    }
                }
            }
        }
        return null;
    }
}
