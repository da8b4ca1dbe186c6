/*
 * Deploys a Java application to a node and, unless detached, runs and monitors it from this
 * client. main calls doIt, which runs initialize (options file, user configuration, arguments,
 * help, target files) and then deployApplication, which registers a shutdown hook, connects, and
 * either hands off to Distributed or calls runApplication. runApplication sends a jvm execute
 * request carrying the encoded files and options, then loads the deploy spec and starts the engine
 * through coordinator commands, and finally polls for output. An EngineWatcher thread polls engine
 * status and moves the shared ApplicationState from RUNNING to STOPPED or ERROR, which ends the
 * polling loops. The OnExit hook uses that state to undo only the steps that completed.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class provides utilities which can send administrative commands to
 * an Atomic Server Platform administrative service.
 *
 */
public class AdminClient
{
    /**
     * Runs the whole deployment and calls Utils.exit only when the result is nonzero; on zero,
     * main simply returns, and the shutdown hook registered in deployApplication runs when the JVM
     * ends.
     */
    public static void main(String[] args)
    {
        AdminClient adminClient = new AdminClient();
        int exitValue = adminClient.doIt(args);
        if (exitValue != 0)
        {
            // The reason is the FatalError message recorded in deployApplication, or the empty
            // string set in the constructor if no fatal error was caught.
            Utils.exit(exitValue, adminClient.getExitReason());
        }
    }

    /*
     * ------- Options ---------------------------------------------------
     */

    /**
     * Get the options associated with the client.
     *
     * @return <code>Options</code>
     */
    Options getOptions()
    {
        return m_options;
    }

    /**
     * Get the application JVM exit value.
     *
     * @return <code>int</code>
     */
    int getExitValue()
    {
        return m_exitValue;
    }

    /**
     * Get the reason the application exited.
     *
     * @return <code>String</code>
     */
    String getExitReason()
    {
        return m_exitReason;
    }

    /**
     * Set the application JVM exit value.
     *
     * @param exitValue
     */
    void setExitValue(int exitValue)
    {
        m_exitValue = exitValue;
    }

    /**
     * Indicate that application is running in desired detach mode.
     *
     * @param detachedOk
     */
    void setDetachedOk(boolean detachedOk)
    {
        m_detachedOk = detachedOk;
    }

    /**
     * Return the target files to the caller.  A copy is returned to avoid
     * unexpected modifications.
     **/
    ArrayList<Utils.DataResource> getTargetFiles()
    {
        // Null before loadTargetFiles has run, or when it returned early in detached mode without
        // copytarget. Only the list is copied; the DataResource elements are shared with the
        // client's own list.
        return (m_targetFiles == null) ? null
                                       : new ArrayList<Utils.DataResource>(m_targetFiles);
    }

    /*
     * ------- Implementation --------------------------------------------
     */

    synchronized void setState(ApplicationState state)
    {
        // The state is written by the main thread, the EngineWatcher thread and the OnExit hook,
        // so both accessors synchronize on this client.
        m_state = state;
    }

    /**
     * Each call reads the current value, so two calls in a row, as in cleanup, can see different
     * states if another thread sets it in between.
     */
    synchronized ApplicationState getState()
    {
        return m_state;
    }

    /**
     * Create a client using the default properties file.
     */
    AdminClient()
    {
        // Options is built from this properties file name; the one-argument constructor exists so
        // tests can pass a different one.
        this("fluency.properties");
    }   // AdminClient

    /**
     * Constructor for non-nullary tests.
     * @param propertiesFileName
     */
    AdminClient(String propertiesFileName)
    {
        // The options object is created once here and is final; everything else about the run is
        // derived from it.
        m_options = new Options(propertiesFileName);
        m_detachedOk = false;
        m_state = ApplicationState.IDLE;
        m_exitValue = 0;
        m_exitReason = "";
        // m_removeArtifacts is a boxed Boolean because sendCleanup calls toString on it, so it
        // must be non-null from the start; it becomes true only after runApplication loads the
        // deploy spec.
        m_removeArtifacts = false;
        m_handlingRequestThreadFailure = false;
    }

    /**
     * Order is fixed: initialize must fill the options and target files before deployApplication
     * builds its requests. initialize can end the process itself, for help or through Utils.die.
     */
    protected final int doIt(String[] args)
    {
        initialize(args);
        return deployApplication();
    }

    /**
     * Initialize the administrative client.
     *
     * @param args the command-line arguments
     */
    protected void initialize(String[] args)
    {
        // The user's home directory is where readUserConfiguration looks for the client
        // configuration file.
        initialize(System.getProperty("user.home"), args);
    }

    /**
     * Initialize the administrative client, with a non-standard user
     * configuration file location.  Visible for test purposes.
     **/
    void initialize(String userHome, String[] args)
    {
        // The ignoreoptionsfile flag is read from the raw arguments first, before the user
        // configuration is read, so that reading can be skipped.
        m_options.checkForIgnoreOptionsFile(args);
        m_options.readUserConfiguration(userHome);
        // The command line is parsed after the configuration file has been read.
        m_options.parseArgs(args);
        // Help is handled before processParameters and loadTargetFiles, so asking for help loads
        // no target and needs no node settings.
        if (m_options.getTarget().equals("help"))
        {
            displayHelp();
            Utils.exitSuccess();
        }
        m_options.processParameters();
        // Runs last because it reads the processed options for target, effective target, detach,
        // copytarget and deploy files.
        loadTargetFiles();
    }

    /**
     * Load the contents of disk files being sent to node.
     */
    private void loadTargetFiles()
    {
        // don't need any files in detached mode unless copytarget specified
        if (m_options.getDetach() && !m_options.getCopyTarget())
        {
            // m_targetFiles stays null here, so setDeployParameters sends no targetdata parameter.
            return;
        }

        // load the target
        m_targetFiles = new ArrayList<Utils.DataResource>();
        // May be null when the target is a class not found locally; then nothing is added, and the
        // node is left to find the class.
        Utils.DataResource target = loadTarget();
        if (target != null)
        {
            Utils.stripPath(target);
            m_targetFiles.add(target);
            Utils.debugPrint("Loaded target [" + target.fileName + "]");
        }

        // load the effective target
        Utils.DataResource effectiveTarget = loadEffectiveTarget();
        // The list order is target, then effective target, then deploy files, and
        // encodeTargetFiles writes them in that same order.
        if (effectiveTarget != null)
        {
           Utils.stripPath(effectiveTarget);
           m_targetFiles.add(effectiveTarget);
           Utils.debugPrint("Loaded effective target [" +
                            effectiveTarget.fileName + "]");
        }

        // load the deployment files
        ArrayList<String> productDeployFiles = m_options.getProductDeployFiles();
        // Deploy files are loaded without the null check used for the targets, and each one goes
        // through Utils.stripPath before it is added.
        if (productDeployFiles != null)
        {
            for (String deployFile : productDeployFiles)
            {
                Utils.DataResource data = Utils.loadFile(new File(deployFile), false);
                Utils.stripPath(data);
                m_targetFiles.add(data);
                Utils.debugPrint("Loaded deploy file [" + data.fileName + "]");
            }
        }
    }


