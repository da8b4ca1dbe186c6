/*
 * Forwards resource lookups from the class loader to a consumer draining a registered queue, and
 * blocks the calling thread until the consumer answers. Every name passed to sendRequest is added
 * to a shared history, whether or not a queue exists and whether or not the resource is found.
 * requestAlreadySent lets callers skip a lookup already made. sendShutdown puts a terminating
 * request on the same queue.
 */
package com.lanbeto.platform.classloader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ResourceManager
{
    /**
     * Only one queue is registered at a time. sendRequest and sendShutdown read it once into a
     * local, so the null check and the use see the same value.
     */
    private static LinkedBlockingQueue <ResourceRequest> m_queue;

    public static synchronized void registerQueue(LinkedBlockingQueue <ResourceRequest> queue)
    {
        assert (m_queue == null);
        m_queue = queue;
    }

    public static synchronized void deregisterQueue(LinkedBlockingQueue <ResourceRequest> queue)
    {
        assert (m_queue.equals(queue));
        m_queue = null;
    }

    static boolean requestAlreadySent(String resourceName)
    {
        synchronized(m_requestHistory)
        {
            if (m_requestHistory.contains(resourceName))
                return true;
            return false;
        }
    }

    /**
     * Returns true only when the consumer answered Found, and in that case the returned paths are
     * handed to classLoader first. With no queue registered it returns false without waiting.
     */
    static boolean sendRequest(ClassLoader classLoader, ResourceRequest resourceRequest)
    {
        boolean returnValue = false;

        LinkedBlockingQueue <ResourceRequest> queue = m_queue;
        if (queue != null)
        {
            ClassLoader.traceMsgInfo("Requesting resource " + resourceRequest.resourceName + " from client.");
            long t0 = System.nanoTime(); 
            queueRequest(queue, resourceRequest);
            resourceRequest.waitForResponse();
            long t1 = System.nanoTime();

            ResourceResponse.Result result = resourceRequest.getResult();

            if (result == ResourceResponse.Result.Found)
            {
                resourceRequest.processResourcePaths(classLoader);
                ClassLoader.traceMsgInfo("Found resource " + resourceRequest.resourceName +
                                         " in " + (t1 - t0)/1000000 + " mS.");
                returnValue = true;
            }
            else
            {
                assert (result == ResourceResponse.Result.NotFound);
                ClassLoader.traceMsgInfo("Did not find resource " + resourceRequest.resourceName +
                                         " in " + (t1 - t0)/1000000 + " mS.");
            }
        }

        // The name is recorded after the lookup, including when no queue exists, so a later
        // request for the same name can be skipped.
        synchronized (m_requestHistory)
        {
            m_requestHistory.add(resourceRequest.resourceName);
        }
        return returnValue;
    }

    static void sendShutdown()
    {
        //  Send a shutdown request so the queue consumer terminates.
        LinkedBlockingQueue <ResourceRequest> queue = m_queue;
        if (queue != null)
        {
            queueRequest(queue, ResourceRequest.createShutdownRequest());
        }
    }

    /**
     * Marks the request Pending before the consumer can see it, so the consumer's notifyComplete
     * finds the state it asserts. put blocks while the queue is full, and an interrupt only causes
     * a retry.
     */
    private static void queueRequest(LinkedBlockingQueue <ResourceRequest> queue, ResourceRequest resourceRequest)
    {
        assert (queue != null);

        resourceRequest.setPending();
        boolean done = false;
        while (!done)
        {
            try
            {
                queue.put(resourceRequest);
                done = true;
            } catch (InterruptedException ex)
            {
                //  Interrupted while waiting to queue the element.
                //  We ignore the exception, and retry the queuing
                ex.printStackTrace();
            }
        }
    }

    private static Set<String> m_requestHistory = new HashSet<String>();


}
