// Stand-in for the native engine: the unit-test framework (test.unittest, test.swunittest).
// startTest runs a runner thread that drives each test case in the order TestCase documents, with
// the notifiers around it; every callback runs in a transaction of its own. It prints a
// report line per test and a summary, then stops the node (status 1 if a test failed) unless
// disableEngineStop was called.
package standin.engine;

import static standin.engine.Dispatcher.onClass;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

final class UnitTests
{
    private static final String UNITTEST = "com.lanbeto.test.unittest.";

    private static final List<Object[]> TESTS = new ArrayList<>();
    private static final List<Object> NOTIFIERS = new ArrayList<>();
    private static volatile boolean s_stopEngine = true;

    private UnitTests()
    {
    }

    static void register()
    {
        onClass("com/lanbeto/test/unittest/TestManager", "addTestCase", (s, a) ->
        {
            Object test = Config.getOut(a[0]);
            synchronized (TESTS)
            {
                TESTS.add(new Object[] {test, a[1]});
            }
            return null;
        });
        onClass("com/lanbeto/test/unittest/TestManager", "addNotifier", (s, a) ->
        {
            synchronized (TESTS)
            {
                NOTIFIERS.add(a[0]);
            }
            return null;
        });
        onClass("com/lanbeto/test/unittest/TestManager", "startTest", (s, a) ->
        {
            // not a daemon: the node stays up while tests run
            new Thread(UnitTests::runAll, "unittest runner").start();
            return null;
        });
        // the stand-in has no deadlock detection to switch
        onClass("com/lanbeto/test/unittest/TestManager", "disableDeadlockDetection enableDeadlockDetection", (s, a) -> null);
        onClass("com/lanbeto/test/unittest/TestManager", "disableEngineStop", (s, a) ->
        {
            s_stopEngine = false;
            return null;
        });

        // the callbacks' own bodies, when a test or notifier does not override them
        onClass("com/lanbeto/test/unittest/TestCase", "checkForSetup checkForSetup_super checkForFinish checkForFinish_super "
           + "checkForCleanup checkForCleanup_super", (s, a) -> constant("CompletionStatus", "Finished"));
        onClass("com/lanbeto/test/unittest/TestCase", "testOperationSetup testOperationSetup_super testOperationCleanup "
           + "testOperationCleanup_super", (s, a) -> constant("Result", "Pass"));
        onClass("com/lanbeto/test/unittest/TestCase", "cleanup cleanup_super", (s, a) -> null);
        onClass("com/lanbeto/test/unittest/TestCase", "logInfo", (s, a) -> log(s, "INFO", (String) a[0]));
        onClass("com/lanbeto/test/unittest/TestCase", "logError", (s, a) -> log(s, "ERROR", (String) a[0]));
        onClass("com/lanbeto/test/unittest/TestCase", "dumpHex", (s, a) ->
        {
            String text = (String) a[1];
            StringBuilder b = new StringBuilder((String) a[0]);
            for (int i = 0; i < text.length(); i++)
            {
                b.append(i % 16 == 0 ? String.format("%n%04x ", i) : " ").append(String.format("%02x", (int) text.charAt(i)));
            }
            return log(s, "INFO", b.toString());
        });
        onClass("com/lanbeto/test/unittest/Notifier", "preTest preTest_super", (s, a) -> constant("Result", "Pass"));
        onClass("com/lanbeto/test/unittest/Notifier", "postTest postTest_super", (s, a) -> null);

        onClass("com/lanbeto/test/swunittest/SecurityUtils", "authenticateTestUser", (s, a) ->
            constant("Result", Security.bind(System.getProperty("standin.testUser", "test")) ? "Pass" : "Fail"));
    }

    private static void runAll()
    {
        List<Object[]> tests;
        synchronized (TESTS)
        {
            tests = new ArrayList<>(TESTS);
        }
        int passed = 0;
        for (Object[] t : tests)
        {
            String why = run(t[0]);
            System.out.println("[unittest] " + t[1] + (why == null ? ": PASS" : ": FAIL " + why));
            passed += why == null ? 1 : 0;
        }
        System.out.println("[unittest] " + tests.size() + " tests, " + passed + " passed, "
                           + (tests.size() - passed) + " failed");
        if (s_stopEngine)
        {
            Host.exit(passed == tests.size() ? 0 : 1);
        }
    }

    /** Runs one test; null if it passed, else why not. */
    private static String run(Object test)
    {
        List<Object> notifiers;
        synchronized (TESTS)
        {
            notifiers = new ArrayList<>(NOTIFIERS);
        }
        try
        {
            for (Object n : notifiers)
            {
                if (is(call(n, "preTest"), "Fail"))
                {
                    return "(not started: preTest)";
                }
            }
            if (is(call(test, "setup"), "Fail"))
            {
                return "(skipped: setup)";
            }
            String why = null;
            if (is(await(test, "checkForSetup", false), "Failed"))
            {
                why = "(checkForSetup)";
            }
            else if (is(call(test, "start"), "Fail"))
            {
                why = "(start)";
            }
            else if (is(await(test, "checkForFinish", true), "Failed"))
            {
                why = "(checkForFinish)";
            }
            else if (is(call(test, "validateResults"), "Fail"))
            {
                why = "(validateResults)";
            }
            cleanup(test);
            if (is(await(test, "checkForCleanup", false), "Failed") && why == null)
            {
                why = "(checkForCleanup)";
            }
            for (Object n : notifiers)
            {
                call(n, "postTest");
            }
            return why;
        }
        catch (Throwable t)
        {
            return "(" + t + ")";
        }
    }

    /** Calls the check until it is no longer Running; the test operation callbacks around each round. */
    private static Object await(Object test, String check, boolean operation) throws Throwable
    {
        while (true)
        {
            if (operation)
            {
                call(test, "testOperationSetup");
            }
            Object status = call(test, check);
            if (operation)
            {
                call(test, "testOperationCleanup");
            }
            if (!is(status, "Running"))
            {
                return status;
            }
            Thread.sleep(10);
        }
    }

    /** cleanup; tried again later (up to three times) when it throws. */
    private static void cleanup(Object test) throws Throwable
    {
        for (int i = 1; ; i++)
        {
            try
            {
                call(test, "cleanup");
                return;
            }
            catch (Throwable t)
            {
                if (i == 3)
                {
                    throw t;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The callback in a transaction of its own. */
    private static Object call(Object target, String method) throws Throwable
    {
        Store.begin("unittest " + method, Store.SERIALIZABLE);
        Object result;
        try
        {
            result = Reflect.method(target.getClass(), method).invoke(target);
            Store.prepare();
        }
        catch (Throwable t)
        {
            Store.abort();
            throw t instanceof InvocationTargetException ? t.getCause() : t;
        }
        Store.commit();
        return result;
    }

    private static boolean is(Object value, String name)
    {
        return value != null && ((Enum<?>) value).name().equals(name);
    }

    private static Object constant(String enumName, String name) throws ClassNotFoundException
    {
        return Config.constant(UNITTEST + enumName, name);
    }

    private static Object log(Object test, String level, String message)
    {
        Object name = null;
        synchronized (TESTS)
        {
            for (Object[] t : TESTS)
            {
                name = Store.oid(Store.refOf(t[0])) == Store.oid(Store.refOf(test)) ? t[1] : name;
            }
        }
        System.out.println("[unittest " + level + "] " + name + ": " + message);
        return null;
    }
}
