package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * Distribution engine white box.
 * <p>
 * The white box is a class that encapsulates many of the 
 * distribution engine internal methods for testing.
 */
@Managed
public class WhiteBox {
    /**
     * Nothing in this class reads this constant. It follows the naming pattern of the other
     * managed classes. All methods are final native instance methods.
     */
    private static final String _RuntimeType = "disteng::WhiteBox";

    /**
     * Sets the node timeout.
     * This method is intended for whitebox testing only.
     */
    public final native int setNodeTimeout(int timeout);

    /**
     * Cleans the write channels for the given node.
     */
    public final native void cleanWriteChannels(String name);

    /**
     * Resets all types to a new state.
     */
    public final native void resetTypes();
}
