// Stand-in for the outside logging library's DeployLogEvent (only what the deploy tool calls).
package com.tibco.ep.dtm.logging;

/**
 * One log event line as a node writes it: "loggerName: message", the logger name being one word.
 */
public class DeployLogEvent
{
    /**
     * @param text the line text
     * @throws IllegalArgumentException when the text is not a log event
     */
    public DeployLogEvent(String text)
    {
        int colon = text.indexOf(": ");
        if (colon <= 0 || text.substring(0, colon).contains(" "))
        {
            throw new IllegalArgumentException("Not a log event [" + text + "]");
        }
        m_loggerName = text.substring(0, colon);
        m_message = text.substring(colon + 2);
    }

    public String getLoggerName()
    {
        return m_loggerName;
    }

    public String getMessage()
    {
        return m_message;
    }

    private final String m_loggerName;
    private final String m_message;
}
