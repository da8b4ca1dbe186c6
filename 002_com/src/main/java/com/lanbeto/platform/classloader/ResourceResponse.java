package com.lanbeto.platform.classloader;

import java.util.ArrayList;

/**
 * Filled in by the queue consumer and passed to notifyComplete.
 */
public class ResourceResponse
{

    public static enum Result { Found, NotFound; }

    //  The default value for the result is Result.NotFound.
    //  The value must be explicitly set to Result.Found.
    Result result;
    ArrayList <String> resourcePaths;

    public ResourceResponse()
    {
        result = Result.NotFound;
    }

    public void setResult(Result result)
    {
        this.result = result;
    }

    public void addPath(String resourcePath)
    {
        // The list is created on the first path, so null means no paths were added.
        if (resourcePaths == null)
        {
            resourcePaths = new ArrayList<>();
        }
        resourcePaths.add(resourcePath);
    }

}
