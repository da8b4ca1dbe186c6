package com.lanbeto.platform.ktvmadmin;

import com.lanbeto.platform.annotation.Managed;

/**
  An implementation of {@code CompletionNotifier} is a handler for notifications
  received from the ktvmadmin system when a {@code requestResource} or {@code requestResources}
  request has completed. Implementations must override {@code requestComplete()}.

  {@code CompletionNotifier} classes are annotated with @Managed.
 */
@Managed
public abstract class CompletionNotifier
{
    // private constants
    private static final String _RuntimeType="ktvmadmin::CompletionNotifier";

    /**
      This method is called after a resource load request made by {@code RequestUtils.requestResource}
      or {@code RequestUtils.requestResources} completes.
      @param response The response, either ResponseSuccess or ResponseFailed
      @param resourceName The name requested
      @param files The files returned for the request.
     */
    protected abstract void requestComplete(ResponseCode response,
                                            String resourceName,
                                            String[] files);
}
