package com.lanbeto.platform.disteng;

/**
 * The DENotActiveNode exception is thrown when the DEPartitionManager 
 * interface is not available for a particular node.
 */
public class DENotActiveNode extends Exception {
    /**
     * Keep this at 1L while the serialized fields stay the same.
     */
    public static final long serialVersionUID =  1L; 
    /**
     * No constructor assigns this; it stays null unless set directly, and it is independent of
     * getMessage().
     */
    public String errMsg;   /* Error message text */

    /**
     * Instantiate a new exception with no detail mesage.
     */
    public DENotActiveNode() {
        // Message and cause are both null.
        super();
    }

    /**
     * Instantiate a new exception with the specified detail message.
     * 
     * @param message message to accompany the exception
     */
    public DENotActiveNode(String message) {
        // The cause stays null and can still be set once with initCause.
        super(message);
    }

    /**
     * Instantiate a new exception with the specified detail message and cause. 
     * 
     * @param message message to accompany the exception
     * @param cause the exception that caused this exception
     */
    public DENotActiveNode(String message, Throwable cause) {
        // This sets both values directly.
        super(message, cause);
    }

    /**
     * Instantiate a new exception with the specified cause. 
     * 
     * @param cause the exception that caused this exception
     */
    public DENotActiveNode(Throwable cause) {
        // The message becomes cause.toString(), or null for a null cause.
        super(cause);
    }

}
