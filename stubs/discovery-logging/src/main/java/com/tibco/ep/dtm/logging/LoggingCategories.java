// Stand-in for the outside logging library's LoggingCategories (only what the deploy tool calls).
package com.tibco.ep.dtm.logging;

public final class LoggingCategories
{
    private LoggingCategories()
    {
    }

    /**
     * Logger categories; toString gives the logger name.
     */
    public enum DTM
    {
        SystemOut("dtm.SystemOut"),
        SystemErr("dtm.SystemErr");

        DTM(String loggerName)
        {
            m_loggerName = loggerName;
        }

        @Override
        public String toString()
        {
            return m_loggerName;
        }

        private final String m_loggerName;
    }
}
