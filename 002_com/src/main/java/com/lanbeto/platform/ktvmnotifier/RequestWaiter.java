package com.lanbeto.platform.ktvmnotifier;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.classloader.ResourceManager;
import com.lanbeto.platform.classloader.ResourceRequest;
import com.lanbeto.platform.classloader.ResourceResponse;
import com.lanbeto.platform.ktvmadmin.RequestUtils;
import com.lanbeto.platform.ktvmadmin.ResponseCode;
import com.lanbeto.platform.property.Status;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  Resource request waiting class
 */
public class RequestWaiter extends Thread
{
    /**
     * Runs once, when the class is loaded, and sets up the notifier, the request queue and the
     * worker thread.
     */
    static 
    { 
        // Only handle requests locally when remote requests are not enabled.
        String prop = System.getProperty("com.lanbeto.application.remoteRequests");
        // Only a missing property or exactly "false" enables setup. Any other value, including
        // "FALSE", leaves both queues null and starts no thread.
        if (prop == null || prop.equals("false"))
        {
            // Load classes up front.
            resolveClasses(); 

            // Create notifier
            Transaction initTransaction = new Transaction() {
                public void run() throws Transaction.Rollback
                {
                    // The assert is checked only when assertions are enabled.
                    String jvmName = System.getProperty("com.lanbeto.platform.jvm.name");

                    // This should never happen
                    assert jvmName != null;

                    LifeCycle.createNotifier(jvmName);
                }
            };
            initTransaction.execute();
            initTransaction = null;

            // The queue is created and registered before the worker starts, because the worker
            // takes from it immediately.
            m_requestQueue = new LinkedBlockingQueue<ResourceRequest>();
            ResourceManager.registerQueue(RequestWaiter.m_requestQueue);

            RequestWaiter waiter = new RequestWaiter("RequestWaiterThread");
            // A daemon thread, so a worker blocked in take() does not keep the JVM alive.
            waiter.setDaemon(true);
            waiter.start();
        }
    }   

    RequestWaiter(String name)
    {
        super(name);
    }

    // Initializes and stores notifier.
    class Initializer extends Transaction
    {
        public void run()
        {
            // Stored in a static field because the ClientRequester transactions pass it on every
            // request.
            m_notifier = new CompletionNotifier();
        }
    }

    // Terminates and removes notifier.
    class Terminator extends Transaction
    {
        public void run()
        {
            // Deletes the managed notifier before clearing the static reference to it.
            ManagedObject.delete(m_notifier);
            m_notifier = null;
        }
    }

    // Transaction to make a resource request.
    // The result is delivered through the completion notifier.
    class ClientRequester extends Transaction
    {
        // IN parameters
        String m_resourceName;
        /**
         * The instance is reused for every request, so both setters are called before each
         * execute().
         */
        boolean m_multipleResources = false;

        void setResourceName(String resourceName)
        {
            m_resourceName = resourceName;
        }

        void setMultipleResources(boolean multipleResources)
        {
            m_multipleResources = multipleResources;
        }

        public void run()
        {
            if (m_multipleResources)
                RequestUtils.requestResources(m_resourceName, m_notifier);
            else
                RequestUtils.requestResource(m_resourceName, m_notifier);
        }
    }

    //
    // Worker thread body.
    //
    public void run()
    {
        // There is a single worker, so requests are handled one at a time. The next request is
        // taken only after the previous completion arrives.
        m_clientRequester = new ClientRequester();

        Initializer init = new Initializer();
        init.execute();
        init = null;

        // A hand-off queue: signalCompletion blocks until waitForCompletion takes the response, so
        // at most one response is in transit.
        m_completionQueue = new SynchronousQueue<ResourceResponse>();

        while (true)
        {
            ResourceRequest resourceRequest = waitForRequest();

            // A terminate request deletes the notifier, deregisters the queue, drops the
            // references and ends the thread.
            if (resourceRequest.shouldTerminate())
            {
                Terminator term = new Terminator();
                term.execute();
                term = null;
                ResourceManager.deregisterQueue(m_requestQueue);

                // Release references held by this thread.
                m_clientRequester = null;
                m_requestQueue = null;
                m_completionQueue = null;

                return;
            }

            m_clientRequester.setResourceName(resourceRequest.resourceName);
            m_clientRequester.setMultipleResources(resourceRequest.getMultipleResources());
            m_clientRequester.execute();

            // Blocks until the notifier's requestComplete passes a response through
            // signalCompletion.
            ResourceResponse resourceResponse = waitForCompletion();

            resourceRequest.notifyComplete(resourceResponse);
        }
    }

