/*
 * Collects the .jar files found in a list of directories. Within each directory the files are
 * sorted by name and any files whose names are on the ignore list are dropped. Each constructor
 * finds the files and then checks they are readable, so a built Jars either holds only readable
 * files or has thrown JarsError. Callers then walk indexes 0 to size()-1 and open each JAR through
 * getJarFile.
 */
package com.lanbeto.astupgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.jar.JarFile;

class Jars
{
    // Additional JAR files that need to be ignored
    private String[] ignoredJars = null;

    // Array of directories supplied to the constructor.
    
    private final String[] jarDirectories;

    // ArrayList of JAR files found in the jarDirectories
    
    private ArrayList<File> jarFiles;
    
    // Common reporting object injected into the constructor.
    
    private final Report report;

    private Jars()
    {
        jarDirectories = null;
        report = null;
        jarFiles = new ArrayList<File>();
    }
    
    Jars(final String[] jarDirectories,
         final Report report)
    {
        this.jarDirectories = jarDirectories;
        this.report = report;
        jarFiles = new ArrayList<File>();
        // validateJars checks the list that findAllJars has just built, so the two calls must stay
        // in this order.
        findAllJars();
        validateJars();
    }
    
    Jars(final String[] jarDirectories,
         final String[] ignoredJars,
         final Report report)
    {
        this.jarDirectories = jarDirectories;
        this.ignoredJars = ignoredJars;
        this.report = report;
        jarFiles = new ArrayList<File>();
        findAllJars();
        validateJars();
    }
    
    int size()
    {
        return jarFiles.size();
    }

    String getJarName(final int jarIndex)
    {
        return jarFiles.get(jarIndex).getPath();
    }
    
    /**
     * Opens a new JarFile on each call and keeps no reference to it, so the caller is responsible
     * for closing it. An IOException or OutOfMemoryError while opening is rethrown as JarsError.
     */
    JarFile getJarFile(final int jarIndex)
    {
        final File jarFile = jarFiles.get(jarIndex);
        
        try
        {
            return new JarFile(jarFile);
        } 
        catch(final IOException e)
        {
            throw new JarsError(e.getMessage());
        }
        catch(final OutOfMemoryError e)
        {
            throw new JarsError("could not open file " + jarFile.getPath());
        }
    }
    
    private void findAllJars()
    {
        for(String jarDirectory : jarDirectories)
        {
            report.debug("Looking for JAR files in " + jarDirectory);
            findJars(jarDirectory);
        }
    }
    
    private void findJars(final String jarDirectoryPath)
    {
        final File jarDirectory = new File(jarDirectoryPath);
        final File[] fileList = jarDirectory.listFiles(
            new FileFilter()
            {
                public boolean accept(File file)
                {
                    // The suffix test is case-sensitive, so a file ending in .JAR is not picked
                    // up. A directory whose name ends in .jar is skipped.
                    if (file.getName().endsWith(".jar") && !file.isDirectory())
                    {
                        // The ignore check runs only on names that passed the suffix test, so only
                        // ignored JARs produce the verbose message.
                        if (ignoreJar(file.getName()))
                        {
                            report.verbose("Ignoring " + file.getPath());
                            return false;
                        }
                        
                        report.debug("found " + file.getName());
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
        
        // Sort the files so they are processed in predictable order.
        Arrays.sort(fileList, 
            new Comparator<File>()
            {

                // Compares bare names with String.compareTo, which orders by character code. For
                // example, B.jar sorts before a.jar.
                public int compare(File o1, File o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }  
            });
        
        Collections.addAll(jarFiles, fileList);
    }
    
    private void validateJars()
    {
        // Check that each JAR is readable.
        for(File jarfile : jarFiles)
        {
            if (!jarfile.canRead())
            {
                throw new JarsError("Cannot read JAR file \""
                                     + jarfile.getPath() + "\"");
            }
        }
    }
    
    /**
     * Uses exact, case-sensitive equality on the file name. An entry lib.jar therefore drops
     * lib.jar from every searched directory.
     */
    private boolean ignoreJar(String jarName)
    {
        if (ignoredJars != null)
        {
            for (String jar : ignoredJars)
            {
                if (jarName.equals(jar))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Extends Error rather than Exception, so it propagates out of the constructors and getJarFile
     * without being declared.
     */
    static class JarsError extends Error
    {
        static final long serialVersionUID = 1;
        
        private JarsError()
        {
            // Hidden
        }
        
        JarsError(String message)
        {
            super(message);
        }
    }

}
