package com.lanbeto.test.unittest;

/**
 * Notifier
 */
@com.lanbeto.platform.annotation.Managed
public class Notifier {
    /**
     * Callback invoked prior to a test starting. A @a Result of @a
     * Result.Fail will prevent the test from starting.
     */
    public native Result preTest();

    /**
     * Super preTest.
     */
    private native Result preTest_super();

    /**
     * Callback invoked after a test finishes.
     */
    public native void postTest();

    /**
     * Super postTest.
     */
    private native void postTest_super();

    /**
     * The value mirrors the package and class name as "unittest::Notifier". preTest and postTest
     * are not final, so subclasses may override them.
     */
    private static final String _RuntimeType = "unittest::Notifier";
}
