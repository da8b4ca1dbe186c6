package com.lanbeto.platform;

/**
 * ResourceUnavailableException is thrown when a resource needed
 * by an operation is not available.
 */
public class ResourceUnavailableException extends RuntimeException
{
    /**
     * Extends RuntimeException, so callers need not declare it.
     */
    public static final long serialVersionUID = 1L;
    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}
