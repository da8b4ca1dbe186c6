package com.lanbeto.platform;

/**
 * KeyError indicates that unvalued key fields were used at fault time.  Key
 * fields must be valued for fault to occur.
 */
public class KeyError extends java.lang.Error {
  public static final long serialVersionUID = 1;

  /** Construct a KeyError error with the supplied information */
  public KeyError () {}

  /**
   * KeyError is an unchecked Error, so fault-time callers need not declare it.
   */
  public KeyError (String message) {
    super (message);
  }
}
