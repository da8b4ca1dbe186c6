/*
 * Collects the deployment tool's settings from built-in defaults, an optional per-user options
 * file and the command line, checks them against one another, and derives the values the rest of
 * the tool reads through package-level getters. The constructor loads a ProductDeploy
 * implementation by reflection and hands it this object; archive detection, the copy-target
 * default, skip-main and the deploy file lists are delegated to it. Each key=value line of the
 * options file, and each key=value argument before the target on the command line, runs through
 * applyParameter, which sets a field and, for some keys, appends to the pipe-separated node option
 * string. checkForIgnoreOptionsFile must run before readUserConfiguration for its flag to count,
 * and parseArgs must run before processParameters, which reads the target and derives the
 * classpath, credentials, service address and component properties; getEncodedOptions then
 * flattens the result into one pipe-separated key=value string.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.management.Output.DebugLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;

public class Options
{
    /**
     * Order matters: the ProductDeploy object is created and given this instance before
     * setDefaultValues runs, so anything it reads from these options inside setOptions sees Java
     * defaults (null strings, zero, false) rather than the values assigned below. m_nodeOptions is
     * initialised at its declaration, so it already exists here.
     */
    Options(
        String fluencyProperties)
    {
        m_vmOptions = new ArrayList<String>();
        m_applicationParameters = new ArrayList<String>();
        m_fluencyProperties = new FluencyProperties(fluencyProperties);

        createProductDeploy();
        setDefaultValues();
    }

    /**
     * Utils.fail reports each reflection failure; a missing class is reported without the
     * exception, the two instantiation failures with it.
     */
    private void createProductDeploy()
    {
        // Create the ProductDeploy instance
        String className = m_fluencyProperties.getDeployProductClassName();
        assert(className != null);
        try
        {
            // The named class must be on the classpath, have an accessible no-argument constructor
            // and implement ProductDeploy; the assert checks the last only when assertions are
            // enabled, otherwise a wrong type surfaces as a ClassCastException from the cast,
            // which none of the catch blocks handles.
            Class cls = Class.forName(className);
            assert(ProductDeploy.class.isAssignableFrom(cls));
            m_productDeploy = (ProductDeploy) cls.newInstance();
            m_productDeploy.setOutput(Utils.getOutput());
            m_productDeploy.setOptions(this);
        }
        catch (ClassNotFoundException e)
        {
            Utils.fail("Could not find ProductDeploy class " + className);
        }
        catch (InstantiationException e)
        {
            Utils.fail("Could not instantiate ProductDeploy class "
                    + className, e);
        }
        catch (IllegalAccessException e)
        {
            Utils.fail("Could not instantiate ProductDeploy class "
                    + className, e);
        }

    }

    /**
     * Baseline values that options file and command-line entries later overwrite. Fields not
     * listed here, such as target, servicename, username and copytarget, keep null; a null
     * copytarget is how validateCopyTarget tells that the user never chose a value.
     */
    private void setDefaultValues()
    {
        m_hostName = "localhost";
        m_debug = DebugLevel.NONE;
        m_serverDebug = DebugLevel.NONE;
        m_remoteDebug = false;
        m_reset = false;
        m_detach = false;
        m_mirrorclient = false;
        m_detachTimeout = Constants.DefaultDetachTimeout;
        m_nodeCleanup = true;
        m_suspend = false;
        m_serverDebugPause = false;
        m_baseNode = false;
        m_skipMain = false;
        m_remoteDebugPort = 0;
        m_shutdownTimeoutSeconds = Constants.DefaultShutdownTimeoutSeconds;
        m_adminPort = 0;
        // One second; getDiscoveryTimeoutMilliseconds turns this into 1000.
        m_discoveryTimeoutSeconds = 1;
        m_discoveryPort = Discovery.DEFAULT_PORT;
        // An empty string rather than null, so getEncodedOptions always emits a discoveryhost
        // entry.
        m_discoveryHost = "";
        m_keepAliveSeconds = 20;
        m_displayVersion = true;
        m_distributed = false;
        m_exitOnFailure = false;
        m_ignoreOptionsFile = false;
    }

    /**
     * Pre-scan of the raw arguments so the options-file switch is known before
     * readUserConfiguration runs. Only the first argument starting with ignoreoptionsfile is
     * examined, wherever it sits, even after the target, and only a literal =true suffix sets the
     * flag: ignoreoptionsfile=true sets it, while =TRUE or =false leaves it unchanged. This method
     * never clears the flag.
     */
    void checkForIgnoreOptionsFile(String[] args)
    {
        for (String arg : args)
        {
            if (arg.startsWith("ignoreoptionsfile"))
            {
                // check to see if the value is true
                if (arg.endsWith("=true"))
                {
                    m_ignoreOptionsFile = true;
                }
                break;
            }
        }

    }

    /**
     * Dumps the settings through Utils.debugPrint, using the same getters as getEncodedOptions, so
     * derived values such as the effective target appear as they will be used. The password is not
     * printed.
     */
    void debugPrintOptions()
    {
        Utils.debugPrint("Deployment parameters:");
        Utils.debugPrint("\tdebug: [" + getDebugLevel() + "]");
        Utils.debugPrint("\tbuildtype: [" + getBuildType() + "]");
        Utils.debugPrint("\tschedulerpolicy: [" + getSchedulerPolicy() + "]");
        Utils.debugPrint("\tserverdebug: [" + getServerDebugLevel() + "]");
        Utils.debugPrint("\tserverdebugfilter: [" + getServerDebugFilter() + "]");
        Utils.debugPrint("\tservicename: [" + getServiceName() + "]");
        Utils.debugPrint("\tdiscoverytimeout: ["
                + getDiscoveryTimeoutSeconds() + "]");
        Utils.debugPrint("\tdiscoveryhost: [" + getDiscoveryHost() + "]");
        Utils.debugPrint("\tdiscoveryport: [" + getDiscoveryPort() + "]");
        Utils.debugPrint("\thostname: [" + getHostName() + "]");
        Utils.debugPrint("\tadminport: [" + getAdminPort() + "]");
        Utils.debugPrint("\tusername: [" + getUserName() + "]");
        Utils.debugPrint("\tx509credential: [" + getX509Credential() + "]");
        Utils.debugPrint("\tx509credentialAlias: [" + getX509CredentialAlias() + "]");
        Utils.debugPrint("\ttarget: [" + getTarget() + "]");
        Utils.debugPrint("\teffective target: [" + getEffectiveTarget() + "]");
        Utils.debugPrint("\tkeepaliveseconds: [" +getKeepAliveSeconds() + "]");
        Utils.debugPrint("\tremotedebug: [" + getRemoteDebug() + "]");
        Utils.debugPrint("\tremotedebugport: [" + getRemoteDebugPort() + "]");
        Utils.debugPrint("\tsuspend: [" + getSuspend() + "]");
        Utils.debugPrint("\treset: [" + getReset() + "]");
        Utils.debugPrint("\tdetach: [" + getDetach() + "]");
        Utils.debugPrint("\tmirrorclient: [" + getMirrorClient() + "]");
        Utils.debugPrint("\tcopytarget: [" + getCopyTarget() + "]");
        Utils.debugPrint("\tdetachtimeout: [" + getDetachTimeout() + "]");
        Utils.debugPrint("\tjvmname: [" + getJVMName() + "]");
        Utils.debugPrint("\tnodecleanup: [" + getNodeCleanup() + "]");
        Utils.debugPrint("\tbaseNode: [" + getBaseNode() + "]");
        Utils.debugPrint("\tshutdownTimeoutSeconds: ["
                + getShutdownTimeoutSeconds() + "]");
        Utils.debugPrint("\tignoreoptionsfile: [" + getIgnoreOptionsFile() + "]");

        // JVM options are joined with single spaces; the backslash doubling done by parseVMOption
        // shows here as it will be passed on.
        StringBuilder options = new StringBuilder();
        for (String str : m_vmOptions)
        {
            options.append(str);
            options.append(" ");
        }
        Utils.debugPrint("\tJVM options: [" + options.toString().trim() + "]");

        Utils.debugPrint("\tNode options: [" + getNodeOptions() + "]");

        Utils.debugPrint("\tdomainname: [" + getDomainName() + "]");
        Utils.debugPrint("\tdomaingroup: [" + getDomainGroup() + "]");
        Utils.debugPrint("\tdomainnode: [" + getDomainNode() + "]");
        Utils.debugPrint("\texitonfailure: [" + getExitOnFailure() + "]");
        Utils.debugPrint("\tclasspath: [" + getClassPath() + "]");
        Utils.debugPrint("\tapplication parameters: [" + getApplicationParametersAsString() + "]");
    }

    /**
     * Builds one string of key=value pairs, each followed by |, for example
     * target=app.jar|basenode=false|... . Target, basenode, the classpath, debug levels, timeouts,
     * the discovery port and the boolean switches are always written; nullable strings and a few
     * other entries appear only when set. Values are appended as they are, without escaping, and
     * the password is not included.
     */
    String getEncodedOptions()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("target");
        sb.append('=');
        sb.append(getTarget());
        sb.append("|");
        final String applicationParameters = getApplicationParametersAsString();
        // getApplicationParametersAsString returns an empty string for an empty list, so the key
        // is left out instead of being written with no value.
        if (!applicationParameters.equals(""))
        {
            sb.append("applicationparameters");
            sb.append('=');
            sb.append(applicationParameters);
            sb.append("|");
        }
        if (getJVMName() != null)
        {
            sb.append("jvmname");
            sb.append('=');
            sb.append(getJVMName());
            sb.append("|");
        }

        sb.append("basenode");
        sb.append('=');
        sb.append(getBaseNode());
        sb.append("|");

        if (getBuildType() != null)
        {
            sb.append("buildtype");
            sb.append('=');
            sb.append(getBuildType());
            sb.append("|");
        }
        // Unlike every other key in this string, this one contains spaces.
        sb.append("deploy tool classpath=");
        sb.append(getClassPath());
        sb.append("|");
        sb.append("debug");
        sb.append('=');
        sb.append(getDebugLevel());
        sb.append("|");
        sb.append("serverdebug");
        sb.append('=');
        sb.append(getServerDebugLevel());
        sb.append("|");
        sb.append("shutdowntimeoutseconds");
        sb.append('=');
        sb.append(getShutdownTimeoutSeconds());
        sb.append("|");
        if (getServerDebugFilter() != null)
        {
            sb.append("serverdebugfilter");
            sb.append('=');
            sb.append(getServerDebugFilter());
            sb.append("|");
        }
        if (getUserName() != null)
        {
            sb.append("username");
            sb.append('=');
            sb.append(getUserName());
            sb.append("|");
        }
        if (getX509Credential() != null)
        {
            sb.append("x509credential");
            sb.append('=');
            sb.append(getX509Credential());
            sb.append("|");
        }
        if (getX509CredentialAlias() != null)
        {
            sb.append("x509credentialalias");
            sb.append('=');
            sb.append(getX509CredentialAlias());
            sb.append("|");
        }
        if (getServiceName() != null)
        {
            sb.append("servicename");
            sb.append('=');
            sb.append(getServiceName());
            sb.append("|");
        }
        sb.append("discoverytimeout");
        sb.append('=');
        sb.append(getDiscoveryTimeoutSeconds());
        sb.append("|");
        if (getDiscoveryHost() != null)
        {
            sb.append("discoveryhost");
            sb.append('=');
            sb.append(getDiscoveryHost());
            sb.append("|");
        }
        sb.append("discoveryport");
        sb.append('=');
        sb.append(getDiscoveryPort());
        sb.append("|");
        if (getHostName() != null)
        {
            sb.append("hostname");
            sb.append('=');
            sb.append(getHostName());
            sb.append("|");
        }
        // Zero is the unset value for adminport, so the entry is left out until a command-line
        // value or resolveService supplies a port.
        if (getAdminPort() != 0)
        {
            sb.append("adminport");
            sb.append('=');
            sb.append(getAdminPort());
            sb.append("|");
        }
        sb.append("reset");
        sb.append('=');
        sb.append(getReset());
        sb.append("|");
        sb.append("detach");
        sb.append('=');
        sb.append(getDetach());
        sb.append("|");
        sb.append("mirrorclient");
        sb.append('=');
        sb.append(getMirrorClient());
        sb.append("|");
        // copytarget only belongs to detached deploys; validateCopyTarget rejects copytarget=true
        // without detach.
        if (getDetach())
        {
            sb.append("copytarget");
            sb.append('=');
            sb.append(getCopyTarget());
            sb.append("|");
        }
        sb.append("detachtimeout");
        sb.append('=');
        sb.append(getDetachTimeout());
        sb.append("|");
        sb.append("nodecleanup");
        sb.append('=');
        sb.append(getNodeCleanup());
        sb.append("|");
        sb.append("suspend");
        sb.append('=');
        sb.append(getSuspend());
        sb.append("|");
        sb.append("remotedebug");
        sb.append('=');
        sb.append(getRemoteDebug());
        sb.append("|");
        sb.append("remotedebugport");
        sb.append('=');
        sb.append(getRemoteDebugPort());
        sb.append("|");
        // Only written when true, so a receiver sees the key only for an enabled pause.
        if (getServerDebugPause())
        {
            sb.append("serverdebugpause");
            sb.append('=');
            sb.append("true");
            sb.append("|");
        }
        if (getSchedulerPolicy() != null)
        {
            sb.append("schedulerpolicy");
            sb.append('=');
            sb.append(getSchedulerPolicy());
            sb.append("|");
        }
        sb.append("keepaliveseconds");
        sb.append('=');
        sb.append(getKeepAliveSeconds());
        sb.append("|");
        if (getDomainName() != null)
        {
            sb.append("domainname");
            sb.append('=');
            sb.append(getDomainName());
            sb.append("|");
        }
        if (getDomainNode() != null)
        {
            sb.append("domainnode");
            sb.append('=');
            sb.append(getDomainNode());
            sb.append("|");
        }
        if (getDomainGroup() != null)
        {
            sb.append("domaingroup");
            sb.append('=');
            sb.append(getDomainGroup());
            sb.append("|");
        }
        sb.append("exitonfailure");
        sb.append('=');
        sb.append(getExitOnFailure());
        sb.append("|");
        sb.append("ignoreoptionsfile");
        sb.append('=');
        sb.append(getIgnoreOptionsFile());
        sb.append("|");
        return sb.toString();
    }

    /**
     * Looks for userHome/.ast/options first and falls back to userHome/.fluency/options; if
     * neither opens, nothing is applied. Each line is trimmed, blank lines and lines starting with
     * # are skipped, and every other line must be an option accepted by applyParameter. Duplicates
     * are checked only within this file, because it has its own key list, so a key may appear once
     * here and once on the command line; whichever applyParameter call comes later sets the field.
     */
    void readUserConfiguration(
        String userHome)
    {
        if (getIgnoreOptionsFile())
        {
            Utils.verbosePrint("Ingoring user options file");
            return;
        }

        Utils.verbosePrint("Looking for user configuration file ...");
        if (userHome == null)
        {
            Utils.verbosePrint("Failed to get user.home property!");
            return;
        }
        BufferedReader userOptions = null;
        String path = null;
        try
        {
            path = userHome
                    + File.separatorChar
                    + ".ast"
                    + File.separatorChar
                    + "options";
            Utils.verbosePrint("Opening user configuration file [" + path + "]");
            userOptions = new BufferedReader(new FileReader(path));
        }
        catch (FileNotFoundException e)
        {
            Utils.verbosePrint("User configuration file [" + path
                    + "] does not exist.");
        }

        if (userOptions == null)
        {
            // User doesn't have new .ast directory. Check for the .fluency
            // directory
            try
            {
                path = userHome
                        + File.separatorChar
                        + ".fluency"
                        + File.separatorChar
                        + "options";
                Utils.verbosePrint("Opening old user configuration file ["
                        + path + "]");
                userOptions = new BufferedReader(new FileReader(path));
            }
            catch (FileNotFoundException e)
            {
                Utils.verbosePrint("Old user configuration file [" + path
                        + "] does not exist.");
                return;
            }
        }

        // Read the user options file for user provided defaults
        ArrayList<String> userConfiguredParameters = new ArrayList<String>();
        while (true)
        {
            String entry;
            try
            {
                // Each entry in the options file should be of the form
                // key=value
                entry = userOptions.readLine();
            }
            catch (IOException e)
            {
                Utils.die("Failed to read user configuration file contents: "
                        + e);
                break;
            }

            // Stop at EOF
            if (entry == null)
            {
                break;
            }

            // Ignore empty entries and comments.
            entry = entry.trim();
            if (!entry.startsWith("#") && entry.length() != 0)
            {
                // never log the password value
                Utils.verbosePrint("Found options file entry ["
                        + (entry.startsWith("password") ? "password=****" : entry) + "].");

                // Lines without = make applyParameter return false, which is the case reported
                // here; unknown keys that do contain = are rejected inside applyParameter itself.
                if (applyParameter(userConfiguredParameters, entry) == false)
                {
                    Utils.dieUsage("Unrecognized option [" + entry
                            + "] found in [" + path + "].");
                }
            }
        }

        try
        {
            userOptions.close();
        }
        catch (IOException e)
        {
            Utils.verbosePrint("Failed to close user configuration file [" + path
                    + "]: " + e);
        }

        Utils.verbosePrint("Done reading user configuration file ...");
    }

    /**
     * Walks the arguments left to right: -cp or -classpath consumes the following argument as the
     * classpath, other dash arguments go to parseVMOption, key=value pairs go to applyParameter,
     * and the first bare word becomes the target. Example: debug=enable -Xmx1g app.jar a=1 -v
     * gives debug ENABLE, VM option -Xmx1g, target app.jar and application parameters a=1 and -v.
     */
    void parseArgs(
        String[] args)
    {
        if (args.length == 0)
        {
            Utils.dieUsage("No parameters provided.");
        }

        // The rules for parsing the deployment tool parameters are as follows:
        // 1) The target is the single term (without an =) that appears and is
        // not prefixed with a -
        // 2) Parameters prefixed by - are passed to the runtime JVM
        // 3) Parameters of the form key=value are treated as deployment tool
        // parameters
        // 4) Everything after the target is an application parameter

        ArrayList<String> options = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg == null)
            {
                Utils.dieUsage("\tNull parameter specified.");
            }

            // This check comes first so nothing after the target is ever interpreted as a tool or
            // JVM option, even when it starts with - or contains =.
            if (getTarget() != null)
            {
                m_applicationParameters.add(arg);
                continue;
            }

            if (arg.equals("-classpath") || arg.equals("-cp"))
            {
                // the next argument is the classpath
                i++;

                // A trailing -cp with nothing after it has no value to consume.
                if (i >= args.length)
                {
                    Utils.dieUsage("The [" + arg + "] option requires a value.");
                }
                assert(i < args.length);
                String additionalClasspath = args[i];
                Utils.verbosePrint("Got command-line classpath ["
                        + additionalClasspath + "] ...");

                // A later -cp replaces an earlier one; setupClassPath afterwards appends the
                // running JVM's class path to this value.
                m_classPath = additionalClasspath;
            }
            else if (arg.startsWith("-"))
            {
                parseVMOption(arg);
            }
            else if (applyParameter(options, arg) == true)
            {
                // ok
            }
            else
            {
                // the next value must be the target
                m_target = arg;
            }
        }

        // The debug level can come from the options file or the command line, so it is only final
        // after the loop; enabling assertions on the system class loader affects classes it loads
        // from now on, not ones already loaded.
        if (getDebugLevel() != DebugLevel.NONE)
        {
            Utils.debugPrint("Enabling assertions ...");
            ClassLoader.getSystemClassLoader().setDefaultAssertionStatus(true);
        }

        if (getTarget() == null)
        {
            Utils.dieUsage("No target specified.");
        }
    }

    /**
     * Every dash argument ends up in m_vmOptions, after two checks. The JDWP agent string is
     * refused so remote debugging goes through the remotedebug options the tool itself reads. The
     * two component properties are also captured: target.name sets the effective target, and
     * target.parameters is split on commas into the effective application parameters, so a value
     * of a,b gives [a, b].
     */
    private void parseVMOption(String arg)
    {
        // remote debug is special because we need to know it
        final String debug =
                "-agentlib:jdwp=transport=dt_socket,address=";
        if (arg.startsWith(debug))
        {
            Utils.die("Use the [remotedebug] and [remotedebugport] options instead of JVM properties to enable remote debugging.");
        }

        // if the target or parameters are specified as a JVM properties, save them
        final String targetProp = "-Dcom.lanbeto.platform.component.target.name=";
        if (arg.startsWith(targetProp))
        {
            m_effectiveTarget = arg.substring(targetProp.length(), arg.length());
        }
        else if (arg.startsWith("-Dcom.lanbeto.platform.component.target.parameters="))
        {
            m_effectiveApplicationParameters = new ArrayList<String>();
            final String applicationParametersProp = "-Dcom.lanbeto.platform.component.target.parameters=";
            final String properties = arg.substring(applicationParametersProp.length(), arg.length());
            // String.split drops trailing empty strings, so a value of a,b, yields two entries,
            // while an empty value yields a single empty entry.
            final String[] additionalParams = properties.split(",");
            m_effectiveApplicationParameters.addAll(Arrays.asList(additionalParams));
        }

        // Each backslash is doubled before storage, e.g. a path C:\dir becomes C:\\dir; the target
        // and parameter values captured above keep their single backslashes.
        m_vmOptions.add(arg.replace("\\", "\\\\"));
    }

    /**
     * Runs once after parsing, and the steps are ordered because later ones read what earlier ones
     * set: auditTarget guarantees a target, validateCopyTarget resolves the copytarget default,
     * checkComponentProperties adds the component -D options, checkForSkipMain asks the product
     * about the archive, and setupClassPath fixes the classpath before the service lookup and the
     * credential and build type checks. The last step hands the effective target and parameters to
     * the ProductDeploy.
     */
    void processParameters()
    {
        auditTarget();
        validateCopyTarget();
        validateDistributedOptions();
        checkComponentProperties();
        checkForSkipMain();
        setupClassPath();

        // Throw an error if an admin port hasn't been specified
        if (getServiceName() != null)
        {
            // A service name takes precedence over adminport: resolveService overwrites both the
            // host name and the admin port with the discovered address.
            resolveService();
        }
        else if (getAdminPort() == 0)
        {
            Utils.dieUsage("A [servicename] or [adminport] parameter is required.");
        }

        if (getSuspend() && getRemoteDebug() == false)
        {
            Utils.dieUsage("The suspend=true option requires that the remotedebug=true option also be specified, to enable remote debugging.");
        }

        // Read the password if a username was specified.
        if (getUserName() != null
                && getPassword() == null)
        {

            // The default user name assigned further down is set after this check, so relying on
            // it never prompts. A null result means no console was available; an empty array means
            // nothing was entered.
            char[] passwdArray = Utils.readPassword();

            if (passwdArray == null)
            {
                Utils.dieUsage("The deployment tool cannot prompt for the password because the system console is not available. Please set the password on the command-line or in the deployment tool properties file.");
            }
            assert(passwdArray != null);
            if (passwdArray.length == 0)
            {
                Utils.die("password requires a value.");
            }
            m_password = String.copyValueOf(passwdArray);
        }

        // set the default user account name from the environment
        if (getUserName() == null)
        {
            // the deployment tool is running locally as a user and as this user
            // needs to be authenticated
            m_userName = System.getProperty("user.name");
            assert(m_userName != null);
        }

        // If the user provided an alias but not a certificate, it is an error.
        if (getX509CredentialAlias() != null && getX509Credential() == null)
        {
            Utils.dieUsage("The [x509CredentialAlias] parameter requires a [x509Credential] parameter.");
        }

        // If a certificate is used, it is mandatory to give a password to
        // decrypt the private key.
        if (getX509Credential() != null && getPassword() == null)
        {
            Utils.dieUsage("The [x509Credential] parameter requires a [password] parameter to decrypt the certificate's private key");
        }

        if (getSuspend())
        {
            Utils.infoPrint("Running with suspend=true - the application will suspend execution before main() is called ...");
        }

        if (getBuildType() != null)
        {
            // The comparison ignores case, so production and Production are accepted, and the node
            // option is sent upper-cased, e.g. buildtype=PRODUCTION; m_buildType itself keeps the
            // text as entered, which is what getEncodedOptions writes.
            if (!(getBuildType().equalsIgnoreCase("PRODUCTION")
                  || getBuildType().equalsIgnoreCase("DEVELOPMENT")))
            {
                final StringBuilder sb = new StringBuilder();
                sb.append("Invalid value for the [buildtype] option [");
                sb.append(getBuildType());
                sb.append("]. Allowed values are ");
                sb.append("PRODUCTION");
                sb.append(" or ");
                sb.append("DEVELOPMENT");

                Utils.dieUsage(sb.toString());
            }
            else
            {
                addNodeOption("buildtype", getBuildType().toUpperCase());
            }
        }

        // Uses the effective values, so a target or parameters given as component -D options
        // override the command-line target and parameters at this point.
        m_productDeploy.processApplicationParameters(getEffectiveTarget(), getEffectiveApplicationParameters());
    }

    /**
     * Rejects a missing target, a one-character target that is neither a letter nor a digit (such
     * as . or _), and a non-archive target containing / or \. Archive targets may carry a path:
     * lib/app.jar passes while lib/app fails.
     */
    private void auditTarget()
    {
        // If a non-archive target includes slashes or backslashes, catch this
        // as an error so a mistake isn't made later on.

        String target = getTarget();

        if (target == null)
        {
            Utils.dieUsage("A [target] parameter is required.");
        }

        //check that a single character target name is alphanumeric
        if (target.length() == 1)
        {
            char firstChar = getTarget().charAt(0);

            if (!((Character.isLetter(firstChar)) || (Character.isDigit(firstChar))))
            {
                Utils.dieUsage("The specified target is not valid. Please "
                        + "specify an alphanumeric target name "
                        + " [ " + target + " ]");
            }
        }

        if (!isArchiveTarget(target))
        {
            if (target.contains("/") || target.contains("\\"))
            {
                Utils.dieUsage("The specified target is not valid. Please "
                        + "specify an alphanumeric target name "
                        + " [ " + target + " ]");
            }
        }
    }

    /**
     * Turns m_copyTarget from null into a definite value or rejects the combination. Unset: it
     * takes the ProductDeploy default, except that a detached archive deploy dies when that
     * default is false. Set to true: it requires detach=true and an archive target. Set to false:
     * accepted as is.
     */
    private void validateCopyTarget()
    {
        boolean archiveTarget = isArchiveTarget(getTarget());
        boolean productDeployDefault = m_productDeploy.getCopyTargetDefault();
        boolean detach = getDetach();

        if (getCopyTarget() == null)
        {
            // if copytarget is not explicitly set by the user, then default to
            // product default.
            if (detach && archiveTarget && !productDeployDefault)
            {
                Utils.dieUsage(m_productDeploy.detatchedArchiveTargetUsageMessage());
            }

            // determine the default and set the copytarget
            m_copyTarget = productDeployDefault;
        }

        // If copytarget is explicitly set by the user
        else if (getCopyTarget())
        {
            // if copytarget was set, but detach has not, then return an error
            if (!detach)
            {
                Utils.dieUsage("copytarget=true cannot be specified when detach=false");
            }

            // copytarget was set to true, but the target is not an archive
            if (!archiveTarget)
            {
                Utils.dieUsage("copytarget=true can only be used with a JAR file target");
            }
        }
    }

    /**
     * Only applies once a domain option has set m_distributed. At most one of domainname,
     * domaingroup and domainnode may be given, so domainname plus domainnode counts 2 and dies,
     * and remotedebugport must stay 0 with a domain name or group; domainnode alone allows a debug
     * port.
     */
    private void validateDistributedOptions()
    {
        if (!getDistributed())
        {
            // not a distributed deploy so nothing to check
            return;
        }

        int countDefined = 0;
        if (getDomainName() != null)
        {
            countDefined++;
        }
        if (getDomainGroup() != null)
        {
            countDefined++;
        }
        if (getDomainNode() != null)
        {
            countDefined++;
        }

        if (countDefined > 1)
        {
            Utils.die("Only one of the distributed options [domainname, domaingroup, domainnode] may be specified. Found ["
                    + "domainname=" + getDomainName()
                    + "]["
                    + "domaingroup=" + getDomainGroup()
                    + "]["
                    + "domainnode=" + getDomainNode() + "].");
        }

        if ((getDomainName() != null || getDomainGroup() != null)
                && getRemoteDebugPort() != 0)
        {
            Utils.dieUsage("The [remotedebugport] option cannot be used with the [domainname] or [domaingroup] options.");
        }
    }

    /**
     * Only consulted for an archive target whose effective target is the target itself; when a
     * target.name -D option names something else, m_skipMain stays false. The ProductDeploy
     * decides from the archive whether main should be skipped.
     */
    void checkForSkipMain()
    {
        // only archive targets are checked
        String target = getTarget();
        assert(target != null);
        if (isArchiveTarget(target))
        {
            String effectiveTarget = getEffectiveTarget();
            assert(effectiveTarget != null);
            // only query the project target
            if (effectiveTarget.equals(getTarget()))
            {
                // check if the archive asks to skip its main method
                if (m_productDeploy.skipMain(target))
                {
                    m_skipMain = true;
                }
            }
        }
    }

    /**
     * Makes the target and application parameters visible to the launched JVM as -D options. The
     * parameters come from the effective list, are trimmed and joined with commas, so entries " a"
     * and "b " give a,b, the form parseVMOption splits on commas.
     */
    void checkComponentProperties()
    {
        // The target property is added only when none was supplied as a -D option, so a
        // user-supplied one is not repeated. replaceAll takes a regular expression, so
        // quoteReplacement of one backslash gives the escaped pattern that matches one backslash,
        // and the replacement doubles it: C:\app becomes C:\\app.
        if (m_effectiveTarget == null)
        {
            // add the target to system properties for CALLED components
            m_vmOptions.add("-Dcom.lanbeto.platform.component.target.name="
                + getTarget().replaceAll(
                    Matcher.quoteReplacement("\\"),
                    Matcher.quoteReplacement("\\\\")));
        }

        ArrayList<String> parameters = getEffectiveApplicationParameters();
        if (parameters.isEmpty())
        {
            return;
        }

        // sb stays null until the first entry, which is how the loop avoids a leading comma; the
        // isEmpty check above ensures it is non-null afterwards.
        StringBuilder sb = null;
        for (String str : parameters)
        {
            if (sb == null)
            {
                sb = new StringBuilder();
            }
            else
            {
                sb.append(",");
            }
            sb.append(str.trim());
        }

        assert(sb != null);

        // add the parameters to system properties for called components
        m_vmOptions.add("-Dcom.lanbeto.platform.component.target.parameters="
            + sb.toString().replaceAll(
                Matcher.quoteReplacement("\\"),
                Matcher.quoteReplacement("\\\\")));
    }

    /**
     * Handles one key=value entry from either source. It returns false only when there is no =,
     * which parseArgs takes to mean the target; otherwise it sets a field and returns true or ends
     * in a usage error. The key is trimmed, the value checked non-empty, and a leading and a
     * trailing double quote are each removed if present, so servicename = "my svc" gives key
     * servicename and value my svc.
     */
    private boolean applyParameter(
        ArrayList<String> options,
        String arg)
    {
        // Look for a parameter of the form key=value as a command-line parameter.
        // Before breaking on the '=' BE SURE TO VALIDATE THAT THE VALUE WAS SPECIFIED!!!
        String key;
        int eq = arg.indexOf("=");
        if (eq == -1)
        {
            // no key-value pairs found
            return false;
        }
        // Only the first = splits, so jvmoptions=-Dx=1 gives key jvmoptions and value -Dx=1.
        key = arg.substring(0, eq).trim();

        // Validate that the user always specified a value after the =
        // e.g. foo=
        String value = getParameterValue(arg);
        // The duplicate check happens before the value is applied, so a repeated key never
        // overwrites the first value.
        checkForDuplicateOption(options, key);

        // deal with any leading/trailing quotes
        if (value.startsWith("\""))
        {
            value = value.substring(1);
        }

        if (value.endsWith("\""))
        {
            value = value.substring(0, value.length() - 1);
        }

        if (key.equals("servicename"))
        {
            m_serviceName = value;
        }
        else if (key.equals("discoverytimeout"))
        {
            // Timeout in seconds
            m_discoveryTimeoutSeconds = Integer.valueOf(value);
        }
        else if (key.equals("discoveryport"))
        {
            // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so
            // discoveryport=0x1F90 gives 8080 and 010 gives 8; discoverytimeout and
            // keepaliveseconds use Integer.valueOf, which accepts decimal only. Non-numeric text
            // throws NumberFormatException, which is not caught here.
            m_discoveryPort = Integer.decode(value).intValue();
        }
        else if (key.equals("discoveryhost"))
        {
            m_discoveryHost = value;
        }
        else if (key.equals("debug"))
        {
            applyDebugParameter(value);
        }
        else if (key.equals("serverdebug"))
        {
            applyServerDebugParameter(value);
        }
        else if (key.equals("serverdebugfilter"))
        {
            applyServerDebugFilterParameter(value);
        }
        else if (key.equals("serverdebugpause"))
        {
            // get the value
            m_serverDebugPause = Boolean.valueOf(value);

            // store the value
            addNodeOption(key, value);
        }
        else if (key.equals("ignoreoptionsfile"))
        {
            // Boolean.valueOf yields true only for the text true in any letter case, so yes or 1
            // mean false; the same holds for every boolean key below.
            m_ignoreOptionsFile = Boolean.valueOf(value);
        }
        else if (key.equals("hostname"))
        {
            m_hostName = value;
        }
        else if (key.equals("remotedebugport"))
        {
            m_remoteDebugPort = Integer.decode(value).intValue();
        }
        else if (key.equals("remotedebug"))
        {
            m_remoteDebug = Boolean.valueOf(value);
        }
        else if (key.equals("suspend"))
        {
            m_suspend = Boolean.valueOf(value);
        }
        else if (key.equals("displayversion"))
        {
            m_displayVersion = Boolean.valueOf(value);
        }
        else if (key.equals("adminport"))
        {
            m_adminPort = Integer.decode(value).intValue();
        }
        else if (key.equals("username"))
        {
            m_userName = value;
        }
        else if (key.equals("password"))
        {
            m_password = value;
        }
        else if (key.equals("x509credentialalias"))
        {
            m_x509CredentialAlias = value;
        }
        else if (key.equals("x509credential"))
        {
            m_x509Credential = value;
        }
        else if (key.equals("reset"))
        {
            m_reset = Boolean.valueOf(value);
            addNodeOption(key, value);
        }
        else if (key.equals("basenode"))
        {
            m_baseNode = Boolean.valueOf(value);
            addNodeOption(key, value);
        }
        else if (key.equals("detach"))
        {
            m_detach = Boolean.valueOf(value);
            addNodeOption(key, value);
        }
        else if (key.equals("mirrorclient"))
        {
            m_mirrorclient = Boolean.valueOf(value);
            addNodeOption(key, value);
        }
        else if (key.equals("detachtimeout"))
        {
            // Timeout in seconds
            m_detachTimeout = Integer.decode(value).intValue();
        }
        else if (key.equals("copytarget"))
        {
            m_copyTarget = Boolean.valueOf(value);
        }
        else if (key.equals("nodecleanup"))
        {
            m_nodeCleanup = Boolean.valueOf(value);
            addNodeOption(key, value);
        }
        else if (key.equals("jvmname"))
        {
            m_jvmName = value;
            addNodeOption(key, value);
        }
        else if (key.equals("shutdowntimeoutseconds"))
        {
            applyShutdownTimeoutParameter(value);
        }
        else if (key.equals("exitonfailure"))
        {
            m_exitOnFailure = Boolean.valueOf(value);
        }
        else if (key.equals("domainname"))
        {
            m_domainName = value;
            // Any of the three domain keys switches on distributed mode, which is what makes
            // validateDistributedOptions check them.
            m_distributed = true;
        }
        else if (key.equals("domaingroup"))
        {
            m_domainGroup = value;
            m_distributed = true;
        }
        else if (key.equals("domainnode"))
        {
            m_domainNode = value;
            m_distributed = true;
        }
        else if (key.equals("jvmoptions"))
        {
            // Splits the value on single spaces into separate VM options, joining -cp or
            // -classpath with the following word so the pair stays one entry: -Xmx1g -cp lib/a.jar
            // -Dx=1 yields -Xmx1g, -cp lib/a.jar and -Dx=1. These bypass parseVMOption, so no
            // backslash doubling or component-property capture happens for them.
            boolean clFound = false;
            StringBuilder sb = new StringBuilder();
            for (String option : value.split(" "))
            {
                if (option.equals("-cp") || option.equals("-classpath"))
                {
                    // reconstitute the classpath
                    clFound = true;
                    sb.append(option);
                    sb.append(" ");
                }
                else
                {
                    if (clFound)
                    {
                        // append to the cp option
                        sb.append(option);
                        option = sb.toString();
                        clFound = false;
                    }

                    m_vmOptions.add(option);
                }
            }
        }
        else if (key.equals("buildtype"))
        {
            m_buildType = value;
        }
        else if (key.equals("schedulerpolicy"))
        {
            m_schedulerPolicy = value;
            addNodeOption(key, value);
        }
        else if (key.equals("keepaliveseconds"))
        {
            m_keepAliveSeconds = Integer.valueOf(value);
        }
        else
        {
            // Assert that the target has not been set. Application parameters
            // follow the target and are never parsed here.
            // If there is a parameter here that is not allowed, the deployment
            // tool must fail and not pass such a parameter along.
            assert(getTarget() == null);
            // The ProductDeploy sees the unknown key and value first; the generic usage error
            // follows.
            m_productDeploy.misplacedApplicationParameterAudit(key, value);

            Utils.dieUsage("Unrecognized option [" + key + "].");
        }
        // Recorded only after successful dispatch; this list is what checkForDuplicateOption scans
        // for the next entry from the same source.
        options.add(key);

        return true;
    }

    /**
     * Returns the trimmed text after the first = and dies when nothing follows it, e.g. port=
     * where the index after = equals the length. A value made only of spaces passes this check and
     * comes back empty.
     */
    private String getParameterValue(String arg)
    {
        int eq = arg.indexOf("=");
        boolean hasValue = true;
        if (eq != -1)
        {
            eq++;
            if (eq == arg.length())
            {
                // The parameter has a trailing = but no value following
                hasValue = false;
            }
        }
        else
        {
            hasValue = false;
        }

        if (!hasValue)
        {
            Utils.die("Parameter [" + arg + "] " + "requires a value.");
        }

        String value = arg.substring(eq).trim();
        return value;
    }

    /**
     * Linear scan with exact, case-sensitive comparison, so Debug and debug count as different
     * keys here.
     */
    private void checkForDuplicateOption(
        ArrayList<String> options,
        String key)
    {
        for (String prevKey : options)
        {
            if (key.equals(prevKey))
            {
                Utils.dieUsage("Duplicate option specified. Each "
                        + "option may only be specified once [ " + key + "].");
            }
        }
    }

    /**
     * Appends key=value to the pipe-separated node option string, adding | only between entries:
     * after reset=true and then detach=false it reads reset=true|detach=false. Key and value are
     * trimmed, and a key added twice appears twice.
     */
    void addNodeOption(
        String key,
        String value)
    {
        if (m_nodeOptions.length() > 0)
        {
            m_nodeOptions.append("|");
        }

        m_nodeOptions.append(key.trim());
        m_nodeOptions.append("=");
        m_nodeOptions.append(value.trim());
    }

    // =========================================================================
    // Helpful utility methods
    // =========================================================================

    protected void resolveService()
    {
        Discovery.ServiceResult result = null;

        Utils.verbosePrint("Resolving service [" + getServiceName()
                + "] with timeout [" + getDiscoveryTimeoutSeconds() + "] ...");
        try
        {
            result = new Discovery(this).resolveService(getServiceName());
        }
        catch (IOException e)
        {
            Utils.die("Failed to resolve servicename [" + getServiceName()
                    + "] : " + e);
        }
        catch (IllegalArgumentException ee)
        {
            Utils.die("Failed to resolve servicename [" + getServiceName()
                    + "] : " + ee);
        }

        Utils.verbosePrint("Resolved service [" + getServiceName()
                + "] results: " + result);
        String[] addr = result.address.split(":");
        if (addr.length != 2)
        {
            Utils.die("Unable to decode service address for " + result);
        }

        m_hostName = addr[0];
        // Integer.parseInt is decimal only and throws NumberFormatException on a non-numeric port.
        m_adminPort = Integer.parseInt(addr[1]);

        return;
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    final String getServiceName()
    {
        return m_serviceName;
    }

    int getDiscoveryTimeoutSeconds()
    {
        return m_discoveryTimeoutSeconds;
    }

    final String getDiscoveryHost()
    {
        return m_discoveryHost;
    }

    long getDiscoveryTimeoutMilliseconds()
    {
        // The long literal makes the multiplication 64-bit, so a large seconds value cannot
        // overflow int; the default of 1 gives 1000.
        return m_discoveryTimeoutSeconds * 1000L;
    }

    /**
     * Comma separated host names, "" for none.
     */
    final String getDiscoveryHosts()
    {
        return m_discoveryHost;
    }

    int getDiscoveryPort()
    {
        return m_discoveryPort;
    }

    int getKeepAliveSeconds()
    {
        return m_keepAliveSeconds;
    }

    final String getHostName()
    {
        return m_hostName;
    }

    int getAdminPort()
    {
        return m_adminPort;
    }

    final String getUserName()
    {
        return m_userName;
    }

    final String getPassword()
    {
        return m_password;
    }

    final String getX509Credential()
    {
        return m_x509Credential;
    }

    final String getX509CredentialAlias()
    {
        return m_x509CredentialAlias;
    }

    public final String getTarget()
    {
        return m_target;
    }

    /**
     * For archive targets only the file name is kept, e.g. /opt/apps/app.jar gives app.jar; other
     * targets are returned as they are.
     */
    public final String getDeployTarget()
    {
        String target = getTarget();

        // archive targets are uploaded without their path
        if (isArchiveTarget(target))
        {
            target = new File(target).getName();
        }

        return target;
    }

    /**
     * A target.name -D option, when present, wins over the command-line target.
     */
    public final String getEffectiveTarget()
    {
        if (m_effectiveTarget != null)
        {
            return m_effectiveTarget;
        }

        return getTarget();
    }
    
    /**
     * Overrides what getEffectiveTarget returns; checkComponentProperties only adds a target
     * property while this is null, so setting it before processParameters suppresses that
     * property.
     */
    final void setEffectiveTarget(String effectiveTarget)
    {
        m_effectiveTarget = effectiveTarget;
    }

    /**
     * Same precedence for parameters: the list parsed from the target.parameters -D option, else
     * the command-line application parameters. The returned list is the field itself, not a copy.
     */
    final ArrayList<String> getEffectiveApplicationParameters()
    {
        if (m_effectiveApplicationParameters != null)
        {
            return m_effectiveApplicationParameters;
        }

        return getApplicationParameters();
    }

    final ArrayList<String> getProductDeployFiles()
    {
        return m_productDeploy.getStripPathTargetFileList();
    }

    final ArrayList<String> getProductFullPathDeployFiles()
    {
        return m_productDeploy.getFullPathTargetFileList();
    }

    final ArrayList<String> getProductStripPathDeployFiles()
    {
        return m_productDeploy.getStripPathTargetFileList();
    }

    final Path getRootPath()
    {
        return m_productDeploy.getRootPath();
    }

    /**
     * Returns the field itself, so additions made through it are seen by every later reader,
     * including debugPrintOptions.
     */
    final ArrayList<String> getVMOptions()
    {
        return m_vmOptions;
    }

    void addVMOption(
        String key)
    {
        m_vmOptions.add(key);
    }

    DebugLevel getDebugLevel()
    {
        return m_debug;
    }

    DebugLevel getServerDebugLevel()
    {
        return m_serverDebug;
    }

    final String getServerDebugFilter()
    {
        return m_serverDebugFilter;
    }

    final String getSchedulerPolicy()
    {
        return m_schedulerPolicy;
    }

    boolean getRemoteDebug()
    {
        return m_remoteDebug;
    }

    boolean getIgnoreOptionsFile()
    {
        return m_ignoreOptionsFile;
    }

    int getRemoteDebugPort()
    {
        return m_remoteDebugPort;
    }

    int getShutdownTimeoutSeconds()
    {
        return m_shutdownTimeoutSeconds;
    }

    boolean getSuspend()
    {
        return m_suspend;
    }

    boolean getReset()
    {
        return m_reset;
    }

    boolean getSkipMain()
    {
        return m_skipMain;
    }

    boolean getBaseNode()
    {
        return m_baseNode;
    }

    boolean getDetach()
    {
        return m_detach;
    }

    boolean getMirrorClient()
    {
        return m_mirrorclient;
    }

    /**
     * Boxed so null can mean not specified; validateCopyTarget replaces null with the product
     * default.
     */
    Boolean getCopyTarget()
    {
        return m_copyTarget;
    }

    int getDetachTimeout()
    {
        return m_detachTimeout;
    }

    boolean getNodeCleanup()
    {
        return m_nodeCleanup;
    }

    boolean getServerDebugPause()
    {
        return m_serverDebugPause;
    }

    boolean getDisplayVersion()
    {
        return m_displayVersion;
    }

    boolean getDistributed()
    {
        return m_distributed;
    }

    boolean getExitOnFailure()
    {
        return m_exitOnFailure;
    }

    final String getDomainName()
    {
        return m_domainName;
    }

    final String getDomainGroup()
    {
        return m_domainGroup;
    }

    final String getDomainNode()
    {
        return m_domainNode;
    }

    final String getJVMName()
    {
        return m_jvmName;
    }

    final ArrayList<String> getApplicationParameters()
    {
        return m_applicationParameters;
    }

    /**
     * Joins parameters with spaces, wrapping any that contain a space in double quotes, then
     * doubles every backslash: a, b c and x\y give a "b c" x\\y. An empty list returns an empty
     * string, which getEncodedOptions uses to skip the key.
     */
    String getApplicationParametersAsString()
    {
        if (m_applicationParameters.isEmpty())
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String parameter : m_applicationParameters)
        {
            // separate the parameters with a space
            if (sb.length() > 0)
            {
                sb.append(" ");
            }

            // quote the string if necessary
            if (parameter.contains(" "))
            {
                sb.append("\"");
                sb.append(parameter);
                sb.append("\"");
            }
            else
            {
                sb.append(parameter);
            }
        }

        return sb.toString().replaceAll(Matcher.quoteReplacement("\\"),
                Matcher.quoteReplacement("\\\\"));
    }

    final String getNodeOptions()
    {
        return m_nodeOptions.toString();
    }

    final String getClassPath()
    {
        return m_classPath;
    }

    final String getBuildType()
    {
        return m_buildType;
    }

    final String getVersion()
    {
        return m_fluencyProperties.getVersion();
    }

    final String getTargetUsage()
    {
        return m_fluencyProperties.getTargetUsage();
    }

    final String getApplicationParametersUsage()
    {
        return m_fluencyProperties.getApplicationParametersUsage();
    }

    /**
     * The ProductDeploy is asked first, so it can accept other archive forms; otherwise only a
     * .jar suffix counts, compared case-sensitively, so APP.JAR is an archive only if the product
     * says so.
     */
    boolean isArchiveTarget(
        String target)
    {
        if (m_productDeploy.isArchiveTarget(target))
        {
            return true;
        }
        if (target.endsWith(".jar"))
        {
            return true;
        }
        return false;
    }

    /**
     * Accepts none or disable, enable and verbose. The chosen level is also pushed into Utils at
     * once, so output printed while the remaining options are still being read already follows it.
     */
    private void applyDebugParameter(
        String value)
    {
        if (value.equals("none") || value.equals("disable"))
        {
            m_debug = DebugLevel.NONE;
        }
        else if (value.equals("enable"))
        {
            m_debug = DebugLevel.ENABLE;
        }
        else if (value.equals("verbose"))
        {
            m_debug = DebugLevel.VERBOSE;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid debug option [");
            sb.append(value);
            sb.append("]. Allowed values are ");
            sb.append("enable");
            sb.append(", ");
            sb.append("disable");
            sb.append(", and ");
            sb.append("verbose");

            Utils.dieUsage(sb.toString());
        }

        Utils.setDebugLevel(m_debug);
    }

    /**
     * Only none, disable and enable are accepted; enable also sends debug=true to the node. Unlike
     * applyDebugParameter, nothing is passed to Utils.
     */
    private void applyServerDebugParameter(
        String value)
    {
        if (value.equals("none") || value.equals("disable"))
        {
            m_serverDebug = DebugLevel.NONE;
        }
        else if (value.equals("enable"))
        {
            m_serverDebug = DebugLevel.ENABLE;

            // add an option to the target node to enable debugging
            addNodeOption("debug", "true");
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid serverdebug option [");
            sb.append(value);
            sb.append("].  Allowed values are ");
            sb.append("enable");
            sb.append(" or ");
            sb.append("disable");

            Utils.dieUsage(sb.toString());
        }
    }

    /**
     * Accepts only 0x-prefixed hexadecimal that fits a signed 64-bit long; the prefix check
     * ignores case, so 0X1f passes. 0x alone fails because an empty string does not parse, and so
     * does 1F without the prefix. The value is stored and sent to the node exactly as typed.
     */
    private void applyServerDebugFilterParameter(
        String value)
    {
        boolean problem = false;

        if (!value.toLowerCase().startsWith("0x"))
        {
            problem = true;
        }

        // only parse when the 0x prefix is present
        if (!problem)
        {
            try
            {
                Long.parseLong(value.substring(2), 16);
            }
            catch (NumberFormatException ee)
            {
                problem = true;
            }
        }

        if (problem)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid serverdebugfilter option [");
            sb.append(value);
            sb.append("]. ");
            sb.append("Value must be hexadecimal and start with 0x.");

            Utils.dieUsage(sb.toString());
        }

        m_serverDebugFilter = value;
        addNodeOption("serverdebugfilter", value);
    }

    private void applyShutdownTimeoutParameter(
        String value)
    {
        boolean problem = false;
        int timeout = 0;

        try
        {
            timeout = Integer.parseInt(value);
        }
        catch (NumberFormatException ee)
        {
            System.out.println("EX: " + ee);
            problem = true;
        }

        // Zero and negative values are rejected along with non-numbers, e.g. 0, -5 and 3.5; 30 is
        // stored and forwarded as shutdowntimeoutseconds=30.
        if (problem || timeout <= 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid shutdowntimeoutseconds option [");
            sb.append(value);
            sb.append("]. ");
            sb.append("Value must be a decimal number greater than 0.");

            Utils.dieUsage(sb.toString());
        }

        m_shutdownTimeoutSeconds = timeout;
        addNodeOption("shutdowntimeoutseconds", value);
    }

    // The classpath is determined as follows:
    // 1) Look for the -cp command-line parameter
    // 2) Look for the CLASSPATH environment variable
    // 3) Use '.' as a default
    // The java.class.path of this JVM is then appended, and duplicate entries
    // are removed.
    private void setupClassPath()
    {
        if (getClassPath() == null)
        {
            // get the classpath
            String envPath = System.getenv("CLASSPATH");
            if (envPath == null)
            {
                Utils.debugPrint("Defaulting classpath to . ");
                envPath = ".";
            }
            else
            {
                Utils.debugPrint("Found CLASSPATH environment variable ["
                        + envPath + "] ...");
            }

            m_classPath = envPath;
        }

        String pathSeparator = Utils.getPathSeparator();

        // get the classpath of the running JVM
        String realclasspath = System.getProperty("java.class.path");
        if ((realclasspath != null) && (!realclasspath.equals("")))
        {
            // prepend the configured classpath to the real classpath
            Utils.verbosePrint("Prepending classpath [" + getClassPath()
                    + "] to existing java.class.path [" + realclasspath
                    + "] ...");
            // The configured path comes first, so its entries precede the running JVM's own class
            // path in search order.
            m_classPath = getClassPath() + pathSeparator + realclasspath;
        }

        // de-dup the classpath entries
        Set<String> entries = new LinkedHashSet<String>();
        // split takes a regular expression, and the LinkedHashSet keeps the first occurrence of
        // each entry in order: with : as separator, a:b plus b:c becomes a:b:b:c and then a:b:c.
        entries.addAll(Arrays.asList(getClassPath().split(pathSeparator)));
        StringBuilder sb = new StringBuilder();
        for (String entry : entries)
        {
            if (sb.length() > 0)
            {
                sb.append(pathSeparator);
            }
            sb.append(entry);
        }
        m_classPath = sb.toString();

        Utils.verbosePrint("Runtime client classpath [" + getClassPath() + "]");
        // Overwriting java.class.path changes what later readers of the property see; it does not
        // change which classes the already running class loader can find.
        System.setProperty("java.class.path", getClassPath());

        Utils.buildSearchPath(getClassPath());
    }

    // =========================================================================
    // Module-level data
    // =========================================================================

    // Deployment tool properties
    private final FluencyProperties m_fluencyProperties;

    // Deploy options
    private ProductDeploy m_productDeploy;
    /**
     * Set only by the servicename option; when non-null, processParameters resolves it into
     * m_hostName and m_adminPort.
     */
    private String m_serviceName;
    private int m_discoveryTimeoutSeconds;
    private int m_discoveryPort;
    private String m_discoveryHost;
    private int m_keepAliveSeconds;
    private String m_hostName;
    /**
     * Zero means not set; processParameters requires either this or a service name.
     */
    private int m_adminPort;
    private String m_userName;
    /**
     * Filled from the password option or the console prompt; left out of debug output and the
     * encoded options.
     */
    private String m_password;
    private String m_x509Credential;
    private String m_x509CredentialAlias;
    /**
     * The first bare command-line word; once set, every later argument is kept as an application
     * parameter.
     */
    private String m_target;
    /**
     * Null unless a target.name -D option was parsed or setEffectiveTarget was called;
     * checkComponentProperties uses it to avoid adding a second target property.
     */
    private String m_effectiveTarget;
    /**
     * Accumulates dash arguments, split jvmoptions words and the component -D properties, in the
     * order they arrive.
     */
    private final ArrayList<String> m_vmOptions;
    private DebugLevel m_debug;
    private DebugLevel m_serverDebug;
    private String m_serverDebugFilter;
    private boolean m_remoteDebug;
    private int m_remoteDebugPort;
    private int m_shutdownTimeoutSeconds;
    private boolean m_suspend;
    private boolean m_reset;
    private boolean m_serverDebugPause;
    private boolean m_baseNode;
    private boolean m_detach;
    private boolean m_mirrorclient;
    private Boolean m_copyTarget;
    private int m_detachTimeout;
    private boolean m_nodeCleanup;
    private boolean m_displayVersion;
    /**
     * Switched on only by the three domain keys; no option of its own sets it.
     */
    private boolean m_distributed;
    private boolean m_exitOnFailure;
    /**
     * Set by checkForSkipMain from the ProductDeploy's view of the archive.
     */
    private boolean m_skipMain;
    private boolean m_ignoreOptionsFile;
    private String m_domainName;
    private String m_domainGroup;
    private String m_domainNode;
    private String m_jvmName;
    private String m_buildType;
    private String m_schedulerPolicy;
    /**
     * Pipe-separated key=value options forwarded to the node, built by addNodeOption in the order
     * options are applied.
     */
    private final StringBuilder m_nodeOptions = new StringBuilder();
    /**
     * Null until -cp or setupClassPath sets it; after processParameters it holds the merged,
     * de-duplicated path.
     */
    private String m_classPath;
    private final ArrayList<String> m_applicationParameters;
    /**
     * Stays null unless the target.parameters -D option was parsed.
     */
    private ArrayList<String> m_effectiveApplicationParameters;
}
