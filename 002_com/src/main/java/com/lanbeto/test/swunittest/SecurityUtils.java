package com.lanbeto.test.swunittest;

/**
 * Security utilities.
 */
@com.lanbeto.platform.annotation.Managed
public class SecurityUtils {
    /**
     * Authenticate the test user.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result authenticateTestUser();

    /**
     * The value mirrors the package and class name as "swunittest::SecurityUtils".
     */
    private static final String _RuntimeType = "swunittest::SecurityUtils";
}
