package com.lanbeto.astupgrade;

import java.util.ArrayList;

/**
 * This program creates the upgrade file that determines which updated classes 
 * are transparent to AST.
 */
public class Main 
{
    /**
     * The exit status is 0 on success or help, and 1 on any failure.
     */
    public static void main(String[] args) 
    {
        Main upgradeTool = new Main();
        System.exit(upgradeTool.doMain(args));
    }

    int doMain(final String[] programOptions) 
    {
        final Report report = new Report();        
        final Options options = new Options(programOptions, report);

        /*
         * Process command line and perform basic validation.
         */
        
        options.parse();
        
        /*
         * Check for errors in the options.
         */
        
        if (checkAndDisplayFailures(report))
        {
            // Option failures stop the run before any directory is scanned.
            return 1;
        }
        
        /*
         * Print help/usage if specifically requested.
         */
        
        if (report.help())
        {
            // Help is checked after failures, so "help" combined with an invalid option still
            // exits with 1.
            Usage.usage();
            return 0;
        }
        
        /*
         * Parse an application resouce file that may contain lists of known
         * managed and non-managed classes.
         */
        
        final KnownClasses knownClasses = 
            new KnownClasses(Constants.KnownClassesResourceName, report);
        
        // A missing resource is not a failure; it just contributes no known classes.
        knownClasses.parse();
        
        /*
         * Create the list of JAR files for both the current and replacement
         * versions of the application. JAR files may be ignored - the Jars
         * object does not fail if this happens. The class will still be in
         * the current version of the JAR but not found in the replacement
         * version(s).
         */
        
        final Jars currentJars = new Jars(options.getCurrentDirectories(),
                                          options.getIgnoredJars(),
                                          report);
        
        // A JarsError from an unreadable JAR is not caught here. It ends the program rather than
        // being listed with the other failures.
        final Jars replacementJars = new Jars(options.getReplacementDirectories(),
                                              options.getIgnoredJars(),
                                              report);
        
        /*
         * Create Classes objects for the current and replacement applications.
         */
        
        final Classes current = new Classes("current", currentJars, report);
        final Classes replacement = new Classes("replacement", replacementJars, report);
        
        /*
         * Find all the classes of interest in the current application.
         */
        
        current.findAllClasses();

        /*
         * Add in the known classes to the list of current classes. But only
         * if they do not exist already. There is always a possibility that
         * they do.
         */
        
        current.addKnownClasses(knownClasses);
        
        /*
         * Find all the classes in the replacement(s).
         */
        
        replacement.findAllClasses();

        /*
         * Add in the known classes to the list of replacement classes for
         * any that don't already exist. 
         */
        
        replacement.addKnownClasses(knownClasses);

        /*
         * Find the classes of interest and class hierarchy in the 
         * replacement(s).
         */
        
        replacement.findClassesOfInterest();
        
        /*
         * Audit the replacement file checking for cases where
         * we are confused.
         */
        
        final Audit audit = new Audit(current, replacement, report);
        // Needs replacement.findClassesOfInterest to have run, and the known classes added to both
        // sides.
        audit.audit();
        
        /*
         * Generate performance information about the tool's processing.
         */
        
        processingTimeReport(current, replacement, audit);
        
        /*
         * Report informational messages/warnings as a result of the processing.
         */

        infoReport(report, replacement);
        
        /*
         * Check for errors in the external environment and all failures.
         */
        
        boolean failures = checkAllFailures(report, current, replacement);

        /*
         * Report the class that have changed.
         */
        
        changedClassesReport(current, replacement);
        
        // The changed-classes report above is printed even when failures occurred. Only the
        // upgrade file is withheld.
        if (failures)
        {
            System.out.println("Failures seen.  Upgrade file not generated.");
            return 1;
        }
        
        /*
         * Generate the upgrade file.
         */
        
        final OutputFile output = new OutputFile(options.getUpgradeFileName(),
                                                 current, replacement, report);
        // Write errors are recorded in the report rather than thrown, hence the second failure
        // check below.
        output.generate();
        
        /*
         * Check for errors that might have happened during file creation.
         */
        
        if (checkAndDisplayFailures(report))
        {
            return 1;
        }

        return 0;
    }
    
    void processingTimeReport(final Classes current,
                              final Classes replacement,
                              final Audit audit)
    {
        // Dividing by 1000 for seconds treats all four times as milliseconds, e.g. a total of 2500
        // prints 2.5 seconds.
        final long totalTime = current.getFindAllClassesTime() 
                         + replacement.getFindAllClassesTime()
                         + replacement.getParseTime() 
                         + audit.getAuditTime();
        
        // Widening the first operand makes the addition run in long arithmetic.
        final long totalClasses = (long)current.getTotalNumberOfClasses() 
                   + replacement.getTotalNumberOfClasses();
        
        System.out.println(totalClasses + " classes processed in " + 
                          ((float)totalTime / 1000)
                          + " seconds.");
    }