    /**
     * Load the resource specified by the [target] option.
     *
     * If the target is an archive (e.g. JAR/ZIP), leave it in a zip.
     */
    private Utils.DataResource loadTarget()
    {
        // The target name is read twice: once as given, for error messages, and once as the local
        // variable that may be rewritten into a class file path.
        String targetResource = m_options.getTarget();
        boolean isArchive = m_options.isArchiveTarget(targetResource);
        // A non-archive target is taken as a fully qualified class name; for example, test.myclass
        // becomes test/myclass.class before Utils.loadResource looks it up.
        if (!isArchive)
        {
            // not a zip, treat as a class and turn FQN into a file
            targetResource =
               targetResource.replace('.', '/') + ".class";
        }

        Utils.DataResource target = Utils.loadResource(m_options, targetResource);
        if (target == null)
        {
            // A missing archive is fatal because the node has no other way to get it. A missing
            // class only logs a message and returns null.
            if (isArchive)
            {
                Utils.die("Failed to find requested target [" + m_options.getTarget() + "].");
            }
            else
            {
                Utils.debugPrint("Target class [" + m_options.getTarget() + "] not found locally - "
                               + "will be searched for in the node classpath.");
            }
        }
        return target;
    }

    /**
     * Load the effective target, if it differs from the target.
     */
    private Utils.DataResource loadEffectiveTarget()
    {
        String targetResource = m_options.getEffectiveTarget();
        // Returns null when the effective target is the same as the target, so the same resource
        // is not loaded and sent twice.
        if (targetResource.equals(m_options.getTarget()))
        {
            return null;
        }

        // This must be an archive
        assert(m_options.isArchiveTarget(targetResource)) : targetResource;

        // Unlike loadTarget, any failure to find the effective target ends the run through
        // Utils.die.
        Utils.DataResource target = Utils.loadResource(m_options, targetResource);
        if (target == null)
        {
            Utils.die("Failed to find requested target [" + targetResource + "].");
        }
        return target;
    }


    /**
     * Returns true if the specified state indicates that the application is stopped.
     **/
    boolean engineStopped(String state)
    {
        // The caller must pass a non-null status. Both "stopped" and "error" count as stopped; any
        // other status, such as a running state, keeps EngineWatcher polling.
        assert(state != null);
        return state.equals("stopped") ||
               state.equals("error");
    }

    /**
     * Create a client connected to the node given by the options.
     */
    Client connect()
    {
        // Each call makes a new Client; deployApplication stores the result in m_client, and every
        // later request and the shutdown hook use it.
        Client client = new Client();
        client.connect(m_options);
        return client;
    }

    /**
     * Fills the jvm execute request. Node and VM options are gathered first and read at the end,
     * so the additions made here for keepalive, remote debugging and mirroring reach the node.
     */
    void setDeployParameters(Request request)
    {
        // the Node should verify it is still connected
        m_options.addNodeOption("keepaliveseconds", Integer.toString(
            m_options.getKeepAliveSeconds()));

        // the 1.0.0 version is the version of the deploy tool protocol
        request.addCommandParameter("version", "1.0.0");

        // getDeployTarget is sent as the target, which can differ from the target name used for
        // loading files and in messages.
        request.addCommandParameter("target", m_options.getDeployTarget());

        // add the contents of the files to the command parameters (if there are files)
        if (m_targetFiles != null && !m_targetFiles.isEmpty())
        {
            request.addCommandParameter("targetdata",
                                        encodeTargetFiles(m_targetFiles));
        }
        // This reads the node options after keepaliveseconds was added at the start of the method,
        // so that value travels with them.
        request.addCommandParameter("options", m_options.getNodeOptions().trim());

        // all options are also passed in deploytooloptions
        request.addCommandParameter("deploytooloptions", m_options.getEncodedOptions());

        // With port 5005 and suspend=true, the VM option built here is
        // -agentlib:jdwp=transport=dt_socket,address=5005,server=y,suspend=y.
        if (m_options.getRemoteDebug())
        {
            // either suspend or don't suspend execution during remote debugging
            String jdwpOptions =
              "-agentlib:jdwp=transport=dt_socket," +
              "address=" + m_options.getRemoteDebugPort() + "," +
              "server=y,";
            String suspendOption;
            if (m_options.getSuspend())
            {
                suspendOption = jdwpOptions + "suspend=y";
            }
            else
            {
                suspendOption = jdwpOptions + "suspend=n";
            }
            Utils.debugPrint("Enabling remote JVM debugging " +
                             "with JVM property [" + suspendOption + "] ...");
            // Added before getVMOptions is read further down, so the debug agent option goes into
            // the vmoptions parameter.
            m_options.addVMOption(suspendOption);
        }

        // add client system properties if mirroring
        if (m_options.getMirrorClient())
        {
            // A missing or empty classpath adds no -cp option, but user.dir is still mirrored.
            String classPathOption = m_options.getClassPath();
            if (classPathOption != null && classPathOption.length() > 0)
            {
                // Expand the client's paths relative to the working dir
                String pathSep = Utils.getPathSeparator();
                // Each classpath entry is made absolute against the client's working directory;
                // with ':' as separator and working directory /work, lib:classes becomes
                // /work/lib:/work/classes.
                StringBuilder cp = new StringBuilder();
                for (String s : classPathOption.split(pathSep))
                {
                    if (cp.length() > 0)
                    {
                        cp.append(pathSep);
                    }

                    cp.append(new File(s).getAbsolutePath());
                }

                String absoluteClassPath = cp.toString();
                m_options.addVMOption("-cp " + absoluteClassPath);
            }
            m_options.addVMOption("-Duser.dir=" + System.getProperty("user.dir"));
        }

        ArrayList<String> vmOptions = m_options.getVMOptions();
        // VM options are trimmed and joined with ### as separator; for example, "-Xmx1g" and "
        // -Dx=1 " become -Xmx1g###-Dx=1. The parameter is left out entirely when the list is
        // empty.
        if (vmOptions.size() > 0)
        {
            StringBuilder parms = new StringBuilder();
            for (String p : vmOptions)
            {
                if (parms.length() > 0)
                {
                    parms.append("###");
                }
                parms.append(p.trim());
            }
            request.addCommandParameter("vmoptions", parms.toString());
        }

        String applicationParameters =
            m_options.getApplicationParametersAsString();
        // Empty application parameters are not sent at all, and skipmain is sent only when it is
        // true, never as false.
        if (!applicationParameters.equals(""))
        {
            request.addCommandParameter("applicationparameters",
                                        applicationParameters);
        }
        if (m_options.getSkipMain())
        {
            request.addCommandParameter("skipmain", "true");
        }
    }


