package com.lanbeto.platform.swbuiltin;

/** Engine services provide engine processes with access to
   common service routines */
public final class EngineServices
{
    /** Describes the current system throttle state. */
    public enum ThrottleState
    {
        /**
         * Constants are mapped by ordinal, so their declaration order must not change.
         */
        Clear,
        Throttled,
        Stall
        ;


        private static ThrottleState from_ordinal(int ordinal)
        {
            // An ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return ThrottleState.class.getEnumConstants()[ordinal];
        }
    }


    /** Returns true if the engine is shutting down 
     * @deprecated
     */
    @Deprecated
    public static final native boolean isStopping(
        );

    /** Shuts down the Engine.
     * @deprecated
     */
    @Deprecated
    public static final native void stop(
        final int exitStatus);

    /** Returns the name of the engine */
    @Deprecated
    public static final native String getEngineName(
        );

    /** Returns the name of the node on which the engine is running */
    @Deprecated
    public static final native String getNodeName(
        );

    /** Returns the engine instance on which the engine is running. */
    @Deprecated
    public static final native int getEngineInstance(
        );

    /**
     * Manually update throttle state and return current state
     */
    public static final native ThrottleState throttle(
        );

    /**
     * Returns current throttle state
     */
    public static final native ThrottleState getThrottleState(
        );

    /* Hide constructor */
    private EngineServices(
        )
    {
        // A private constructor, so every service is reached through a static method. Only
        // throttle and getThrottleState are not deprecated.
        super();
    }

    private final static String _RuntimeType = "swbuiltin::EngineServices";

}
