/*
 * Gathers the deploy tool client's option names, default values, message texts and help text as
 * static final constants, all package-private except UsageDetachedJarTarget. The lower-case option
 * names are the 'name' half of name=value options, given on the command line or as lines of the
 * user option file that HelpTextFooter describes. Several numeric defaults repeat defaults that
 * the help text states in words, so the two must be edited together. Many usage and fatal messages
 * are sentence fragments ending in '[', a trailing space or an open clause, so a name, value or
 * state can be appended. Nothing here holds mutable state.
 */
package com.lanbeto.platform.management;

import java.nio.charset.Charset;

public class Constants {
    /**
     * Both suffixes keep the leading dot. The help text shows a target given either as a JAR file,
     * such as myapp.jar, or as a class name, such as test.myclass, which is searched for on the
     * -cp path.
     */
    static final String JARSuffix = ".jar";  //$NON-NLS-1$
    static final String ClassSuffix = ".class";  //$NON-NLS-1$
    /**
     * Option names carry no '='; the user writes it between name and value, for example
     * servicename=dino, and the option file uses the same names as 'name = value' lines. Per the
     * help text, ignoreoptionsfile is a boolean that can switch off reading of <user
     * home>/.dtm/options.
     */
    static final String IgnoreOptionsFileParameter = "ignoreoptionsfile";  //$NON-NLS-1$
    /**
     * The help text treats servicename as an alternative to hostname plus adminport.
     * UsageServiceNameOrAdminPort is the message for combining them, and FatalDiscoveryFailed and
     * FatalPartiallyQualifiedDiscoveryFailed cover a name that finds no node.
     */
    static final String ServiceNameParameter = "servicename";  //$NON-NLS-1$
    /**
     * Boolean, default false per the help text; when true the fragment is launched into an already
     * running engine from the node's pool instead of a newly started one.
     */
    static final String CachedEngineParameter = "cachedengine";  //$NON-NLS-1$
    /**
     * Takes seconds with sub-second precision per the help text, for example 1.25; the default is
     * DefaultDiscoveryTimeoutSeconds.
     */
    static final String DiscoveryTimeoutParameter = "discoverytimeout";  //$NON-NLS-1$
    /**
     * The help text gives 54321 as the default discovery port.
     */
    static final String DiscoveryPortParameter = "discoveryport";  //$NON-NLS-1$
    /**
     * The value is a comma-separated list of host names that selects the network interfaces
     * sending the discovery request, for example discoveryhosts=hostA,hostB; the system's host
     * name is used by default.
     */
    static final String DiscoveryHostsParameter = "discoveryhosts"; //$NON-NLS-1$
    /**
     * Defaults to DefaultHostName (localhost) per the help text, and is used together with
     * adminport when servicename is not given.
     */
    static final String HostNameParameter = "hostname";  //$NON-NLS-1$
    static final String AdminPortParameter = "adminport";  //$NON-NLS-1$
    /**
     * The username must name a principal with administrative rights on the node.
     * UsageConsoleNotAvailable covers a password that cannot be prompted for because no system
     * console exists, so it must then come from the command line or the option file.
     */
    static final String UserNameParameter = "username";  //$NON-NLS-1$
	static final String PasswordParameter = "password";  //$NON-NLS-1$
    static final String TargetParameter = "target";  //$NON-NLS-1$
    static final String CopyTargetParameter = "copytarget";  //$NON-NLS-1$
    /**
     * With the value true, reset asks the node to delete all Java objects before the fragment
     * starts; UsageResetJVMRunning and UsageResetDetach name the two cases where the message text
     * says it is not allowed.
     */
    static final String ResetParameter = "reset";  //$NON-NLS-1$
    /**
     * Boolean, default false per the help text: exit if the fragment fails on any node hosting it.
     */
    static final String ExitOnFailureParameter = "exitonfailure";  //$NON-NLS-1$
    /**
     * The help text lists enable, verbose and disable (the default) as values for debug, and
     * enable and disable for nodedebug; the four Debug*Parameter constants below hold these value
     * words, plus 'none'.
     */
    static final String DebugParameter = "debug";  //$NON-NLS-1$
	static final String NodeDebugParameter = "nodedebug";  //$NON-NLS-1$
	/**
	 * Hexadecimal per the help text. UsageInvalidHexValue requires a 0x prefix, so 0x1F is well
	 * formed while 1F is not.
	 */
	static final String NodeDebugFilterParameter = "nodedebugfilter";  //$NON-NLS-1$
	/**
	 * Seconds the node waits after losing its connection to the deploy tool before it ends the
	 * fragment; the default is DefaultKeepAliveSeconds.
	 */
	static final String KeepAliveSecondsParameter = "keepaliveseconds";  //$NON-NLS-1$
	static final String DebugNoneParameter = "none";  //$NON-NLS-1$
	static final String DebugDisableParameter = "disable";  //$NON-NLS-1$
	static final String DebugEnableParameter = "enable";  //$NON-NLS-1$
	static final String DebugVerboseParameter = "verbose";  //$NON-NLS-1$
	/**
	 * The value must be BuildTypeDevelopment or BuildTypeProduction, written in upper case as in
	 * the help text; when absent, the binaries match the deployment node, and
	 * UsageInvalidBuildType is the message for any other value.
	 */
	static final String BuildTypeParameter = "buildtype";  //$NON-NLS-1$
	/**
	 * The value syntax is policy:priority, for example SCHED_FIFO:10; on Linux, SCHED_FIFO and
	 * SCHED_RR take priorities 1 to 99.
	 */
	static final String SchedulerPolicyParameter = "schedulerpolicy"; //$NON-NLS-1$
	static final String BuildTypeDevelopment = "DEVELOPMENT";  //$NON-NLS-1$
	static final String BuildTypeProduction = "PRODUCTION";  //$NON-NLS-1$
	/**
	 * Per the help text, the default depends on the node: false on PRODUCTION nodes and true on
	 * DEVELOPMENT ones. remotedebugport fixes the debugger agent port (otherwise the JVM picks
	 * one), and suspend only applies when remotedebug=true.
	 */
	static final String RemoteDebugParameter = "remotedebug";  //$NON-NLS-1$
	static final String RemoteDebugPortParameter = "remotedebugport";  //$NON-NLS-1$
	static final String SuspendParameter = "suspend";  //$NON-NLS-1$
    /**
     * Boolean, default true per the help text; controls whether version information is shown.
     */
    static final String DisplayVersionParameter = "displayversion";  //$NON-NLS-1$
    static final String ApplicationParameters = "applicationparameters";  //$NON-NLS-1$
    /**
     * Maximum seconds to wait for the fragment's JVM to shut down once shutdown has started; the
     * default is DefaultShutdownTimeoutSeconds.
     */
    static final String ShutdownTimeoutParameter = "shutdowntimeoutseconds"; //$NON-NLS-1$
	/**
	 * These int defaults are in seconds. The 60 used here and for keepaliveseconds is also written
	 * as literal text in HelpTextFooter, so changing a number here leaves the help still saying
	 * 60.
	 */
	static final int DefaultShutdownTimeoutSeconds = 60;  // 60 seconds
	/**
	 * Held as a String, unlike the int defaults around it, and equal to the 'Default: 1' quoted
	 * for discoverytimeout in the help text.
	 */
	static final String DefaultDiscoveryTimeoutSeconds = "1";  // One second
	static final int DefaultKeepAliveSeconds = 60;  // 60 seconds
	/**
	 * Seconds; paired with DetachTimeoutParameter below.
	 */
	static final int DefaultDetachTimeout = 10; // 10 seconds
	/**
	 * Seconds the client waits for a stopped application to end before it gives up.
	 */
	static final int ExitTimeout = 30; // 30 seconds
	static final String DefaultHostName = "localhost"; //$NON-NLS-1$
	static final String DetachParameter = "detach";  //$NON-NLS-1$
	static final String DetachTimeoutParameter = "detachtimeout";  //$NON-NLS-1$
    /**
     * Engine names may only use the characters a-zA-Z0-9_-.$ and deployment fails if an engine
     * with that name already exists; without this option a unique name is generated.
     */
    static final String EngineNameParameter = "enginename";  //$NON-NLS-1$
    /**
     * Boolean, default true: whether the JVM's generated files are removed and whether full
     * cleanup follows a failure.
     */
    static final String NodeCleanupParameter = "nodecleanup"; //$NON-NLS-1$
    /**
     * Boolean, default true: fragment output lines are prefixed with [node.name].
     */
    static final String PrefixOutputParameter = "prefix"; //$NON-NLS-1$
	static final String BaseNodeParameter = "basenode";  //$NON-NLS-1$
	static final String NoClassPathParameter = "noclasspath";  //$NON-NLS-1$
	static final String FallbackParameter = "fallback";  //$NON-NLS-1$
	/**
	 * Looked up once at class initialization. UTF-8 is a charset every Java platform must support,
	 * so Charset.forName does not throw here, and the result equals StandardCharsets.UTF_8.
	 */
	static final Charset UTF8_CHARSET = Charset.forName("UTF-8");  //$NON-NLS-1$
	/**
	 * Ends in '=' so the value is appended directly to form a -D system property. For example,
	 * TARGET_OPTION + "myapp.jar" gives -Dcom.lanbeto.platform.component.target.name=myapp.jar.
	 */
	static final String TARGET_OPTION = "-Dcom.lanbeto.platform.component.target.name="; //$NON-NLS-1$
	/**
	 * Follows the same append pattern as TARGET_OPTION, giving
	 * -Dcom.lanbeto.platform.component.target.parameters=<value>.
	 */
	static final String TARGET_PARAMETERS_OPTION = "-Dcom.lanbeto.platform.component.target.parameters="; //$NON-NLS-1$
	/**
	 * The help text allows jvmoptions in the option file in addition to the command-line options,
	 * for example jvmoptions = -Duser.country=US; its value is applied as JVM options to the JVM
	 * hosting the fragment.
	 */
	static final String JVM_OPTIONS_PARAMETER = "jvmoptions";  //$NON-NLS-1$
	static final String SKIP_MAIN_PARAMETER = "skipmain";  //$NON-NLS-1$
	
