package com.lanbeto.platform.disteng;

/**
 * The <code>DENodeMismatch</code> exception is thrown 
 * when there is a node list mismatch. Potential causes for this exception are:
 * <ul>
 * <li>Mismatched constructor and configured host names
 * <li>Configured majority restrictions don't match
 * <li>Configuration synchronization between nodes failed
 * </ul>
 */
public class DENodeMismatch extends Exception {
    /**
     * Keep this at 1L while the serialized fields stay the same, so that serialized instances
     * remain readable.
     */
    public static final long serialVersionUID =  1L; 
    /**
     * None of the constructors set this, so it stays null unless assigned directly. It is separate
     * from getMessage().
     */
    public String errMsg;   /* Error message text */

    /**
     * Instantiate a new exception with no detail mesage.
     */
    public DENodeMismatch() {
        // Both message and cause start out null.
        super();
    }

    /**
     * Instantiate a new exception with the specified detail message.
     * 
     * @param message message to accompany the exception
     */
    public DENodeMismatch(String message) {
        // The cause stays null here and can still be set once with initCause.
        super(message);
    }

    /**
     * Instantiate a new exception with the specified detail message and cause. 
     * 
     * @param message message to accompany the exception
     * @param cause the exception that caused this exception
     */
    public DENodeMismatch(String message, Throwable cause) {
        // This sets both values directly.
        super(message, cause);
    }

    /**
     * Instantiate a new exception with the specified cause. 
     * 
     * @param cause the exception that caused this exception
     */
    public DENodeMismatch(Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
