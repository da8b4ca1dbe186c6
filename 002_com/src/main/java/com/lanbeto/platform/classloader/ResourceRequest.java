/*
 * Carries one lookup from a class loader thread to the queue consumer and back. Queuing moves its
 * state from Idle to Pending, the consumer's notifyComplete with a ResourceResponse moves it to
 * Complete, and waitForResponse returns it to Idle. All three transitions hold the request's
 * monitor, which is also the wait/notify lock.
 */
package com.lanbeto.platform.classloader;

public class ResourceRequest
{
    public String resourceName;
    private ResourceResponse m_response;
    private Action m_requestType;
    private State m_state;

    /**
     * getMultipleResources is true only for RequestAll, and shouldTerminate only for Shutdown,
     * whose request carries a null name.
     */
    public static enum Action
    {
        RequestOne,
        RequestAll,
        Shutdown,
    }

    //  Create requests using these static methods.
    static ResourceRequest createClassRequest(String resourceName)
    {
        return new ResourceRequest(Action.RequestOne, resourceName);
    }
    static ResourceRequest createGetResourceRequest(String resourceName)
    {
        return new ResourceRequest(Action.RequestOne, resourceName);
    }
    static ResourceRequest createGetResourcesRequest(String resourceName)
    {
        return new ResourceRequest(Action.RequestAll, resourceName);
    }
    static ResourceRequest createShutdownRequest()
    {
        return new ResourceRequest(Action.Shutdown, null);
    }

    synchronized void setPending()
    {
        assert(m_state == State.Idle);
        m_state = State.Pending;
    }

    synchronized void waitForResponse()
    {
        // Looping on the state guards against spurious wakeups and interrupts; the thread proceeds
        // only after notifyComplete has set Complete.
        while (m_state == State.Pending)
        {
            try
            {
                this.wait();
            }
            catch (InterruptedException ex)
            {
                //  In the event of a thread interrupt loop and wait again.
                ex.printStackTrace();
            }
        }
        assert(m_state == State.Complete);
        // Resetting to Idle keeps setPending's precondition true if the same request object is
        // queued again.
        m_state = State.Idle;
    }

    public synchronized void notifyComplete(ResourceResponse response)
    {
        assert(m_state == State.Pending);
        m_response = response;
        m_state = State.Complete;
        this.notify();
    }

    public boolean shouldTerminate()
    {
        return (m_requestType == Action.Shutdown);
    }

    public boolean getMultipleResources()
    {
        return (m_requestType == Action.RequestAll);
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof ResourceRequest))
            return false;
        ResourceRequest robj = (ResourceRequest) obj;
        // Two shutdown requests are equal because both names are null. hashCode matches this by
        // hashing the action for Shutdown instead of the null name.
        return m_requestType == robj.m_requestType
                && (resourceName == null ? robj.resourceName == null
                        : resourceName.equals(robj.resourceName));
    }

    public int hashCode()
    {
        if (m_requestType == Action.Shutdown)
            return m_requestType.hashCode();
        return resourceName.hashCode();
    }

    ResourceResponse.Result getResult()
    {
        if (m_response == null)
            return ResourceResponse.Result.Found;
        return m_response.result;
    }

    void processResourcePaths(ClassLoader classLoader)
    {
        assert(m_response != null);
        assert(m_response.result == ResourceResponse.Result.Found);
        // A Found response may carry no paths, and then nothing is added to the class loader.
        if (m_response.resourcePaths != null)
        {
            for (String resourcePath : m_response.resourcePaths)
                classLoader.addToClasspath(resourcePath);
        }
    }

    private ResourceRequest(Action requestType, String resourceName)
    {
        this.resourceName = resourceName;
        m_response = null;
        m_requestType = requestType;
        m_state = State.Idle;
    }

    private static enum State { Idle, Pending, Complete }

}
