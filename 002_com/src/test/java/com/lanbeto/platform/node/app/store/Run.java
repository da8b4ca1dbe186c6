/*
 * tx runs a Step, which may throw checked exceptions, in a fresh Transaction executed at once. Any
 * Exception or Error it throws is printed as simple class name and message, not rethrown, so the
 * caller's next step still runs.
 */
package com.lanbeto.platform.node.app.store;

import com.lanbeto.platform.Transaction;

/** Runs a step in a transaction of its own, printing what it throws. */
final class Run
{
    interface Step
    {
        void run() throws Exception;
    }

    static void tx(Step step)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                try
                {
                    step.run();
                }
                catch (Exception | Error e)
                {
                    System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }.execute();
    }

    private Run()
    {
    }
}