    //
    // Wait for notification from ResourceManager that a request has been registered.
    //
    ResourceRequest waitForRequest()
    {
        ResourceRequest resourceRequest = null;

        // An interrupt is logged and the take is retried. The interrupt status is not restored, so
        // this wait cannot be cancelled by interrupting.
        while (resourceRequest == null)
        {
            try {
                resourceRequest = m_requestQueue.take();
            } catch (InterruptedException ex) {
                Logger l = Logger.getLogger("");
                l.log(Level.WARNING, "waitForRequest() interrupted.", ex);
            }
        }
        return resourceRequest;
    }

    //
    // Signal ResourceManager that a request has completed.
    //
    static void signalCompletion(ResourceResponse resourceResponse)
    {
        boolean done = false;
        // Retries the put until the worker takes the response; interrupts are only logged.
        while (!done)
        {
            try {
                m_completionQueue.put(resourceResponse);
                done = true;
            } catch (InterruptedException ex) {
                Logger l = Logger.getLogger("");
                l.log(Level.WARNING, "signalCompletion() interrupted.", ex);
            }
        }
        return;
    }

    //
    // Wait for the current request to complete.
    //
    static ResourceResponse waitForCompletion()
    {
        ResourceResponse resourceResponse = null;
        while (resourceResponse == null)
        {
            try {
                resourceResponse = m_completionQueue.take();
            } catch (InterruptedException ex) {
                Logger l = Logger.getLogger("");
                l.log(Level.WARNING, "waitForCompletion() interrupted.", ex);
            }
        }
        return resourceResponse;
    }

    // Handler for ktvmadmin completion notifications.
    // Extracts the full path(s) from the provided string
    // and associates it/them with the current request.
    static class CompletionNotifier extends com.lanbeto.platform.ktvmadmin.CompletionNotifier
    {
        @Override
        protected void requestComplete(ResponseCode responseCode,
                                       String resourceName,
                                       String[] resourceFiles)
        {
            ResourceResponse resourceResponse = new ResourceResponse();

            // On success there is one path per returned file, and resourceFiles must be non-null.
            // Any other code yields NotFound with no paths.
            if (responseCode == ResponseCode.ResponseSuccess)
            {
                resourceResponse.setResult(ResourceResponse.Result.Found);
                for (int i = 0; i < resourceFiles.length; i++)
                {
                    resourceResponse.addPath(getPath(resourceName, resourceFiles[i]));
                }
            }
            else
            {
                assert responseCode == ResponseCode.ResponseFailed;
                resourceResponse.setResult(ResourceResponse.Result.NotFound);
            }

            RequestWaiter.signalCompletion(resourceResponse);
        }

        private String getPath(String resourceName, String fileName)
        {
            // If it's a jar or zip file, or a directory, return the full path.
            if (fileName.endsWith(".jar") || fileName.endsWith("/") ||fileName.endsWith(".zip"))
                return fileName;

            // It was a multiple resources request. We have to infer the actual directory
            // for the resources from the resource Name.  We will search backwards through
            // the path name for the start of the resource name and then back up a bit more
            // to find the end of the directory path.  For example, if the path name is
            // "foo/nagios", and the resource name is "nagios", we want to return "foo".
            // If the original path is "foo/bar/baz/aaa/bbb/nagios", we want to return "foo/bar/baz/aaa/bbb".
            return getDirectory(resourceName, fileName);
        }

        private String getDirectory(String resourceName, String fileName)
        {
            // Find the start of the resource name in the filename and back up one
            // The directories are what's left
            int idx = fileName.lastIndexOf(resourceName) - 1;
            assert idx > 1; // need room

            // Example: fileName "foo/./nagios" with resourceName "nagios" gives idx 5 and dirName
            // "foo/.". If resourceName is absent, idx is -2 and substring throws.
            StringBuilder dirName = new StringBuilder(fileName.substring(0, idx));

            // Back up removing "/" and "."s
            --idx;
            assert idx > 1; // need room
            assert dirName.indexOf("..") == -1; // Should not have any ".." sequences in it
            // Strips trailing '.' and '/' characters. The example becomes "foo/." then "foo/" then
            // "foo", and the loop stops at 'o'.
            do {
                if (dirName.charAt(idx) == '.' || dirName.charAt(idx) == '/')
                    dirName.setLength(idx);
                else
                    break;
                --idx;
                assert idx > 1; // need room
            } while (true);

            return dirName.toString();
        }
    }

    /**
     * Using the class literals loads these classes; the asserts only give each assignment a use.
     */
    static void resolveClasses()
    {
        Class<?> c = ResourceRequest.class;
        assert c != null;
        c = ResourceResponse.class;
        assert c != null;
        c = ResourceResponse.Result.class;
        assert c != null;
        c = Status.class;
        assert c != null;
        c = LifeCycle.class;
        assert c != null;
    }

    /**
     * Static, so requestComplete and the worker share the notifier and queues.
     */
    private static CompletionNotifier m_notifier;
    private ClientRequester m_clientRequester;
    private static SynchronousQueue<ResourceResponse> m_completionQueue;
    private static LinkedBlockingQueue<ResourceRequest> m_requestQueue;
}
