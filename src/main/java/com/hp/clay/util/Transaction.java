package com.hp.clay.util;

/**
 * A unit of work with the repository, run by a worker of a TransactionQueue.
 */
public interface Transaction {

    /**
     * Do the work.  Repository.currentContext() is the context of the worker that runs it.
     */
    public void execute() throws Exception;
}
