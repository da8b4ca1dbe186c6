package com.lanbeto.platform;

/**
 * Callbacks run when the transaction in which the implementing
 * object's triggers were enabled completes.
 */
interface TransactionTriggers {
    /**
     * Called when the transaction commits.
     */
    void uponCommit();

    /**
     * Called when the transaction aborts.
     */
    void uponAbort();
}
