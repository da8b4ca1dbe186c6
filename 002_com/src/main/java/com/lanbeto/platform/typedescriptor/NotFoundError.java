/*
 * Error raised when a key field is absent from a type and its parents.
 */
package com.lanbeto.platform.typedescriptor;

public class NotFoundError extends Error
{
  public static final long serialVersionUID = 1L;

  public NotFoundError(String message)
  {
    super(message);
  }
}
