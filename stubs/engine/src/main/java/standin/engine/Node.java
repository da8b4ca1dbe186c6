// Stand-in for the native engine: the host launcher. Starts the node JVM the way the engine does
// (docs/engine.md) and exits with its status.
//   java -Dstandin.comJar=<com runtime jar> -jar stub-engine.jar <application class path> <main class or jar> [args]
// Optional: -Dstandin.jvmOptions="<extra node JVM options>". The JMX agent's registry port
// (com.lanbeto.management.jmxregistryport) is a free port unless those options set it.
package standin.engine;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Node
{
    private Node()
    {
    }

    public static void main(String[] args) throws Exception
    {
        String comJar = System.getProperty("standin.comJar");
        if (args.length < 2 || comJar == null)
        {
            System.err.println("usage: java -Dstandin.comJar=<com jar> -jar stub-engine.jar "
                               + "<application class path> <main class or jar> [args]");
            System.exit(2);
        }
        File engineJar = new File(Node.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File dir = engineJar.getParentFile();
        String com = new File(comJar).getAbsolutePath();
        String engine = engineJar.getAbsolutePath();
        List<String> cp = new ArrayList<>();
        cp.add(com);
        for (String lib : new String[] {"asm", "asm-tree", "slf4j-api"})
        {
            for (File f : new File(dir, "lib").listFiles())
            {
                if (f.getName().matches(lib + "-[0-9.]+\\.jar"))
                {
                    cp.add(f.getAbsolutePath());
                }
            }
        }
        cp.add(engine);
        cp.add(args[0]);

        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Xshare:off");
        // no security manager: a class the platform loader has already loaded (Remote preloads some)
        // resolves without taking the loader's lock, which a remote class request holds while it waits
        cmd.add("-Djava.security.manager=disallow");
        // what the node was started with (options given to the node come later and win): the target, the
        // JVM's name, the application's class path (the deploy directories are its folders) and the
        // location of its files (its first entry, or that entry's folder when it is a file)
        File first = new File(args[0].split(File.pathSeparator)[0]).getAbsoluteFile();
        cmd.add("-Dcom.lanbeto.platform.component.target.name=" + args[1]);
        cmd.add("-Dcom.lanbeto.platform.jvm.name=" + args[1]);
        cmd.add("-Dstandin.classPath=" + args[0]);
        cmd.add("-Dcom.lanbeto.application.class.path=" + (first.isDirectory() ? first : first.getParentFile()));
        String extra = System.getProperty("standin.jvmOptions", "").trim();
        if (!extra.isEmpty())
        {
            cmd.addAll(Arrays.asList(extra.split("\\s+")));
        }
        if (!extra.contains("-Dcom.lanbeto.management.jmxregistryport="))
        {
            // the JMX agent's registry port (system component): a free one, so nodes side by side never clash
            try (ServerSocket free = new ServerSocket(0))
            {
                cmd.add("-Dcom.lanbeto.management.jmxregistryport=" + free.getLocalPort());
            }
        }
        cmd.add("-Djava.system.class.loader=com.lanbeto.platform.classloader.ClassLoader");
        cmd.add("-Dcom.lanbeto.platform.buildType=PRODUCTION");
        cmd.add("-Djava.library.path=" + new File(dir, "native").getAbsolutePath());
        cmd.add("-Dcom.lanbeto.platform.systemPackages=standin.engine.");
        cmd.add("-Dcom.lanbeto.platform.noManagedObjectReflection=standin.engine.");
        cmd.add("--add-opens");
        cmd.add("java.base/java.lang=ALL-UNNAMED");
        cmd.add("-javaagent:" + engine);
        cmd.add("-javaagent:" + com);
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, cp));
        cmd.add(Host.class.getName());
        cmd.addAll(Arrays.asList(args).subList(1, args.length));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        System.exit(p.waitFor());
    }
}
