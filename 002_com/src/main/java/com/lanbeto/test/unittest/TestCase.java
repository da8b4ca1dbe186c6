package com.lanbeto.test.unittest;

/**
 * Test case.
 */
@com.lanbeto.platform.annotation.Managed
public abstract class TestCase {
    /**
     * user identifier
     */
    public String ownerUserIdentifier;

    /**
     * user name
     */
    public String ownerName;

    /**
     * Unique name for this TestCase.
     */
    public String name;

    /**
     * Setup is called before start(). It allows the test to do any
     * setup required to perform the test. If Result.Fail is returned, the
     * test is skipped.
     */
    public abstract Result setup();

    /**
     * Check to see if setup has finished. A return of CompletionStatus.Running
     * means setup is not finished yet.  When CompletionStatus.Finished is
     * returned, the test will proceed to start().
     */
    public native CompletionStatus checkForSetup();

    /**
     * Super checkForSetup.
     */
    private native CompletionStatus checkForSetup_super();

    /**
     * Start the test. Once this method is called, the test is running. It
     * should return immediately after starting the test. If Result.Fail is
     * returned, checkForFinish() will not be called.
     */
    public abstract Result start();

    /**
     * Check to see if a test has finished. A return of CompletionStatus.Running
     * means test is not finished yet. When CompletionStatus.Finished is
     * returned, the test is considered to have finished.
     */
    public native CompletionStatus checkForFinish();

    /**
     * Super checkForFinish.
     */
    private native CompletionStatus checkForFinish_super();

    /**
     * Results of the test are validated here. If Result.Fail is
     * returned, the test ﬁnishes with failure status.
     */
    public abstract Result validateResults();

    /**
     * Perform any cleanup necessary after the test finishes. If this
     * method throws an exception, the framework will attempt cleanup
     * again later.
     */
    public native void cleanup();

    /**
     * Super cleanup.
     */
    private native void cleanup_super();

    /**
     * Check to see if cleanup has finished. A return of
     * CompletionStatus.Running means cleanup is not finished yet. When
     * CompletionStatus.Finished is returned, the framework considers
     * the test to be done.
     */
    public native CompletionStatus checkForCleanup();

    /**
     * Super checkForCleanup.
     */
    private native CompletionStatus checkForCleanup_super();

    /**
     * Callback invoked before each testOperation() is called
     * across all running tests. Implementations should do any setup
     * necessary in preparation for testOperation().
     */
    public native Result testOperationSetup();

    /**
     * Super testOperationSetup.
     */
    private native Result testOperationSetup_super();

    /**
     * Callback invoked after each testOperation() is called
     * across all running tests. Implementations should do cleanup
     * necessary after an iteration of testOperation() is complete.
     */
    public native Result testOperationCleanup();

    /**
     * Super testOperationCleanup.
     */
    private native Result testOperationCleanup_super();

    /**
     * Log an error.
     */
    public final native void logError(String message);

    /**
     * Log an information message.
     */
    public final native void logInfo(String message);

    /**
     * Dump an ASCII string in hex.
     */
    public final native void dumpHex(String title, String s);

    /**
     * The value mirrors the package and class name as "unittest::TestCase". Subclasses must
     * implement setup, start and validateResults; the other callbacks are native and not final.
     * The documented order is: setup, then checkForSetup until Finished, start, checkForFinish
     * until Finished, validateResults, cleanup, then checkForCleanup until Finished.
     * testOperationSetup and testOperationCleanup wrap each testOperation() round across all
     * running tests.
     */
    private static final String _RuntimeType = "unittest::TestCase";
}
