/*
 * Extends the platform software-timer TimerNotifier, adding only a public no-argument constructor.
 */
package com.lanbeto.unclassified.kdm;

class TimerNotifier extends com.lanbeto.platform.swtimer.TimerNotifier {
    public TimerNotifier() {
    }

    private static final String _RuntimeType = "kdm::TimerNotifier";
}
