package com.lanbeto.platform.management;

/**
 * Non-localized error.
 */
class FatalError extends Error {
    /**
     * Constructor.
     *
     * @param message Fatal error message.
     */
    FatalError(String message) {
        super(message);
        this.m_exitCode = Constants.ExitFail;
    }

    /**
     * Constructor.
     *
     * @param message Fatal error message.
     * @param ex Cause attached to error (may be null).
     */
    FatalError(String message, Throwable ex) {
        super(message, ex);
        this.m_exitCode = Constants.ExitFail;
    }

    /**
     * Constructor.
     *
     * @param message Fatal error message.
     * @param exitCode Exit code to use on exit.
     */
    FatalError(String message, int exitCode) {
        super(message);
        this.m_exitCode = exitCode;
    }

    /**
     * Get the exit code.
     *
     * @return The exit code.
     */
    int getExitCode() {
        return this.m_exitCode;
    }

    private static final long serialVersionUID = 555;
    private final int m_exitCode;
}
