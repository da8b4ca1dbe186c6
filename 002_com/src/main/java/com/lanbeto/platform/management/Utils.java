package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Contains static helper / utility methods
 * along with definitions of some utility classes.
 */
public class Utils
{
    /**
     * Resource placeholder (class or jar file for example).  Includes the
     * contents of the resource and its original file (or JAR) name.
     *
     * The {@link DataResource#fileName} field can be:
     *   a simple file name: MyBean.class
     *   a simple relative directory: MyBeanDir\
     *   a deeply nested relative directory: com\kabira\MyBeanDir\
     */
    static class DataResource
    {
        /**
         * The name can be a file (MyBean.class)
         * or a relative file path "com/lanbeto/xyz/ABC.class").
         */
        String fileName;
        /**
         * Class, jar file or an empty byte array
         * if the fileName is for a nested relative directory.
         */
        byte[] data;

        @Override
        public String toString()
        {
            return "DataResource [fileName=" + fileName + "]";
        }
    }

    /**
     * @return the one Output behind the static print and fail methods
     */
    public static Output getOutput()
    {
        return m_output;
    }

    static void print(String message)
    {
        m_output.print(message);
    }

    static void infoPrint(String message)
    {
        m_output.infoPrint(message);
    }

    static void warningPrint(String message)
    {
        m_output.warningPrint(message);
    }

    static void debugPrint(String message)
    {
        m_output.debugPrint(message);
    }

    static void verbosePrint(String message)
    {
        m_output.verbosePrint(message);
    }

    static boolean isVerboseEnabled()
    {
        return m_output.isVerboseEnabled();
    }

    static void setDebugLevel(Output.DebugLevel debugLevel)
    {
        m_output.setDebugLevel(debugLevel);
    }

    static void die(String message)
    {
        m_output.die(message);
    }

    static void dieUsage(String message)
    {
        m_output.dieUsage(message);
    }

    static void fail(String message)
    {
        m_output.fail(message);
    }

    static void fail(String message, Exception ex)
    {
        m_output.fail(message, ex);
    }

    static void fail(String message, Exception ex, int exitCode)
    {
        // The exception is optional; its text is added when there is one.
        m_output.fail(ex == null ? message : message + " : " + ex.getMessage(), exitCode);
    }

    static void exit(int exitCode, String reason)
    {
        if (reason != null && !reason.isEmpty())
        {
            m_output.debugPrint("Exiting with status [" + exitCode + "]: " + reason);
        }
        exit(exitCode);
    }

    static void exitSuccess()
    {
        // In white box mode Exit is thrown instead of ending the JVM, so tests can observe the
        // exit code.
        if (m_whiteBoxExit)
        {
            throw new Exit(Constants.ExitSuccess);
        }
        System.exit(Constants.ExitSuccess);
    }

    static void exit(int exitCode)
    {
        if (m_whiteBoxExit)
        {
            throw new Exit(exitCode);
        }
        System.exit(exitCode);
    }

    static void exitFail()
    {
        exit(Constants.ExitFail);
    }

    public static void setWhiteBoxExit(boolean value)
    {
        m_whiteBoxExit = value;
    }

    static void setWhiteBoxPassword(String password)
    {
        m_whiteBoxPassword = password;
    }

    static void setPathSeparator(String pathSeparator)
    {
        m_pathSeparator = pathSeparator;
    }

    static String getPathSeparator()
    {
        return m_pathSeparator;
    }

