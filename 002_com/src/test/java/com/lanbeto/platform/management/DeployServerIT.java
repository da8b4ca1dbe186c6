/*
 * Runs target/deploy.jar as a child process against an AdminServer process, which runs
 * applications through the node program under ../stubs/node, keeping its runs in m_dir/node. Each
 * test compiles small programs into the temp directory, starts the server, waits for it to log its
 * port, then runs deploy from the application folder with login options and checks the exit status
 * and output. run records when each output line arrived, so a test can tell output streamed during
 * the run from output sent at the end. stopServer ends the server and every process it started.
 */
package com.lanbeto.platform.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.spi.ToolProvider;

import javax.tools.JavaCompiler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.adminserver.AdminServer;

/**
 * Runs java -jar deploy.jar against the stand-in admin server, which runs the application on the
 * stand-in node.
 */
class DeployServerIT
{
    /**
     * Hello prints hello; given arguments it sleeps 1.5 s, prints bye and the arguments joined by
     * commas, and exits with their count: "a" and "b c" give "bye a,b c" and status 2.
     */
    private static final String HELLO = "public class Hello { public static void main(String[] a) throws Exception {"
        + " System.out.println(\"hello\"); if (a.length > 0) { Thread.sleep(1500); System.out.println(\"bye \" + String.join(\",\", a)); }"
        + " System.exit(a.length); } }";

    /**
     * A fresh directory per test; it is also user.home for deploy, so the options files tests
     * write are read from here.
     */
    @TempDir
    Path m_dir;

    private Path m_app;
    private Process m_server;
    private int m_port;
    private String m_output;
    /**
     * m_lines and m_times are parallel: index i in both describes the same output line.
     */
    private final List<String> m_lines = new ArrayList<>();
    private final List<Long> m_times = new ArrayList<>();

    @BeforeEach
    void compileHello() throws Exception
    {
        m_app = Files.createDirectories(m_dir.resolve("app"));
        compile(m_app, "Hello.java", HELLO);
    }

    @AfterEach
    void stopServer()
    {
        if (m_server != null)
        {
            // Children are destroyed first because destroying the server alone leaves the node and
            // application processes it started running.
            m_server.descendants().forEach(ProcessHandle::destroy);
            m_server.destroy();
        }
    }