    /**
     * Displays help.
     */
    private void displayHelp()
    {
        // Prints the help text in three parts: a header ending with the target usage text from
        // Options, then the application parameter usage, then the fixed option and example text.
        Utils.print(
"\n" +
"\tdeploy.jar - Application deployment tool.\n" +
"\n" +
"\tThe deploy.jar tool deploys java applications to nodes.\n" +
" \n" +
"\tThe command-line supports the following usage:\n" +
"\n" +
"\t\tjava [local JVM options] -jar deploy.jar \\\n" +
"\t\t\t[options] <target> [application parameters]\n" +
"\n" +
"\t\tjava [local JVM options] -jar deploy.jar [options] help\n" +
"\n" +
"\tWhere [options] consist of Java options and node options, and\n" +
"\t<target> " + m_options.getTargetUsage()
);

        // The application parameter usage comes from Options, so it stays in line with how
        // parseArgs reads those parameters.
        Utils.print(m_options.getApplicationParametersUsage());

        // This fixed text documents the node options and the configuration file format; keep it in
        // step with what Options accepts.
        Utils.print(
"\tAll [local JVM options] (options which begin with '-' that are\n" +
"\tspecified before the -jar flag) are applied to the local JVM \n" +
"\tthat executes the client. Any JVM options which appear after the\n" +
"\t-jar flag are sent to the node and are applied to the \n" +
"\tJVM which hosts the application.\n" +
"\n" +
"\tJava options are prefixed by '-', and are applied to the\n" +
"\tJava Virtual Machine used to execute the application.\n" +
"\n" +
"\tNode command-line options are of form 'name'='value'.\n" +
"\n" +
"\tThe supported node command-line options are:\n" +
"\n" +
"\tOption Name\tDescription\n" +
"\t-----------\t--------------------------------------------\n" +
"\tadminport\tThe [adminport] of the node that should\n" +
"\t\t\tbe used to run the application. \n" +
"\n" +
"\tbuildtype\tThe type of binaries to use in the JVM deployed\n" +
"\t\t\tto run the application. May be PRODUCTION or DEVELOPMENT\n" +
"\t\t\tIf not specified the binaries will be the same as the\n" +
"\t\t\tdeployment node.\n" +
"\n" +
"\tcopytarget:\tA boolean flag which controls whether or not to\n" +
"\t\t\tcopy <target> to the node when detach=true. It is an\n" +
"\t\t\terror to set copytarget=true when detach=false or\n" +
"\t\t\t<target> is not an archive file, e.g. a JAR.\n" +
"\t\t\t(default: false).\n" +
"\n" +
"\tdebug\t\tThe level of diagnostic output required. One of\n" +
"\t\t\tthe following values:\n" +
"\t\t\tenable: High-level description of client activity.\n" +
"\t\t\tverbose: Detailed description of client activity.\n" +
"\t\t\tdisable: No diagnostic output required (default).\n" +
"\n" +
"\tdetach\t\tA boolean flag indicating whether the application\n" +
"\t\t\tshould run in detached mode.\n" +
"\n" +
"\t\t\tIf false, the client remains connected to the node for\n" +
"\t\t\tthe life of the application, polling for application\n" +
"\t\t\toutput and attempting to provide class and file\n" +
"\t\t\tresources that cannot be not found on the node.\n" +
"\n" +
"\t\t\tIf true, the client will deploy the application to\n" +
"\t\t\tthe node and exit, leaving the application running on\n" +
"\t\t\tthe node. When copytarget=false all classes required\n" +
"\t\t\tby the application must be accessible from the node\n" +
"\t\t\tand <target> must be the name of a Java class.\n" +
"\t\t\tWhen copytarget=true <target> must be an archive file.\n" +
"\t\t\tThe client will copy <target> to the node before\n" +
"\t\t\texiting. (default: false).\n" +
"\n" +
"\tdetachtimeout\tThe number of seconds to wait before exiting,\n" +
"\t\t\twhen deploying in detached mode. The client checks\n" +
"\t\t\tthe state of the deployed application for the specified\n" +
"\t\t\ttimeout before exiting (default: 10).\n" +
"\n" +
"\tdiscoveryport\tPort to use for service discovery (default: 54321).\n" +
"\n" +
"\tdiscoveryhost\tThe hostname to use to select which network\n" +
"\t\t\tinterface gets used for sending the discovery request.\n" +
"\t\t\tThe default uses the system's host name.\n" +
"\n" +
"\tdiscoverytimeout  The number of seconds to wait while \n" +
"\t\t\tresolving [servicename] with discovery (default: 1).\n" +
"\n" +
"\tdisplayversion\tA boolean flag indicating whether the\n" +
"\t\t\tversion information should be displayed (default: true).\n" +
"\n" +
"\tdomainname\tThe name of the domain that the application is to\n" +
"\t\t\trun on. When this option is used, the client must \n" +
"\t\t\tconnect to a Domain Manager node which is\n" +
"\t\t\tmanaging the given domain. The application will execute\n" +
"\t\t\ton all nodes in the domain.\n" +
"\n" +
"\tdomaingroup\tThe name of the domain group that the application\n" +
"\t\t\tis to run on. When this option is used, the client must\n" +
"\t\t\tconnect to a Domain Manager node which is\n" +
"\t\t\tmanaging the given domain group. The application will \n" +
"\t\t\texecute on all nodes in the domain group.\n" +
"\n" +
"\tdomainnode\tThe name of the domain node that the application\n" +
"\t\t\tis to run on. When this option is used, the client must\n" +
"\t\t\tconnect to a Domain Manager node which is\n" +
"\t\t\tmanaging the given domain node. The application will \n" +
"\t\t\texecute on the specified node.\n" +
"\n" +
"\texitonfailure\tExit if the application fails on any domain node\n" +
"\t\t\thosting the application (default: false).\n" +
"\n" +
"\thostname\tThe [hostname] hosting the node that should\n" +
"\t\t\tbe used to run the application (default: localhost).\n" +
"\n" +
"\tignoreoptionsfile A boolean flag which can override the\n" +
"\t\t\treading of the client configuration file\n" +
"\t\t\t(default: false).\n" +
"\n" +
"\tjvmname\t\tThe administrative name to assign to the JVM which\n" +
"\t\t\thosts the application.  Deployment of the application\n" +
"\t\t\tfails if a JVM already exists with this name\n" +
"\t\t\t(default: a unique generated name).\n" +
"\n" +
"\tkeepaliveseconds The number of seconds that the node should\n" +
"\t\t\twait before terminating a deployed application when\n" +
"\t\t\tconnectivity between the node and the deploy\n" +
"\t\t\ttool is lost (default: 20).\n" +
"\n" +
"\tmirrorclient\tThis option, when given a value of 'true',\n" +
"\t\t\tinsures that the working directory and class paths\n" +
"\t\t\tused by the node match the client. Note this option\n" +
"\t\t\twill only work if the client and node are run on the\n" +
"\t\t\tsame machine, or reference identical file systems\n" +
"\t\t\t(default: false).\n" +
"\n" +
"\tnodecleanup\tA boolean flag indicating whether the generated\n" +
"\t\t\tfiles for this JVM should be removed (default: true).\n" +
"\n" +
"\tpassword\tThe [password] to use when authenticating the\n" +
"\t\t\t[username] during the connection to the node.\n" +
"\n" +
"\tremotedebug\tIf <value> is 'true', require the JVM hosting the\n" +
"\t\t\tapplication to enable remote debugging (default:\n" +
"\t\t\tfalse for PRODUCTION nodes, true for DEVELOPMENT nodes).\n" +
"\n" +
"\tremotedebugport\tThe debugger agent port, to be used by the\n" +
"\t\t\tJVM to listen for remote debugger clients (default:\n" +
"\t\t\trandomly chosen by the JVM).\n" +
"\n" +
"\treset\t\tThis option, when given a value of 'true', requests\n" +
"\t\t\tthat all Java objects on the node be deleted before\n" +
"\t\t\tthe application begins execution (default: false).\n" +
"\n" +
"\tschedulerpolicy\tThe Scheduling policy and priority for\n" +
"\t\t\tthe JVM process. The syntax is \"policy:priority\". The\n" +
"\t\t\tvalid values for the policy are SCHED_FIFO, SCHED_RR,\n" +
"\t\t\tand SCHED_OTHER. The valid range for priority depends\n" +
"\t\t\ton the policy; for Linux the valid values for\n" +
"\t\t\tSCHED_FIFO and SCHED_RR are 1 - 99. See the man page\n" +
"\t\t\tpage for sched_setscheduler(2) for more information.\n" +
"\n" +
"\tserverdebug\tThe level of node diagnostic output\n" +
"\t\t\trequired. One of the following values:\n" +
"\t\t\tenable: Enable tracing of node activity.\n" +
"\t\t\tdisable: No diagnostics required (default).\n" +
"\n" +
"\tserverdebugfilter\tInternal. Hexadecimal value.\n" +
"\n" +
"\tserverdebugpause\tInternal. Boolean value.\n" +
"\n" +
"\tservicename\tThe [servicename] of the node that is\n" +
"\t\t\tto be used to run the application. This option\n" +
"\t\t\tmay be used instead of [adminport] and [hostname].\n" +
"\n" +
"\tshutdowntimeoutseconds\tThe maximum number of seconds to\n" +
"\t\t\twait for the JVM to shutdown after a shutdown has\n" +
"\t\t\tbeen initiated (default: 60).\n" +
"\n" +
"\tsuspend\t\tIf <value> is 'true', require the JVM to suspend\n" +
"\t\t\texecution before main() is called during remote\n" +
"\t\t\tdebugging. This option only applies if remotedebug=true\n" +
"\t\t\tis specified (default:false).\n" +
"\n" +
"\tusername\tThe [username] to use when connecting to the\n" +
"\t\t\tnode. The specified value must identify a\n" +
"\t\t\tprincipal with administrative privileges on the\n" +
"\t\t\tgiven node.\n" +
"\n" +
"\tThe node which is to host the application must be specified\n" +
"\tvia either the [servicename] or [hostname]/[adminport] options.\n" +
"\tAll other parameters are optional.\n" +
"\n" +
"\tThe primary use case of this tool deploys the given Java\n" +
"\tapplication (Java class or JAR file) to a node for\n" +
"\texecution and/or debugging.\n" +
"\n" +
"\tThe application executes in a new JVM created on the\n" +
"\tnode. The client monitors the execution of the application,\n" +
"\tand displays any standard output emitted by the application.\n" +
"\tThe application class(es) or JAR file are copied to the node\n" +
"\tso they can execute locally on the node. The location of the\n" +
"\tapplication class files is stored in the following JVM system\n" +
"\tproperty:\n" +
"\n" +
"\t\tcom.lanbeto.application.class.path\n" +
"\n" +
"\tWhen the application completes execution, the client displays\n" +
"\tthe exit code of the application, and terminates.\n" +
"\n" +
"\tThe deploy client uses SSL connections to nodes,\n" +
"\tand consequently requires an SSL TrustManagerFactory. By default,\n" +
"\tthe client uses a 'SunX509' TrustManagerFactory. If that algorithm\n" +
"\tis not supported by your JRE, you may specify an alternate one via\n" +
"\tthe following system property:\n" +
"\t\n" +
"\t\tssl.TrustManagerFactory.algorithm\n" +
"\t\n" +
"\tThe algorithm specified via the above property must reference a\n" +
"\tTrustManagerFactory which exists in your JRE, and supports\n" +
"\tstorage and management of X.509v3 credentials.\n" +
"\t\n" +
"\tUsage Examples:\n" +
"\n" +
"\tThe following command executes a class named 'test.myclass' in a\n" +
"\tnode named 'dino', searching for the 'test.myclass' \n" +
"\tclass in the /my/classes directory:\n" +
"\n" +
"\t\tjava -jar deploy.jar -cp /my/classes \\\n" +
"\t\t\tservicename=dino test.myclass\n" +
"\n" +
"\tThe following command executes the application contained\n" +
"\tin the JAR file 'myapp.jar' in a node named 'dino':\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino myapp.jar\n" +
"\n" +
"\tThe following command executes the same application,\n" +
"\tand requests that remote debugging be enabled for that\n" +
"\tapplication:\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino \\\n" +
"\t\t\tremotedebug=true myapp.jar\n" +
"\n" +
"\tThe JVM hosting the above application will start a Java\n" +
"\tVirtual Machine Tools Interface (JVMTI) debugger agent\n" +
"\twhich will listen for remote debugger (jdb) clients.\n" +
"\n" +
"\tThe following command deploys an application detached mode:\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino detach=true test.myclass\n" +
"\n" +
"\tThe above command will deploy the application to the node, and\n" +
"\texit, leaving the application running. In detached mode, the\n" +
"\tclient does not copy any application classes or resources\n" +
"\n" +
"\tThe following command deploys an application where the node\n" +
"\thas the same working directory and classpath as the client:\n" +
"\n" +
"\t\tjava -jar deploy.jar servicename=dino \\\n" +
"\t\t\tmirrorclient=true -cp /path1:/path2 myapp.jar\n" +
"\n" +
"\tThe above command will insure the node JVM that is started\n" +
"\thas the same working directory as the client. It also has\n" +
"\tnode directly search for classes using /path1:/path2 instead of\n" +
"\tasking for the client to copy the classes to the node.\n" +
"\tThis allows Java test applications that reference relative paths\n" +
"\tfor files and resources to run without code changes.\n" +
"\n" +
"\tThe following command specifies an alternate TrustManagerFactory\n" +
"\tto be used by the client:\n" +
"\n" +
"\t\tjava -Dssl.TrustManagerFactory.algorithm=PKIX \\\n" +
"\t\t\t-jar deploy.jar servicename=dino myapp.jar\n" +
"\n" +
"\tClient Configuration File Support\n" +
"\t---------------------------------\n" +
"\tThe client supports a user-specific configuration file, which\n" +
"\tis read at startup time. The contents of the file may be used\n" +
"\tto specify the client configuration options described below.\n" +
"\n" +
"\tThe name and location of the file is as follows:\n" +
"\n" +
"\t\t<user home directory>/.ast/options\n" +
"\n" +
"\tThe client makes no assumptions as to the existence of the \n" +
"\tabove directory/file.\n" +
"\tIt is recommended that file permissions on the configuration\n" +
"\tfile grant read/write access only to the file owner,\n" +
"\tto ensure user-specific confidentiality of its contents.\n" +
"\n" +
"\tThe contents of the file must consist of platform-independent\n" +
"\tline-based ASCII text, using the following syntax:\n" +
"\n" +
"\t\t#\n" +
"\t\t# any line starting with '#' is ignored\n" +
"\t\t#\n" +
"\t\t# each option is specified on a separate line, as follows:\n" +
"\t\t#\n" +
"\t\t<option name> = <option value>[newline]\n" +
"\n" +
"\tThe options may be any of the command-line options \n" +
"\tdescribed above. Setting an option in the configuration file\n" +
"\tis equivalent to specifying the option on the command-line.\n" +
"\n" +
"\tIn addition to all the command-line options, the configuration\n" +
"\tfile may also contain the following options:\n" +
"\n" +
"\t\tjvmoptions = <JVM options>\n" +
"\n" +
"\tThe option value is treated as a set of JVM options which are\n" +
"\tapplied to the JVM which will host the application.\n" +
"\n" +
"\tThe following example file specifies options used to\n" +
"\ttarget a given user's client requests to a specific node:\n" +
"\n" +
"\t\t#\n" +
"\t\t# options - my options\n" +
"\t\t#\n" +
"\t\tservicename = sandbox\n" +
"\t\tusername = fred\n" +
"\t\tpassword = dino\n" +
"\t\tjvmoptions = -Duser.name=fred -Duser.country=US\n" +
"\n" +
"\tWith the above file in a given user's home directory, the user \n" +
"\tmay invoke the java client with no parameters, as follows:\n" +
"\n" +
"\t\tjava -jar deploy.jar\n" +
"\n" +
"\tThe client will connect to the [sandbox] node, and \n" +
"\tauthenticate the connection using principal [fred] with a \n" +
"\ttext credential value of [dino].\n");
     }