    /**
     * Parse the XML response string returning any status messages found
     * as an array list of {@link Message} objects.
     *
     * @param buf
     *      The XML response string
     * @return
     *      An ArrayList object of {@link Message} objects
     */
    public static ArrayList<Message> parseResponse(byte[] buf)
    {
        ArrayList<Message> list = new ArrayList<>();
        // Decodes with the platform default charset.
        String response = new String(buf);

        int idx = 0;
        while (idx < response.length())
        {
            Message.Status status = Message.Status.OK;
            // Each pass takes the first info, warning or error tag after idx, in response order.
            int locidx = response.indexOf(_INFO_START_TAG, idx);
            int warnidx = response.indexOf(_WARNING_START_TAG, idx);
            int erroridx = response.indexOf(_ERROR_START_TAG, idx);
            if (warnidx != -1 && (locidx == -1 || warnidx < locidx))
            {
                status = Message.Status.WARNING;
                locidx = warnidx;
            }
            if (erroridx != -1 && (locidx == -1 || erroridx < locidx))
            {
                status = Message.Status.ERROR;
                locidx = erroridx;
            }
            if (locidx == -1)
            {
                return list;
            }

            Message msg = new Message();
            msg.status = status;
            // A message without a code tag keeps code 0, and one without a message tag gets a null
            // message.
            msg.code = 0;

            idx = locidx;
            int endidx = nextMessageStart(response, locidx + 1);
            String codestr = parseValueString(response.substring(idx, endidx), _CODE_FIELD);
            if (codestr != null)
            {
                // Integer.decode also accepts hex and octal, so "0x10" gives 16. A non-numeric
                // code throws NumberFormatException.
                msg.code = Integer.decode(codestr);
                // idx only moves forward by field name lengths. That is enough to step past the
                // start of the current tag, since "<info>" is 6 characters and "message" alone
                // adds 7, so the next search finds a later tag.
                idx += _CODE_FIELD.length();
            }

            msg.message = parseValueString(response.substring(idx, endidx), _MESSAGE_FIELD);
            idx += _MESSAGE_FIELD.length();
            list.add(msg);
        }

        return list;
    }

    private static int nextMessageStart(String response, int from)
    {
        int end = response.length();
        for (String tag : new String[] { _INFO_START_TAG, _WARNING_START_TAG, _ERROR_START_TAG })
        {
            int n = response.indexOf(tag, from);
            if (n != -1 && n < end)
            {
                end = n;
            }
        }
        return end;
    }

    static DataResource loadResource(Options options, String name)
    {
        return loadResource(new GlobalContext(m_output, options), name);
    }

    static ArrayList<DataResource> loadResources(Options options, String name)
    {
        return loadResources(new GlobalContext(m_output, options), name);
    }

    static DataResource loadFile(File file, boolean absolutePath)
    {
        return loadFile(new GlobalContext(m_output, null), file.getPath(), file, absolutePath);
    }

    /**
     * Find the named resource in the classpath searchpath
     * @param context The global context
     * @param name name to find
     * @return class or jar file or directory name
     */
    static DataResource loadResource(GlobalContext context, String name)
    {
        Output output = context.getOutputHandler();
        Options options = context.getOptions();

        output.verbosePrint("loadResource [" + name + "]");

        // An archive readable on disk is loaded directly with its canonical path; otherwise the
        // search path is tried.
        if (options.isArchiveTarget(name))
        {
            File targetFile = new File(name);
            if (targetFile.isFile() && targetFile.canRead())
            {
                return loadFile(context, name, new File(name), true);
            }
            output.verbosePrint("Could not read file [" + name + "]");
        }

        File resource = m_searchPath.getResource(name);
        if (resource == null)
        {
            output.verbosePrint(name + " not found");
            return null;
        }

        String fileName = resource.getName();
        if (resource.isDirectory())
        {
            // in this case name is just a simple relative directory name
            // example:  MyBeanDir\
            output.verbosePrint("Found directory resource [" + fileName + "] ...");
            DataResource dr = new DataResource();
            dr.data = new byte[0];
            // The trailing separator and the empty data mark the entry as a directory rather than
            // a file.
            dr.fileName = resource.getPath() + File.separator; // important to tag this as a directory
            return dr;
        }
        else if (fileName.endsWith(".jar"))
        {
            output.verbosePrint("Found resource [" + name + "] in JAR file [" + fileName + "]");
            return loadFile(context, resource.getPath(), resource, true);
        }
        else
        {
            output.verbosePrint("Found resource [" + name + "] in file [" + resource.getPath() + "]");
            DataResource res = loadFile(context, resource.getPath(), resource, false);

            if (name.endsWith(".class"))
            {
                // Replaces the found file path with the requested name, so a class keeps its
                // package-relative path such as com/x/A.class.
                res.fileName = name;
            }

            return res;
        }
    }

    /** See if the specified name is available via the classpath. */
    public static Boolean resourceInClassPath(String name)
    {
        // buildSearchPath must run before this method and before loadResource or loadResources.
        assert m_searchPath != null; // The search path must be built before it's used
        return m_searchPath.getResource(name) != null;
    }

