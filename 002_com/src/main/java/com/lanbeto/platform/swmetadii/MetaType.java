package com.lanbeto.platform.swmetadii;

/**
 * Meta type
 */
public enum MetaType
{
  Package,
  Module,
  Interface,
  Entity,
  Role,
  OneWayOperation,
  TwoWayOperation,
  InParameter,
  OutParameter,
  InoutParameter,
  ReadOnlyAttribute,
  ReadWriteAttribute,
  ReturnValue;

  /**
   * Get the enum value associated with an ordinal.
   *
   * @param ordinal -
   *          an ordinal between 0 and the number of enum values.
   * @return - the enum value at the specified ordinal.
   */
  private static MetaType from_ordinal(int ordinal)
  {
    // An ordinal below 0 or at or above 13, the count of constants, throws
    // ArrayIndexOutOfBoundsException.
    return MetaType.class.getEnumConstants()[ordinal];
  }
}
