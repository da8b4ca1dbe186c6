// Stand-in for the node admin service of the native engine: one deployed application on one node.
// Its folder holds the target data sent with jvm/execute (target/) and the files the client's resource
// service put (classpaths/). It runs the application as its own process on the stand-in node, which
// asks for what it lacks through the server's relay (relay below): each ask goes to the client's
// resource service, and the node gets the local paths of the files the client put.
package standin.adminserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Run
{
    static final String VERSION = "1.0.0";

    final String m_name;
    final String m_node;
    final Path m_folder;
    final Path m_classpaths;
    final BlockingQueue<AdminServer.Ask> m_asks = new LinkedBlockingQueue<>();
    volatile boolean m_specLoaded;
    int m_polled;

    private final Path m_target;
    private final Map<String, String> m_parameters;
    private final String m_launcher;
    private final int m_relayPort;
    private final StringBuffer m_output = new StringBuffer();
    private volatile Process m_process;
    private volatile boolean m_stopped;
    private volatile int m_exitValue = -1;

    Run(String name, String node, Path folder, Map<String, String> parameters, byte[] targetData, String launcher,
        int relayPort) throws IOException
    {
        m_name = name;
        m_node = node;
        m_folder = folder;
        m_target = Files.createDirectories(folder.resolve("target"));
        m_classpaths = Files.createDirectories(folder.resolve("classpaths"));
        m_parameters = parameters;
        // the node script as given at the server's start, from the server's working folder
        m_launcher = launcher == null ? null : Path.of(launcher).toAbsolutePath().toString();
        m_relayPort = relayPort;
        // [long name length, name, long data length, data]...; a class goes where its package puts it
        for (ByteBuffer in = ByteBuffer.wrap(targetData == null ? new byte[0] : targetData); in.hasRemaining(); )
        {
            byte[] fileName = new byte[(int)in.getLong()];
            in.get(fileName);
            byte[] data = new byte[(int)in.getLong()];
            in.get(data);
            String file = Path.of(new String(fileName, StandardCharsets.UTF_8)).getFileName().toString();
            Path path = m_target.resolve(file.endsWith(".class") ? className(data) + ".class" : file);
            Files.createDirectories(path.getParent());
            Files.write(path, data);
        }
    }

    String deployResult()
    {
        return "<name>" + m_name + "</name><engine>" + m_name + "</engine><deployspec>" + m_name
               + ".kds</deployspec><nodeversion>" + VERSION + "</nodeversion><importpath>" + m_folder + "</importpath>";
    }

    synchronized String start()
    {
        if (m_process != null)
        {
            return AdminServer.message("warning", "engine [" + m_name + "] is already started");
        }
        try
        {
            String target = m_parameters.get("target");
            boolean jar = target.endsWith(".jar");
            String mainClass = target;
            if (jar)
            {
                try (JarFile file = new JarFile(m_target.resolve(target).toFile()))
                {
                    mainClass = file.getManifest().getMainAttributes().getValue("Main-Class");
                }
            }
            List<String> path = new ArrayList<>(List.of(m_target.toString()));
            path.addAll(jars(m_target));
            String classPath = String.join(java.io.File.pathSeparator, path);

            List<String> vmOptions = new ArrayList<>();
            for (String option : m_parameters.getOrDefault("vmoptions", "").split("###"))
            {
                if (!option.isEmpty() && !option.startsWith("-cp ") && !option.startsWith("-classpath "))
                {
                    vmOptions.add(option);
                }
            }
            List<String> command = command(classPath, jar ? m_target.resolve(target).toString() : target, mainClass, vmOptions);
            command.addAll(applicationParameters(m_parameters.getOrDefault("applicationparameters", "")));
            ProcessBuilder builder = new ProcessBuilder(command).directory(m_folder.toFile()).redirectErrorStream(true);
            // stubs/node splits NODE_JVM_OPTIONS at blanks: an option holding a blank cannot pass that way
            builder.environment().put("NODE_JVM_OPTIONS", vmOptions.stream().filter(o -> !o.contains(" "))
                                                                    .collect(Collectors.joining(" "))
                + " -Dcom.lanbeto.platform.jvm.name=" + m_name + " -Dstandin.resourceService=127.0.0.1:" + m_relayPort);
            System.out.println(m_name + ": " + command);
            m_process = builder.start();
        }
        catch (IOException | RuntimeException e)
        {
            return AdminServer.message("error", "engine [" + m_name + "] failed to start: " + e);
        }
        Thread reader = new Thread(() ->
        {
            try (Reader in = new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8))
            {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    m_output.append(buffer, 0, n);
                }
                m_exitValue = m_process.waitFor();
            }
            catch (IOException | InterruptedException e)
            {
                m_output.append(e).append('\n');
            }
            m_stopped = true;
        });
        reader.setDaemon(true);
        reader.start();
        return AdminServer.message("info", "engine [" + m_name + "] started");
    }

    /** The stand-in node (stubs/node) when the server was given one, else a plain JVM */
    private List<String> command(String classPath, String main, String mainClass, List<String> vmOptions)
    {
        List<String> command = new ArrayList<>();
        if (m_launcher != null)
        {
            command.addAll(List.of(m_launcher, classPath, main));
            return command;
        }
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(vmOptions);
        command.addAll(List.of("-cp", main.endsWith(".jar") ? classPath + java.io.File.pathSeparator + main : classPath, mainClass));
        return command;
    }

    /** Parameters joined with spaces, "quoted" when they hold a space, backslashes doubled */
    private static List<String> applicationParameters(String joined)
    {
        List<String> parameters = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(joined);
        while (matcher.find())
        {
            String parameter = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            parameters.add(parameter.replace("\\\\", "\\"));
        }
        return parameters;
    }

    /**
     * One ask of the node: the client's resource service gets it, and the reply names the local paths
     * of the files the client put ("found|^v^|path..."), or says why there are none ("failed|^v^|why").
     */
    String relay(String type, String name)
    {
        if (("|" + m_parameters.getOrDefault("deploytooloptions", "")).contains("|detach=true|"))
        {
            return "failed" + AdminServer.SEPARATOR + "detached: no client serves resources";
        }
        AdminServer.Ask ask = new AdminServer.Ask(type, name);
        m_asks.offer(ask);
        String answer = ask.await(60);
        System.out.println(m_name + ": " + type + " " + name + " -> " + answer);
        if (answer == null)
        {
            return "failed" + AdminServer.SEPARATOR + "no answer from the client";
        }
        // "|^v^|classpaths/<jvm>/<file>|^v^|..." lists the files put; "<error>|^v^|" has none
        String[] fields = answer.split(Pattern.quote(AdminServer.SEPARATOR), -1);
        if (!fields[0].isEmpty())
        {
            return "failed" + AdminServer.SEPARATOR + fields[0];
        }
        StringBuilder reply = new StringBuilder("found");
        for (String file : fields)
        {
            if (!file.isEmpty())
            {
                reply.append(AdminServer.SEPARATOR).append(local(file.split("/", 3)[2]));
            }
        }
        return reply.toString();
    }

    /** Where putfile classpaths/<jvm>/<file> put the file */
    Path local(String file)
    {
        return m_classpaths.resolve(file.replaceFirst("^/+", ""));
    }

    private static List<String> jars(Path... folders) throws IOException
    {
        List<String> jars = new ArrayList<>();
        for (Path folder : folders)
        {
            try (Stream<Path> files = Files.walk(folder))
            {
                jars.addAll(files.map(Path::toString).filter(f -> f.endsWith(".jar")).sorted().collect(Collectors.toList()));
            }
        }
        return jars;
    }

    /** The name of the class a class file holds */
    static String className(byte[] classFile)
    {
        ByteBuffer in = ByteBuffer.wrap(classFile);
        in.position(8);
        int count = in.getShort() & 0xFFFF;
        String[] utf8 = new String[count];
        int[] classes = new int[count];
        for (int i = 1; i < count; i++)
        {
            switch (in.get())
            {
                case 1:
                    byte[] text = new byte[in.getShort() & 0xFFFF];
                    in.get(text);
                    utf8[i] = new String(text, StandardCharsets.UTF_8);
                    break;
                case 7:
                    classes[i] = in.getShort() & 0xFFFF;
                    break;
                case 8: case 16: case 19: case 20:
                    in.getShort();
                    break;
                case 15:
                    in.get();
                    in.getShort();
                    break;
                case 5: case 6:
                    in.getLong();
                    i++;
                    break;
                default:
                    in.getInt();
                    break;
            }
        }
        in.getShort();
        return utf8[classes[in.getShort() & 0xFFFF]];
    }

    String status()
    {
        boolean running = m_process != null && !m_stopped;
        return running ? "<state>running</state>" : "<state>stopped</state><exitvalue>" + m_exitValue + "</exitvalue>";
    }

    String output(int offset)
    {
        synchronized (m_output)
        {
            return m_output.substring(Math.min(offset, m_output.length()));
        }
    }

    synchronized void stop()
    {
        if (m_process != null)
        {
            m_process.descendants().forEach(ProcessHandle::destroy);
            m_process.destroy();
        }
    }

    void remove() throws IOException
    {
        try (Stream<Path> files = Files.walk(m_folder))
        {
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
            {
                Files.delete(file);
            }
        }
    }
}
