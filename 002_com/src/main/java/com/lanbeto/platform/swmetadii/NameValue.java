package com.lanbeto.platform.swmetadii;

/**
 * holds name/val string pairs as used by JavaCallback class.
 */
public class NameValue
{
  /**
   * Plain mutable pair; both fields stay null until assigned.
   */
  public String name;
  public String value;
}
