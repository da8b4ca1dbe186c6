/*
 * Managed type exposing one native set call taking an engine, a number and a page size.
 */
package com.lanbeto.platform.swtimer;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class Configure
{
  public final native void set(String engine, long number, long page_size);

  private static final String _RuntimeType = "swtimer::Configure";
}
