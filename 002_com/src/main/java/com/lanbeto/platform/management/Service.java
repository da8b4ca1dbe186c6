package com.lanbeto.platform.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts a JMX agent for this VM. It creates an RMI registry, starts a connector server on the
 * platform MBean server, registers three MBeans and publishes the address through JMXInfoRelay.
 */
class Service
{
    static final String InfoTraceProperty =
        "com.lanbeto.platform.management.infoTrace";

    static final String JVM_NAME =
        System.getProperty("com.lanbeto.platform.jvm.name");

    static final String MyDomain = "";

    private static final String JMXEnableProperty =
        "com.lanbeto.platform.management.jmxEnable";

    private static final String JMXPortProperty =
        "com.lanbeto.management.jmxregistryport";

    private static final String JMXProtocolProviderProperty =
        "jmx.remote.protocol.provider.pkgs";

    private static final String JMXRemoteProtocolProviderProperty =
        "com.sun.jmx.remote.protocol";

    /**
     * Random registry ports fall in 8000..8999, because nextInt(1000) yields 0..999.
     */
    private static final int RegistryPortStart = 8000;

    private static final int RegistryPortRange = 1000;

    /**
     * Each getFreePort call probes at most 10 random ports.
     */
    private static final int MaximumPortRetryCount = 10;

    /**
     * createRegistry makes at most 10 attempts. Each attempt can run its own getFreePort, so up to
     * 100 ports may be probed.
     */
    private static final int MaximumRegistryRetryCount = 10;

    private MBeanServer m_mbs;

    private JMXConnectorServer m_cs;

    private Registry m_registry;

    private Integer m_registryPort;

    private Boolean m_userPort;

    private String m_url;

    private String m_host;

    private String m_hostAddress;

    private PluginService m_ps;

    private Configuration m_config;

    private EventService m_es;

    private Logger m_logger;

    /**
     *  Start up the Management Service.
     */

    public boolean startup()
    {
        // Root logger
        m_logger = Logger.getLogger("");

        // Determine if we should start the Plugin Manager agent, and
        //  if so determine listen port address
        Boolean ok = initialize();

        // Order matters. The connector URL names the registry port, so the registry must exist
        // before createServer, and register uses the m_mbs that createServer sets.
        if (!ok)
        {
            // JMX disabled or misconfigured, so don't start it
            return false;
        }

        // Initialize the JMX environment.
        ok = createRegistry();
        if (!ok)
        {
            return false;
        }

        ok = createServer();
        if (!ok)
        {
            unexportRegistry();
            return false;
        }

        ok = register();
        if (!ok)
        {
            return false;
        }

        // We've started the JMX agent. Publish it and, if tracing,
        //  print a message to stdout.
        publish();

        return true;
    }

    /**
     *  Shutdown the Management Service.
     */
    public void shutdown()
    {
        // Clear the published JMX info for this VM.
        JMXInfoRelay.setJMXInfo(JVM_NAME, "", "");

        // deregister needs m_mbs. m_es is stopped only after its MBean has been unregistered.
        deregister();

        if (null != m_cs)
        {
            JMXConnectorServer cs = m_cs;
            try
            {
                cs.stop();
            }
            catch (IOException ex)
            {
                // FIXME - should not just eat errors.
            }
            m_cs = null;
        }

        if (null != m_es)
        {
            m_es.stop();
            m_es = null;
        }

        unexportRegistry();

        // This undoes publish(). A later startup picks a random port again, even if the property
        // was set on the command line.
        System.clearProperty(JMXPortProperty);
    }

    /**
     *  Get a free port number. Use a random number for port number in
     *      a range, test each port until one is unused.
     *  @return whether or not a port was found for use, sets the global
     *      port number into m_registryPort
     */
    private boolean getFreePort()
    {
        m_logger.finest("getFreePort() starting up ...");

        Boolean found = false;
        Random rand = new Random();
        int port = RegistryPortStart + rand.nextInt(RegistryPortRange);
        for (int i = 0; i < MaximumPortRetryCount; ++i)
        {
            try
            {
                m_logger.finest("getFreePort() trying: " + port);
                // A successful bind only shows the port was free at that moment. If it is taken
                // before the registry binds it, createRegistry catches the failure and retries.
                ServerSocket s = new ServerSocket(port);
                s.close();

                found = true;
                break;
            }
            catch (IOException ioe)
            {
                // Can't bind to that port.
                m_logger.finest(
                    "getFreePort() failed to bind to port " + port + ".");
            }
            // Each retry draws a new random port, which may repeat one already tried.
            port = RegistryPortStart + rand.nextInt(RegistryPortRange);
        }

        if (!found)
        {
            m_logger.warning("Failed to start JMX Management Service." +
                " Could not find an available port.  Specify an" +
                " available port using the " + JMXPortProperty +
                " property.");
            return false;
        }
        else
        {
            m_logger.finest("getFreePort() found available port: " + port);
            m_registryPort = port;
            return true;
        }
    }