    /**
     * Attempt to find the named resources in classpath search path
     * @param name name to find
     * @return list Class or jar file or directory name
     */
    static ArrayList<DataResource> loadResources(GlobalContext context, String name)
    {
        Output output = context.getOutputHandler();
        Options options = context.getOptions();

        output.verbosePrint("loadResources [" + name + "]");

        ArrayList<DataResource> rl = new ArrayList<>();

        // Archive names never consult the search path, and an unreadable archive yields an empty
        // list. Callers always get a list, never null.
        if (options.isArchiveTarget(name))
        {
            // This is an archive file
            File targetFile = new File(name);
            if (targetFile.isFile() && targetFile.canRead())
            {
                rl.add(loadFile(context, name, new File(name), true));
            }

            return rl;
        }

        // Could be anything
        ArrayList<File> resources = m_searchPath.getResources(name);

        if (resources == null)
        {
            output.verbosePrint(name + " not found");
            return rl;
        }

        for (File resource : resources)
        {
            String fileName = resource.getName();
            output.verbosePrint("found " + fileName);
            if (resource.isDirectory())
            {
                // in this case name is just a simple relative directory name
                // example:  MyBeanDir\
                output.verbosePrint("Found directory resource [" + fileName + "] ...");
                DataResource dr = new DataResource();
                dr.data = new byte[0];
                dr.fileName = resource.getPath() + File.separator;   // important to tag this as a directory
                rl.add(dr);
            }
            else if (fileName.endsWith(".jar"))
            {
                output.verbosePrint("Found resource [" + name + "] in JAR file [" + fileName + "]");
                rl.add(loadFile(context, resource.getPath(), resource, true));
            }
            else
            {
                output.verbosePrint("Found resource [" + name + "] in file [" + resource.getPath() + "]");
                DataResource res = loadFile(context, resource.getPath(), resource, false);

                if (name.endsWith(".class"))
                {
                    res.fileName = name;
                }

                rl.add(res);
            }
        }

        return rl;
    }

    /**
     * Load in the contents of a file
     * @param filename name as provided by the user
     * @param file The file access path to the file
     * @param absolutePath the filename is the full path
     * @return A {@link DataResource} object
     */
    static DataResource loadFile(GlobalContext context, String filename, File file, boolean absolutePath)
    {
        Output output = context.getOutputHandler();

        DataResource dr = new DataResource();
        dr.data = new byte[(int)file.length()];
        try
        {
            if (absolutePath)
            {
                // Absolute entries carry the canonical path; others keep the caller's name.
                dr.fileName = file.getCanonicalPath();
            }
            else
            {
                dr.fileName = filename;
            }

            try (DataInputStream dis = new DataInputStream(new FileInputStream(file)))
            {
                // readFully must fill exactly the file.length() bytes sized above, and throws
                // EOFException if the file is shorter by then.
                dis.readFully(dr.data);
            }
        }
        catch(IOException ex)
        {
            output.fail("Failed to load resource file [" + file.getName() + "]", ex);
        }

        // remap windows resource paths to /
        // eg.  C:\data\MyBeanJar.jar  becomes /data/MyBeanJar.jar
        String lp = dr.fileName;
        // Triggered by any backslash, colon or space, on any platform, so C:\data\My Bean.jar
        // becomes /data/My_Bean.jar. Only the text after the first colon is kept, and a colon at
        // index 0 is not removed.
        if (lp.contains("\\") || lp.contains(":") || lp.contains(" "))
        {
            lp = lp.replace('\\', '/');
            // convert spaces to underscores
            lp = lp.replace(' ', '_');

            // handle drive specifiers
            Integer idx = lp.indexOf(":");
            if (idx > 0)
            {
                lp = lp.substring(idx + 1);
            }

            output.verbosePrint("Mapping windows resource path [" + dr.fileName + "] to [" + lp + "]");
            dr.fileName = lp;
        }

        output.verbosePrint("Read resource file [" + dr.fileName + "] ok");

        return dr;
    }

    /**
     * Strip off any leading path.
     */
    static void stripPath(DataResource dataResource)
    {
        assert dataResource.fileName != null;
        assert !dataResource.fileName.isEmpty() : dataResource.fileName;
        // Keeps only the last name element. com/x/A.class becomes A.class, and a directory entry
        // like dir/MyBeanDir/ becomes MyBeanDir without its trailing separator.
        dataResource.fileName = new File(dataResource.fileName).getName();
    }

    static char[] readPassword()
    {
        char[] password = null;
        Console console = getConsole();
        if (console != null)
        {
            password = console.readPassword();
        }

        return password;
    }

