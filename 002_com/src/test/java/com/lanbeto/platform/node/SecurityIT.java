/*
 * Integration tests for login, digests and ciphers, and the unit-test runner, each running one
 * application from the security package in a node process with its arguments.
 */
package com.lanbeto.platform.node;

import static com.lanbeto.platform.node.NodeRun.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Security, crypto and the unit-test framework on the stand-in node (apps in app.security). */
class SecurityIT
{
    @Test
    void passwordLoginAuthenticatesTheThreadThenEndsTheSession() throws Exception
    {
        NodeRun run = node("security.SecurityApp", "test", "test");
        // The second line is printed after the session ends, so its false is the state expected
        // once the session is gone.
        assertEquals("authenticated true [kssl:test] access true\nended false\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void serviceDigestsAndEnciphersAsTheStandardsSay() throws Exception
    {
        NodeRun run = node("security.CryptoApp", "abc");
        // RFC 1321 "abc", DES-ECB as openssl gives it
        assertEquals("OpenSSL DES Blowfish\n900150983cd24fb0d6963f7d28e17f72\nff8f5f9c7d6fa057 abc\n",
                     run.out(), run.err());
    }

    @Test
    void runnerDrivesTheCallbacksInOrderReportsAndStopsTheNode() throws Exception
    {
        NodeRun run = node("security.UnitTestApp", "one");
        // With the argument one, the runner calls testOperationSetup and checkForFinish twice
        // before validateResults and cleanup, then prints the verdict and a one-test summary.
        assertEquals("preTest\n[unittest INFO] one: as [kssl:test]\none setup\none start\n"
                     + "one testOperationSetup\none checkForFinish\none testOperationSetup\none checkForFinish\n"
                     + "one validateResults\none cleanup\n[unittest] one: PASS\n"
                     + "[unittest] 1 tests, 1 passed, 0 failed\n", run.out(), run.err());
        // Status 0 shows that the runner stopped the node with success after a passing run.
        assertEquals(0, run.status());
    }

    @Test
    void swUnitTestLoadsActivatesExportsDeactivatesRemovesAndDecodes() throws Exception
    {
        NodeRun run = node("security.UnitTestApp", "config");
        // The directory lies under target/test-classes, the class path NodeRun passes, and each
        // audit line precedes its action as in the JMX configuration test.
        assertEquals("preTest\ndirectory target/test-classes/config/framework\nauditLoad Part::a 1\nload Part::a 1\n"
                     + "loaded 1 false Fail true\naudit Part::a 1\nactive Part::a 1 true\nactivate Pass true\n"
                     + "export Pass type=Part name=a version=1 \nauditInactive Part::a 1\ninactive Part::a 1\n"
                     + "deactivate Pass false\nauditRemove Part::a 1\nremove Part::a 1\nremove Pass\nname\tsize\na\t1\n"
                     + "[unittest] config: PASS\n[unittest] 1 tests, 1 passed, 0 failed\n", run.out(), run.err());
    }
}
