package com.lanbeto.test.unittest;

/**
 * Test manager.
 */
@com.lanbeto.platform.annotation.Managed
public class TestManager {
    /**
     * Add a test to the framework. This method registers the test with
     * the framework. The framework does not take ownership of the test,
     * and it is the responsibility of the caller to ensure the lifetime
     * of the test.
     */
    public final native void addTestCase(
        com.lanbeto.platform.InOutParameter<TestCase> testCase, String name);

    /**
     * Add a notifier to the framework. This method registers the notifier with
     * the framework. The framework does not take ownership of the
     * notifier, and it is the responsibility of the caller to ensure
     * the lifetime of the notifier.
     */
    public final native void addNotifier(Notifier notifier, String notifierName);

    /**
     * Start testing. When this command returns, testing has been started.
     * This API is asynchronous.
     */
    public final native void startTest();

    /**
     * Disable engine deadlock detection. Calling this API will disable engine
     * deadlock detection until the engine is restarted.
     */
    public final native void disableDeadlockDetection();

    /**
     * Enable engine deadlock detection.
     */
    public final native void enableDeadlockDetection();

    /**
     * Disable engine auto stop at end of test.
     */
    public final native void disableEngineStop();

    /**
     * The value mirrors the package and class name as "unittest::TestManager". Registered tests
     * and notifiers are not owned by the framework. Callers must keep them referenced until
     * testing is over, which is after startTest has returned.
     */
    private static final String _RuntimeType = "unittest::TestManager";
}
