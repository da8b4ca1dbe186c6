package com.lanbeto.astupgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Collects failures and gates diagnostic output. Failures are always kept, whatever the verbosity
 * settings.
 */
class Report
{
    /**
     * An ArrayList collecting failures found during the processing.
     */
    
    private ArrayList<String> failures;
    
    /** Flag indicating verbose reporting */
    
    private boolean verbose;
    
    /** Flag indicating debugging information is to be collected */
    
    private boolean debug;
    
    /** Flag indicating help requested */
    
    private boolean help;
    
    /** Flag indicating all classes are to be added to the upgrade file */
    
    private boolean showAllClasses;
    
    Report()
    {
        failures = new ArrayList<String>();
        verbose = false;
        debug = false;
        help = false;
        showAllClasses = false;
    }
    
    /*
     * Accessor methods
     */
    
    void setVerbose(final boolean verbose)
    {
        this.verbose = verbose;
    }
    
    void setDebug(final boolean debug)
    {
        this.debug = debug;
    }
    
    void setHelp(final boolean help)
    {
        this.help = help;
    }
    
    boolean help()
    {
        return help;
    }
    
    void setShowAllClasses(final boolean showAll)
    {
        showAllClasses = showAll;
    }
    
    boolean showAllClasses()
    {
        return showAllClasses;
    }

    /*
     * Reporting methods
     */
    
    void failure(final String text)
    {
        // The failure is echoed only in verbose mode, but it is always added to the list.
        verbose("FAILURE: " + text);
        failures.add(text);
    }
    
    void verbose(final String text)
    {
        if (verbose)
        {
            print(text);
        }
    }
    
    void debug(final String text)
    {
        if (debug)
        {
            print(text);
        }
    }
    
    /*
     * Other methods
     */

    ArrayList<String> getFailures()
    {
        // Returns the live list, so callers see failures added later.
        return failures;
    }
    
    /* 
     * Private methods
     */
    
    private void print(final String text)
    {
        // "hh" is a 12-hour clock with no AM/PM marker, and "S" is milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd:hh:mm:ss.S");
        System.out.println(formatter.format(new Date()) + ": " + text);
    }
}
