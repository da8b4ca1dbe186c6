package com.lanbeto.platform;

/**
 * <p>
 * Used to indicate that an object is not unique.
 * </p>
 */
public class ObjectNotUniqueError extends RuntimeException
{
    /** Serial version UID */
    public static final long serialVersionUID = 1L;

    /**
     * <p>
     * Construct an ObjectNotUniqueError instance with no detail message.
     * </p>
     */
    public ObjectNotUniqueError() { }

    /**
     * <p>
     * Construct an ObjectNotUniqueError instance with a detail message.
     * @param message Detail message
     * </p>
     */
    public ObjectNotUniqueError(String message)
    {
        // The message is handed to RuntimeException, so getMessage returns it. The no-argument
        // form leaves the message null.
        super(message);
    }
}