    /**
     * Extract parameters from the response
     */
    private void getDeployParameters(Response response)
    {
        // These values come from the execute response and are used later by every stage: the name
        // for poll, stop and cleanup, the engine for status and start, and the spec and import
        // path for loading and unloading.
        m_jvm =
           response.parseResultMessage("name");
        m_deployEngine =
            response.parseResultMessage("engine");
        m_deploySpec =
            response.parseResultMessage("deployspec");
        m_swhome =
            response.parseResultMessage("swhome");
        m_importPath =
            response.parseResultMessage("importpath");

        // name, engine, importpath and deployspec are required, and any missing one ends the run;
        // swhome is only printed, so it may be null.
        if (m_jvm == null || m_deployEngine == null ||
            m_importPath == null || m_deploySpec == null)
        {
            Utils.die("Did not find expected deploy results. " + response);
        }

        Utils.debugPrint("JVM Name:             " + m_jvm);
        Utils.debugPrint("Engine Name:          " + m_deployEngine);
        Utils.debugPrint("Deploy Specification: " + m_deploySpec);
        Utils.debugPrint("SW_HOME Value:        " + m_swhome);
        Utils.debugPrint("IMPORTPATH Value:     " + m_importPath);

        // print remote debug information if the JVM has debugging enabled
        String debugAgentPort =
            response.parseResultMessage("debugagentport");
        // The port comes from the node, but the host shown is the client's hostname option, which
        // is where the user reaches the node.
        if (debugAgentPort != null)
        {
            Utils.infoPrint(
              "JVM remote debugger agent running on [" +
              m_options.getHostName() + ":" +
              debugAgentPort + "] ...");
        }

        // print the node version
        String version = response.parseResultMessage("nodeversion");
        // The node version is printed only when the node returned one and displayversion is
        // enabled.
        if (version != null && m_options.getDisplayVersion())
        {
            Utils.infoPrint("Node version: [" + version + "]");
        }
    }