	// CHECKSTYLE:OFF
	static final String UsageNoParameters = "No parameters provided.";  
	/**
	 * The Usage* messages report bad input to the tool, while the Fatal* messages further down
	 * report failures during the deploy itself.
	 */
	static final String UsageNoTarget = "No target specified.";
	/**
	 * Read together, the three copytarget messages state the rule: copytarget=true needs
	 * detach=true and a JAR target, and a JAR target with detach=true needs copytarget=true.
	 */
	static final String UsageCopyTargetWithoutDetach = "copytarget=true cannot be specified when detach=false";
	static final String UsageCopyTargetWithClass = "copytarget=true can only be used with a JAR file target";
	/**
	 * The only public member, so code outside this package can use it.
	 */
	public static final String UsageDetachedJarTarget = "Must set copytarget=true when detach=true for specified target.";
	static final String UsageUnrecognizedOption = "Unrecognized option";
	/**
	 * Ends with a space after 'name', leaving room for the text appended after it.
	 */
	static final String UsageInvalidTarget = "The specified target is not valid. Please specify an alphanumeric target name ";
    /**
     * Starts in lower case and reads as the end of a sentence, so the option name goes in front of
     * it.
     */
    static final String UsageParameterRequiresValue = "requires a value.";
    /**
     * States that each option name may appear only once; a second hostname, for example, is
     * reported as an error rather than replacing the first value.
     */
    static final String UsageDuplicateOption = "Duplicate option specified. Each option may only be specified once";
	static final String UsageInvalidBuildType = "Invalid value for the [buildtype] option";
	/**
	 * Belongs with options such as nodedebugfilter, which the help text calls hexadecimal.
	 */
	static final String UsageInvalidHexValue = "Value must be hexadecimal and start with 0x.";
	/**
	 * Fits timeouts such as discoverytimeout, where fractional seconds like 1.25 are allowed; 0 or
	 * a negative value is outside the stated range.
	 */
	static final String UsageInvalidTimeoutValue = "Value must be a decimal number greater than 0.";
    static final String UsageConsoleNotAvailable = "The deploy tool cannot prompt for the password because the system console is not available. Please set the password on the command-line or in the deploy tool properties file.";
    static final String UsageServiceNameOrAdminPort = "The servicename option cannot be used with adminport or hostname options";
    static final String UsageResetJVMRunning = "The reset=true option is not allowed when other engines are running.";
    static final String UsageResetDetach = "The reset=true option is not allowed in combination with the detach=true option.";
	/**
	 * Fatal prefixes ending in '[' open a bracket around the name appended next; for example,
	 * FatalLoadFailed plus a name gives 'Failed to load resource file [name'. The closing ']' is
	 * not part of the constant.
	 */
	static final String FatalLoadFailed = "Failed to load resource file [";
	static final String FatalTargetLoadFailed = "Failed to find requested target [";
	/**
	 * Ends in a space, so the connection target can be appended, for example 'Connection failed to
	 * localhost'.
	 */
	static final String FatalConnectionFailed = "Connection failed to ";
	static final String FatalDiscoveryFailed = "Failed to resolve servicename [";
	static final String FatalPartiallyQualifiedDiscoveryFailed = "No nodes were found for partially qualified servicename [";
	static final String FatalSendFailed = "Send failure to node.";
	static final String FATAL_INVALID_RESPONSE = "Invalid deploy response.";
	/**
	 * Ends with 'is ' so the node's current state can be appended after it.
	 */
	static final String FATAL_NODE_NOT_STARTED = "Node not started.  Current state is ";
	/**
	 * Both version prefixes end in '[' like the Fatal ones, leaving room for a version string.
	 */
	static final String DeployToolVersion = "Deploy tool version: [";
	static final String DeployToolJVMVersion = "Deploy tool JVM version: [";
	static final String NOTIFIER_TIMEOUT_MESSAGE = "notifier not available: not found";
	/**
	 * Ends with 'node ' for a node name. The help text describes the fallback: when an audit finds
	 * the current options incompatible with the cached engine's, the deploy starts a new engine.
	 */
	static final String FALLBACK_DEPLOY = "Falling back to standard deploy on node ";

