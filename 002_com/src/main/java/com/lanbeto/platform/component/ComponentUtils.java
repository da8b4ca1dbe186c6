package com.lanbeto.platform.component;

import java.io.File;

//------------------------------------------------------------------------------
// ComponentUtils
//------------------------------------------------------------------------------
// Utility functions to support the component loader.
//------------------------------------------------------------------------------

public class ComponentUtils {
    //-------------------------------------------------------
    // Public methods.
    //-------------------------------------------------------

    // Given a simple file name, check all the deploy directories of
    // this process to see if the target file exists. If so, create a File() for it.
    public static File getFileFromDeployDirectories(String targetFile) {
        // A null and an empty result both mean not found; the caller then gets null rather than a
        // File for an empty path.
        String foundPath = findFileInDeployDirectories(targetFile);
        if (foundPath != null && !foundPath.isEmpty())
            return new File(foundPath);
        return null;
    }

    //-------------------------------------------------------
    // Private instance methods.
    //-------------------------------------------------------

    // Native call to search the deploy directories for the file.
    private static native String findFileInDeployDirectories(String targetFile);
}