    /**
     * A collection of coordinator command strings.
     */
    enum CoordinatorCommands
    {
        /**
         * Each constant carries the coordinator command string that is sent in place of the
         * constant.
         */
        START_ENGINE ("swcoord:engstart"),
        STOP_ENGINE  ("swcoord:engterminate"),
        GET_ENGINE   ("swcoord:getengines"),
        START_NODE   ("swcoord:startnode"),
        LOAD_SPEC    ("swcoord:loadspec"),
        UNLOAD_SPEC  ("swcoord:unloadspec"),
        ENGINE_STATUS("swcoord:engstatus"),
        DEFINE_MACRO ("swcoord:definemacro"),
        PROXY        ("swcoord:proxy"),
        PUT_FILE     ("swcoord:putfile"),
        AUTHENTICATE ("swcoord:authenticate");

        private CoordinatorCommands(String command)
        {
            m_command = command;
        }

        // commands are appended to requests by their command string
        @Override
        public String toString()
        {
            return m_command;
        }

        private final String m_command;
    }

    /**
     * The states of the deployed application, as cleanup walks back through them.
     */
    enum ApplicationState
    {
        /**
         * In order, a run moves through DEPLOYED after execute, DEPLOY_SPEC_LOADED after the spec
         * load, RUNNING after the engine start, and then STOPPED or ERROR as set by EngineWatcher.
         */
        IDLE,
        DEPLOYED,
        DEPLOY_SPEC_LOADED,
        RUNNING,
        STOPPED,
        ERROR
    }

    /**
     * These are the valid LoadAction values.
     */
    private enum LoadAction
    {
        /**
         * Chooses whether loadDeploySpec sends the load command or the unload command after it
         * defines the macro.
         */
        LOAD,
        UNLOAD
    };

    /**
     * Sends engine related commands.
     *
     * @param command the command to send
     * @param engineName the name of the engine associated with the command
     * @return <code>String</code> the response to the command
     */
    private String engineCommand(CoordinatorCommands command, String engineName)
    {
        // START_ENGINE and STOP_ENGINE take the engine name after a space, for example
        // "swcoord:engstart " followed by the engine name. GET_ENGINE and START_NODE are sent
        // bare, and any other command fails the assertion.
        StringBuilder requestCommand = new StringBuilder();
        if (command == CoordinatorCommands.START_ENGINE ||
            command == CoordinatorCommands.STOP_ENGINE)
        {
            requestCommand.append(command);
            requestCommand.append(" ");
            requestCommand.append(engineName);
        }
        else if (command == CoordinatorCommands.GET_ENGINE)
        {
            requestCommand.append(command);
        }
        else
        {
            assert(command == CoordinatorCommands.START_NODE):command;
            requestCommand.append(command);
        }

        // The message is encoded and decoded with the platform default charset, and the node's
        // reply is returned as text.
        byte[] result =
            m_client.processMessage(requestCommand.toString().getBytes());
        return new String(result);
    }

