package com.lanbeto.platform.highavailability;

/**
 * Error that is thrown if a node definition does not match an
 * existing one.
 */
public class NodeMismatch extends Error {
    public NodeMismatch() {
    }

    public NodeMismatch(java.lang.String message) {
        super(message);
    }

    /**
     * Fixed serial version. Change it only if the serialized form changes incompatibly.
     */
    public static final long serialVersionUID = 1;
}
