package com.lanbeto.astupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Maintains list of known AST classes.  This class parses application resource
 * file(s) to build the list.
 */
public class KnownClasses
{
    /** List of known AST managed classes. */
    
    private ArrayList<String> knownManagedClasses;
    
    /** List of known non-AST managed classes. */
    
    private ArrayList<String> knownNonManagedClasses;
    
    /** List of non-AST managed packages. */
    
    private ArrayList<String> knownNonManagedPackages;
    
    /** A reference to the common report object. */
    
    private final Report report;
    
    /**
     * The same set of application resource file(s) are used for all KnownClass
     * instances.
     */
    
    private final String resourceName;

    /**
     * Constructor.  Accepts the common report object.
     * 
     * @param commonReportObject
     */
    
    KnownClasses(final String resourceName,
                 final Report commonReportObject)
    {
        // Initialize instance variables.
        
        knownManagedClasses = new ArrayList<String>();
        knownNonManagedClasses = new ArrayList<String>();
        knownNonManagedPackages = new ArrayList<String>();
        
        report = commonReportObject;
        this.resourceName = resourceName;
    }

    /**
     * Only supports local non-default construction.
     */
    
    @SuppressWarnings("unused")
    private KnownClasses()
    {
        report = null;
        resourceName = null;
    }
    
    /**
     * This method parses application resource files and builds up the list
     * of known AST classes.
     */
    
    void parse()
    {
        final ClassLoader classLoader = getClass().getClassLoader();
        InputStream rsrc = null;
        ArrayList<String> lines = null;
            
        // The lookup uses this class's own loader. A missing resource is not a failure: the lists
        // simply stay empty.
        rsrc = classLoader.getResourceAsStream(resourceName);
        
        if (rsrc == null)
        {
            report.debug("Resource " + resourceName + " not found.");
            return;
        }
            
        report.debug("Reading resource " + resourceName);
                
        try
        {
            lines = readFile(rsrc);
        }
        catch (IOException e)
        {
            // A read error is recorded as a failure and leaves all three lists empty.
            report.failure("Problem reading AST known classes file: " +
                            e.getMessage());
            return;
        }
                
        buildKnownClassesList(lines);
    }
    
    /**
     * Reads a resouce file into an ArrayList.  Strips the line terminators.
     * 
     * @param rsrc the input stream of a resource file
     * 
     * @return an ArrayList of the file contents
     * 
     * @throws IOException
     */
    
    private ArrayList<String> readFile(final InputStream rsrc)
        throws IOException
    {
        // Decodes as UTF-8 whatever the platform default charset is. The finally block closes the
        // stream even when a read fails.
        BufferedReader bufferedReader = new BufferedReader(
                                            new InputStreamReader(rsrc, "UTF-8"));
        ArrayList<String> lines = new ArrayList<String>();
        String line;
            
        try
        {
            while((line = bufferedReader.readLine()) != null)
            {
                lines.add(line);
            }
        }
        finally
        {  
            bufferedReader.close();
        }
        
        return lines;
    }

    /**
     * Scans the list of lines from the resource files and builds the lists
     * of known classes and packages.
     * 
     * @param resourceLines
     */
    
    private void buildKnownClassesList(ArrayList<String> resourceLines)
    {
        boolean foundManagedClassHeader = false;
        boolean foundNonManagedClassHeader = false;
        boolean foundNonManagedPackageHeader = false;
        
        for (String line : resourceLines)
        {
            // If we see a line that starts with an open bracket, it should
            // always be a header line and we should reset the headers. We
            // will know which headers to save based on which headers have
            // been seen.
            
            if (line.startsWith("["))
            {
                // Every line starting with "[" clears all flags. An unrecognized header therefore
                // stops collection until a known header appears.
                foundManagedClassHeader = false;
                foundNonManagedClassHeader = false;
                foundNonManagedPackageHeader = false;
                
                if (line.equals(Constants.ManagedClassesHeader))
                {
                    foundManagedClassHeader = true;
                }
                else if (line.equals(Constants.NonManagedClassesHeader))
                {
                    foundNonManagedClassHeader = true;
                }
                else if (line.equals(Constants.NonManagedPackagesHeader))
                {
                    foundNonManagedPackageHeader = true;
                }
            }
            else if ((foundManagedClassHeader || 
                       foundNonManagedClassHeader || 
                       foundNonManagedPackageHeader) &&
                      (line.startsWith("class=") ||
                       line.startsWith("package")))
            {
                // Value following the '='
                
                String name = line.split("=")[1];
                
                // The target list is chosen only by the current header, not by the "class=" or
                // "package" prefix. A "class=" line under [NonManagedPackages] is stored as a
                // package.
                if (foundManagedClassHeader)
                {
                    knownManagedClasses.add(name);
                }
                else if (foundNonManagedClassHeader)
                {
                    knownNonManagedClasses.add(name);
                }
                else
                {
                    // Package name - munge to ClassFile type format
                    assert(foundNonManagedPackageHeader);
                    // Converts the name to internal form so it can be compared with class names,
                    // e.g. "a.b.c" becomes "a/b/c".
                    knownNonManagedPackages.add(name.replace('.', '/'));
                }
            }
        }
    }
    
    /**
     * These getters return the live lists, not copies. They are empty until parse has run.
     */
    ArrayList<String> getKnownManagedClassesList()
    {
        return knownManagedClasses;
    }
    
    ArrayList<String> getKnownNonManagedClassesList()
    {
        return knownNonManagedClasses;
    }
    
    ArrayList<String> getKnownNonManagedPackagesList()
    {
        return knownNonManagedPackages;
    }
}