    /**
     * Loads the deploy specification.
     *
     * Sets the IMPORTPATH value then makes the specification
     * available to the server.
     *
     * @param loadOrUnload indicates whether the specification should
     * be loaded or unloaded.
     */
    private void loadDeploySpec(LoadAction loadOrUnload, String deploySpec)
    {
        // Sends two messages in sequence. The IMPORTPATH macro is redefined from m_importPath
        // before each load or unload, so getDeployParameters must have run first.
        StringBuilder command = new StringBuilder();
        command.append(CoordinatorCommands.DEFINE_MACRO);
        command.append(" ");
        command.append("IMPORTPATH ");
        command.append(m_importPath);
        m_client.processMessage(command.toString().getBytes());
        // Clears the builder so the second command starts empty and is not appended to the macro
        // definition.
        command.setLength(0);

        if (loadOrUnload == LoadAction.LOAD)
        {
            command.append(CoordinatorCommands.LOAD_SPEC);
        }
        else
        {
            assert(loadOrUnload == LoadAction.UNLOAD): loadOrUnload;
            command.append(CoordinatorCommands.UNLOAD_SPEC);
        }
        command.append(" ");
        // The spec sent is the parameter value; both callers pass m_deploySpec from the execute
        // response.
        command.append(deploySpec);

        m_client.processMessage(command.toString().getBytes());
    }

    /**
     * Returns the state of the given engine.
     */
    private String getEngineState()
        throws Protocol.DataError
    {
        // Asks the coordinator for the status of m_deployEngine and reads the state key from the
        // reply, using a Response built around the client's output.
        StringBuilder command = new StringBuilder();
        command.append(CoordinatorCommands.ENGINE_STATUS);
        command.append(" ");
        command.append(m_deployEngine);

        Response engineState = new Response(Utils.getOutput());
        byte[] state = m_client.processMessage(command.toString().getBytes());

        engineState.setResponseMessage(new String(state));
        String engineStatus =
            engineState.parseResultMessage("state");
        // When the engine is stopped, the exit value is recorded as a side effect, on whichever
        // thread calls this method (EngineWatcher in practice).
        if (engineStopped(engineStatus))
        {
            // Record the exit value of the stopped engine
            String engineExitValue =
                engineState.parseResultMessage("exitvalue");
            assert(engineExitValue != null):engineState;
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x1F" gives
            // 31 and "010" gives 8.
            m_exitValue = Integer.decode(engineExitValue).intValue();
        }
        return engineStatus;
    }

    /**
     * Polls for node output.
     *
     * @param node the node to poll
     */
    private String pollForOutput(Node node)
    {
        // Fetches only new output for the JVM named in the execute response.
        Request poll =
            new Request("jvm",
                        "poll",
                        Protocol.MessageType.Execute);

        poll.addCommandParameter("name", m_jvm);
                        
        // the offset is the length relative to the last output position.
        poll.addCommandParameter("offset",
                                 Integer.valueOf(
                                 node.getOutputLength()).toString());
        // Verified before parsing, so a failed poll is reported through the client and not read as
        // empty output; the returned output can be null when the reply has none.
        Response response = m_client.sendPluginRequest(poll);
        m_client.verifyRequestSucceeded(response);

        return response.parseResultMessage("output");
    }

    /*
     * Waits for the application to complete execution, displaying
     * node output while it runs.
     */
    private void waitForCompletion()
    {
        int elapsedTime = 0;
        Node node = new Node();
        // Loops until another thread, usually EngineWatcher, moves the state out of RUNNING.
        while (getState() == ApplicationState.RUNNING)
        {
            String output = pollForOutput(node);
            node.displayOutput(output);

            // In detached mode, time is counted in loop passes of one poll and one sleep. With
            // detachtimeout 10 the loop makes 11 polls and 10 sleeps before it breaks, and the
            // real time also includes each poll's round trip.
            if (m_options.getDetach())
            {
                // Detach mode:
                // poll in 1 second increments counting the number of tries.
                // If the total number of tries exceeds the timeout we stop.
                // If the engine has an error before timeout we error out
                if (elapsedTime >= m_options.getDetachTimeout())
                {
                    break;
                }
                Utils.debugPrint("Checking that detach mode deployed application has started ok ...");

                try
                {
                    Thread.sleep(_POLL_INTERVAL_MS);
                }
                catch (InterruptedException ignoreThisError) {}
                // Counted even when the sleep is interrupted, so an interrupt shortens the wait
                // without adding passes.
                elapsedTime++;
            }
            else
            {
                // Check whether the request thread is still alive.
                // If it has failed it has terminated and we will report it.
                checkRequestThread();

                try
                {
                    Thread.sleep(_POLL_INTERVAL_MS);
                }
                catch (InterruptedException ignoreThisError) {}
            }
        }

        // Detach mode starts up ok
        if (m_options.getDetach())
        {
            // Still running after the timeout means the detached start succeeded. m_detachedOk is
            // set before exitSuccess, so the OnExit hook skips cleanup and leaves the application
            // running.
            if (getState() == ApplicationState.RUNNING)
            {
                Utils.infoPrint("JVM [" + m_options.getTarget() +
                                "] started in detached mode.");
                // Mark the test as being ok so we don't clean up
                m_detachedOk = true;
                // Exit with success
                Utils.exitSuccess();
            }
            else if (getState() == ApplicationState.STOPPED &&
                     m_exitValue == 0)
            {
                Utils.infoPrint("JVM [" + m_options.getTarget() +
                                "] exited succesfully in  detached mode.");
                m_detachedOk = true;
            }
        }

        // Get any remaining output from the Node
        try
        {
            // One last poll picks up output written between the final loop poll and the stop; a
            // FatalError here is ignored so the run can still finish and clean up.
            String output = pollForOutput(node);
            node.displayOutput(output);
        }
        catch (FatalError result) {}
        Utils.debugPrint("Wait for completion returning");
    }

    /**
     * Check whether the request thread has failed.
     */
    private void checkRequestThread()
    {
        // Only called in attached mode, where runApplication created the RequestThread before the
        // engine started.
        assert(m_requestThread != null);
        String requestThreadExitReason = m_requestThread.getExitReason();
        if (requestThreadExitReason != null &&
            !requestThreadExitReason.equals("") &&
            m_handlingRequestThreadFailure == false)
        {
            // Set before Utils.fail so that a failure is reported only once, however many later
            // passes see the same exit reason.
            m_handlingRequestThreadFailure = true;
            Utils.fail(requestThreadExitReason);
        }
    }

    /**
     * Clean up after client connection is lost or application completes
     */
    private void sendCleanup()
    {
        // In distributed mode Distributed sends the cleanup; otherwise one jvm cleanup request
        // goes to the JVM named in the execute response.
        if (m_options.getDistributed())
        {
            m_distributed.distributedRequest("cleanup");
        }
        else
        {
            Request request =
                new Request("jvm",
                            "cleanup",
                            Protocol.MessageType.Execute);
            request.addCommandParameter("name", m_jvm);
            // Sent as "true" only after runApplication has loaded the deploy spec; an earlier
            // failure sends "false".
            request.addCommandParameter("removeartifacts",
                                        m_removeArtifacts.toString());
            Response response = m_client.sendPluginRequest(request);
            m_client.verifyRequestSucceeded(response);
        }
    }

    /**
     * Stop application JVMs
     */
    private void stopApplication()
    {
        // The distributed path stops the JVMs on all hosting nodes through Distributed; otherwise
        // a single stop request is sent.
        if (m_options.getDistributed())
        {
            m_distributed.stopApplication();
        }
        else
        {
            // send a stop request
            // even if it succeeds we will check for the JVM to go away
            Request stop =
                new Request("jvm",
                            "stop",
                            Protocol.MessageType.Execute);
            stop.addCommandParameter("name", m_jvm);
            // The stop is requested with queued set to true; success only means it was accepted,
            // so waitForStop watches the state afterwards.
            stop.addCommandParameter("queued", "true");
            Response response = m_client.sendPluginRequest(stop);
            m_client.verifyRequestSucceeded(response);
        }
    }

