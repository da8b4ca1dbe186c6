package com.lanbeto.platform.swtimer;

/**
 * Result of the use of the reset method
 */
public enum Result
{
  Ok,
  Fail;

  /**
   * Get the enum value associated with an ordinal.
   *
   * @param ordinal -
   *          an ordinal between 0 and the number of enum values.
   * @return - the enum value at the specified ordinal.
   */
  private static Result from_ordinal(int ordinal)
  {
    // Ordinal 0 gives Ok and 1 gives Fail; any other value throws ArrayIndexOutOfBoundsException.
    return Result.class.getEnumConstants()[ordinal];
  }
}
