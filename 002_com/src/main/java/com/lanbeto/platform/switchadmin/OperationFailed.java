package com.lanbeto.platform.switchadmin;

/**
 * Thrown when an administration or configuration operation fails.
 * reason carries the text reported back to the caller.
 */
public class OperationFailed extends Exception
{
    public static final long serialVersionUID = 1L;

    public String reason;

    public OperationFailed()
    {
        super();
    }

    public OperationFailed(String reason)
    {
        super(reason);
        this.reason = reason;
    }

    public OperationFailed(String reason, Throwable cause)
    {
        super(reason, cause);
        this.reason = reason;
    }

    public OperationFailed(Throwable cause)
    {
        super(cause);
    }
}
