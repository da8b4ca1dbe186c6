// Stand-in for the outside logging library's LoggingHelpers (only what the deploy tool calls).
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;

public final class LoggingHelpers
{
    private LoggingHelpers()
    {
    }

    /**
     * Log a throwable as a warning, with its message as the text.
     */
    public static void warn(Logger logger, Throwable throwable)
    {
        logger.warn(String.valueOf(throwable.getMessage()), throwable);
    }
}
