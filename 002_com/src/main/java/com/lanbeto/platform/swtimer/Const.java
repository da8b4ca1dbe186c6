/*
 * Native accessor for the invalid timer id; no instances can be made.
 */
package com.lanbeto.platform.swtimer;

public class Const
{
  public static final native String InvalidTimerId();

  private Const()
  {
  }
}
