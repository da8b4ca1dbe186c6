package com.lanbeto.platform;

import com.lanbeto.ktvm.transaction.DeadlockError;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Implements a Object Transaction.
 */
public abstract class Transaction {
    /**
     * Type of lock for a lock object request.
     */
    private static final int READ_LOCK = 1;
    /**
     * These codes are passed to native lockObject and hasLock, so their values must match the
     * native side.
     */
    private static final int WRITE_LOCK = 2;
    
    /**
     * Identifies an Object transaction isolation value.
     */
    private static final int Serializable = 1;
    /**
     * Converted to and from IsolationLevel in execute and getActiveTransactionProperties. Any
     * other value from native code trips the assert there.
     */
    private static final int ReadCommittedSnapshot = 2;
    
    /**
     * Specifies the kind of object to lock.
     */
    private static final int JAVA_OBJECT = 1;
    private static final int MANAGED_OBJECT = 2;
      
    /**
     * Identifies the reason for an abort.
     */
    private static final int DEADLOCK_ABORT = 1;
    /**
     * Abort reason codes passed to native abort.
     */
    private static final int ROLLBACK_ABORT = 2;
    private static final int EXCEPTION_ABORT = 3;    
    
    /**
     * ROLLBACK is returned only for a Rollback without a cause. A Rollback with a cause throws
     * instead.
     */
    public enum Result {    
        /**
         * Trans resulted in a commited transaction
         */
        COMMIT,
        /**
        * Trans resulted in a rollback
        */
        ROLLBACK
    }
    
    public enum IsolationLevel {    
        /**
         * Trans executes using read committed snapshot isolation.
         */
        READ_COMMITTED_SNAPSHOT,
        /**
         * Trans executes using serializable isolation.
         */
        SERIALIZABLE    
    }
    /**
     * Thrown if the transaction could not be started or did not
     * properly complete.
     * <p>
     * This error indicates an exceptional problem and should never 
     * be caught and consumed.
     *
     * @see #execute
     */
    public static class InvalidTransactionState extends java.lang.Error {
        /**
        * Needed for serialization operations.
        */
        public static final long serialVersionUID = 1L;

