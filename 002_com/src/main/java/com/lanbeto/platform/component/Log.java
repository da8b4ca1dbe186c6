/*
 * Adds the "Component: " prefix to each message and passes it to the matching ConfigLoader trace
 * level. Warnings and fatal messages also go to standard output, so they show even when tracing is
 * not captured.
 */
package com.lanbeto.platform.component;

import com.lanbeto.platform.componentservice.ConfigLoader;

//------------------------------------------------------------------------------
// Log
//------------------------------------------------------------------------------
// Static methods for generating component messages to the log.
//------------------------------------------------------------------------------

class Log {

    static final String prefix = "Component: ";

    static void debug(String msg) {
        ConfigLoader.traceDebug(prefix + msg);
    }

    static void info(String msg) {
        ConfigLoader.traceInfo(prefix + msg);
    }

    static void warning(String msg) {
        System.out.println(prefix + msg);
        ConfigLoader.traceWarning(prefix + msg);
    }

    static void fatal(String msg) {
        // Uses print rather than println, so a fatal message written here ends without a newline.
        System.out.print(prefix + msg);
        ConfigLoader.traceFatal(prefix + msg);
    }
}
