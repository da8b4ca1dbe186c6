package com.lanbeto.platform.swtimer;

import com.lanbeto.platform.annotation.Managed;

/**
 *
 * Use to set timers and define the timer notification behavior.
 *
 * Use startOneShot and startRecurring to set a
 * timer that results in a call-back of the timerNotify method.
 *
 * Timers may be reset or cancelled using the timer id returned
 * when they were started.
 *
 */
@Managed
public class TimerNotifier
{
  /**
   * An int millisecond timeout allows up to Integer.MAX_VALUE ms, about 24.8 days.
   */
  public final native String startOneShot(int timeoutMilliseconds, Object context);

  public final native String startRecurring(int periodMilliseconds, Object context);

  public final native Result reset(String timerId, int timeout);

  /**
   * Nanosecond variants also take an int, so the longest timeout is about 2.147 seconds
   * (Integer.MAX_VALUE ns).
   */
  public final native String highResolutionStartOneShot(int timeoutNanoseconds, Object context);

  public final native String highResolutionStartRecurring(int periodNanoseconds, Object context);

  public final native Result highResolutionReset(String timerId, int timeoutNanoSeconds);

  public final native void cancel(String timerId);

  /**
   * Not final, unlike the start, reset and cancel methods, so subclasses override it to handle
   * expiry.
   */
  public native void timerNotify(String timerId, Object context);

  private native void timerNotify_super(String timerId, Object context);

  private static final String _RuntimeType = "swtimer::TimerNotifier";
}
