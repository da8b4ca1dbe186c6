/*
 * Turns name=value command-line arguments into option fields and then derives the values the rest
 * of the tool uses. Those values are the directory arrays, a unique upgrade file name and the
 * ignored JAR names. Problems are recorded as failures in the shared Report instead of being
 * thrown, and parse stops after the command-line stage if help was asked for or any failure
 * exists. Callers construct the object, call parse, and check the Report before using the
 * accessors. The directory and JAR arrays stay null if parse stopped early.
 */
package com.lanbeto.astupgrade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

class Options
{
    /**
     * Default AST upgrade output file name.
     */
    
    private static final String DefaultUpgradeFile = "upgrade.";
    
    /** 
     * Date format used when naming the upgrade file name (upgrade.<date>)
     */
    
    private static final String DateFormatString = "yyMMdd";
    
    /** 
     * The command line options to parse. 
     */
    
    private final String[] programOptions;
    
    /*
     * Option fields. String[] fields that have been converted
     * from String values.
     */
    
    private String current;
    private String replacement;
    private String upgradeFile;
    private String  ignored;
    /**
     * Filled by splitting the raw strings above on File.pathSeparator during parse. ignoredJars
     * also stays null when no ignorejars option was given or its value contained only separators.
     */
    private String[] currentDirectories;
    private String[] replacementDirectories;
    private String[] ignoredJars;
    
    /**
     * A reference to the common report object.
     */
    
    private Report report;
    
    Options(final String[] programOptions, final Report commonReportObject)
    {
        this.programOptions = programOptions;
        this.report = commonReportObject;
    }
    
    // Accessors
    
    String[] getCurrentDirectories()
    {
        return currentDirectories;
    }
    
    String[] getReplacementDirectories()
    {
        return replacementDirectories;
    }
    
    String[] getIgnoredJars()
    {
        return ignoredJars;
    }
    
    /**
     * Called from parseCommandLine only when no upgradefile option was given. checkUpgradeFile may
     * later append a numeric suffix to the name.
     */
    static String getDefaultUpgradeFileName()
    {
        Date date = new Date(); 
        SimpleDateFormat df = new SimpleDateFormat(DateFormatString);
        return DefaultUpgradeFile + df.format(date);
    }
    
    String getUpgradeFileName()
    {
        return upgradeFile;
    }

    void parse()
    {
        /*
         * Parse command line options.
         */
        
        parseCommandLine();
        
        // Returning here keeps parseDirectories from being given a null string, for example when
        // current was missing, because its split call needs a non-null argument.
        if (report.help() || !report.getFailures().isEmpty())
        {
            return;
        }
        
        /*
         * Parse and syntax check directories.
         */ 

        currentDirectories = parseDirectories(current);
        // Runs even when some entries failed validateDirectory, so one bad value can produce both
        // kinds of failure.
        checkForDups("current", currentDirectories);
        
        replacementDirectories = parseDirectories(replacement);
        checkForDups("replacement", replacementDirectories);
       
        /*
         * Make the upgradeFile name unique and make sure it can be created.
         */
        
        checkUpgradeFile();

        /*
         * Parse and check ignored JAR names.
         */
        
        if (ignored != null)
        {
            // ignored is never empty here, because an argument ending in '=' fails in
            // parseCommandLine. A value made only of separators, such as ':', splits to an empty
            // array, so parseJarNames returns null and checkForDups returns without reporting.
            ignoredJars = parseJarNames(ignored);

            checkForDups("ignorejars", ignoredJars);
        }
    }
    
    /*
     * Private methods.
     */
    
    private void parseCommandLine()
    {
        /*
         * Process command line and perform basic validation.
         */
        
        for (String arg : programOptions)
        {
            // Catches an option with no value, such as current=, before the prefix tests below
            // could match it.
            if (arg.endsWith("="))
            {
                report.failure("Invalid argument " + arg);
            }
            else if (arg.startsWith("current="))
            {
                // parseArg returns null for a malformed value, so an argument like current=a=b
                // records a failure and later also leaves current reported as missing. If an
                // option is repeated, the last occurrence wins.
                current = parseArg(arg);
            }
            else if (arg.startsWith("replacement="))
            {
                replacement = parseArg(arg);
            }
            else if (arg.startsWith("upgradefile="))
            {
                upgradeFile = parseArg(arg);
            }
            else if (arg.startsWith("ignorejars="))
            {
                ignored = parseArg(arg);
            }
            else if (arg.startsWith("debug="))
            {
                // enable turns on both debug and verbose output, verbose turns on only verbose
                // output, and none changes nothing.
                String value = parseArg(arg);
                
                if (value == null)
                {
                    // Failure already recorded by parseArg
                }
                else if (value.equals("verbose"))
                {
                    report.setVerbose(true);
                }
                else if (value.equals("enable"))
                {
                    report.setDebug(true);
                    report.setVerbose(true);
                }
                else if (value.equals("none"))
                {
                    // NOP
                }
                else
                {
                    report.failure("Invalid debug option value \""
                                   + value + "\"");
                }
            }
            else if (arg.startsWith("showallclasses="))
            {
                // Any other value leaves showAllClasses off. A malformed value makes parseArg
                // return null, which also records a failure there.
                if ("enable".equals(parseArg(arg)))
                {
                    report.setShowAllClasses(true);
                }
            }
            else if (arg.equals("help"))
            {
                // Only the bare word help matches. Both help= and help=x fall through to an
                // earlier branch or to the invalid-option failure.
                report.setHelp(true);
            }
            else
            {
                report.failure("Invalid option \"" + arg + "\"");
            }
        }
        
        // With help requested, the required-option checks are skipped, so help alone is accepted.
        // Unknown options given alongside help have already been recorded as failures.
        if (report.help())
        {
            return;
        }
        
        /*
         * Check validity of the arguments.
         */
        
        // Required options
        
        if (current == null)
        {
            report.failure("Missing required option \"current\".");
        }
        
        if (replacement == null)
        {
            report.failure("Missing required option \"replacement\".");
        }
        
        // Defaulting output file if not specified
        
        if (upgradeFile == null)
        {
            // Uniqueness is not checked here; checkUpgradeFile applies it later, during parse.
            upgradeFile = getDefaultUpgradeFileName();
        }
    }
    
