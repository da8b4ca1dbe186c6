package com.lanbeto.platform.node.app.events;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swtimer.TimerNotifier;

/** Counts its expiries and reports each to TimerApp; a recurring "tick" cancels itself at the third. */
public class Ticker extends TimerNotifier
{
    int count;

    @Override
    public void timerNotify(String timerId, Object context)
    {
        count++;
        if (context.equals("tick") && count == 3)
        {
            cancel(timerId);
        }
        TimerApp.s_fired.add(context + " " + count + " " + timerId + " " + Transaction.isActive());
    }
}
