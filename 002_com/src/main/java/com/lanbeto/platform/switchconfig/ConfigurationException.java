/*
 * OperationFailed subtype whose constructors also set the inherited reason field.
 */
package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * This class defines an exception forwarded on to the Config service.
 */
public class ConfigurationException extends OperationFailed
{
    public ConfigurationException()
    {
        super();
    }

    public ConfigurationException(String reason)
    {
        super(reason);
        this.reason = reason;
    }

    public ConfigurationException(String reason, Throwable cause)
    {
        super(reason, cause);
        // Given "bad file" and new IOException("x"), reason becomes "bad file:
        // java.io.IOException: x".
        this.reason = cause == null ? reason : reason + ": " + cause.toString();
    }

    public ConfigurationException(Throwable cause)
    {
        super(cause);
        // A null cause leaves reason null.
        this.reason = cause == null ? null : cause.toString();
    }
}