	/**
	 * Process exit statuses. FatalError defaults to ExitFail.
	 */
	static final int ExitSuccess = 0;
	/**
	 * FatalError takes ExitFail unless an exit code is passed to it, while Exit carries whatever
	 * code it is given.
	 */
	static final int ExitFail = 1;

	/**
	 * Ends with '<target> ' and no line break, so the sentence stays open and whatever is printed
	 * next continues that line.
	 */
	static final String HelpTextHeader =
	"\n" +
	"	Fragment deploy tool.\n" +
	"\n" +
	"		java [local JVM options] -jar deploy.jar \\\n" +
	"			[options] <target> [fragment parameters]\n" +
	"\n" +
    "		java [local JVM options] -jar deploy.jar help\n" + 
    "\n" +
    "		java [local JVM options] -jar deploy.jar version\n" +
    "\n" +
    "	Where [options] consist of Java options and node options, and\n" +
    "	<target> " ;

	/**
	 * A literal with embedded tabs and newlines, so the option table's columns line up only at tab
	 * stops. The defaults quoted inside (60, localhost, 1, 54321 and the boolean defaults) are
	 * plain text and do not follow the constants above.
	 */
	static final String HelpTextFooter = 
	"	All [local JVM options] (options which begin with '-' that are\n" +
	"	specified before the -jar flag) are applied to the local JVM\n" +
	"	that executes the client. Any JVM options which appear after the\n" +
	"	-jar flag are sent to the node and are applied to the \n" +
	"	JVM which hosts the fragment.\n" +
	"\n" +
	"	Java options are prefixed by '-', and are applied to the\n" +
	"	Java Virtual Machine used to execute the fragment.\n" +
	"\n" +
	"	Node command-line options are of form 'name'='value'.\n" +
	"\n" +
	"	The supported node command-line options are:\n" +
	"\n" +
	"	Option Name	Description\n" +
	"	-----------	--------------------------------------------\n" +
	"	adminport	The [adminport] of the node that should\n" +
	"			be used to run the fragment.\n" +
	"\n" +
	"	buildtype	The type of binaries to use in the JVM deployed\n" +
	"			to run the fragment. May be PRODUCTION or DEVELOPMENT\n" +
	"			If not specified the binaries will be the same as the\n" +
	"			deployment node.\n" +
	"\n" +
	"	cachedengine	A boolean flg controlling whether or not to\n" +
	"			attempt to use a cached engine (default: false).\n" +
	"\n" +
	"	debug		The level of diagnostic output required. One of\n" +
	"			the following values:\n" +
	"			enable: High-level description of client activity.\n" +
	"			verbose: Detailed description of client activity.\n" +
	"			disable: No diagnostic output required (default).\n" +
	"\n" +
	"	discoveryport	Port to use for service discovery (default: 54321).\n" +
	"\n" +
	"	discoveryhosts	A comma separated list of host names to use\n" +
	"			to select which network + interfaces gets used for\n" +
	"			sending the discovery request.\n" +
	"			The default uses the system's host name.\n" +
	"\n" +
	"	discoverytimeout  The number of seconds to wait while\n" +
	"			resolving [servicename] with discovery. Sub-second\n" +
	"			precision is supported (example 1.25). Default: 1\n" +
	"\n" +
	"	displayversion	A boolean flag indicating whether the\n" +
	"			version information should be displayed (default: true).\n" +
	"\n" +
	"	enginename	The name to assign to the engine which hosts\n" +
	"			the fragment.  Engine names can only include the\n" +
	"			characters a-zA-Z0-9_-.$. Deployment of the fragment\n" +
	"			fails if an engine already exists with this name\n" +
	"			(default: a unique generated name).\n" +
	"\n" +
	"	exitonfailure	Exit if the fragment fails on any node\n" +
	"			hosting the fragment (default: false).\n" +
	"\n" +
	"	hostname	The [hostname] hosting the node that should\n" +
	"			be used to run the fragment (default: localhost).\n" +
	"\n" +
	"	ignoreoptionsfile A boolean flag which can override the\n" +
	"			reading of the client configuration file\n" +
	"			(default: false).\n" +
	"\n" +
	"	keepaliveseconds The number of seconds that the node should\n" +
	"			wait before terminating a deployed fragment when\n" +
	"			connectivity between the node and the deploy\n" +
	"			tool is lost (default: 60).\n" +
	"\n" +
	"	nodecleanup	A boolean flag indicating whether the generated\n" +
	"			files for this JVM should be removed and whether full\n" +
	"			cleanup should occur after a failure (default: true).\n" +
	"\n" +
	"	nodedebug	The level of node diagnostic output\n" +
	"			required. One of the following values:\n" +
	"			enable: Enable tracing of node activity.\n" +
	"			disable: No diagnostics required (default).\n" +
	"\n" +
	"	nodedebugfilter	Internal. Hexadecimal value.\n" +
	"\n" +
	"	nodedebugpause	Internal. Boolean value.\n" +
	"\n" +
	"	password	The [password] to use when authenticating the\n" +
	"			[username] during the connection to the node.\n" +
	"\n" +
	"	prefix		A boolean flag indicating whether fragment\n" +
	"			output should be prefixed with [node.name]\n" +
	"			(default: true).\n" +
	"\n" +
	"	remotedebug	If <value> is 'true', require the JVM hosting the\n" +
	"			fragment to enable remote debugging (default:\n" +
	"			false for PRODUCTION nodes, true for DEVELOPMENT nodes).\n" +
	"\n" +
	"	remotedebugport	The debugger agent port, to be used by the\n" +
	"			JVM to listen for remote debugger clients (default:\n" + 
	"			randomly chosen by the JVM).\n" +
	"\n" +
	"	reset		This option, when given a value of 'true', requests\n" +
	"			that all Java objects on the node be deleted before\n" +
	"			the fragment begins execution (default: false).\n" +
	"\n" +
	"	schedulerpolicy	The Scheduling policy and priority for\n" +
	"			the JVM process. The syntax is \"policy:priority\". The\n" +
	"			valid values for the policy are SCHED_FIFO, SCHED_RR,\n" +
	"			and SCHED_OTHER. The valid range for priority depends\n" +
	"			on the policy; for Linux the valid values for\n" +
	"			SCHED_FIFO and SCHED_RR are 1 - 99. See the man page\n" +
	"			page for sched_setscheduler(2) for more information.\n" +
	"\n" +
	"	servicename	The [servicename] of the target nodes to be\n" +
	"			used to run the fragment. This option may be used\n" +
	"			instead of [adminport] and [hostname].\n" +
	"\n" +
	"	shutdowntimeoutseconds	The maximum number of seconds to\n" +
	"			wait for the JVM to shutdown after a shutdown has\n" +
	"			been initiated (default: 60).\n" +
	"\n" +
	"	suspend		If <value> is 'true', require the JVM to suspend\n" +
	"			execution before main() is called during remote\n" +
	"			debugging. This option only applies if remotedebug=true\n" +
	"			is specified (default:false).\n" +
	"\n" +
	"	username	The [username] to use when connecting to the\n" + 
	"			node. The specified value must identify a\n" + 
	"			principal with administrative privileges on the\n" + 
	"			given node.\n" +
	"\n" +
	"	The node which is to host the fragment must be specified\n" +
	"	via either the [servicename] or [hostname]/[adminport] options.\n" +
	"	All other parameters are optional.\n" +
	"\n" +
	"	The fragment executes in a new JVM created on the\n" +
	"	node. The deploy tool monitors the execution of the fragment,\n" +
	"	and displays any standard output or error emitted by the fragment.\n" +
	"	The fragment resources are copied to the node\n" +
	"	so they can execute locally on the node.\n" +
	"\n" +
	"	When the fragment completes execution, the deploy tool displays\n" +
	"	the exit code of the fragment, and terminates.\n" +
	"\n" +
	"	The deploy tool uses SSL connections to nodes,\n" +
	"	and consequently requires an SSL TrustManagerFactory. By default,\n" +
	"	the client uses a 'SunX509' TrustManagerFactory. If that algorithm\n" +
	"	is not supported by your JRE, you may specify an alternate one via\n" +
	"	the following system property:\n" +
	"	\n" +
	"		ssl.TrustManagerFactory.algorithm\n" +
	"	\n" +
	"	The algorithm specified via the above property must reference a\n" +
	"	TrustManagerFactory which exists in your JRE, and supports\n" +
	"	storage and management of X.509v3 credentials.\n" +
	"	\n" +
	"	Usage Examples:\n" +
	"\n" +
	"	The following command executes a class named 'test.myclass' in a\n" +
	"	node named 'dino', searching for the 'test.myclass' \n" + 
	"	class in the /my/classes directory:\n" +
	"\n" +
	"		java -jar deploy.jar -cp /my/classes \\\n" +
	"			servicename=dino test.myclass\n" +
	"\n" +
	"	The following command executes the fragment contained\n" +
	"	in the JAR file 'myapp.jar' in a node named 'dino':\n" +
	"\n" +
	"		java -jar deploy.jar servicename=dino myapp.jar\n" +
	"\n" +
	"	The following command executes the same fragment,\n" +
	"	and requests that remote debugging be enabled for that\n" +
	"	fragment:\n" +
	"\n" +
	"		java -jar deploy.jar servicename=dino \\\n" +
	"			remotedebug=true myapp.jar\n" +
	"\n" +
	"	The JVM hosting the above fragment will start a Java\n" +
	"	Virtual Machine Tools Interface (JVMTI) debugger agent\n" +
	"	which will listen for remote debugger (jdb) clients.\n" +
	"\n" +
	"	The following command deploys an fragment where the node\n" +
	"	has the same working directory and classpath as the client:\n" +
	"\n" +
	"		java -jar deploy.jar servicename=dino \\\n" +
	"			-cp /path1:/path2 myapp.jar\n" +
	"\n" +
	"	The above command will insure the node JVM that is started\n" +
	"	has the same working directory as the client. It also has\n" +
	"	node directly search for classes using /path1:/path2 instead of\n" +
	"	asking for the client to copy the classes to the node.\n" + 
	"	This allows Java test fragments that reference relative paths\n" + 
	"	for files and resources to run without code changes.\n" + 
	"\n" +
	"	The following command specifies an alternate TrustManagerFactory\n" +
	"	to be used by the client:\n" +
	"\n" +
	"		java -Dssl.TrustManagerFactory.algorithm=PKIX \\\n" +
	"			-jar deploy.jar servicename=dino myapp.jar\n" +
	"\n" +
	"	Option File Support\n" +
	"	-------------------\n" +
	"	The deploy tool supports a user-specific option file, which\n" +
	"	is read at startup time. The contents of the file may be used\n" +
	"	to specify deploy tool options.\n" +
	"\n" +
	"	The name and location of the file is as follows:\n" +
	"\n" +
	"		<user home directory>/.dtm/options\n" +
	"\n" +
	"	The client makes no assumptions as to the existence of the \n" + 
	"	above directory/file.\n" +
	"\n" +
	"	It is recommended that file permissions on the options\n" +
	"	file grant read/write access only to the file owner,\n" +
	"	to ensure user-specific confidentiality of its contents.\n" +
	"\n" +
	"	The contents of the file must consist of platform-independent\n" +
	"	line-based ASCII text, using the following syntax:\n" +
	"\n" +
	"		#\n" +
	"		# any line starting with '#' is ignored\n" +
	"		#\n" +
	"		# each option is specified on a separate line, as follows:\n" +
	"		#\n" +
	"		<option name> = <option value>[newline]\n" +
	"\n" +
	"	The options may be any of the command-line options \n" + 
	"	described above. Setting an option in the options file\n" + 
	"	is equivalent to specifying the option on the command-line.\n" +
	"\n" +
	"	In addition to all the command-line options, the option\n" + 
	"	file may also contain the following options:\n" +
	"\n" +
	"		jvmoptions = <JVM options>\n" +
	"\n" +
	"	The option value is treated as a set of JVM options which are\n" +
	"	applied to the JVM which will host the fragment.\n" +
	"\n" +
	"	The following example file specifies options used to\n" +
	"	target a given user's client requests to a specific node:\n" +
	"\n" +
	"		#\n" +
	"		# options - my options\n" +
	"		#\n" +
	"		servicename = sandbox\n" +
	"		username = fred\n" +
	"		password = dino\n" +
	"		jvmoptions = -Duser.country=US\n" +
	"\n" +
	"	With the above file in a given user's home directory, the user\n" +
	"	may invoke the deployment tool with no parameters, as follows:\n" +
	"\n" +
	"		java -jar deploy.jar\n" +
	"\n" +
	"	The deployment tool will connect to the [sandbox] node, and\n" +
	"	authenticate the connection using principal [fred] with a\n" +
	"	text credential value of [dino].\n" +
	"\n" +
    "	Cached Engine Support\n" +
    "	---------------------\n" +
    "\n" +
    "	To reduce deploy time, a fragment may be launched into an already\n" +
    "	running, cached engine by using:\n" +
    "\n" +
    "		cachedengine=true\n" +
    "\n" +
    "	Non-application nodes maintain a pool of cached engines\n" +
    "	controlled by the start node command:\n" +
    "\n" +
    "		$ epadmin start node --enginepoolsize 1\n" +
    "\n" +
    "	When a cached engine is started, it will read the option file\n" +
    "	and use the following options:\n" +
    "\n" +
    "		buildtype\n" +
    "		debug\n" +
    "		jvmoptions\n" +
    "		nodecleanup\n" +
    "		nodedebug\n" +
    "		nodedebugfilter\n" +
    "		remotedebug\n" +
    "		remotedebugport\n" +
    "		schedulerpolicy\n" +
    "		shutdowntimeoutseconds\n" +
    "		nodecleanup\n" +
    "\n" +
    "	The following option may be used to disable the option file reading\n" +
    "	for cached engines:\n" +
    "\n" +
    "		$ epadmin --ignoredefaultsfile true start node --enginepoolsize 1\n" +
    "\n" +
    "	When a fragment is deployed into a cached engine, an audit is done\n" +
    "	which compares the current options (both from the command line and the\n" +
    "	full set of options from the options file) with those of the cached\n" +
    "	engine. If they are not compatible, the deploy will fallback to starting\n" +
    "	a new engine.\n" +
    "\n"
    ;



	// CHECKSTYLE:ON

}
