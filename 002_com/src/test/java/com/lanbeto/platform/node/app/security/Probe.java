/*
 * A TestCase that prints its name and the callback for each lifecycle callback it overrides,
 * returning Pass where a Result is needed. setup authenticates the test user before reading and
 * logging the principals. checkForFinish reports Running once and then Finished.
 */
package com.lanbeto.platform.node.app.security;

import java.util.Arrays;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.security.kssl.Context;
import com.lanbeto.test.swunittest.SecurityUtils;
import com.lanbeto.test.unittest.CompletionStatus;
import com.lanbeto.test.unittest.Result;
import com.lanbeto.test.unittest.TestCase;

/** A test case that prints its callbacks. */
public class Probe extends TestCase
{
    /**
     * Counts the calls to checkForFinish.
     */
    int polls;

    /**
     * name is inherited from TestCase.
     */
    Result say(String callback)
    {
        System.out.println(name + " " + callback);
        return Result.Pass;
    }

    @Override
    public Result setup()
    {
        OutParameter<String[]> names = new OutParameter<String[]>();
        // Authentication comes first, so the principals read next belong to the test user.
        new SecurityUtils().authenticateTestUser();
        new Context().getPrincipals(names);
        logInfo("as " + Arrays.toString(names.getValue()));
        return say("setup");
    }

    @Override
    public Result start()
    {
        return say("start");
    }

    @Override
    public CompletionStatus checkForFinish()
    {
        say("checkForFinish");
        // The first call makes polls 1 and returns Running. Every later call returns Finished.
        return ++polls < 2 ? CompletionStatus.Running : CompletionStatus.Finished;
    }

    @Override
    public Result testOperationSetup()
    {
        return say("testOperationSetup");
    }

    @Override
    public Result validateResults()
    {
        return say("validateResults");
    }

    @Override
    public void cleanup()
    {
        say("cleanup");
    }
}
