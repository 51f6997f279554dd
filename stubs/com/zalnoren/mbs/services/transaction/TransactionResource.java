/*
 * Stand-in for the mbs framework's class of the same name, which is not part
 * of this project: only the members the DB bundle calls.
 */
package com.zalnoren.mbs.services.transaction;

/**
 * A resource that joins transactions and is told how they end.
 */
public interface TransactionResource {

    void prepare(TransactionContext transaction) throws Exception;

    void commit(TransactionContext transaction);

    void rollback(TransactionContext transaction);
}
