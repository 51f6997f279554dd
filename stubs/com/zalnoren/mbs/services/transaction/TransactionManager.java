/*
 * Stand-in for the mbs framework's TransactionManager service, which is not
 * part of this project: the members the DB bundle calls, and begin for the
 * callers that run a transaction. The launcher registers it.
 */
package com.zalnoren.mbs.services.transaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each thread its own transaction.
 */
public class TransactionManager {

    private final ThreadLocal<TransactionContext> current = new ThreadLocal<>();

    /* pids stay unique across runs: the DB keeps them in its files */
    private final AtomicLong pids = new AtomicLong(System.currentTimeMillis());

    /**
     * Begins a new transaction for the calling thread.
     */
    public TransactionContext begin() {
        TransactionContext transaction = new TransactionContext(this, pids.incrementAndGet());
        current.set(transaction);
        return transaction;
    }

    /**
     * Returns the active transaction of the calling thread, or null.
     */
    public TransactionContext getTransaction() {
        TransactionContext transaction = current.get();
        return transaction != null && transaction.getStatus() == 0 ? transaction : null;
    }

    void end(TransactionContext transaction) {
        if (current.get() == transaction) {
            current.remove();
        }
    }
}