    void changedClassesReport(final Classes current,
                              final Classes replacement)
    {
        boolean classChanged = false;
        
        System.out.println();
        System.out.println("Changed classes:");
        System.out.println("================");
        System.out.println();
        
        for (ClassEntry replacementClass : replacement.getChangedClasses())
        {
            classChanged = true;
            
            final ClassEntry.ChangeType type = replacementClass.getChangeType();
            
            // Only these three change types are expected here. The check runs only with assertions
            // enabled.
            assert(type == ClassEntry.ChangeType.TRANSPARENT ||
                   type == ClassEntry.ChangeType.NON_TRANSPARENT ||
                   type == ClassEntry.ChangeType.METHODS_ONLY);
            
            // The current version will always exist.
            
            final ClassEntry currentClass = current.getClassEntry(replacementClass.name);
            
            System.out.println("Name: " + replacementClass.getJavaName());
            System.out.println("Current serialVerisonUID: " +
                               currentClass.getSerialVersion());
            System.out.println("Replacement serialVersionUID: " +
                               replacementClass.getSerialVersion());
            // TRANSPARENT changes are labelled "System"; METHODS_ONLY and NON_TRANSPARENT are both
            // labelled "Application".
            System.out.println("Mismatch handling: " +
                               ((type == ClassEntry.ChangeType.TRANSPARENT) ? 
                                "System" : "Application"));
            System.out.println("Transparent changes:");

            final ArrayList<String> transparent = replacementClass.getTransparentChanges();
            
            for (String change : transparent)
            {
                System.out.println("    " + change);
            }
            
            if (transparent.isEmpty())
            {
                System.out.println("    None.");
            }
            
            System.out.println("Non-transparent changes: ");

            final ArrayList<String> nonTransparent = replacementClass.getNonTransparentChanges();
            
            for (String change : nonTransparent)
            {
                System.out.println("    " + change);
            }
            
            if (nonTransparent.isEmpty())
            {
                System.out.println("    None.");
            }

            System.out.println();
        }
        
        if (!classChanged)
        {
            System.out.println("None.");
            System.out.println();
        }
    }
    
    /*
     * Convenience methods
     */
    
    private boolean checkAndDisplayFailures(Report report)
    {
        final String failureList = checkFailures(report);
        
        // An empty string means the report holds no failures.
        if (failureList.equals(""))
        {
            return false;
        }
        
        System.out.println("FAILURES:\n=========\n\n" + failureList);
        Usage.usage();
        return true;
    }
    
    private boolean checkAllFailures(final Report report,
                                     final Classes current,
                                     final Classes replacement)
    {
        String failureList = checkFailures(report);
        
        // Audit failures for both sides are appended after the report's own failures.
        failureList += checkAuditFailures(current);
        
        failureList += checkAuditFailures(replacement);
        
        if (failureList.equals(""))
        {
            return false;
        }
        
        System.out.println("FAILURES:\n=========\n\n" + failureList);
        return true;
    }
    
    private String checkAuditFailures(final Classes classes)
    {
        String failureList = "";
        
        for (ClassEntry failureClass : classes.getAuditFailureClasses().values())
        {
            final ArrayList<String> auditFailureList = failureClass.getFailureList();

            // A null list means the class has no audit failures. A non-null list is expected to be
            // non-empty.
            if (auditFailureList == null)
            {
                continue;
            }
            
            assert(!auditFailureList.isEmpty());
            
            failureList += "FAILURE: AUDIT: ";
            failureList += failureClass.getJavaName();
            failureList += "\n";

            for (String failure : auditFailureList)
            {
                failureList += "    ";
                failureList += failure;
                failureList += "\n";
            }
            
            failureList += "\n";
        }
  
        return failureList;
    }
    
    private String checkFailures(Report report)
    {
        String failures = "";
        
        for (String failure : report.getFailures())
        {
            failures += failure;
            failures += "\n";
        }
        
        return failures;
    }
    
    private void infoReport(Report report, Classes replacement)
    {
        boolean foundInfo = false;
        
        // Informational messages
        
        for (ClassEntry replacementClass : replacement.getManagedClasses())
        {
            final ArrayList<String> infoList = replacementClass.getInfoList();
            
            // A null list means there is nothing to report. The section heading is printed only
            // once, before the first class that has entries.
            if (infoList == null)
            {
                continue;
            }
            
            if (!foundInfo)
            {
                System.out.println();
                System.out.println("Possible problems:");
                System.out.println("==================");
                System.out.println();
                foundInfo = true;
            }
            
            System.out.println(replacementClass.getJavaName());
            
            for (String info : infoList)
            {
                System.out.println("    " + info);
            }
            
            if (foundInfo)
            {
                System.out.println();
            }
        }
    }
}
