/*
 * Unchecked Error thrown when a field, key or method name repeats.
 */
package com.lanbeto.platform.typedescriptor;

public class DuplicateError
  extends Error
{
  public static final long serialVersionUID = 1L;

  public DuplicateError(String message)
  {
    super(message);
  }
}
