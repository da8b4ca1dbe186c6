package com.lanbeto.platform.management;

/**
 * Only useful for unit testing.
 */
public class WhiteBox
{
    /**
     * Sets global white box exit state
     */
    public static void setWhiteBoxExit()
    {
        // This is global static state shared by every thread and stays set until
        // clearWhiteBoxExit. It also makes password reads use the stored password.
        Utils.setWhiteBoxExit(true);
    }

    /**
     * Clears global white box exit state
     */
    static void clearWhiteBoxExit()
    {
        Utils.setWhiteBoxExit(false);
    }

    /**
     * Sets global white box password
     */
    static void setWhiteBoxPassword(String password)
    {
        Utils.setWhiteBoxPassword(password);
    }

    /**
     * Set global path separator. This allows for the setting of a path separator
     * that is different than the platform default.
     *
     * @param pathSeparator
     *      New path separator
     */
    static void setPathSeparator(String pathSeparator)
    {
        Utils.setPathSeparator(pathSeparator);
    }
}
