/*
 * Keeps an ordered list of class path entries, each a directory or a jar, and resolves resource
 * names against them in insertion order. Entries from the startup path string are tagged System
 * and later additions are tagged Client. getResource searches every entry, while getResources
 * collects matches only from Client entries. A jar entry indexes its entry names when it is built
 * and also loads the jars named in its manifest class path, searching them after itself. Lookups,
 * additions and toString synchronize on the instance.
 */
package com.lanbeto.platform.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class ClassPath
{
    enum PathType
    {
        System,
        Client
    }
    
    private Queue<Element> m_elements;
    
    /**
     * Splits on the platform path separator and adds each piece as a System entry; an unreadable
     * piece is logged and dropped. An empty piece, as from "a::b" on Unix, is not a directory, so
     * it is tried as a jar, fails and is logged.
     */
    ClassPath(String classPath)
    {
        m_elements = new LinkedList<Element>();

        // This constructor is used to initialize the ClassPath
        // from the system classpath.

        String[] classPathElements = classPath.split(File.pathSeparator);
        for (String path : classPathElements)
        {
            _addElement(path, PathType.System);
        }
    }

    /**
     * Returns false when the string exactly matches a top-level entry's path or the jar cannot be
     * opened. Matching is on the literal string, so "lib/a.jar" and "./lib/a.jar" count as
     * different entries, and jars reached only through a manifest are not checked.
     */
    synchronized boolean addElement(String resourcePath)
    {
        // Ignore the request if the resourcePath element is already part of this
        // class path.
        for (Element element : m_elements)
            if (resourcePath.equals(element.getPath()))
                return false;

        return _addElement(resourcePath, PathType.Client);
    }

    /**
     * Anything that is not an existing directory, including a missing path, is treated as a jar.
     * Opening a missing or non-jar file throws IOException, which is logged and reported as false.
     */
    private boolean _addElement(String resourcePath, PathType pathType)
    {
        File tester = new File(resourcePath);
        Element newElement;

        if (tester.isDirectory())
        {
            newElement = new Directory(resourcePath, pathType);
            m_elements.add(newElement);
        }
        else
        {
            try
            {
                newElement = new JarElement(resourcePath, pathType);
                m_elements.add(newElement);
            }
            catch (IOException ioe)
            {
                ClassLoader.traceMsgWarning("Invalid ClassPath element " +
                                            resourcePath + "; IOException [" +
                                            ioe.getMessage() +
                                            "] - this element will not be used.");
                return false;
            }
        }
        return true;
    }
    
    /**
     * The first match in insertion order wins, so an earlier entry shadows the same name in later
     * ones, and the constructor's System entries come before any Client additions.
     */
    synchronized URL getResource(String resourceName)
    {
        for (Element element : m_elements)
        {
            URL retval = element.getResource(resourceName);
            if (retval != null)
                return retval;
        }
        return null;
    }

    /**
     * The result is a snapshot in class path order; an entry whose lookup hits an IO error
     * contributes nothing.
     */
    synchronized Enumeration<URL> getResources(String resourceName)
    {
        // Returns an Enumeration of resources only from Client files.
        Vector<URL> urls = new Vector<>();

        for (Element element : m_elements)
        {
            if (element.m_pathType == PathType.Client)
            {
                URL retval = element.getResource(resourceName);
                if (retval != null)
                {
                    urls.add(retval);
                }
            }
        }
        return urls.elements();
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Element e : m_elements)
        {
            sb.append(e.toString());
            sb.append('\n');
        }
        return sb.toString();
    }
    
    /**
     * Base for one class path entry. getResource turns an IOException from findResource into a
     * logged miss, so one damaged entry does not abort the search of the remaining entries.
     */
    private abstract class Element
    {
        PathType m_pathType;

        Element(PathType pathType)
        {
            m_pathType = pathType;
        }

        final URL getResource(String resourceName)
        {
            try
            {
                return findResource(resourceName);
            }
            catch(IOException ioe)
            {
                // An IO error is logged and treated as resource not found.
                ClassLoader.traceMsgWarning("Encountered an IO exception [" +
                                            ioe.getMessage() +
                                            "] while examining class path " +
                                            "element " + toString() + ".");
                return null;
            }
        }
        
        protected abstract URL findResource(String resourceName) throws IOException;
        protected abstract String getPath();
    }

    private class JarElement extends Element
    {
        private String m_jarPath;
        private Queue<Element> m_searchPath;
        private Set<String> m_entries;

        JarElement(String jarPath, PathType pathType) throws IOException
        {
            this(jarPath, pathType, new HashSet<String>());
        }

        /**
         * fileList is shared across the whole recursive load of one top-level jar. jarPath is
         * recorded before the manifest is read, so a manifest that points back to a jar already
         * loaded, directly or through a cycle, is skipped instead of recursing.
         */
        JarElement(String jarPath, PathType pathType, Set<String> fileList) throws IOException
        {
            super(pathType);
            m_jarPath = jarPath;
            m_searchPath = new LinkedList<Element>();

            // Add this file to the jarlist and read its classpath.
            fileList.add(jarPath);
            readClassPath(jarPath, fileList);
            scanJar();
        }
        
        protected URL findResource(String resourceName) throws IOException
        {
            // The name set avoids opening the jar for names it cannot contain. On a hit the jar is
            // reopened and the entry checked again before building a URL such as
            // jar:file:/lib/a.jar!/com/x/Y.class.
            if (m_entries.contains(resourceName))
            {
                // It looks like the resource might be in this element.
                // Check the jar file to make sure.
                try (JarFile jarFile = new JarFile(m_jarPath))
                {
                    JarEntry jarEntry = jarFile.getJarEntry(resourceName);

                    if (jarEntry != null)
                    {
                        return new URL("jar", "", "file:" + m_jarPath + "!/" + resourceName);
                    }
                }
            }

            // This element doesn't have the resource.  If it has any
            // searchPath elements, try to find the resource from those.
            for (Element e : m_searchPath )
            {
                // Nested manifest jars are searched depth first, in manifest order, and only after
                // this jar misses.
                URL retval = e.getResource(resourceName);
                if (retval != null)
                    return retval;
            }
            return null;
        }
        
        protected String getPath()
        {
            return m_jarPath;
        }

        @Override
        public String toString()
        {
            return "jar:" + m_jarPath;
        }
        
        private void readClassPath(String jarPath, Set<String> fileList) throws IOException
        {
            Manifest manifest;
            try (JarFile jarFile = new JarFile(jarPath))
            {
                manifest = jarFile.getManifest();
            }
            if (manifest == null)
                return;

            // Only the manifest's main attributes are read; a missing or empty value leaves the
            // search path empty.
            String entry = manifest.getMainAttributes().getValue("Class-path");
            if (entry == null || entry.isEmpty())
            {
                return;
            }

            String basedir = dirname(jarPath);
                
            // Names are split on single spaces and resolved against this jar's directory. For
            // example, /lib/a.jar listing "b.jar c.jar" yields /lib/b.jar and /lib/c.jar.
            String[] embeddedJars = entry.split(" ");
            for(String s : embeddedJars)
            {
                String refFile = basedir + File.separatorChar + s;

                // add returns false for a path already loaded anywhere in this recursion, which
                // stops both duplicates and cycles. Nested jars inherit this jar's path type.
                if (fileList.add(refFile))
                {
                    try
                    {
                        JarElement embed = new JarElement(refFile, m_pathType, fileList);
                        if (embed != null)
                            m_searchPath.add(embed);
                    }
                    catch (IOException ioe)
                    {
                        // Skip an unreadable class-path entry and keep loading
                        // the remaining ones.
                        ClassLoader.traceMsgDebug("Invalid ClassPath element [" + refFile +
                                                  "] in jar file " + jarPath +
                                                  "; IOException [" + ioe.getMessage() + "].");
                    }
                }
            }
        }

        private String dirname(String filename) throws IOException
        {
            assert ((new File(filename)).exists());
            // A bare name such as "a.jar" has no parent, so "." is used and its manifest
            // references resolve against the working directory.
            String retval = (new File(filename)).getParent();
            if (retval != null)
                return retval;
            return ".";
        }

        /**
         * m_entries is assigned only here, and findResource relies on the constructor having built
         * it before any lookup.
         */
        private void scanJar() throws IOException
        {
            try (JarFile jarFile = new JarFile(m_jarPath))
            {
                Enumeration<JarEntry> contents = jarFile.entries();
                m_entries = new HashSet<String>();
                while (contents.hasMoreElements())
                {
                    JarEntry jarEntry = contents.nextElement();
                    String entryName = jarEntry.getName();
                    m_entries.add(entryName);
                    // Names ending in the jar separator '/' are also indexed without it, so a
                    // directory entry can be found by its bare name.
                    if (entryName.endsWith("/"))
                        m_entries.add(entryName.substring(0, entryName.length() - 1));
                }
            }
        }
    }

    /**
     * Resolves a name as a relative file under its root without an index, so files added to the
     * directory later are still found.
     */
    private class Directory extends Element
    {
        private String m_path;
        
        Directory(String path, PathType pathType)
        {
            super(pathType);
            m_path = path;
        }
        
        protected URL findResource(String resourceName) throws IOException
        {
            // Root /classes and name com/x/Y.class give /classes/com/x/Y.class. A directory with
            // that name also exists and so counts as found.
            File file = new File(m_path, resourceName);
            return (file.exists()) ? file.toURI().toURL() : null;
        }
        
        protected String getPath()
        {
            return m_path;
        }

        @Override
        public String toString()
        {
            return "dir:" + m_path;
        }        
    }
}
