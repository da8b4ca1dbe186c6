/*
 * Everything runs in the run body of one Transaction. The TestManager gets its Printer first, then
 * one case per argument, each wrapped in an InOutParameter and registered with that argument as
 * key. startTest runs only once every case has been added.
 */
package com.lanbeto.platform.node.app.security;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.test.unittest.Notifier;
import com.lanbeto.test.unittest.Result;
import com.lanbeto.test.unittest.TestCase;
import com.lanbeto.test.unittest.TestManager;

/**
 * Registers a Probe per argument (its name; "config": a ConfigCase), a notifier, and starts
 * testing.
 */
public class UnitTestApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                TestManager manager = new TestManager();
                manager.addNotifier(new Printer(), "printer");
                for (String name : args)
                {
                    // Only the exact text "config" chooses ConfigCase, and the argument also
                    // becomes the case's name.
                    TestCase test = name.equals("config") ? new ConfigCase() : new Probe();
                    test.name = name;
                    manager.addTestCase(new InOutParameter<TestCase>(test), name);
                }
                manager.startTest();
            }
        }.execute();
    }

    /** Prints when a test is about to start. */
    public static class Printer extends Notifier
    {
        @Override
        public Result preTest()
        {
            System.out.println("preTest");
            // Printing is the only effect, and the answer is Pass whatever test follows.
            return Result.Pass;
        }
    }
}