    /**
     * Wait for application to stop
     */
    private void waitForStop()
    {
        Utils.debugPrint("waiting for application to stop ...");

        // Wait for some period of time for the application to stop.
        // If it doesn't, give up and force a cleanup.
        int elapsedTime = 0;
        // Waits for up to Constants.ExitTimeout passes of about one second each, ending early once
        // EngineWatcher moves the state out of RUNNING.
        while (elapsedTime++ < Constants.ExitTimeout &&
               getState() == ApplicationState.RUNNING)
        {

            try
            {
                Utils.debugPrint("Application still running after " +
                                 elapsedTime + " seconds ...");
                Thread.sleep(_POLL_INTERVAL_MS);
            }
            catch (InterruptedException ignoreThisError) { }
        }

        // Still RUNNING after the wait is only reported, and cleanup goes on to unload and clean
        // up.
        if (getState() == ApplicationState.RUNNING)
        {
            Utils.print("ERROR: Failed to stop application [" +
                        m_options.getTarget() + "]. The application " +
                        "will be removed by the host nodes.");
        }
        else
        {
            Utils.debugPrint("Application stopped after " +
                             elapsedTime + " seconds.");
        }
    }

    /**
     * Clean up after client connection is lost or application completes
     */
    private void cleanup()
    {
        // Undoes the deployment step by step from the current state: stop if running, unload the
        // spec if it was loaded or the engine stopped, then send jvm cleanup once the state is
        // DEPLOYED.
        Utils.verbosePrint("cleaning up application state ...");

        if (getState() == ApplicationState.RUNNING)
        {
            stopApplication();
            waitForStop();
        }
        if (getState() == ApplicationState.DEPLOY_SPEC_LOADED ||
            getState() == ApplicationState.STOPPED)
        {
            Utils.verbosePrint("cleanup: unloading deploy specs ...");
            if (m_options.getDistributed())
            {
                m_distributed.distributedRequest("unloaddeploy");
            }
            else
            {
                loadDeploySpec(LoadAction.UNLOAD, m_deploySpec);
            }
            // Setting DEPLOYED after the unload lets the next check fall through to sendCleanup.
            setState(ApplicationState.DEPLOYED);
        }
        if (getState() == ApplicationState.DEPLOYED)
        {
            sendCleanup();
        }
        // The connection is closed only after every request has been sent, because each of them
        // goes through m_client.
        setState(ApplicationState.IDLE);
        m_client.close();
        Utils.infoPrint("JVM " + m_options.getTarget() +
                        " exited with status [" + m_exitValue + "].");
        assert(m_client.isConnected() == false);
    }

    /**
     * Initial deployment of application
     */
    private void initialDeployment()
    {
        // A jvm execute request creates the JVM on the node; the reply supplies the names that
        // every later step uses.
        Request deployRequest =
           new Request("jvm",
                       "execute",
                       Protocol.MessageType.Execute);

        setDeployParameters(deployRequest);

        // Do the deployment and save the parameters used for later
        Response response = m_client.sendPluginRequest(deployRequest);
        m_client.verifyRequestSucceeded(response);
        getDeployParameters(response);
        // DEPLOYED is set only after the response is parsed; if parsing dies, the state stays IDLE
        // and cleanup sends nothing to the node.
        setState(ApplicationState.DEPLOYED);
    }

    /**
     * Run the application
     *
     */
    private void runApplication()
    {
        // Perform deployment of application
        initialDeployment();

        // The RequestThread is created only when attached, and it starts before the spec is loaded
        // and the engine is started.
        if (!m_options.getDetach())
        {
            // If attached, start polling thread
            // If detached we won't start polling thread
            m_requestThread = new RequestThread(m_jvm, this);
            m_requestThread.start();
        }

        loadDeploySpec(LoadAction.LOAD, m_deploySpec);
        // After this state change, and once m_removeArtifacts is set, any exit unloads the spec
        // and asks the node to remove the generated artifacts.
        setState(ApplicationState.DEPLOY_SPEC_LOADED);

        // Indicate that if we exit, we should cleanup the artifacts
        // we generated for this JVM
        m_removeArtifacts = true;

        // Start the engine
        Utils.infoPrint("Starting " + m_options.getTarget() + " ...");
        // The coordinator's reply to the start command is not examined; whether the engine stopped
        // is found out later by EngineWatcher.
        engineCommand(CoordinatorCommands.START_ENGINE, m_deployEngine);
        Utils.infoPrint(
            m_options.getTarget() + " started on JVM " + m_jvm + ".");
        // RUNNING must be set before EngineWatcher starts and before waitForCompletion, since both
        // loop only while the state is RUNNING and would end at once otherwise.
        setState(ApplicationState.RUNNING);
        
        // Start the EngineWatcher thread to tell when the application
        // stops of its own accord
        new EngineWatcher(this).start();
        
        // Wait for completion if attached, in detach mode will return
        // this method and if detached is desired and works, the
        // application will not be terminated since the shutdown
        // hook will not run cleanup because the application will
        // be running
        waitForCompletion();
        
        // If we have a polling thread, we shut it down here
        if (!m_options.getDetach())
        {
            // Only attached runs created a RequestThread, so only they shut it down.
            m_requestThread.shutdown();
        }
    }

    /**
     * Deploys the application.
     *
     * @return the exit status of the application.
     */
    private int deployApplication()
    {
        // Distributed mode is read once and used both to choose the run path and to decide on the
        // failure check at the end.
        boolean distributed = m_options.getDistributed();
        if (m_options.getDisplayVersion())
        {
            String time = Calendar.getInstance().getTime().toString();
            Utils.infoPrint("Deployment tool version: [" +
                            m_options.getVersion() +
                            "] starting at [" + time + "]");
        }

        // print debugging parameters
        debugPrintParameters();

        // Perform cleanup when the client is shutting down
        OnExit onExitHandler = new OnExit();
        // The hook is registered before the connection is made, so any exit after connecting runs
        // OnExit cleanup; if the JVM exits before connect returns, the hook finds no client.
        Runtime.getRuntime().addShutdownHook(onExitHandler);

        // Connect to the node
        try
        {
            // Connection failures, and any later failure raised as FatalError, fall through to the
            // catch below and become the exit value and reason.
            m_client = connect();

            if (distributed)
            {
                m_distributed = new Distributed(this, m_client);
                m_distributed.runDistributedApplication();
            }
            else
            {
                // Run the application
                runApplication();
            }
        }
        catch (FatalError result)
        {
            /*
             * Terminating with a fatal error.
             * Record the exit status and reason.
             */
            m_exitValue = result.getExitCode();
            // The FatalError exit code replaces any exit value recorded earlier, including one set
            // by getEngineState.
            m_exitReason = result.getMessage();
        }

        // m_distributed is null if connect failed, so the failure check runs only when a
        // Distributed run was created.
        if (distributed && m_distributed != null)
        {
            // Check for failures on the distributed nodes
            m_distributed.checkDistributedFailure();
        }
        
        // On a normal finish this is the exit value that getEngineState read from the stopped
        // engine, or 0 if none was recorded.
        return m_exitValue;
    }

