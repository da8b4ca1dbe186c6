package com.lanbeto.platform.ktvmadmin;

/**
  This class provides methods for requesting dynamic deployment and retrieval of
  resources.
 */
public final class RequestUtils
{
    // private constants
    private static final String _RuntimeType="ktvmadmin::RequestUtils";

    // never instantiate - this class provides only static methods
    private RequestUtils() 
    {
    }

    /**
      Make a resource request. This can ONLY be used inside a transaction.
      @param resourceName The name of the resource to fetch.
      @param notifier The {@code CompletionNotifier} to use.
     */
    public final static native void requestResource(String resourceName, CompletionNotifier notifier);

    /**
      Make a resources request. This can ONLY be used inside a transaction.
      @param resourceName The name of the resources to fetch.
      @param notifier The {@code CompletionNotifier} to use.
     */
    public final static native void requestResources(String resourceName, CompletionNotifier notifier);
}