        /**
        * Constructs a <code>InvalidTransactionState</code> with the 
        * specified detail message.
        *
        * @param message
        *           The detail message
        */
        InvalidTransactionState(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a transactional lock operation is used on an
     * object that is not Managed.
     *
     * <p>
     * This error indicates an exceptional problem and should never 
     * be caught and consumed.
     *
     * @see Transaction
     */
    public static class NotTransactional extends java.lang.Error {
        /**
         * Needed for serialization operations.
         */
        public static final long serialVersionUID = 1L;

        /**
         * Constructs a <code>NotTransactional</code> with the 
         * specified detail message.
         *
         * @param message
         *           The detail message
         */
        NotTransactional(String message) {
            super(message);
        }
    }

    /**
     * Thrown to indicate that the transaction must abort.
     * <p>
     * Throw this exception within a transaction's run() method will cause
     * the transaction to roll-back. This exception also directs
     * the transaction to not rerun the run() method.
     * <p>
     * If the exception carries a cause, {@link #execute} rethrows
     * the cause wrapped in an {@link InvocationRunException}.
     *
     * @see #run
     * @see #execute
     * @see Transaction
     */
    public static class Rollback extends Exception {
      public static final long serialVersionUID = 1L;

      public Rollback() {
        super();
      }

      public Rollback(Throwable cause) {
        super(cause);
      }

      public Rollback(String message, Throwable cause) {
        super(message, cause);
      }
    }

    /**
     * Thrown by {@link #execute} when the transaction was rolled back
     * by a {@link Rollback} that carried a cause.
     *
     * @see Transaction
     * @see Rollback
     */
    public static class InvocationRunException extends RuntimeException {
        public static final long serialVersionUID = 1L;

        public InvocationRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /**
     * Identifier of the active transaction.
     */
    public static class Identifier {
        /**
         * The id of the transaction
         */
        private String m_id;

        /**
         * Constructs an identifier for the active transaction.
         */
        private Identifier() {
            // The id is captured at construction, so the identifier stays tied to the transaction
            // that was active then.
            m_id = Transaction.getId();
        }

        /**
         * Returns a string representation.
         * @return String representation of this {@code Object}.
         */
        @Override
        public String toString() {
            return m_id;
        }

        /**
         * Equality and hash use the id string. getIdentifier returns a new object on every call,
         * so this is what lets an Identifier serve as a map key, as in Reference's log map.
         */
        @Override
        public boolean equals(Object id) {
            if (!(id instanceof Identifier)) {
                return false;
            }

            return m_id.equals(((Identifier) id).m_id);
        }
        @Override
        public int hashCode() {
            return m_id.hashCode();
        }
    }

    public static final class Properties {
        /**
         * The transaction isolation level
         */
        private IsolationLevel m_isolationLevel;
        private String m_transactionName;



        /**
         * A null name is replaced by the runtime class name when execute runs.
         */
        public Properties() {
            m_isolationLevel = IsolationLevel.SERIALIZABLE;
            m_transactionName = null;
        }

        /**
         *
         * @param isolationLevel The transaction isolation level
         */
        public Properties(IsolationLevel isolationLevel) {
            m_isolationLevel = isolationLevel;
            m_transactionName = null;
        }

        /**
         *
         * @param transactionName The name of the transaction
         */
        public Properties(String transactionName) {
            m_transactionName = transactionName;
            m_isolationLevel = IsolationLevel.SERIALIZABLE;
        }

        public Properties(String transactionName, IsolationLevel isolationLevel) {
            m_transactionName = transactionName;
            m_isolationLevel = isolationLevel;
        }

        public void setTransactionName(String transactionName) {
            m_transactionName = transactionName;
        }

        public String getTransactionName() {
            return m_transactionName;
        }

        public void setIsolationLevel(IsolationLevel isolationLevel) {
            m_isolationLevel = isolationLevel;
        }

        public IsolationLevel getIsolationLevel() {
            return m_isolationLevel;
        }
    }

    /**
     * Callback run in the context of a transaction.
     */
    public static abstract class ObjectNotifier {
        /**
         * ObjectNotify to be run in a transaction
         */
        protected abstract void inTransaction(Object obj);
    }    

    /**
     * Constructs a <code>Transaction</code> instance with the
     * given description and
     * uses {@link IsolationLevel#SERIALIZABLE} transaction isolation.
     *
     * @param description
     *      The name of this transaction
     */
    public Transaction(String description) {
        m_defaultProperties = new Properties(description);
    }

    /**
     * Constructs a <code>Transaction</code> instance. The
     * transaction name and isolation default to the
     * class name and {@link IsolationLevel#SERIALIZABLE}.
     *
     * @see #getTransactionDescription
     */
    public Transaction() {
        // For an anonymous subclass this is a generated name such as Outer$1.
        m_defaultProperties = new Properties(this.getClass().getName());
    }

    /**
     * Executes the body of this transaction.
     *
     * <p>Returning normally commits the transaction. Throwing
     * {@link Rollback} rolls the transaction back without rerunning it.
     * Any other runtime exception or error aborts the transaction
     * and is propagated to the caller of {@link #execute}.
     */
    protected abstract void run() throws Rollback;


    /**
     * Executes the body of this transaction in a manner determined by the
     * Transaction.Properties object.
     *
     * <p>This method executes the {@link #run} method, rerunning it after
     * deadlocks. Any runtime exception or error thrown by {@link #run}
     * aborts the transaction and is propagated.
     *
     * This method returns {@link Result#COMMIT} if the transaction committed
     * and {@link Result#ROLLBACK} if {@link Rollback} was thrown without a cause.
     *
     * @param properties Properties object containing transaction properties.
     *
     * @return {@link Result#COMMIT} if the transaction comitted, {@link Result#ROLLBACK}
     * if an {@link Rollback} was thrown.
     *
     * @throws InvalidTransactionState when thrown the new
     *           transaction will not execute.
     * @throws InvocationRunException thrown if a {@link Rollback}
     *           with a cause was thrown from the transaction.
     *
     * @see #run
     * @see Transaction
     */
    public final Result execute(Properties properties)
                                        throws InvalidTransactionState,
                                                InvocationRunException {

        String transactionName = properties.getTransactionName();
        if ( transactionName == null) {
            transactionName = this.getClass().getName();
        }

        int isolationLevel;
        assert properties.getIsolationLevel() == IsolationLevel.READ_COMMITTED_SNAPSHOT
               || properties.getIsolationLevel() == IsolationLevel.SERIALIZABLE;
        // Any level other than READ_COMMITTED_SNAPSHOT maps to Serializable.
        isolationLevel = properties.getIsolationLevel() == IsolationLevel.READ_COMMITTED_SNAPSHOT
                                                ? ReadCommittedSnapshot : Serializable;
        
        boolean done = false;
        Result result = Result.ROLLBACK;
        // The counter restarts on each execute call, so getNumberDeadlocks covers only the latest
        // one.
        m_numDeadlocks = 0;
        
        // Only a deadlock leaves done false. run() then executes again in a fresh transaction
        // after back-off, and every other outcome returns or throws.
        while (!done) {
            // Begin the transaction
            begin(transactionName, isolationLevel);

            // Invoke the user code
            try {             
                run();
                
                // non-Rollback completes the transaction
                // we can set done directly
                prepare();
                commit();

                result = Result.COMMIT;
                done = true;
            } catch (Rollback ex) {
                // The abort happens before any rethrow, so no transaction is left active on this
                // thread.
                abort(ROLLBACK_ABORT);
                if (ex.getCause() != null) {
                    throw new InvocationRunException(ex.getMessage(), ex.getCause());
                }
                done = true;
            } catch (DeadlockError ex) {
                // The pre-increment makes the count 1-based, so the first deadlock passes 1 to
                // deadlockBackoff.
                abort(DEADLOCK_ABORT);
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                ex.printStackTrace(printWriter);
                deadlockBackoff(ex.getDeadlockType(), stringWriter.toString(), ++m_numDeadlocks);
            } catch (java.lang.Error ex) {
                // Errors and runtime exceptions abort and propagate unchanged. run() can throw no
                // other checked exception besides Rollback.
                abort(EXCEPTION_ABORT);
                throw ex;
            } catch (RuntimeException ex) {
                abort(EXCEPTION_ABORT);
                throw ex;
            }
        }

        return result;
    }

    /**
     * Executes the body of this transaction with the
     * given transaction default parameters. 
     *
     * @throws InvalidTransactionState when thrown the new
     *           transaction will not execute.
     *
     * @see #execute(Properties)
     * @see #run
     * @see Transaction
     */
    public final Result execute() throws InvalidTransactionState,
                                            InvocationRunException {
        return execute(m_defaultProperties);
    }

    /**
     * Begins a new transaction with the given name and isolation level.
     *
     * @param description
     *       The name of this transaction.
     */
    private static native void begin(String description, int isolationLevel)
        throws InvalidTransactionState;

    /**
     * Prepares the active transaction for commit.
     */
    private native void prepare();


    /**
     * Commits the active transaction.
     */
    private native void commit();

    /**
     * Aborts the active transaction.
     */
    private static native void abort(int abortType);

    /**
     * Performs back-off processing after a deadlock.
     */
    private static native void deadlockBackoff(int deadlockType,
                                               String deatils,
                                               int numDeadlock);
    /**
     * Obtains the identifier for the active transaction. 
     *
     * @return The identifier for the transaction
     */
    public static final Identifier getIdentifier() throws IllegalAccessError {
        // Returns a new object on each call, so compare with equals, not ==.
        return new Identifier();
    }

    /**
     *  Gets the properties of the active transaction.
     */
    public static final Properties getActiveTransactionProperties()
        throws IllegalAccessError {

        // This is a snapshot. Later changes to the returned Properties do not affect the active
        // transaction.
        String transactionName = getTransactionName();

        int ilevel = getIsolationLevel();
        assert ilevel == ReadCommittedSnapshot || ilevel == Serializable;
        
        IsolationLevel isolationLevel;
        isolationLevel = (ilevel == ReadCommittedSnapshot) ? IsolationLevel.READ_COMMITTED_SNAPSHOT
                                                           : IsolationLevel.SERIALIZABLE;
  
        return new Properties(transactionName, isolationLevel);
    }

    /**
     * Determines if the object was created
     * in the active transaction.
     *
     * @param obj The object to test
     * @throws IllegalAccessError thrown if the transaction
     * is not active.
     * @return Returns {@code true} if the
     * object was was created in the active transaction.
     */
    public static boolean createdInTransaction(Object obj)
        throws IllegalAccessError {

        return _createdInTransaction(ManagedObject.getObjectReference(obj, "createdInTransaction"));
    }


    /**
     * Determines if the object is being deleted in the active transaction.
     *
     * @param obj The object to test
     * @return Return {@code true} if the object is being deleted
     *         in the active transaction, and {@code false} otherwise.
     */
    public static boolean deletedInTransaction(Object obj) {
        return _deletedInTransaction(ManagedObject.getObjectReference(obj, "deletedInTransaction"));
    }

    /**
     * Determines if the object has been modified in the active transaction.
     *
     * @param obj The object to test
     * @return Returns {@code true} if the object has an uncommitted change in
     * the currently active transaction, and {@code false} otherwise.
     */
    public static boolean modifiedInTransaction(Object obj)  {
        return _modifiedInTransaction(ManagedObject.getObjectReference(obj, "modifiedInTransaction"));          
    }
    
    public static void runObjectNotifier(ObjectNotifier objectNotifier) {
        _runObjectNotifier(objectNotifier);
    }


    /**
     * Determines if the VM thread is currently in the context of a transaction.
     *
     * @return {@code true} if this thread is in the context of a transaction,
     * and {@code false} otherwise.
     */
    public static native boolean isActive();

    /**
     * Returns the name and isolation level of the active transaction.
     */
    private static final native String getTransactionName();
    
    private static final native int getIsolationLevel();

    /**
     * Gets the description of the active transaction.
     *
     * @return The description of the active transaction.
     *
     * @see #setTransactionDescription
     */
    public static final native String getTransactionDescription();

    /**
    * Sets the description of the active transaction.
    *
    * @param transactionDescription
    *           An {@code String} value representing
    *           the {@code String} description.
    *
    * @see #getTransactionDescription
    */
    public static final native void setTransactionDescription(
                                            String transactionDescription);

    /**
     * Returns number of times execute() performed deadlock back-off processing
     * for the current transaction.
     */
    public final int getNumberDeadlocks() {
        return m_numDeadlocks;
    }

    /**
     * Write locks the specified Managed object until the end of the transaction.
     *
     * @throws NotTransactional if the object is not Managed
     */
    public static final void writeLockObject(Object obj) throws IllegalAccessError,
            NotTransactional {
        // Validation comes first, so a non-Managed object raises NotTransactional before any
        // native lock call.
        validateObject(obj, "writeLockObject");
        lockObject(WRITE_LOCK, ManagedObject.getObjectReference(obj));
    }

    /**
     * Read locks the specified Managed object until the end of the transaction.
     *
     * @throws NotTransactional if the object is not Managed
     */
     public static final void readLockObject(Object obj) throws IllegalAccessError,
                                                               NotTransactional {
        validateObject(obj, "readLockObject");
        lockObject(READ_LOCK, ManagedObject.getObjectReference(obj));
    }
      /**
     * Indicates if the active transaction holds a write lock on the object.
      *
      * @return a {@code true} value if it has a write lock and
      * a {@code false} value otherwise.
     */
     public static final boolean hasWriteLock(Object obj) throws IllegalAccessError, NotTransactional {
         validateObject(obj, "hasWriteLock");
         return hasLock(WRITE_LOCK, ManagedObject.getObjectReference(obj));
     }

     /**
      * Indicates if the active transaction holds a read lock on the object.
     *
      * @return a {@code true} value if it has a read lock and
      * a {@code false} value otherwise.
     */

    public static final boolean hasReadLock(Object obj) throws IllegalAccessError, NotTransactional {
         validateObject(obj, "hasReadLock");
         return hasLock(READ_LOCK, ManagedObject.getObjectReference(obj));
     }

    /**
     * The op name is put into the message to show which call was misused.
     */
    private static void validateObject(Object obj, String op) {
        if (! ManagedObject.isManaged(obj)) {
            throw new NotTransactional(op + " cannot be used on a non-Managed object");
        }
    }


    /**
     * The ID for the active transaction.
     */
    private static final native String getId();

    /**
     * Obtains a lock of the given type on the referenced object.
     */
    private static native void lockObject(int lockType, byte[] objectReference);

    private static native boolean hasLock(int lockType, byte[] objectReference);


    private static final native boolean _createdInTransaction(byte[] objectReference);

    private static final native boolean _deletedInTransaction(byte[] objectReference);

    private static final native boolean _modifiedInTransaction(byte[] objectReference);

    private static native void _runObjectNotifier(ObjectNotifier objectNotifier);

    private int m_numDeadlocks;

    private Properties m_defaultProperties;
}