    /**
     * Print out startup information
     */
    private void debugPrintParameters()
    {
        // Nothing is printed at debug level NONE, which also skips the options dump.
        if (m_options.getDebugLevel() == Output.DebugLevel.NONE)
        {
            return;
        }

        Utils.debugPrint("Client JVM version: [" +
                         System.getProperty("java.version") + "]");

        m_options.debugPrintOptions();
    }

    /**
     * Returns the JVM associated with the client.
     *
     * @return the JVM name.
     */
    private String getJVM()
    {
        return m_jvm;
    }

    /**
     * Background poller that ends the RUNNING state: every half poll interval it asks for the
     * engine status and sets STOPPED when the engine reports stopped or error, or ERROR when the
     * request fails.
     */
    private class EngineWatcher extends Thread
    {
        /*
         * ------- Thread ------------------------------------------------
         */

        private final AdminClient m_adminClient;

        /**
         * runApplication passes the enclosing client, so the state methods called through
         * m_adminClient and the implicitly called getEngineState act on the same object.
         */
        EngineWatcher(AdminClient adminClient)
        {
            m_adminClient = adminClient;
        }

         /**
          * Watch the engine until it is no longer running.
          */
        @Override
        public void run()
        {
            Utils.verbosePrint("EngineWatcher starting for " +
                               m_adminClient.getJVM());
            while (m_adminClient.getState() == ApplicationState.RUNNING)
            {
                try
                {
                    // Sleeps half the poll interval, 500 ms, so a stop is seen before
                    // waitForCompletion's next one-second pass.
                    Thread.sleep(_POLL_INTERVAL_MS / 2);
                }
                catch (InterruptedException ignoreThisError) {}

                try
                {
                    String engineStatus = getEngineState();
                    if (engineStopped(engineStatus))
                    {
                        Utils.debugPrint("JVM engine is no longer running.");
                        m_adminClient.setState(ApplicationState.STOPPED);
                        break;
                    }
                }
                catch (FatalError result)
                {
                    // Setting ERROR ends this loop at the next check, and waitForCompletion leaves
                    // its loop as well.
                    m_adminClient.setState(ApplicationState.ERROR);
                }
                catch (Protocol.DataError dataError)
                {
                    m_adminClient.setState(ApplicationState.ERROR);
                }
            }
            Utils.verbosePrint("EngineWatch for " +
                               m_adminClient.getJVM() +
                               " exiting");
        }
    }

    /**
     * Shutdown hook that decides whether to undo the deployment when the JVM exits.
     */
    private class OnExit extends Thread
    {
        /*
         * ------- Thread ------------------------------------------------
         */

        /**
         * Process exit
         */
        @Override
        public void run()
        {
            Utils.verbosePrint("OnExit: starting up ...");

            // Both detached mode and a recorded detached success are needed to skip cleanup; a
            // failed detached start still gets cleaned up.
            if (m_options.getDetach() && m_detachedOk)
            {
                Utils.verbosePrint("Detach mode, so no OnExit cleanup");
                return;
            }

            // With no client, or a closed connection, no request can be sent, so the state is
            // reset to IDLE and nothing else is done.
            if (m_client == null || !m_client.isConnected())
            {
                Utils.verbosePrint("no active connection for cleanup");
                setState(ApplicationState.IDLE);
                return;
            }

            try
            {
                cleanup();
            }
            catch (FatalError result)
            {
                // Errors during cleanup are only recorded as ERROR and logged, since the JVM is
                // already shutting down.
                setState(ApplicationState.ERROR);
                Utils.debugPrint("OnExit: error during cleanup - " +
                                 result.getMessage());
            }
            Utils.verbosePrint("OnExit: all done.");
        }
    }

    /**
     * Encode the files to be sent to the node.
     **/
    private ByteBuffer encodeTargetFiles(ArrayList<Utils.DataResource> files)
    {
        // Writes each file as an 8-byte name length, the name bytes, an 8-byte data length and the
        // data; ByteBuffer writes longs in big-endian order by default.
        assert(!files.isEmpty());

        // Determine the size needed to encode
        int allocationSize = 0;
        // The size is counted with the encoded name bytes. Example: a name "a.jar" with 100 data bytes
        // needs 8 + 5 + 8 + 100 = 121 bytes.
        for (Utils.DataResource file : files)
        {
            // Sizes follow the same layout as the writes below: for "a.jar" with 100 bytes plus
            // "b.jar" with 50 bytes the total is 121 + 71 = 192.
            allocationSize += 8;
            allocationSize += file.fileName.getBytes().length;
            allocationSize += 8;
            allocationSize += file.data.length;
        }
        // An empty file name with empty data would give a size of zero for that file, but each
        // file still adds 16 bytes of lengths, so this assertion holds whenever the list is
        // non-empty.
        assert(allocationSize != 0);

        // Allocate the buffer
        ByteBuffer targetData = ByteBuffer.wrap(new byte[allocationSize]);

        // Encode the data
        for (Utils.DataResource file : files)
        {
            // Encodes the name with the platform default charset, the same as in the sizing loop,
            // so the lengths written match the space reserved.
            byte[] name = file.fileName.getBytes();
            targetData.putLong(name.length);
            targetData.put(name);
            targetData.putLong(file.data.length);
            targetData.put(file.data);
        }

        return targetData;
    }

    /**
     * Accessed only through the synchronized setState and getState, because three threads share
     * it.
     */
    private ApplicationState m_state;
    private final Options m_options;
    /**
     * Set in deployApplication; the OnExit hook reads it to decide whether a connection exists to
     * clean up through.
     */
    private Client m_client;

    // Target
    private ArrayList<Utils.DataResource> m_targetFiles;

    /**
     * m_deployEngine, m_deploySpec, m_jvm, m_swhome and m_importPath are filled from the execute
     * response by getDeployParameters.
     */
    private String m_deployEngine;
    private String m_deploySpec;
    /**
     * Exists only in attached mode; checkRequestThread asserts it is set.
     */
    private RequestThread m_requestThread;
    private String m_jvm;
    private String m_swhome;
    private String m_importPath;
    /**
     * Exists only in distributed mode, and only after a connection succeeded.
     */
    private Distributed m_distributed;

    // Indicates whether we successfully ran in detach mode
    private boolean m_detachedOk;

    // Exit value of the application
    private int m_exitValue;
    /**
     * Empty unless a FatalError was caught; main passes it to Utils.exit.
     */
    private String m_exitReason;

    // Indicates whether we should remove the local artifacts on the node
    // we generated for a JVM
    private Boolean m_removeArtifacts;
    
    // Handling request thread failure error
    private boolean m_handlingRequestThreadFailure;

    // Number of milliseconds between polls
    private static final int _POLL_INTERVAL_MS = 1000;
}
