/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: the members the DB bundle calls, and commit and rollback
 * for the callers that run a transaction.
 */
package com.zalnoren.mbs.services.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction of one thread, begun by TransactionManager.begin().
 */
public class TransactionContext {

    private final TransactionManager manager;
    private final long pid;
    private final List<TransactionResource> resources = new ArrayList<>();
    private int status = 0;

    TransactionContext(TransactionManager manager, long pid) {
        this.manager = manager;
        this.pid = pid;
    }

    /**
     * Returns 0 while the transaction is active, 1 once it has ended.
     */
    public int getStatus() {
        return status;
    }

    public long getPid() {
        return pid;
    }

    /**
     * Makes the resource take part in the transaction, once.
     */
    public synchronized void join(TransactionResource resource) {
        if (!resources.contains(resource)) {
            resources.add(resource);
        }
    }

    /**
     * Prepares and commits each joined resource and ends the transaction. If
     * a resource fails to prepare, the transaction is rolled back instead and
     * the failure is thrown.
     */
    public void commit() throws Exception {
        status = 1;
        try {
            for (TransactionResource resource : resources) {
                resource.prepare(this);
            }
        } catch (Exception e) {
            rollback();
            throw e;
        }
        for (TransactionResource resource : resources) {
            resource.commit(this);
        }
        manager.end(this);
    }

    /**
     * Rolls back each joined resource and ends the transaction.
     */
    public void rollback() {
        status = 1;
        for (TransactionResource resource : resources) {
            resource.rollback(this);
        }
        manager.end(this);
    }
}
