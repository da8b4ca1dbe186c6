package com.lanbeto.platform.node;

import static com.lanbeto.platform.node.NodeRun.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Security, crypto and the unit-test framework on the stand-in node (apps in app.security). The
 * LDAP authenticator's bind needs an LDAP server: only its no-server path (AuthenticationNotAvailable,
 * so the next source is asked) is run here.
 */
class SecurityIT
{
    private static final String KSSL = "com.lanbeto.platform.security.kssl.";

    @Test
    void n23PasswordLoginAuthenticatesTheThreadThenEndsTheSession() throws Exception
    {
        NodeRun run = node("security.SecurityApp", "test", "test");
        assertEquals("authenticated true [kssl:test] access true\nended false\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void n23FailuresSessionsHashResetRollbackAndSourcesAskedBeforeTheTable() throws Exception
    {
        NodeRun run = node("security.SecurityRulesApp");
        assertEquals(KSSL + "AuthenticationFailure: wrong password for user test\n"
                     + KSSL + "AuthenticationFailure: unknown user nobody\n"
                     + KSSL + "CredentialRequired: principal null has no credential\n"
                     + KSSL + "NotAuthenticated: principal test has no session\n"
                     + "hash MechText true\n"
                     + "reset true\n"
                     + KSSL + "AuthenticationFailure: the credential to reset is not the principal's\n"
                     + "rolled back false\n"
                     + "guest [gate:guest]\n"
                     + "test [kssl:test]\n"
                     + KSSL + "AuthenticationFailure: unknown user guest\n"
                     + "test [local:test]\n", run.out(), run.err());
    }

    @Test
    void n24ServiceDigestsSignsAndEnciphersAsTheStandardsSay() throws Exception
    {
        NodeRun run = node("security.CryptoApp", "abc");
        // RFC 1321 / FIPS 180 "abc", RFC 2202 HMAC case 2, DES-ECB as openssl gives it
        assertEquals("OpenSSL DES Blowfish\n"
                     + "900150983cd24fb0d6963f7d28e17f72 750c783e6ab0b503eaa86e310a5db738\n"
                     + "a9993e364706816aba3e25717850c26c9cd0d89d effcdf6ae5eb2fa2d27416d5f184df9c259a7c79\n"
                     + "ff8f5f9c7d6fa057 abc\n", run.out(), run.err());
    }

    @Test
    void n24ChainingAndErrorPaths() throws Exception
    {
        NodeRun run = node("security.CryptoApp", "abc", "rules");
        assertEquals("iv true abc\n"
                     + KSSL + "OperationError: unsupported key for a symmetric cipher: PublicKey\n"
                     + KSSL + "OperationError: cannot decrypt: Given final block not properly padded. "
                     + "Such issues can arise if a bad key is used during decryption.\n"
                     + KSSL + "OperationError: unsupported cipher: Rot13\n"
                     + KSSL + "OperationError: context not initialized\n"
                     + KSSL + "OperationError: no key data set\n",
                     run.out().substring(run.out().indexOf("iv ")), run.err());
    }

    @Test
    void n25RunnerDrivesTheCallbacksInOrderReportsAndStopsTheNode() throws Exception
    {
        NodeRun run = node("security.UnitTestApp", "one");
        assertEquals("preTest\n[unittest INFO] one: as [kssl:test]\none setup\none start\n"
                     + "one testOperationSetup\none checkForFinish\none testOperationSetup\none checkForFinish\n"
                     + "one validateResults\none cleanup\n[unittest] one: PASS\n"
                     + "[unittest] 1 tests, 1 passed, 0 failed\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void n25SwUnitTestLoadsActivatesExportsDeactivatesRemovesAndDecodes() throws Exception
    {
        NodeRun run = node("security.UnitTestApp", "config");
        assertEquals("preTest\ndirectory target/test-classes/config/framework\nauditLoad Part::a 1\nload Part::a 1\n"
                     + "loaded 1 false Fail true\naudit Part::a 1\nactive Part::a 1 true\n"
                     + "activate Pass true Fail version 1 of Part::a is already active\n"
                     + "export Pass type=Part name=a version=1 \nauditInactive Part::a 1\ninactive Part::a 1\n"
                     + "deactivate Pass false Fail version 1 of Part::a is not active\n"
                     + "auditRemove Part::a 1\nremove Part::a 1\nremove Pass Fail no such version\nname\tsize\na\t1\n"
                     + "[unittest] config: PASS\n[unittest] 1 tests, 1 passed, 0 failed\n", run.out(), run.err());
    }

    @Test
    void n25FailedCallbacksEndTheirTestAndFailTheNodeUnlessItsStopIsDisabled() throws Exception
    {
        NodeRun run = node("security.UnitTestApp", "fail:validateResults", "fail:setup");
        String out = run.out();
        assertEquals("fail:validateResults validateResults\nfail:validateResults cleanup\n"
                     + "[unittest] fail:validateResults: FAIL (validateResults)\n"
                     + "preTest\n[unittest INFO] fail:setup: as [kssl:test]\nfail:setup setup\n"
                     + "[unittest] fail:setup: FAIL (skipped: setup)\n[unittest] 2 tests, 0 passed, 2 failed\n",
                     out.substring(out.indexOf("fail:validateResults validateResults")), run.err());
        assertEquals(1, run.status());

        run = node("security.UnitTestApp", "fail:start", "nostop");
        assertEquals("preTest\n[unittest INFO] fail:start: as [kssl:test]\nfail:start setup\nfail:start start\n"
                     + "fail:start cleanup\n[unittest] fail:start: FAIL (start)\n"
                     + "[unittest] 1 tests, 0 passed, 1 failed\n", run.out(), run.err());
        assertEquals(0, run.status());
    }
}
