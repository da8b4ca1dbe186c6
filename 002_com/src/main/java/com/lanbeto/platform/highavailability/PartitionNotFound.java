package com.lanbeto.platform.highavailability;

/**
 * Error thrown by the platform whenever a partition does not exist or does 
 * not exist within the provided scope.
 * 
 * Typically an PartitionNotFound error is thrown from:
 * <p>
 * <ul>
 * <li>APIs where there is no partition with the specified name defined 
 * <li>APIs where no partition can be associated with an object.
 * </ul>
 * 
 * @see NodeMismatch
 */
public class PartitionNotFound extends Error
{
    /**
     * Extends Error, so it is unchecked. Callers need not declare it, and catch (Exception) does
     * not catch it.
     */
    public static final long serialVersionUID = 1L;
    
    /**
     * Constructor with default message
     */
    public PartitionNotFound()
    {
        super();
    }

    /**
     * Constructor with specified message.
     * @param message
     */
    public PartitionNotFound(String message)
    {
        super(message);
    }
}
