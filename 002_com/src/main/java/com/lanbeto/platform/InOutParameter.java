package com.lanbeto.platform;

/**
 * InOutParameter is used solely as a standard type of object to be passed in and out of a remote
 * method call.  This is used by the code generator for signatures on remote methods that have
 * in-out types.
 */
@Deprecated
public final class InOutParameter<T> extends Parameter<T> {

  /**
   * Deprecated, but still a Parameter subtype usable in generated remote method signatures.
   */
  public InOutParameter () {
  }

  public InOutParameter (T item) {
    super (item);
  }
}