    private String parseArg(String argument)
    {
        // Splits on every '=', so exactly one is allowed. upgradefile=out gives [upgradefile,
        // out], while upgradefile=a=b gives three parts and fails, so a value cannot itself
        // contain '='.
        String[] values = argument.split("=");

        if (values.length != 2)
        {
            report.failure("Invalid option: "+ argument);
            return null;
        }
        
        return values[1];
    }

    private String[] parseDirectories(String argument)
    {
        // pathSeparator is ':' on Unix and ';' on Windows, so a:b gives [a, b] on Unix.
        // String.split drops trailing empty entries, so a: gives [a]. A leading separator, as in
        // :a, gives an empty first entry that validateDirectory reports as not a directory.
        String[] directories = argument.split(File.pathSeparator);
        
        // Only reached when the value consists solely of separators, such as ':' or '::'.
        if (directories.length == 0)
        {
            report.failure("No directories given in \"" + argument + "\".");
            return null;
        }
        
        for (String directory : directories)
        {
            validateDirectory(directory);
        }
        
        return directories;
    }

    private String[] parseJarNames(String argument)
    {
        String[] jarNames = argument.split(File.pathSeparator);

        if (jarNames.length == 0)
        {
            return null;
        }
        
        return jarNames;
    }
    
    /**
     * Reports each duplicated string once. For [a, b, a, a], the first a counts 3, records one
     * failure and is added to foundStrings, so the later copies of a are skipped. b counts 1 and
     * records nothing.
     */
    private void checkForDups(final String programOption,
                              final String[] arrayOfStrings)
    {
        if (arrayOfStrings == null)
        {
            return;
        }
        
        HashSet<String> foundStrings = new HashSet<String>();
        
        for (String stringInArray : arrayOfStrings)
        {
            if (foundStrings.contains(stringInArray))
            {
                // Already found it
                continue;
            }
            
            int count = 0;
            
            for (String next : arrayOfStrings)
            {
                if (stringInArray.equals(next))
                {
                    count++;
                }
            }
            
            if (count > 1)
            {
                report.failure("Directory \"" + stringInArray + "\" " +
                               "appears more than once in the \"" + 
                               programOption + "\" option.");

                // Insert it into list so we don't get a failure for
                // each duplication.
                
                foundStrings.add(stringInArray);
            }
        }
    }

    private void checkUpgradeFile()
    {
        File testFile = new File(upgradeFile);
        
        // Tries the given name, then name-1, name-2 and so on until a name does not exist. If out
        // and out-1 both exist, the result is out-2.
        for (int i = 1; testFile.exists(); testFile = new File(upgradeFile + "-" + i), i++)
        {
            // Looping making sure the file name is unique
        }
        
        upgradeFile = testFile.getPath();
        
        // A bare file name has no parent, so the current directory is the one checked for write
        // permission.
        String dir = testFile.getParent();
        
        if (dir == null)
        {
            dir = ".";
        }
        
        final File testDir = new File(dir);
        
        // Only the directory's write permission is tested; the file itself is not created here.
        if (!testDir.canWrite())
        {
            report.failure("Cannot create " + upgradeFile + 
                            ", no write permission.");
        }
    }
    
    private void validateDirectory(String argument)
    {
        File dir = new File(argument);
        
        // A missing path and a regular file get the same failure. Readability is checked only for
        // real directories.
        if (!dir.isDirectory())
        {
            report.failure("\"" + argument + "\"" + " is not a directory.");
        }
        else if (!dir.canRead())
        {
            report.failure("\"" + argument + "\"" + " is not readable");
        }
    }
}
