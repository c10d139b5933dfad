package com.hp.clay.util;

import com.hp.clay.ConnectionContext;
import com.hp.clay.Repository;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.logger.Tracer;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A TaskQueue of transactions.  Each worker runs in a ThreadGroup of its own, with its own
 * repository context on the connect path, whose events go to the queue's event server.
 */
public class TransactionQueue extends TaskQueue {

    private static final int DBID_ALLOCATION_BATCH_SIZE = 200;

    private final String connectPath;
    private final Tracer tracer;
    private final LocalEventServer eventServer;

    public TransactionQueue(int minServers, int maxServers, int bufferSize,
                            String threadName, String groupName, long timeout,
                            String connectPath, Tracer tracer, LocalEventServer eventServer) {
        super(minServers, maxServers, bufferSize, threadName, groupName, timeout);
        this.connectPath = connectPath;
        this.tracer = tracer;
        this.eventServer = eventServer;
    }

    /**
     * Each worker gets a new group under the given one.
     */
    protected ThreadGroup serverGroup(ThreadGroup group, String name) {
        ThreadGroup serverGroup = new ThreadGroup(group, name);
        // Destroyed by itself once its worker has ended.
        serverGroup.setDaemon(true);
        return serverGroup;
    }

    /**
     * Open the worker's context, serve, then close the context.
     */
    protected void runServer(Runnable serve) {
        // The context belongs to this worker thread, which is why run() can find it with
        // Repository.currentContext(). If it cannot be opened, the worker ends without serving any
        // task.
        ConnectionContext context = Repository.open(connectPath, DBID_ALLOCATION_BATCH_SIZE);
        if (context == null) {
            trace("Unable to open the repository for " + Thread.currentThread().getName() + ".");
            return;
        }
        // Events of this worker's context go to the queue's event server.
        context.setEventServer(eventServer);
        try {
            serve.run();
        } finally {
            // Closing in finally releases the context even when serve throws.
            Repository.close();
        }
    }

    /**
     * Queue a transaction and return.
     *
     * @param completion completed when the transaction has run, or null.  When it is null,
     * a failure of the transaction is traced.
     * @param timeout how long to wait for room in the queue.
     * @param inTransaction true to run it inside a database transaction.
     * @param callbacks Runnables run after the commit, or null.
     */
    public void add(final Transaction transaction, final String name, final CompletableFuture<Void> completion,
                    int priority, long timeout, final boolean inTransaction, final Collection callbacks)
        throws TransactionException {
        // The task catches every Exception, so a failing transaction reaches its completion or the
        // trace and not the worker. Other throwables are not caught here.
        addTask(name, priority, timeout, () -> {
            try {
                run(transaction, inTransaction, callbacks);
                if (completion != null) {
                    completion.complete(null);
                }
            } catch (Exception e) {
                if (completion != null) {
                    completion.completeExceptionally(e);
                } else {
                    trace("Transaction " + name + " failed: " + e);
                }
            }
        });
    }

    /**
     * Queue a transaction and wait until it has run.
     *
     * @param timeout how long to wait for room in the queue, then for the transaction to end.
     * @throws TransactionException with the failure of the transaction as its cause.
     */
    public void commitTransaction(Transaction transaction, String name, int priority, long timeout,
                                  boolean inTransaction, Collection callbacks)
        throws InterruptedException, TransactionException {
        CompletableFuture<Void> completion = new CompletableFuture<Void>();
        add(transaction, name, completion, priority, timeout, inTransaction, callbacks);
        try {
            // The same timeout is spent twice: a timeout of 1000 can wait up to 1000 ms for room
            // and then up to 1000 ms more here.
            completion.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // getCause unwraps the ExecutionException, so the caller sees the transaction's own
            // failure.
            throw new TransactionException("Transaction " + name + " failed.", e.getCause());
        } catch (TimeoutException e) {
            // The transaction is not cancelled; it stays queued or running.
            throw new TransactionException("Transaction " + name + " did not end in " + timeout + " ms.");
        }
    }

    private void run(Transaction transaction, boolean inTransaction, Collection callbacks) throws Exception {
        ConnectionContext context = Repository.currentContext();
        if (inTransaction) {
            context.beginTransaction();
        }
        try {
            transaction.execute();
            if (inTransaction) {
                context.commitTransaction();
            }
        } catch (Exception e) {
            // Roll back before rethrowing, so the failure reaches add() with the database
            // transaction already ended.
            if (inTransaction) {
                context.rollbackTransaction();
            }
            throw e;
        }
        // Callbacks run only after execute, and the commit when there is one, have succeeded. They
        // are outside the try, so a failing callback rolls nothing back but does fail the
        // completion. Each element must be a Runnable.
        if (callbacks != null) {
            for (Object callback : callbacks) {
                ((Runnable) callback).run();
            }
        }
    }

    private void trace(String message) {
        // Without a tracer, failures with no completion are dropped.
        if (tracer != null) {
            tracer.trace(Repository.CRITICAL, message);
        }
    }
}
