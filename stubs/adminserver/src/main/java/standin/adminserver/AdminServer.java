// Stand-in for the node admin service of the native engine (docs/admin.md): the plainest server the
// deploy tool can talk to. TLS on 127.0.0.1, its own user table, the coordinator text commands, the
// switchadmin plugin requests (jvm/..., distributedapplication/...), the resource service and the relay
// of the nodes' asks to it (127.0.0.1, a port of its own handed to each node), UDP discovery.
//   java -jar stub-adminserver.jar <port|0> [users=<properties file>] [node=<stubs/node script>]
//        [dir=<work folder>] [domain=<name> nodes=<a,b>] [servicename=<name> discoveryport=<port>]
// Prints "listening on 127.0.0.1:<port>" once it accepts connections.
package standin.adminserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AdminServer
{
    static final String SEPARATOR = "|^v^|";
    static final String READY = "<ready>\r\n</ready>\r\n";
    private static final String STORE_PASSWORD = "standin";

    private final Map<String, String> m_args = new HashMap<>();
    private final Properties m_users = new Properties();
    private final Map<String, Run> m_runs = new ConcurrentHashMap<>();
    private final Map<String, List<Run>> m_applications = new ConcurrentHashMap<>();
    private final AtomicInteger m_counter = new AtomicInteger();
    private Path m_dir;
    private int m_port;
    private int m_relayPort;

    public static void main(String[] args) throws Exception
    {
        new AdminServer().start(args);
    }

    private void start(String[] args) throws Exception
    {
        for (int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            m_args.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        try (InputStream in = m_args.containsKey("users") ? new FileInputStream(m_args.get("users"))
                                                           : getClass().getResourceAsStream("users.properties"))
        {
            m_users.load(in);
        }
        m_dir = m_args.containsKey("dir") ? Path.of(m_args.get("dir")) : Files.createTempDirectory("adminserver");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("adminserver.p12"))
        {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // A client certificate is optional; whether it is required is decided per user at authenticate.
        tls.init(kmf.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);
        SSLServerSocket server = (SSLServerSocket)tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        server.setWantClientAuth(true);
        m_port = server.getLocalPort();
        if (m_args.containsKey("servicename"))
        {
            daemon(this::discovery);
        }
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        m_relayPort = relay.getLocalPort();
        daemon(() -> relay(relay));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> m_runs.values().forEach(Run::stop)));
        System.out.println("listening on 127.0.0.1:" + m_port);
        while (true)
        {
            SSLSocket socket = (SSLSocket)server.accept();
            daemon(() -> serve(socket));
        }
    }

    private static void daemon(Runnable body)
    {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private static final class AnyClient implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    // ------- one connection: frames of an 8-byte big-endian length and the payload ---------------

    private void serve(SSLSocket socket)
    {
        boolean authenticated = false;
        String authError = "not authenticated";
        Ask pending = null;
        try (socket)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true)
            {
                byte[] frame;
                try
                {
                    frame = new byte[(int)in.readLong()];
                    in.readFully(frame);
                }
                catch (EOFException e)
                {
                    return;
                }
                // ISO-8859-1 maps bytes to chars one to one, so text offsets are byte offsets.
                String text = new String(frame, StandardCharsets.ISO_8859_1);
                String reply;
                if (text.startsWith("swcoord:authenticate "))
                {
                    authError = authenticate(text.substring("swcoord:authenticate ".length()), socket);
                    authenticated = authError == null;
                    reply = authError == null ? message("info", "authenticated") : message("error", authError);
                }
                else if (!authenticated)
                {
                    reply = text.startsWith("switchadmin:") ? result(1, authError) : message("error", authError);
                }
                else if (text.startsWith("switchadmin:"))
                {
                    reply = plugin(ByteBuffer.wrap(frame, "switchadmin:".length(), frame.length - "switchadmin:".length()));
                }
                else if (text.startsWith("swcoord:"))
                {
                    reply = coordinator(text);
                }
                else if (text.contains(":resourceservice" + SEPARATOR))
                {
                    if (pending != null)
                    {
                        pending.answer(text.substring(text.indexOf(SEPARATOR) + SEPARATOR.length()));
                    }
                    pending = nextAsk(text);
                    if (pending == Ask.CLOSED)
                    {
                        // the run is gone: no more requests; wait for the client to close
                        continue;
                    }
                    reply = pending == null ? message("error", "notifier not available: not found")
                                            : "<ready>\r\n" + pending.m_type + SEPARATOR + pending.m_name + SEPARATOR + "</ready>\r\n";
                }
                else
                {
                    reply = message("error", "unknown command [" + text.split(" ")[0] + "]");
                }
                // replies are byte strings: one char per byte
                byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
                ByteBuffer header = ByteBuffer.allocate(8 + bytes.length).putLong(bytes.length).put(bytes);
                out.write(header.array());
                out.flush();
            }
        }
        catch (IOException | InterruptedException e)
        {
            System.out.println("connection ended: " + e);
        }
    }

    /** @return null when the user is known, its password matches and any certificate it needs was presented */
    private String authenticate(String credentials, SSLSocket socket)
    {
        int sep = credentials.indexOf("|#|");
        String user = sep < 0 ? credentials : credentials.substring(0, sep);
        String password = sep < 0 ? null : credentials.substring(sep + 3);
        if (password == null || !password.equals(m_users.getProperty(user)))
        {
            System.out.println("authentication failed for user [" + user + "]");
            return "authentication failed for user [" + user + "]";
        }
        String subject = m_users.getProperty(user + ".certificate");
        String presented = null;
        try
        {
            presented = ((X509Certificate)socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
        catch (SSLPeerUnverifiedException e)
        {
            // no client certificate
        }
        if (subject != null && !subject.equals(presented))
        {
            return "user [" + user + "] needs the client certificate [" + subject + "]";
        }
        System.out.println("authenticated user [" + user + "]" + (presented == null ? "" : " with certificate [" + presented + "]"));
        return null;
    }

    static String message(String level, String text)
    {
        return "<" + level + "><code>" + (level.equals("error") ? 1 : 0) + "</code><message>" + text
               + "</message></" + level + ">" + READY;
    }

    // ------- coordinator text commands -------------------------------------------------------------

    private String coordinator(String text)
    {
        int space = text.indexOf(' ');
        String command = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1);
        switch (command)
        {
            case "swcoord:definemacro":
                return message("info", "macro [" + rest + "] defined");
            case "swcoord:proxy":
                String[] hostPort = rest.trim().split(" ");
                return Integer.parseInt(hostPort[1]) == m_port ? message("info", "proxy to " + rest)
                                                               : message("error", "no node at [" + rest + "]");
            case "swcoord:putfile":
                return putFile(rest);
            default:
                break;
        }
        Run run = null;
        for (Run r : m_runs.values())
        {
            if (rest.equals(r.m_name) || rest.equals(r.m_name + ".kds"))
            {
                run = r;
            }
        }
        if (run == null)
        {
            return message("error", "unknown engine or deploy specification [" + rest + "]");
        }
        switch (command)
        {
            case "swcoord:loadspec":
                run.m_specLoaded = true;
                return message("info", "deploy specification [" + rest + "] loaded");
            case "swcoord:unloadspec":
                run.m_specLoaded = false;
                return message("info", "deploy specification [" + rest + "] unloaded");
            case "swcoord:engstart":
                return run.m_specLoaded ? run.start() : message("error", "deploy specification of [" + rest + "] is not loaded");
            case "swcoord:engstatus":
                return run.status() + READY;
            default:
                return message("error", "unknown command [" + command + "]");
        }
    }

    /** putfile classpaths/<jvm>/<path> <raw bytes> */
    private String putFile(String rest)
    {
        int space = rest.indexOf(' ');
        String[] path = rest.substring(0, space).split("/", 3);
        Run run = path.length == 3 && path[0].equals("classpaths") ? m_runs.get(path[1]) : null;
        if (run == null || path[2].contains(".."))
        {
            return message("error", "cannot put file [" + rest.substring(0, space) + "]");
        }
        byte[] data = rest.substring(space + 1, rest.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
        try
        {
            Path file = run.local(path[2]);
            if (Files.exists(file))
            {
                return message("warning", "file exists [" + path[2] + "]");
            }
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            return message("info", "file [" + path[2] + "] written");
        }
        catch (IOException e)
        {
            return message("error", "cannot write [" + path[2] + "]: " + e);
        }
    }

    // ------- resource service: asks of a run go to the client that serves its resources ---------

    private Ask nextAsk(String request) throws InterruptedException
    {
        String head = request.substring(0, request.indexOf(":resourceservice"));
        int bracket = head.indexOf('[');
        Run run = m_runs.get(bracket < 0 ? head : head.substring(0, bracket));
        if (run == null)
        {
            return Ask.CLOSED;
        }
        if (bracket < 0)
        {
            return run.m_asks.take();
        }
        long seconds = Long.parseLong(head.substring(bracket + 1, head.indexOf(']')));
        return run.m_asks.poll(seconds, TimeUnit.SECONDS);
    }

    /** The nodes' asks (docs/engine.md): one line "<jvm>|^v^|getResource(s)|^v^|<name>", one line back */
    private void relay(ServerSocket relay)
    {
        while (true)
        {
            try
            {
                Socket socket = relay.accept();
                daemon(() ->
                {
                    try (socket)
                    {
                        String[] ask = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                                       .readLine().split(Pattern.quote(SEPARATOR), 3);
                        Run run = m_runs.get(ask[0]);
                        String reply = run == null ? "failed" + SEPARATOR + "no such JVM [" + ask[0] + "]" : run.relay(ask[1], ask[2]);
                        socket.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    catch (IOException | RuntimeException e)
                    {
                        System.out.println("relay failed: " + e);
                    }
                });
            }
            catch (IOException e)
            {
                System.out.println("relay stopped: " + e);
                return;
            }
        }
    }

    // ------- switchadmin plugin requests -----------------------------------------------------------

    private static String string(ByteBuffer in)
    {
        byte[] bytes = new byte[(int)in.getLong()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> pairs(ByteBuffer in)
    {
        Map<String, byte[]> pairs = new LinkedHashMap<>();
        for (long n = in.getLong(); n > 0; n--)
        {
            String name = string(in);
            byte[] value = new byte[(int)in.getLong()];
            in.get(value);
            pairs.put(name, value);
        }
        return pairs;
    }

    private String plugin(ByteBuffer in)
    {
        Map<String, byte[]> header = pairs(in);
        if (!"2".equals(new String(header.getOrDefault("version", new byte[0]), StandardCharsets.UTF_8)))
        {
            ByteArrayOutputStream reply = start();
            putString(reply, "version");
            putString(reply, "2");
            reply.write(8);
            putLong(reply, 1);
            putString(reply, "2");
            return reply.toString(StandardCharsets.ISO_8859_1);
        }
        if (in.get() != 2)
        {
            return result(1, "only Execute requests are served; results are always complete");
        }
        String target = string(in);
        String command = string(in);
        pairs(in);
        Map<String, String> parameters = new HashMap<>();
        Map<String, byte[]> raw = pairs(in);
        raw.forEach((name, value) -> parameters.put(name, new String(value, StandardCharsets.UTF_8)));
        try
        {
            if (target.equals("jvm"))
            {
                return jvm(command, parameters, raw.get("targetdata"));
            }
            if (target.equals("distributedapplication"))
            {
                return distributed(command, parameters, raw.get("targetdata"));
            }
            return result(1, "unknown target [" + target + "]");
        }
        catch (IOException | RuntimeException e)
        {
            return result(1, target + "/" + command + " failed: " + e);
        }
    }

    private String jvm(String command, Map<String, String> parameters, byte[] targetData) throws IOException
    {
        if (command.equals("execute"))
        {
            Run run = deploy("", parameters, targetData);
            return result(0, run.deployResult() + "<importpath>" + run.m_folder + "</importpath>");
        }
        Run run = m_runs.get(parameters.getOrDefault("name", ""));
        if (run == null)
        {
            return result(1, "unknown JVM [" + parameters.get("name") + "]");
        }
        switch (command)
        {
            case "poll":
                return result(0, "<output>" + run.output(Integer.parseInt(parameters.get("offset"))) + "</output>");
            case "stop":
                run.stop();
                return result(0, "");
            case "cleanup":
                cleanup(run, parameters);
                return result(0, "");
            default:
                return result(1, "unknown command [jvm/" + command + "]");
        }
    }

    private Run deploy(String node, Map<String, String> parameters, byte[] targetData) throws IOException
    {
        String target = parameters.get("target");
        String name = (node.isEmpty() ? "" : node + "_") + target.replaceAll("[^A-Za-z0-9]", "_") + "_" + m_counter.incrementAndGet();
        Run run = new Run(name, node, m_dir.resolve(name), parameters, targetData, m_args.get("node"), m_relayPort);
        m_runs.put(name, run);
        return run;
    }

    private void cleanup(Run run, Map<String, String> parameters) throws IOException
    {
        run.stop();
        m_runs.remove(run.m_name);
        run.m_asks.offer(Ask.CLOSED);
        if (Boolean.parseBoolean(parameters.get("removeartifacts")))
        {
            run.remove();
        }
    }

    /** distributedapplication/...: the same per named node; one noderesult section per node, the application last */
    private String distributed(String command, Map<String, String> parameters, byte[] targetData) throws IOException
    {
        StringBuilder sections = new StringBuilder();
        String application;
        List<Run> runs;
        if (command.equals("execute"))
        {
            runs = new ArrayList<>();
            for (String node : nodes(parameters.get("options")))
            {
                runs.add(deploy(node, parameters, targetData));
            }
            if (runs.isEmpty())
            {
                return result(1, "<nodeversion>" + Run.VERSION + "</nodeversion>\nno node of this domain matches [" + parameters.get("options") + "]");
            }
            application = "application_" + m_counter.incrementAndGet();
            m_applications.put(application, runs);
        }
        else
        {
            application = parameters.get("application");
            runs = m_applications.get(application);
            if (runs == null)
            {
                return result(1, "unknown application [" + application + "]");
            }
        }
        for (Run run : runs)
        {
            String data;
            switch (command)
            {
                case "execute":
                    data = run.deployResult() + "<nodehost>127.0.0.1</nodehost><nodeadminport>" + m_port + "</nodeadminport>";
                    break;
                case "loaddeploy":
                    run.m_specLoaded = true;
                    data = message("info", "deploy specification [" + run.m_name + ".kds] loaded");
                    break;
                case "unloaddeploy":
                    run.m_specLoaded = false;
                    data = message("info", "deploy specification [" + run.m_name + ".kds] unloaded");
                    break;
                case "start":
                    data = run.start();
                    break;
                case "getenginestatus":
                    data = "<status>" + run.status() + "</status>";
                    break;
                case "poll":
                    data = "<output>" + run.output(run.m_polled) + "</output>";
                    run.m_polled += data.length() - "<output></output>".length();
                    break;
                case "stop":
                    run.stop();
                    data = "";
                    break;
                case "cleanup":
                    cleanup(run, parameters);
                    m_applications.remove(application);
                    data = "";
                    break;
                default:
                    return result(1, "unknown command [distributedapplication/" + command + "]");
            }
            sections.append("<noderesult><nodename>").append(run.m_node).append("</nodename><noderesultdata>")
                    .append(data).append("</noderesultdata></noderesult>\n");
        }
        return result(0, sections + "<application>" + application + "</application>");
    }

    /** Nodes named by the domainname / domaingroup (both the domain's name here) / domainnode options */
    private List<String> nodes(String options)
    {
        List<String> nodes = new ArrayList<>();
        for (String option : options.split("\\|"))
        {
            String[] kv = option.split("=", 2);
            for (String node : m_args.getOrDefault("nodes", "").split(","))
            {
                boolean domain = (kv[0].equals("domainname") || kv[0].equals("domaingroup"))
                                 && kv[1].equals(m_args.get("domain"));
                if (!node.isEmpty() && (domain || (kv[0].equals("domainnode") && kv[1].equals(node))))
                {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    // ------- response encoding ---------------------------------------------------------------------

    private static ByteArrayOutputStream start()
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes("<ready>\r\nswitchadmin:".getBytes(StandardCharsets.ISO_8859_1));
        putLong(reply, 1);
        return reply;
    }

    private static void putLong(ByteArrayOutputStream out, long value)
    {
        out.writeBytes(ByteBuffer.allocate(8).putLong(value).array());
    }

    private static void putString(ByteArrayOutputStream out, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putLong(out, bytes.length);
        out.writeBytes(bytes);
    }

    /** A complete result (token 3): command id, complete 1, status, poll interval 0, message */
    private String result(int status, String text)
    {
        ByteArrayOutputStream reply = start();
        putString(reply, "version");
        putString(reply, "2");
        reply.write(3);
        putString(reply, "command-" + m_counter.incrementAndGet());
        reply.writeBytes(ByteBuffer.allocate(12).putInt(1).putInt(status).putInt(0).array());
        putString(reply, text);
        return new String(reply.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ------- UDP discovery -------------------------------------------------------------------------

    private void discovery()
    {
        try (DatagramSocket socket = new DatagramSocket(null))
        {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(Integer.parseInt(m_args.getOrDefault("discoveryport", "54321"))));
            byte[] buffer = new byte[512];
            while (true)
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Map<Integer, String> properties = new HashMap<>();
                int offset = buffer[4] & 0xFF;
                for (int i = 0; i < buffer[3] && offset + 3 < buffer.length && buffer[offset] == 1; i++)
                {
                    int length = Math.min(buffer[offset + 2] & 0xFF, buffer.length - offset - 3);
                    properties.put((int)buffer[offset + 1], new String(buffer, offset + 3, length, StandardCharsets.UTF_8));
                    offset += 3 + length;
                }
                String name = m_args.get("servicename");
                if ((buffer[0] & 0xFF) != 0xA5 || buffer[2] != 1 || !name.equals(properties.getOrDefault(1, name)))
                {
                    continue;
                }
                ByteArrayOutputStream pdu = new ByteArrayOutputStream();
                pdu.writeBytes(new byte[] {(byte)0xA5, 1, 4, 4, 5});
                String[] values = {"5", properties.get(5), "1", name, "2", "node", "3", "127.0.0.1:" + m_port};
                for (int i = 0; i < values.length; i += 2)
                {
                    byte[] value = values[i + 1].getBytes(StandardCharsets.UTF_8);
                    pdu.write(1);
                    pdu.write(Integer.parseInt(values[i]));
                    pdu.write(value.length);
                    pdu.writeBytes(value);
                }
                byte[] reply = new byte[512];
                System.arraycopy(pdu.toByteArray(), 0, reply, 0, pdu.size());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
        catch (IOException e)
        {
            System.out.println("discovery stopped: " + e);
        }
    }

    /** A request the server has for the client's resource service, and its answer */
    static final class Ask
    {
        static final Ask CLOSED = new Ask("", "");

        final String m_type;
        final String m_name;
        private final java.util.concurrent.CompletableFuture<String> m_answer = new java.util.concurrent.CompletableFuture<>();

        Ask(String type, String name)
        {
            m_type = type;
            m_name = name;
        }

        void answer(String rest)
        {
            m_answer.complete(rest);
        }

        /** @return the client's answer: the files it sent, or an error text; null after the timeout */
        String await(long seconds)
        {
            try
            {
                return m_answer.get(seconds, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }
}
