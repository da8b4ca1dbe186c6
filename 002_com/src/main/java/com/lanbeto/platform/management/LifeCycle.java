package com.lanbeto.platform.management;

import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;

/**
 * Starts the management Service before configuration and shuts it down after termination. The
 * single running instance lives in ServiceStore.
 */
public class LifeCycle extends Notifier {
    //
    //  Very simple TransactionNotifier ot handle onRollback() and clean
    //  up any service which has started up.
    static class Cleanup extends TransactionNotifier {
        @Override
        public void onRollback() {
            // Fires if the transaction that created this notifier rolls back, shutting down any
            // service that startup left running.
            LifeCycle.cleanupService();
        }
    }

    //
    //  PreConfigurationInitialize - start up our service
    @Override
    protected void preConfigurationInitialize() {
        //
        //  Create a cleanup notifier (in case we should get rolled back for any reason)
        new Cleanup();

        //
        //  Create a new management service (for our profile specifically)
        Service service = new Service();

        //
        //  Startup our new service ...
        Boolean ok = service.startup();
        // A failed startup clears the stored reference, so neither rollback nor termination calls
        // shutdown() on that service.
        if (! ok) {
            //
            //  Startup failed ... don't keep the value around in the
            //  static class value.
            ServiceStore.m_service = null;
            return;
        }

        //
        //  Keep a copy of the service around so we can call shutdown() on
        //  it in our postConfigurationTerminate() call (or in case of
        //  rollback, in our Cleanup() class, above).
        ServiceStore.m_service = service;

        //
        //  All done
    }

    //
    //  PostConfigurationTerminate - call shutdown() on the service
    @Override
    protected void postConfigurationTerminate() {
        cleanupService();
    }

    //
    //  Cleanup ...
    static void cleanupService() {
        //
        //  Get the service, if any
        Service service = ServiceStore.m_service;
        // This makes cleanup idempotent: a rollback followed by termination, or repeated calls,
        // shut the service down only once.
        if (null == service) {
            return;
        }

        //
        //  Shutdown the service
        service.shutdown();

        //
        //  NULL out the static reference
        ServiceStore.m_service = null;

        //
        //  All done.
    }

    //
    //  A static class to hold our Service instance so we can start/stop it
    //  when the profile comes up/goes down.
    private static class ServiceStore {
        //
        //  The management service we created at profile startup (so we
        //  can shutdown correctly at profile shutdown).
        static Service m_service;
    }
}