    private static Console getConsole()
    {
        Console console;
        if (m_whiteBoxExit)
        {
            // In white box mode no console is read. The stored password is returned, or null if
            // none was set.
            console = new WhiteBoxConsole(m_whiteBoxPassword);
        }
        else
        {
            console = new Console();
        }

        return console;
    }

    /**
     * Private class used for reading in interactive commands.
     */
    private static class Console
    {
        /**
         * @return return an optional password/secret from an interactive shell,
         *         possibly be null for non-interactive case.
         */
        char[] readPassword()
        {
            java.io.Console console = System.console();
            // System.console is null when no terminal is attached, and this returns null in that
            // case.
            return console == null ? null : console.readPassword(_PASSWORD_PROMPT);
        }
    }

    /**
     * A console allowing us to simulate an interactive shell for invoking commands.
     */
    static class WhiteBoxConsole extends Console
    {
        WhiteBoxConsole(String password)
        {
            m_password = password;
        }

        @Override
        char[] readPassword()
        {
            return m_password == null ? null : m_password.toCharArray();
        }

        private final String m_password;
    }

    /**
     * Build the search path for finding resources - could be classes,
     * jars or other resources.
     */
    static void buildSearchPath(Output output, String searchPath)
    {
        m_searchPath = new SearchPath(output, searchPath);
    }

    static void buildSearchPath(String searchPath)
    {
        buildSearchPath(m_output, searchPath);
    }

    /**
     * @return string denoting the user specified search path
     */
    static String getSearchPath()
    {
        return m_searchPath == null ? "" : m_searchPath.toString();
    }

    /**
     * @return string denoting the user specified search path
     * including all levels of search nesting
     */
    static String getNestedSearchPath()
    {
        return m_searchPath == null ? "" : m_searchPath.nestedPathToString();
    }

    /*
     * Get the value enclosed in a name tag, ie <name>VALUE</name>.
     */
    static String parseValueString(String value, String name)
    {
        String beginstr = '<' + name + '>';
        String endstr = "</" + name + '>';
        String result = null;

        int begin;
        if ((begin = value.indexOf(beginstr, 0)) != -1)
        {
            // The closing tag is searched from the opening tag, so "<code>42</code>" gives "42".
            // Null is returned if either tag is missing.
            int end = value.indexOf(endstr, begin);
            if (end != -1)
            {
                assert end > begin;
                begin += beginstr.length();
                result = value.substring(begin, end);
            }
        }

        return result;
    }

    /*
     * Translates a Jar class path to a file
     */
    static File convertJarClassPathElementToFile(Output output, String jarDirectory, String element)
    {
        File file;

        // Backslashes become forward slashes before both the URL check and the "/" test below.
        String adjustedElement = element.replace("\\", "/"); // Unix file separators, this is needed by SearchPath

        // The element may be a file URL or a local file reference;
        // both are supported.
        if (adjustedElement.startsWith(_FILE_PROTOCOL))
        {
            try
            {
                URL url = new URL(adjustedElement);
                // A file URL is decoded, so file:/opt/a%20b.jar becomes /opt/a b.jar.
                file = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
            }
            catch (UnsupportedEncodingException | MalformedURLException e)
            {
                output.debugPrint("Invalid URL: " + element + ": " + e);
                return null;
            }
        }
        else
        {
            file = new File(adjustedElement);
        }

        // A relative element is first checked against the working directory and only then resolved
        // against the jar directory. The returned file may still not exist.
        if (!file.exists())
        {
            if (!adjustedElement.startsWith("/"))
            {
                // This must be a relative path, resolve it against the jar directory
                adjustedElement = jarDirectory + '/' + adjustedElement;
                file = new File(adjustedElement);
            }
        }

        return file;
    }

    // The one output behind the static methods
    private static final Output m_output = new Output();

    // The search path
    private static SearchPath m_searchPath = null;

    // White box (unit tests) related fields
    private static boolean m_whiteBoxExit;
    private static String m_whiteBoxPassword;
    /**
     * Defaults to the platform separator; tests may override it.
     */
    private static String m_pathSeparator = File.pathSeparator;

    // message / code tag definitions
    private static final String _MESSAGE_FIELD = "message";
    private static final String _CODE_FIELD = "code";
    private static final String _ERROR_START_TAG = "<error>";
    private static final String _WARNING_START_TAG = "<warning>";
    private static final String _INFO_START_TAG = "<info>";
    
    
    private static final String _PASSWORD_PROMPT = "Node Administrator Password: ";
    private static final String _FILE_PROTOCOL = "file:";
}