    private static void compile(Path out, String file, String source) throws Exception
    {
        // Sources go into a src directory beside the output directory, e.g. m_dir/app gives
        // m_dir/src/Hello.java.
        Path path = out.resolveSibling("src").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, source);
        JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        // Putting the output directory on the class path lets a source compile against classes
        // compiled there earlier.
        assertEquals(0, javac.run(null, null, null, "-cp", out.toString(), "-d", out.toString(), path.toString()));
    }

    private static void jar(String... args)
    {
        assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, args));
    }

    private void server(String... args) throws Exception
    {
        Path log = m_dir.resolve("server.log");
        // The server's class path is the directory or JAR AdminServer was loaded from.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(AdminServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            AdminServer.class.getName(), "0",
            "node=" + new File("../stubs/node").getAbsolutePath(), "dir=" + m_dir.resolve("node")));
        command.addAll(Arrays.asList(args));
        m_server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls about ten seconds; if "listening" never appears, the replaceAll below leaves the
        // log unchanged and parseInt throws.
        for (int i = 0; i < 100 && !Files.readString(log).contains("listening"); i++)
        {
            Thread.sleep(100);
        }
        m_port = Integer.parseInt(Files.readString(log).replaceAll("(?s).*127\\.0\\.0\\.1:(\\d+).*", "$1"));
    }

    private List<String> deployCommand(String... args)
    {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + m_dir, "-jar", new File("target/deploy.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        return command;
    }

    private String[] login(String... args)
    {
        return concat(new String[] {"hostname=127.0.0.1", "adminport=" + m_port, "username=admin", "password=secret"}, args);
    }

    private static String[] concat(String[] first, String... second)
    {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(Arrays.asList(second));
        return all.toArray(new String[0]);
    }

    /** Runs the command in the application folder, feeding input, noting when each output line came */
    private int run(List<String> command, String input) throws Exception
    {
        Process process = new ProcessBuilder(command).directory(m_app.toFile()).redirectErrorStream(true).start();
        // Input is written and the stream closed before reading, so a program reading to the end
        // of input gets end-of-file, even with empty input.
        try (OutputStream in = process.getOutputStream())
        {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        m_lines.clear();
        m_times.clear();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; )
        {
            // strip removes surrounding whitespace, including a trailing carriage return from a
            // terminal, so indexOf can match exact text.
            m_lines.add(line.strip());
            m_times.add(System.currentTimeMillis());
        }
        m_output = String.join("\n", m_lines);
        return process.waitFor();
    }

    private int deploy(String... args) throws Exception
    {
        return run(deployCommand(args), "");
    }

    @Test
    void attachedDeployPrintsOutputAsItComesAndExitsWithTheApplicationsValue() throws Exception
    {
        server();
        assertEquals(2, deploy(login("Hello", "a", "b c")), m_output);
        long hello = m_times.get(m_lines.indexOf("hello"));
        long bye = m_times.get(m_lines.indexOf("bye a,b c"));
        // Hello sleeps 1.5 s between its lines, so a gap of at least 1000 ms shows deploy
        // forwarded hello before the program ended.
        assertTrue(bye - hello >= 1000, m_output);
        assertTrue(m_output.contains("INFO: JVM Hello exited with status [2]."), m_output);
        // The node's directory must be empty once the run ends.
        assertFalse(Files.list(m_dir.resolve("node")).findAny().isPresent(), "cleanup removes the run");
    }

    @Test
    void classesAndResourcesComeFromTheClientsClassPathWithManifestClassPath() throws Exception
    {
        Path classes = m_dir.resolve("classes");
        compile(classes, "lib/Greeter.java", "package lib; public class Greeter { public String greet() {"
            + " return \"greeted by \" + getClass().getName(); } }");
        // Main loads word.Word by name, reads greeting.properties, looks up the resource /none,
        // and prints all of these with the Greeter text.
        compile(classes, "app/Main.java", "package app; public class Main { public static void main(String[] a) throws Exception {"
            + " String w = Class.forName(\"word.Word\").getName(); java.util.Properties p = new java.util.Properties();"
            + " p.load(Main.class.getResourceAsStream(\"/greeting.properties\"));"
            + " System.out.println(new lib.Greeter().greet() + \" \" + p.getProperty(\"word\") + \" \" + Main.class.getResource(\"/none\") + \" \" + w); } }");
        Files.writeString(Files.createDirectories(m_dir.resolve("res")).resolve("greeting.properties"), "word=hi\n");
        // a class from a directory of the tool's class path
        compile(m_dir.resolve("res"), "word/Word.java", "package word; public class Word { }");
        // Class-Path: lib.jar is resolved beside main.jar, so lib.Greeter is reachable though only
        // main.jar and res are passed with -cp.
        Files.writeString(m_dir.resolve("manifest"), "Class-Path: lib.jar\n");
        jar("cfm", m_dir.resolve("main.jar").toString(), m_dir.resolve("manifest").toString(), "-C", classes.toString(), "app");
        jar("cf", m_dir.resolve("lib.jar").toString(), "-C", classes.toString(), "lib");
        server();
        assertEquals(0, deploy(login("-cp", m_dir.resolve("main.jar") + File.pathSeparator + m_dir.resolve("res"), "app.Main")), m_output);
        // The expected line shows the manifest class, the resource, null for /none and the class
        // from the directory.
        assertTrue(m_output.contains("greeted by lib.Greeter hi null word.Word"), m_output);
    }

    @Test
    void detachedDeployExitsAndLeavesTheApplicationRunning() throws Exception
    {
        // Later waits until the file a[0] exists, then writes "done" to the file a[1].
        compile(m_app, "Later.java", "import java.nio.file.*; public class Later { public static void main(String[] a)"
            + " throws Exception { while (!Files.exists(Path.of(a[0]))) { Thread.sleep(100); }"
            + " Files.writeString(Path.of(a[1]), \"done\"); } }");
        // cfe makes Later the main class of later.jar.
        jar("cfe", m_dir.resolve("later.jar").toString(), "Later", "-C", m_app.toString(), "Later.class");
        server();
        Path go = m_dir.resolve("go");
        Path done = m_dir.resolve("done");
        assertEquals(0, deploy(login("detach=true", "copytarget=true", "detachtimeout=1",
                                     m_dir.resolve("later.jar").toString(), go.toString(), done.toString())), m_output);
        assertTrue(m_output.contains("INFO: JVM [" + m_dir.resolve("later.jar") + "] started in detached mode."), m_output);
        // go is created only after deploy has returned, so done appearing proves the application
        // outlived the tool.
        Files.writeString(go, "go");
        for (int i = 0; i < 100 && !Files.exists(done); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(done), "the application still runs after the tool exited");
    }

    @Test
    void distributedDeployGivesOneResultPerNode() throws Exception
    {
        // The server is given the domain dom with nodes A and B; output lines come back prefixed
        // with the node name.
        server("domain=dom", "nodes=A,B");
        assertEquals(0, deploy(login("domainname=dom", "Hello")), m_output);
        assertTrue(m_output.contains("[A] hello") && m_output.contains("[B] hello"), m_output);
        assertTrue(m_output.contains("INFO: JVM [Hello] running on node [B] exited with status [0]"), m_output);
        assertTrue(m_output.contains("INFO: Run of distributed application [Hello] complete."), m_output);
    }

    @Test
    void serviceNameFindsTheNodeByUdpDiscovery() throws Exception
    {
        int port;
        // Binding port 0 on loopback and closing the socket yields a free UDP port for the server
        // to use for discovery.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        server("servicename=svc", "discoveryport=" + port);
        String[] discovery = {"discoveryport=" + port, "discoveryhost=127.0.0.1", "username=admin", "password=secret", "Hello"};
        assertEquals(0, deploy(concat(new String[] {"servicename=svc"}, discovery)), m_output);
        assertTrue(m_output.contains("hello"), m_output);
        // An unknown service name cannot be resolved, so deploy exits with 1.
        assertEquals(1, deploy(concat(new String[] {"servicename=other"}, discovery)), m_output);
        assertTrue(m_output.contains("Failed to resolve servicename [other]"), m_output);
    }

    @Test
    void userOptionsFileWithFallbackAndIgnore() throws Exception
    {
        server();
        String options = "# deploy defaults\nhostname = 127.0.0.1\nadminport = " + m_port + "\nusername = admin\n";
        Files.createDirectories(m_dir.resolve(".fluency"));
        Files.writeString(m_dir.resolve(".fluency/options"), options + "password = secret\n");
        // Only .fluency/options exists, so its values log in.
        assertEquals(0, deploy("Hello"), m_output);
        Files.createDirectories(m_dir.resolve(".ast"));
        Files.writeString(m_dir.resolve(".ast/options"), options + "password = secret\n");
        // .ast/options has the right password and .fluency/options the wrong one, so success shows
        // .ast/options is read in preference.
        Files.writeString(m_dir.resolve(".fluency/options"), options + "password = wrong\n");
        assertEquals(0, deploy("Hello"), m_output);
        assertTrue(m_output.contains("hello"), m_output);
        // Ignoring the options files leaves no host or port, so deploy fails before connecting.
        assertEquals(1, deploy("ignoreoptionsfile=true", "Hello"), m_output);
        assertTrue(m_output.contains("A [servicename] or [adminport] parameter is required."), m_output);
    }

    @Test
    void passwordPromptAndClientCertificate() throws Exception
    {
        server();
        // the prompt needs a terminal: script(1) gives the tool one and passes our input on
        List<String> command = deployCommand("hostname=127.0.0.1", "adminport=" + m_port, "username=admin", "Hello");
        // script -qec runs the command on a terminal and records to /dev/null; "secret\n" answers
        // the prompt, and the command is joined with spaces, so its paths must contain none.
        assertEquals(0, run(List.of("script", "-qec", String.join(" ", command), "/dev/null"), "secret\n"), m_output);
        assertTrue(m_output.contains("Node Administrator Password:") && m_output.contains("hello"), m_output);

        String store = m_dir.resolve("client.jceks").toString();
        // keytool creates an RSA key pair with subject CN=certuser in a JCEKS store protected by
        // the same password.
        assertEquals(0, run(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mykey",
            "-keyalg", "RSA", "-dname", "CN=certuser", "-storetype", "JCEKS", "-keystore", store,
            "-storepass", "certsecret", "-keypass", "certsecret"), ""), m_output);
        String[] certUser = {"hostname=127.0.0.1", "adminport=" + m_port, "username=certuser", "password=certsecret"};
        assertEquals(0, deploy(concat(certUser, "x509credential=" + store, "Hello")), m_output);
        // The same user without x509credential is refused, and the message names the certificate
        // it needs.
        assertEquals(1, deploy(concat(certUser, "Hello")), m_output);
        assertTrue(m_output.contains("user [certuser] needs the client certificate [CN=certuser]"), m_output);
    }
}
