/*
 * Before configuration initializes, swaps every handler on the root logger for the event-service
 * Handler and gives the removed handlers to a transaction notifier, stored in a static map under
 * that notifier's managed reference. On commit the saved entry is dropped and the new handler
 * stays. On rollback the current handlers are removed and the saved ones are reattached, so the
 * logger returns to its earlier setup.
 */
package com.lanbeto.platform.logging;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;

import java.util.HashMap;
import java.util.logging.Logger;

public class EventServiceNotifier extends Notifier {

    @Override
    public void preConfigurationInitialize() {
        Logger log = Logger.getLogger("");
        java.util.logging.Handler[] hlist;

        hlist = log.getHandlers();
        for ( java.util.logging.Handler h : hlist) {
            log.removeHandler(h);
        }

        log.addHandler(new com.lanbeto.platform.logging.Handler());

        // The new object is not assigned anywhere; the map entry keyed by its reference is what
        // carries the old handlers to onCommit or onRollback.
        new EventServiceTransactionNotifier(hlist);
    }

    static class EventServiceTransactionNotifier extends TransactionNotifier {
        /**
         * Static so that each callback can find its notifier's handlers again from the managed
         * reference; both callbacks remove the entry.
         */
        private static final HashMap<String, java.util.logging.Handler[]> m_handlerMap =
            new HashMap<String, java.util.logging.Handler[]>();

        EventServiceTransactionNotifier(java.util.logging.Handler[] oldHandlers) {
            m_handlerMap.put(ManagedObject.objectToReference(this), oldHandlers);
        }

        @Override
        public void onCommit() {
            m_handlerMap.remove(ManagedObject.objectToReference(this));
        }

        @Override
        public void onRollback() {
            Logger log = Logger.getLogger("");
            java.util.logging.Handler[] hlist;

            hlist = log.getHandlers();

            for ( java.util.logging.Handler h : hlist) {
                log.removeHandler(h);
            }

            hlist = m_handlerMap.remove(ManagedObject.objectToReference(this));
            for ( java.util.logging.Handler h : hlist) {
                log.addHandler(h);
            }
        }
    }
}