    /**
     *  Check the JMX properties on the command line, including the desire
     *      to disable it using com.lanbeto.platform.management.jmxEnable.
     *  @return whether or not the Plugin Manager should be started.
     */
    private boolean initialize()
    {
        m_logger.finest("initialize() starting up ...");

        // See if user wants us to start agent
        String enable = System.getProperty(JMXEnableProperty);
        // Only the exact string "false" disables JMX; "FALSE" or "no" leave it enabled.
        if (enable != null && enable.equals("false"))
        {
            System.out.println("INFO: JMX management disabled.");
            return false;
        }

        // See if user wants to set registry port.
        m_registryPort = 0;
        m_userPort = false;
        String port = System.getProperty(JMXPortProperty);
        if (null != port)
        {
            try
            {
                // Integer.decode also accepts hex and octal: "0x1F90" gives 8080, and "010" gives
                // 8.
                m_registryPort = Integer.decode(port);
                m_userPort = true;
            }
            catch (NumberFormatException ex)
            {
                m_logger.severe("Bad value " + port + "for property " +
                    JMXPortProperty + ": " + ex.getMessage());
                return false;
            }
        }

        // We'd better resolve the local machine name.
        try
        {
            m_host = InetAddress.getLocalHost().getHostName();
            // If the lookup fails, both the name and the address fall back to "localhost".
            m_hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            // FIXME - internationalize this.
            m_logger.warning("Failed to get local host name");
            m_host = "localhost";
            m_hostAddress = "localhost";
        }

        return true;
    }

    /**
     *  Create (and initialize) the RMI registry.
     *  @return a boolean indicating success.
     */
    private boolean createRegistry()
    {
        m_logger.finest("createRegistry(): starting up ...");

        // Create the RMI registry. A user-specified port is tried once;
        //  otherwise random free ports are retried.
        Integer port = m_registryPort;
        Integer i = 0;
        String msg = null;
        Registry reg = null;
        do
        {
            // i is counted before the check. With a user port, the while condition ends the loop
            // after one attempt. Otherwise getFreePort stores a new candidate in m_registryPort on
            // every pass.
            if (i++ >= MaximumRegistryRetryCount || (!m_userPort && !getFreePort()))
            {
                break;
            }

            try
            {
                m_logger.finest("Creating RMI registry at port: " + m_registryPort);
                reg = LocateRegistry.createRegistry(m_registryPort);
            }
            catch (ExportException ex)
            {
                msg = ex.getMessage();
                m_logger.finest("Failed to create RMI registry: " + msg);
            }
            catch (RemoteException ex)
            {
                msg = ex.getMessage();
                m_logger.finest("Failed to create RMI registry: " + msg);
            }
        }
        while (!m_userPort && reg == null);

        // reg is still null if the user port failed, the attempts ran out, or no free port was
        // found.
        if (reg == null)
        {
            m_logger.warning(
                "Failed to start JMX Management Service." +
                " Error during creation of service registry.  Specify" +
                " an available port using the " + JMXPortProperty +
                " property.");
            return false;
        }
        m_registry = reg;
        m_logger.finest("created RMI registry ok!");
        return true;
    }

    /**
     *  Gets the MBean server and starts the RMI connector server.
     *  @return whether or not successful.
     */
    private boolean createServer()
    {
        m_logger.finest("createServer(): getting MBeanServer ...");

        // Create a connection server with the appropriate flags set.
        String addr = "service:jmx:rmi:///jndi/rmi://" + m_host +
            ":" + m_registryPort + "/jmxrmi";
        JMXServiceURL url = null;
        try
        {
            m_logger.finest("creating new URL ...");
            url = new JMXServiceURL(addr);
        }
        catch (MalformedURLException ex)
        {
            m_logger.log(Level.SEVERE, "Service URL creation failed", ex);
            return false;
        }
        m_logger.finest("created new URL: " + url.toString());

        Map<String, Object> env = new HashMap<>();

        // Add our authenticator
        Authenticator auth = new Authenticator();
        env.put("jmx.remote.authenticator", auth);

        // Use the RMI registry JNDI context factory.
        env.put("java.naming.factory.initial",
            "com.sun.jndi.rmi.registry.RegistryContextFactory");

        // Allow rebinds of an existing registry entry.
        env.put("jmx.remote.jndi.rebind", "true");

        // Specify the protocol session for RMI.
        String provider = System.getProperty(JMXProtocolProviderProperty);
        // Both an unset and an empty property fall back to "com.sun.jmx.remote.protocol".
        if (null != provider)
        {
            if (provider.equals(""))
            {
                provider = JMXRemoteProtocolProviderProperty;
            }
        }
        else
        {
            provider = JMXRemoteProtocolProviderProperty;
        }
        env.put(JMXProtocolProviderProperty, provider);

        // Create connector server.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        JMXConnectorServer cs;
        try
        {
            m_logger.finest("creating new JMX connector server ...");
            cs = JMXConnectorServerFactory.newJMXConnectorServer(
                url, env, mbs);
            assert(null != cs);

            cs.start();
            m_logger.finest("started connector server ok ...");

            // Use the address the started connector reports.
            url = cs.getAddress();
            assert(null != url);
            m_url = url.toString(); // the full communication URL

            // m_cs is set only after start() succeeds, so shutdown() stops only a server that was
            // started.
            m_cs = cs;
        }
        catch (IOException ex)
        {
            m_logger.warning("Failed to start JMX Management Service." +
                " Error during creation of connector server: " +
                ex.getMessage() + "  Specify an available port using the " +
                JMXPortProperty + " property.");
            return false;
        }

        m_logger.finest("createServer(): all done.");
        m_mbs = mbs;

        return true;
    }

