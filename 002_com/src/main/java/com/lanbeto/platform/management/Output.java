package com.lanbeto.platform.management;

import com.tibco.ep.dtm.logging.DeployLogEvent;
import com.tibco.ep.dtm.logging.LoggingCategories;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generate output messages for deploy.
 *
 */
public class Output {
    /**
     * The message notifier, if any
     */
    private IMessageNotifier m_notifier;

    /**
     * Enum for various debug levels
     */
    enum DebugLevel {
        /**
         * Debug off
         */
        NONE("none"),
        /**
         * Standard debug messages
         */
        ENABLE("enable"),
        /**
         * Trace messages
         */
        VERBOSE("verbose");

        private final String m_level;
        
        DebugLevel (String level) {
            m_level = level;
        }

        /**
         * Returns the lowercase text, not the constant name, so Enum.valueOf cannot parse this
         * result.
         */
        @Override
        public String toString() {
            return m_level;
        }
    }
    /**
     * Debug level
     */
    private DebugLevel m_debug = DebugLevel.NONE;

    /**
     * No message notifier specified
     */
    Output() {
    }

    /**
     * Construct with an message notifier.
     *
     * @param notifier The notifier
     */
    Output(IMessageNotifier notifier) {
        m_notifier = notifier;
    }

    /**
     * Print the specified string to standard output.
     *
     * @param message Message.
     */
    public void print(final String message) {
        // With a notifier set, output goes only to the notifier, never to standard output.
        if (m_notifier != null) {
            m_notifier.message(IMessageNotifier.MessageType.DTM_OUTPUT, message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Send a message that was obtained via JMX or jps or any other mechanism
     * where we know whether the message originated from standard out or standard
     * error. This method does not add a decorator and prints the message exactly
     * as received. It will correctly handle fragments that use the new logger
     * apis as well as fragments that use system.out/.err that aren't converted
     * to logger messages
     *
     * @param type the type of message
     * @param message the message itself
     */
    void applicationPrint(IMessageNotifier.MessageType type, String message) {
        if (m_notifier != null) {
            m_notifier.message(type, message);
        } else {
            // Only console output is sanitized; a notifier receives the message unchanged.
            String sanitized = sanitizeStdoutAndStderr(type, message);
            if (type == IMessageNotifier.MessageType.FRAGMENT_STDERR) {
                System.err.println(sanitized);
            } else {
                System.out.println(sanitized);
            }
        }
    }

    /**
     * Print the specified INFO text.
     *
     * @param msg Message.
     */
    void infoPrint(String msg) {
        print("INFO: " + msg);
    }

    /**
     * Print the specified WARNING text.
     *
     * @param msg Message.
     */
    void warningPrint(String msg) {
        print("WARNING: " + msg);
    }

    /**
     * Print the specified command debug text.
     *
     * @param msg Message.
     */
    void debugPrint(String msg) {
        // Printed at both ENABLE and VERBOSE.
        if (m_debug != DebugLevel.NONE) {
            print("DEBUG(" + ThreadId.getId() + ")(" + getTimeStamp() + "): " + msg);
        }
    }

    /**
     * Print command verbose text.
     *
     * @param message Message.
     */
    void verbosePrint(String message) {
        // Printed only at VERBOSE.
        if (m_debug == DebugLevel.VERBOSE) {
            print("TRACE(" + ThreadId.getId() + ")(" + getTimeStamp() + "): " + message);
        }
    }

    /**
     * Print the specified message.
     *
     * @param message Message.
     */
    public void die(String message) {
        // Unlike fail, this does not throw; termination is left to Utils.exitFail.
        print("FATAL(" + ThreadId.getId() + "): " + message);
        Utils.exitFail();
    }

    /**
     * Print the specified message and throw FatalError().
     *
     * @param message Message.
     */
    public void fail(String message) {
        print("FATAL(" + ThreadId.getId() + "): " + message);
        throw new FatalError(message);
    }

    /**
     * Print the specified message and throw FatalError().
     *
     * @param message Message.
     * @param ex Exception, if any.
     */
    void fail(String message, Exception ex) {
        // ex must be non-null; an exception with no message prints as "null".
        print("FATAL(" + ThreadId.getId() + "): " + message + " : " + ex.getMessage());
        throw new FatalError(message, ex);
    }

    /**
     * Print the specified message and throw FatalError().
     *
     * @param message Message.
     * @param exitCode The exit code to associate with the error.
     */
    void fail(String message, int exitCode) {
        print("FATAL(" + ThreadId.getId() + "): " + message);
        throw new FatalError(message, exitCode);
    }

    /**
     * Called to display a usage error.
     *
     * @param msg Usage error message.
     */
    void dieUsage(String msg) {
        print("Usage error: " + msg);
        print("See java -jar deploy.jar help");
        Utils.exitFail();
    }

    /**
     * Get a formatted time stamp.
     *
     * @return Time stamp.
     */
    private static String getTimeStamp() {
        Date now = new Date();
        // Minutes, seconds and milliseconds only, with no hour; "SSSS" pads milliseconds to four
        // digits, e.g. "07:42:0123". A new formatter is made per call, as SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:SSSS");
        return sdf.format(now);
    }

    /**
     * Set debug print level
     *
     * @param debugLevel the type of debug printing desired
     */
    void setDebugLevel(DebugLevel debugLevel) {
        m_debug = debugLevel;
    }

    boolean isVerboseEnabled() {
        return m_debug == DebugLevel.VERBOSE;
    }

    /**
     * Perform transformation of the message text if necessary. If the message
     * being displayed is normal deploy output or a regular message from the
     * FragmentListener, then no transformation is needed. However, if the message
     * came from a fragment's stdout or stderr, a prefix for the loglevel is
     * needed. Furthermore, if the fragment is using the new logger api, then
     * the logger name contained as part of the message needs to be removed.
     *
     * @param messageType the type of message
     * @param message the message
     * @return the message
     */
    String sanitizeStdoutAndStderr(IMessageNotifier.MessageType messageType, String message) {
        // Checked only with assertions enabled; otherwise a null message fails at split.
        assert (message != null);

        StringBuilder sb = new StringBuilder();

        // split drops trailing empty strings, so "a\n\n" yields just "a", and an empty message
        // yields one empty line.
        String[] lines = message.split("\n");
        // constant used to check for system.out/err messages
        // put them here so we don't compute it for each log record
        final String systemOutCategory = LoggingCategories.DTM.SystemOut.toString();
        final String systemErrCategory = LoggingCategories.DTM.SystemErr.toString();
        for (String l : lines) {
            String toPrint = l;
            // messages contain a tag identifying the logger if the message
            // came from stdout or stderr.
            try {
                // if the message type is a DTM_OUTPUT then the message
                // doesn't contain the log level. Otherwise the message
                // need only be stripped of the logger name.
                String[] messagePieces = getMessageText(messageType, l);
                // For DTM_OUTPUT the whole line is parsed, otherwise only the text after the first
                // "]". An IllegalArgumentException here leaves the line as it was.
                DeployLogEvent event = new DeployLogEvent(messagePieces[1]);
                if (event.getLoggerName().equals(systemOutCategory) ||
                    event.getLoggerName().equals(systemErrCategory)) {
                    // Only lines from the SystemOut and SystemErr loggers are rewritten, as level
                    // plus message with the logger name dropped.
                    toPrint = messagePieces[0] + " " + event.getMessage();
                }
            } catch (IllegalArgumentException ex) {
                // no processing needed on the message
            }
            sb.append(toPrint);
            sb.append('\n');
        }
        // the message received had no terminating new line.
        // the newline character is always appended so here we remove
        // the extra new line
        if (message.length() > 0 && message.charAt(message.length() -1) != '\n') {
            // Drops the newline added after the last line: "a\nb" becomes "a\nb\n" above and
            // "a\nb" here, while "a\n" keeps one newline. An empty message returns "\n".
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Split a message of the form [INFO File Info Catalina...] msgText
     * into a level and the actual message. The level returned will be
     * [INFO and the message returned will be msgText. If messageType matches
     * DTM_OUTPUT then the message is already just the text and this method
     * just returns it.
     * @return an array of size 2 with the level in index 0 and the message
     *         in index 1
     */
    private String[] getMessageText(IMessageNotifier.MessageType messageType, String message) {
        assert (message != null);
        if (messageType == IMessageNotifier.MessageType.DTM_OUTPUT) {
            // DTM_OUTPUT text carries no level, so the level is empty.
            return new String[]{"", message};
        }

        // Every other line must contain "[" and "]"; this is checked only with assertions enabled.
        assert(message.contains("[")) : message;
        assert(message.contains("]")) : message;
        // Splits at the first "]" only, so later brackets stay in the message: "[INFO x] a]b"
        // gives "[INFO x]" and "a]b".
        String[] parts = message.split("]", 2);
        assert(parts.length == 2) : message;
        assert(parts[1] != null) : message;

        // trim removes extra white space around level and message
        return new String[] {parts[0].trim() + "]", parts[1].trim()};
    }

}
