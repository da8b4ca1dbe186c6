/*
 * Keeps per-container reference values in concurrent maps keyed by the container object, and
 * undoes changes when a transaction aborts. `setReference` write-locks the container, replaces or
 * removes its entry, and appends the prior entry (or a null-valued placeholder) to an undo log
 * kept per transaction identifier. A `Sprite` whose triggers are enabled in that transaction
 * replays the log in reverse on abort and drops it on commit. Registered maps are also swept by
 * one background thread, which removes entries whose container no longer exists until the runtime
 * reports it is stopping.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;

class Reference {
    private Object m_container;
    private Object m_value;
    /**
     * The map this entry lives in, kept so an abort can put the entry back into the same map.
     */
    private ConcurrentMap<Object, Reference> m_fieldMap;

    private Reference(Object container, Object value, ConcurrentMap<Object, Reference> fieldMap) {
        m_container = container;
        m_value = value;
        m_fieldMap = fieldMap;
    }

    /**
     * A null value removes the container's entry instead of storing one. The write lock is taken
     * first, so the entry read back as `prev` cannot change before it is logged.
     */
    static void setReference(ConcurrentMap<Object, Reference> fieldMap, Object container, Object value) {
        Transaction.writeLockObject(container);

        assert fieldMap != null: "Codegen error: null ref map on " + container.getClass().getName();
        assert container !=null : "Codegen error: null container";
        assert ManagedObject.isManaged(container) : "Codegen error: unmanaged container";

        Reference prev;

        if (value == null) {
            prev = fieldMap.remove(container);
        } else {
            prev = fieldMap.put(container, new Reference(container, value, fieldMap));
        }

        // With no earlier entry, a null-valued placeholder is logged so that abort removes
        // whatever this call added. Example: an empty map set to x logs a placeholder, and abort
        // then removes x.
        if (prev == null) {
            prev = new Reference(container, null, fieldMap);
        }

        getLog().addLast(prev);

    }

    /**
     * Takes a read lock, then returns the stored value, or null when the container has no entry.
     */
    static Object getReference(ConcurrentMap<Object, Reference> fieldMap, Object container) {
        assert fieldMap != null: "Codegen error: null ref map.";
        assert container !=null : "Codegen error: null container";
        assert ManagedObject.isManaged(container) : "Codegen error: unmanaged container";
        Transaction.readLockObject(container);

        assert fieldMap.get(container) == null
                || container.equals(fieldMap.get(container).m_container) : "Reference error";

        Reference ref = fieldMap.get(container);
        return  (ref == null) ? null : ref.m_value;
    }

    /**
     * Detaches the log so a later transaction with an equal identifier starts a new one.
     */
    private static BlockingDeque<Reference> removeLog() {
        Transaction.Identifier txn = Transaction.getIdentifier();

        assert logManager.get(txn) != null;
        return logManager.remove(txn);
    }

    // Creates the per-transaction undo log on first use and registers a trigger sprite
    private static BlockingDeque<Reference> getLog() {
        Transaction.Identifier txn = Transaction.getIdentifier();
        BlockingDeque<Reference> log = logManager.get(txn);
        if (log == null) {
            BlockingDeque<Reference> newLog
                        = new LinkedBlockingDeque<Reference>();
            // If two threads race, `putIfAbsent` lets only the winner register a `Sprite`, so each
            // log gets one set of triggers.
            log = logManager.putIfAbsent(txn, newLog);

            if (log == null) {
                log = newLog;
                // Enabling triggers here ties this `Sprite`'s `uponCommit`/`uponAbort` to the end
                // of the current transaction; the `Sprite` is then deleted and nothing keeps it.
                Sprite s = new Sprite();
                ManagedObject.enableTriggers(s);
                ManagedObject.delete(s);
            }
        }

        assert log != null;
        return log;
    }

    /**
     * Keyed by `Identifier`, whose equality is the transaction id string.
     */
    private static ConcurrentMap<Transaction.Identifier, BlockingDeque<Reference>>
                        logManager = new ConcurrentHashMap<Transaction.Identifier, BlockingDeque<Reference>>();

    @Managed
    @SuppressWarnings({"UnusedDeclaration", "ClassWithoutLogger"})
    private static class Sprite implements TransactionTriggers {

        // Replays newest first, so the oldest entry for a container is applied last. Example:
        // absent, then x, then y logs [placeholder, x]; reversed, this puts x, then removes the
        // entry.
        public void uponAbort() {
            BlockingDeque<Reference> log = Reference.removeLog();
            Iterator<Reference> iter = log.descendingIterator();
            assert iter.hasNext()  : "Empty Reference iterator";
            while (iter.hasNext()) {
                Reference ref = iter.next();
                assert ref.m_fieldMap != null;
                assert ref.m_container != null;
                if (ref.m_value == null) {
                    ref.m_fieldMap.remove(ref.m_container);
                } else {
                    ref.m_fieldMap.put(ref.m_container, ref);
                }
            }
        }

        // The maps already hold the new values, so commit only discards the log.
        public void uponCommit() {
            Reference.removeLog();
        }

    }

    /*
     * These methods are involved in running the Reference Cleaner
     */

    private static BlockingDeque<ConcurrentMap<Object, Reference>> referenceManager = null;

    /**
     * Synchronized so the first call alone creates the deque and starts the cleaner thread.
     */
    static synchronized void registerFieldMap(ConcurrentMap<Object, Reference> fieldMap) {
        if (referenceManager == null) {
            referenceManager = new LinkedBlockingDeque<ConcurrentMap<Object, Reference>>();
            new Thread(new ReferenceManager(), "runtime ByReference cleaner").start();
        }
        referenceManager.add(fieldMap);
    }

    /**
     * The iterator is shared across reruns of `run()`, so a deadlock retry resumes where the
     * earlier attempt stopped. Removal goes through the values iterator into the live map.
     */
    private static void cleanReferenceMap(final Iterator<Reference> iter) {
        while (iter.hasNext()) {
            new Transaction("ByReference field scanner") {
                protected void run() throws Rollback {
                    while (iter.hasNext()) {
                        Reference ref = iter.next();
                        assert ref != null;
                        if (! _objectExists(ManagedObject.getObjectReference(ref.m_container))) {
                            iter.remove();
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Sums the current sizes of all registered maps; concurrent changes may make this stale.
     */
    private static int getReferenceCount() {
        int i = 0;
        for(ConcurrentMap<Object, Reference> fieldMap : referenceManager) {
            i += fieldMap.size();
        }
        return i;
    }

    /**
     * The native check runs inside a transaction, and the result leaves through a field because
     * `run()` returns nothing.
     */
    private static boolean isStopping() {
        return new Transaction("Check for shutdown") {
            boolean m_isStopping;

            protected void run() throws Rollback {
                m_isStopping =  _isStopping();
            }

            boolean isStopping() {
                execute();
                return m_isStopping;
            }
        }.isStopping();
    }

    private static native boolean _isStopping();
    private static native boolean _objectExists(byte[] objectReference);

    /**
     * Sweeps every registered map, then sleeps 5000 ms; an interrupt ends the thread by throwing
     * `ThreadDeath`.
     */
    private static class ReferenceManager implements Runnable {
        private static int cleanupTimeMS = 5000;

        public void run() {
            while (!isStopping()) {
                // Iteration over the deque is weakly consistent, so a map registered meanwhile is
                // swept in this pass or the next.
                for (ConcurrentMap<Object, Reference> fieldMap : referenceManager) {
                    cleanReferenceMap(fieldMap.values().iterator());
                }

                try {
                    Thread.sleep(cleanupTimeMS);
                } catch(InterruptedException ex) {
                    throw new ThreadDeath();
                }
            }
        }
    }

}