    /**
     *  Register all the platform plugins with the MBeanServer.
     *  @return whether or not successful.
     */
    private boolean register()
    {
        m_logger.finest("register() starting up!");

        MBeanServer mbs = m_mbs;
        PluginService ps = new PluginService();
        Configuration config = new Configuration();
        EventService es = new EventService();

        // The three fields are saved only if all registrations succeed. deregister() unregisters
        // only what is recorded there.
        int done = 0;
        try
        {
            m_logger.finest("registering plugin service mbean ...");
            mbs.registerMBean(ps, ps.getObjectName());
            done = 1;

            m_logger.finest("registering configuration mbean ...");
            mbs.registerMBean(config, config.getObjectName());
            done = 2;

            m_logger.finest("registering event service mbean ...");
            mbs.registerMBean(es, es.getObjectName());
        }
        catch (InstanceAlreadyExistsException ex)
        {
            m_logger.log(Level.SEVERE, "Service registration failed", ex);
            unregisterPartial(mbs, ps, config, done);
            return false;
        }
        catch (MBeanRegistrationException ex)
        {
            m_logger.log(Level.SEVERE, "Service registration failed", ex);
            unregisterPartial(mbs, ps, config, done);
            return false;
        }
        catch (NotCompliantMBeanException ex)
        {
            m_logger.log(Level.SEVERE, "Service registration failed", ex);
            unregisterPartial(mbs, ps, config, done);
            return false;
        }

        // Save instances.
        m_ps = ps;
        m_config = config;
        m_es = es;

        m_logger.finest("register(): all done!");

        return true;
    }

    private void unregisterPartial(MBeanServer mbs, PluginService ps, Configuration config, int done)
    {
        try
        {
            if (done > 0)
            {
                mbs.unregisterMBean(ps.getObjectName());
            }
            if (done > 1)
            {
                mbs.unregisterMBean(config.getObjectName());
            }
        }
        catch (InstanceNotFoundException ex)
        {
            // ignore
        }
        catch (MBeanRegistrationException ex)
        {
            // ignore
        }
    }

    private void unexportRegistry()
    {
        if (null != m_registry)
        {
            try
            {
                UnicastRemoteObject.unexportObject(m_registry, true);
            }
            catch (NoSuchObjectException ex)
            {
                // ignore
            }
            m_registry = null;
        }
    }

    private void deregister()
    {
        m_logger.finest("deregister() starting up!");

        MBeanServer mbs = m_mbs;

        try
        {
            // These fields are non-null only after createServer set m_mbs, so mbs is non-null
            // whenever it is used here.
            if (null != m_ps)
            {
                mbs.unregisterMBean(m_ps.getObjectName());
            }
            if (null != m_config)
            {
                mbs.unregisterMBean(m_config.getObjectName());
            }
            if (null != m_es)
            {
                mbs.unregisterMBean(m_es.getObjectName());
            }
        }
        catch (InstanceNotFoundException ex)
        {
            // ignore
        }
        catch (MBeanRegistrationException ex)
        {
            // ignore
        }
    }

    private void publish()
    {
        // Tell user where we are if he's tracing us.
        if (null != System.getProperty(InfoTraceProperty))
        {
            System.out.println("INFO: JMX Management Service started at:\n\t" +
                m_host + ":" + m_registryPort + "\n\t" +
                m_hostAddress+ ":" + m_registryPort + "\n\t" + m_url);
        }

        // Define jmxregistryport property for applications to pick
        //  up from this VM (inherited).
        System.setProperty(JMXPortProperty, m_registryPort.toString());

        // Communicate port number to outside world.
        String address = m_host + ":" + m_registryPort;

        // address has the form host:port, for example "myhost:8123".
        JMXInfoRelay.setJMXInfo(JVM_NAME, address, m_url);
    }
}
