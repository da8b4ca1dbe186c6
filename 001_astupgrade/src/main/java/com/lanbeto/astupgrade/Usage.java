/*
 * Prints the fixed usage text to standard output. The platform's path separator is built into the
 * option descriptions. Main calls usage both for an explicit help request and after listing
 * failures.
 */
package com.lanbeto.astupgrade;

import java.io.File;

public class Usage
{
    static void usage()
    {
        // Uses the same separator Options splits on, so the described list format matches what
        // parsing accepts.
        final String pathSeparator = File.pathSeparator;
        
        final String usage = "Usage: java -jar upgrade.jar help\n"
            + "\n"
            + "or\n"
            + "\n"
            + "java -jar upgrade.jar\n"
            + "        current=<jar directory paths>\n"
            + "        replacement=<jar directory paths>\n"
            + "        [ upgradefile=<value> ]\n"
            + "        [ debug=<enable|verbose|none>\n"
            + "\n"
            + "    current     - A \"" + pathSeparator + "\" separated list of directories where\n"
            + "                  the current application JAR files can be found\n"
            + "                  If JVM-specific deployment directories are being\n"
            + "                  used, they must be explicitly added.\n"
            + "\n"
            + "    replacement - A \"" + pathSeparator + "\" separated list of directories where\n"
            + "                  the replacement application JAR files can be found.\n"
            + "                  If JVM-specific deployment directories are being\n"
            + "                  used, they must be explicitly added.\n"
            + "\n"
            + "    upgradefile - Optional upgrade file name. Default value is upgrade.<date>\n"
            + "                  If file already exists, a numeric value will be appended\n"
            + "                  to make the file name unique.\n"
            + "\n"
            + "    debug       - The level of diagnostic output. One of the following values:\n"
            + "                     enable:  High-level description of processing.\n"
            + "                     verbose: Detailed description of processing.\n"
            + "                     none:    No diagnostic output required (default).";

        // The whole text goes out in one println call, so it is printed as a single block after
        // any failure list.
        System.out.println(usage);
    }
}
