package com.lanbeto.platform.highavailability;

/**
 * Error that is thrown if a node is referenced that is not
 * currently active.
 */
public class NotActiveNode extends Error {
    public NotActiveNode() {
    }

    public NotActiveNode(java.lang.String message) {
        super(message);
    }

    /**
     * Fixed serial version. Change it only if the serialized form changes incompatibly.
     */
    public static final long serialVersionUID = 1;
}
