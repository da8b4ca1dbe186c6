package com.lanbeto.platform.disteng;

/**
 * The DEPartitionNotFound exception is thrown whenever any operation is requested 
 * on a non-existent partition.
 */
public class DEPartitionNotFound extends Exception {
    /**
     * Keep this at 1L while the serialized fields stay the same.
     */
    public static final long serialVersionUID =  1L; 
    /**
     * No constructor assigns this; it stays null unless set directly and is separate from
     * getMessage().
     */
    public String errMsg;   /* Error message text */

    /**
     * Instantiate a new exception with no detail mesage.
     */
    public DEPartitionNotFound() {
        // Message and cause are both null.
        super();
    }

    /**
     * Instantiate a new exception with the specified detail message.
     * 
     * @param message message to accompany the exception
     */
    public DEPartitionNotFound(String message) {
        // The cause stays null and can still be set once with initCause.
        super(message);
    }

    /**
     * Instantiate a new exception with the specified detail message and cause. 
     * 
     * @param message message to accompany the exception
     * @param cause the exception that caused this exception
     */
    public DEPartitionNotFound(String message, Throwable cause) {
        // This sets both values directly.
        super(message, cause);
    }

    /**
     * Instantiate a new exception with the specified cause. 
     * 
     * @param cause the exception that caused this exception
     */
    public DEPartitionNotFound(Throwable cause) {
        // The message becomes cause.toString(), or null for a null cause.
        super(cause);
    }

}
