package com.lanbeto.platform.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Class to hold the components of a search path (e.g. Java CLASSPATH, camel PATH,
 * etc...
 *
 */
class SearchPath {
    private final Output m_output;
    /**
     * Elements are kept in insertion order, which is the search order; the first match wins.
     */
    private final Queue<Element> m_elements = new LinkedList<Element>();
    /**
     * Canonical paths of top-level entries only; jars nested through Class-Path are tracked per
     * top-level jar by absolute path.
     */
    private final HashSet<String> m_canonicalPaths = new HashSet<String>();

    /**
     * Create a search path from a string containing a search path
     *
     * @param searchPath the search path
     */
    SearchPath(Output output, String searchPath) {
        m_output = output;
        // tokenizes the class path by the path separator
        for (String path : searchPath.split(Utils.getPathSeparator())) {
            addElement(path);
        }
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        // Every element is followed by a separator, so the result ends with one, e.g. "a.jar:dir:"
        // with ":" as separator.
        for (Element element : m_elements) {
            strBuilder.append(element.getPath());
            strBuilder.append(Utils.getPathSeparator());
        }
        return strBuilder.toString();
    }

    /**
     * Return a list of the nested contents of a search path, but not the jar or
     * directories that might be in the search path. This is all the jar and
     * directories that were NOT in Java CLASSPATH, but were referenced as contents
     * of a META-INF/MANIFEST, Class-Path:<list> entry.
     */
    String nestedPathToString() {
        StringBuilder strBuilder = new StringBuilder();
        // Directories contribute an empty string, so the result can hold runs of separators.
        for (Element element : m_elements) {
            strBuilder.append(element.getNestedPath());
            strBuilder.append(Utils.getPathSeparator());
        }
        return strBuilder.toString();
    }
    /**
     * Return the first instance found in the search path.
     *
     * @param resourceName the name of the resource
     * @return the file found or null if the resource is not found
     */
    File getResource(String resourceName) {
        for (Element element : m_elements) {
            File retVal = element.getResource(resourceName);
            if (retVal != null) {
                return retVal;
            }
        }

        return null;
    }

    /**
     * look in search path for files matching resourceName
     *
     * @param resourceName the name of a resource
     * @return a list of of resources in the search path
     */
    ArrayList<File> getResources(String resourceName) {
        ArrayList<File> files = new ArrayList<File>();
        for (Element element : m_elements) {
            // At most one file per element: the jar itself, a nested match, or a file under a
            // directory.
            File retVal = element.getResource(resourceName);
            if (retVal != null) {
                files.add(retVal);
            }
        }
        return files;
    }

    /**
     * Add an element to the search path.
     *
     * Resolve a path to a directory or jar. It could be a full or relative path.
     *
     * @param resourcePath the full or relative path
     */
    private void addElement(String resourcePath) {
        File tester = new File(resourcePath);
        // Checked before the type test, so a repeat is dropped even if the first instance failed
        // to open as a jar.
        if (duplicateElement(tester)) {
            return;
        }

        // Anything that is not a directory, including a missing path, is tried as a jar; a failure
        // to open it drops the entry with only a debug message.
        if (tester.isDirectory()) {
            m_elements.add(new Directory(m_output, resourcePath));
        } else {
            // Treat anything else as a jar file
            try {
                Element newElement = new JarElement(m_output, resourcePath);
                m_elements.add(newElement);
            } catch (IOException ioe) {
                m_output.debugPrint("Failed to open JAR file [" + resourcePath + "] : " + ioe.getMessage());
            }
        }
    }

    /**
     * Return true if the supplied file resolved to a path that has been seen before,
     * or if its path cannot be resolved.
     *
     * @param element the file to exam for uniqueness.
     * @return true if the supplied file should be skipped.
     */
    private boolean duplicateElement(File element) {
        String canonicalPath;
        try {
            canonicalPath = element.getCanonicalPath();
        } catch (IOException ex) {
            m_output.debugPrint("getCanonicalPath() failed for [" + element + "] : " + ex.getMessage());
            // A path that cannot be resolved counts as a duplicate and is skipped.
            return true;
        }

        assert canonicalPath != null;
        // getCanonicalPath resolves "." and "..", so "lib/../a.jar" and "a.jar" are the same
        // entry.
        if (!m_canonicalPaths.add(canonicalPath)) {
            // Already seen
            m_output.debugPrint("Skipping duplicate entry in class path [" + element.getName() + "]");
            return true;
        }
        return false;
    }

    /**
     * An abstract class representing an Java class path element
     *
     */
    private abstract static class Element {
        protected final Output m_output;

        Element(Output output) {
            m_output = output;
        }

        final File getResource(String resourceName) {
            return findResource(resourceName);
        }

        /**
         * Return the file (as a java.io.File) of a resource in the class
         * path element.
         *
         * @param resourceName the name of the resource
         * @return return the file of the resource contained in the
         *         class path element
         */
        protected abstract File findResource(String resourceName);

        /**
         * The path of the element (directory or jar)
         *
         * @return the path passed into the constructor which may
         *         be relative or absolute
         */
        protected abstract String getPath();

        /**
         * For JAR's that have a META-INF/MANIFEST with a "Class-Path: <list>
         * entry, the entries, and all nested entries are converted into a
         * separated list that can be appended together into an available CLASSPATH
         * search string
         *
         * @return a path separator separated list of all nested embedded jars
         */
        protected abstract String getNestedPath();
    }

    /**
     * A Class Path Element which represents a Jar file
     *
     */
    private static class JarElement extends Element {
        private final String m_jarPath;
        private final Queue<Element> m_searchPath;
        private Set<String> m_entries;

        JarElement(Output output, String jarPath) throws IOException {
           // Each top-level jar starts a fresh set, so a jar nested under two top-level jars is
           // scanned twice.
           this(output, jarPath, new HashSet<String>());
        }

        /**
         * Constructor
         *
         * @param jarPath path to the jar file
         */
        JarElement(Output output, String jarPath, Set<String> fileList) throws IOException {
            super(output);

            m_jarPath = jarPath;
            m_searchPath = new LinkedList<Element>();
            // Recorded before the manifest is read, so a Class-Path entry naming this same path is
            // not followed again.
            fileList.add(jarPath);

            // Read the manifest looking for a Class-Path entry which specifies additional jars
            // or portions of a classpath which are to be found relative to the jarPath
            readClassPath(jarPath, fileList);

            // Scans the jar for content
            scanJar();
        }

        @Override
        protected File findResource(String resourceName) {
            // check my classpath
            if (m_entries.contains(resourceName)) {
                return new File(m_jarPath);
            }

            // If not in main jar, check elements in a Class-Path entry (if one exists)
            // in the manifest
            for (Element e : m_searchPath) {
                File retVal = e.getResource(resourceName);
                if (retVal != null) {
                    return retVal;
                }
            }

            return null;
        }

        @Override
        protected String getPath() {
            return m_jarPath;
        }

        @Override
        protected String getNestedPath() {
            StringBuilder strBuilder = new StringBuilder();

            // Each nested jar contributes its own path followed by its nested path, recursively.
            for (Element element : m_searchPath) {
                strBuilder.append(element.getPath());
                strBuilder.append(Utils.getPathSeparator());
                strBuilder.append(element.getNestedPath());
                strBuilder.append(Utils.getPathSeparator());
            }

            return strBuilder.toString();
        }

        @Override
        public String toString () {
            return "jar:" + m_jarPath;
        }

        /**
         * Read the META-INF/MANIFEST.MF and parse the Class-Path attribute into
         * a search path.  If a jar file is found, recursively append it.
         *
         * @param jarPath jar file to inspect
         * @param fileList set of jar file names, these should be absolute names
         * @throws IOException
         */
        private void readClassPath(String jarPath, Set<String> fileList) throws IOException {
            Manifest m;
            // The jar is closed as soon as the manifest is read.
            try (JarFile jar = new JarFile(jarPath)) {
                m = jar.getManifest();
            }

            // If the jar does not have a manifest, just return
            if (m == null) {
                // Failure to get a manifest is not necessarily an error
                return;
            }

            // Manifest attribute names compare case-insensitively, so this matches the standard
            // "Class-Path".
            String entry = m.getMainAttributes().getValue("Class-path");
            if (entry == null || entry.isEmpty()) {
                // Failure to get a Class-Path from the manifest is not necessarily an error
                return;
            }

            String baseDir = dirname(jarPath);
            // Split on single spaces; two spaces in a row yield an empty component, which is
            // converted like any other.
            String[] classPath = entry.split(" ");
            for (String classPathComponent : classPath) {
                // Convert classPathComponent into a file.  It can be specifed in 4 ways
                // relative, absolute, file://relative or file:/absolute
                File file = Utils.convertJarClassPathElementToFile(m_output, baseDir, classPathComponent);
                if (file == null) {
                    // If the path cannot be found on the local machine
                    m_output.debugPrint("Invalid Class-Path element [" + classPathComponent + "] in jar file " + jarPath);
                } else {
                    // duplicate entries are silently skipped
                    if (fileList.add(file.getAbsolutePath())) {
                        try {
                            JarElement embed = new JarElement(m_output, file.getAbsolutePath(), fileList);
                            m_searchPath.add(embed);
                        } catch (IOException ioe) {
                            // A nested jar that fails to open is skipped, but its path stays in
                            // the set, so it is not retried.
                            m_output.debugPrint("Invalid Class-Path element [" + file.getAbsolutePath() +
                                    "] in jar file " + jarPath + "; IOException [" + ioe.getMessage() + "].");
                        }
                    }
                }
            }
        }

        /**
         * Do a pathname dirname
         *
         * @param filename pathname
         * @return the directory name for filename
         */
        private String dirname(String filename) {
            // Checked only with assertions enabled.
            assert(new File(filename).exists());

            String retval = new File(filename).getParent();
            if (retval != null) {
                return retval;
            } else {
                // A bare name such as "lib.jar" has no parent, so its Class-Path entries resolve
                // against ".".
                return ".";
            }
        }

        /** Scan a jar file and record the name of each entry
         *
         * @throws IOException
         */
        private void scanJar() throws IOException {
            try (JarFile jarFile = new JarFile(m_jarPath)) {
                Enumeration<JarEntry> contents = jarFile.entries();
                m_output.verbosePrint("Scanning JAR file [" + m_jarPath + "]");
                // m_entries is created only here and stays null until scanJar runs.
                m_entries = new HashSet<String>();
                while (contents.hasMoreElements()) {
                    String entryName = contents.nextElement().getName();
                    // Jar entries returned from getName() ending in a directory entry have
                    // a trailing / (e.g. conf/) so store off the name without the trailing
                    // / for lookups since getResource() and ClassLoader.getResource()
                    // requests don't use a trailing / (e.g. conf)
                    m_entries.add(entryName);
                    if (entryName.endsWith("/")) {
                        m_entries.add(entryName.substring(0, entryName.length() - 1));
                    }
                }
            }
        }
    }

    /**
     * Class Path Element which represents a file system directory
     *
     */
    private class Directory extends Element {
        private final String m_path;

        /**
         *
         * The constructor - just keep the name of the directory
         *
         * @param path path to the directory
         */
        Directory(Output output, String path) {
            super(output);
            m_path = path;
        }

        @Override
        protected File findResource(String resourceName) {
            // exists() is true for subdirectories too, so a directory name is found as a resource.
            File file = new File(m_path, resourceName);

            if (file.exists()) {
                return file;
            }

            return null;
        }

        @Override
        protected String getPath() {
            return m_path;
        }

        @Override
        protected String getNestedPath() {
            // A directory never contributes nested entries.
            return "";
        }

        @Override
        public String toString () {
            return "dir:" + m_path;
        }
    }
}
