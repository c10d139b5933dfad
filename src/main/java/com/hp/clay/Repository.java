package com.hp.clay;

import com.hp.jcore.logger.Tracer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The repository: it opens and closes the connection context of each thread group, finds the
 * context of the current thread, and traces the messages of the package.
 */
public class Repository {

    /** The trace level of errors.  CRITICAL traces always reach standard error. */
    public static final int CRITICAL = 1;

    private static final Map<ThreadGroup, ConnectionContext> contexts = new Hashtable<ThreadGroup, ConnectionContext>();
    private static ConnectionContext defaultContext = null;

    private static Tracer tracer = null;
    private static boolean verbose = false;

    /** Open a connection context for the thread group of the calling thread.  The first
     *  context opened is the default context.
     *  @param path the JDBC path of the database.
     *  @param dbidAllocationBatchSize the number of dbids to reserve from the database at a time.
     *  @return the context, or null if the connection cannot be opened.
     */
    public static ConnectionContext open(String path, int dbidAllocationBatchSize) {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        ConnectionContext context;
        try {
            context = new ConnectionContext(path, group, dbidAllocationBatchSize);
        } catch (RepositoryError e) {
            return null;
        }
        synchronized (contexts) {
            contexts.put(group, context);
            if (defaultContext == null) {
                defaultContext = context;
            }
        }
        Dbid.loadClassCodes();
        StorableRelationshipDescriptor.loadAll();
        return context;
    }

    /** Close the connection context of the calling thread's group, if open. */
    public static void close() {
        ConnectionContext context;
        synchronized (contexts) {
            context = contexts.remove(Thread.currentThread().getThreadGroup());
            if (context != null && context == defaultContext) {
                defaultContext = null;
            }
        }
        if (context != null) {
            context.destroy();
        }
    }

    /** Return the context of the current thread's group or of its nearest parent group
     *  that has one, else the default context.
     *  @throws RepositoryError when no context is open.
     */
    public static ConnectionContext currentContext() {
        synchronized (contexts) {
            for (ThreadGroup group = Thread.currentThread().getThreadGroup(); group != null; group = group.getParent()) {
                ConnectionContext context = contexts.get(group);
                if (context != null) {
                    return context;
                }
            }
            if (defaultContext == null) {
                throw new RepositoryError("No repository context is open.");
            }
            return defaultContext;
        }
    }

    static Dbid getNewDbid(Class<? extends StorableObject> objectClass) {
        return currentContext().getNewDbid(objectClass);
    }

    static Vector<Dbid> getTablePageDbids(Class<? extends StorableObject> objectClass, String orderByClause,
                                          String whereClause, int rowStart, int rowCount) {
        return currentContext().getTablePageDbids(objectClass, orderByClause, whereClause, rowStart, rowCount);
    }

    public static void setTracer(Tracer aTracer) {
        tracer = aTracer;
    }

    /** When verbose, every trace is printed. */
    public static void setVerbose(boolean isVerbose) {
        verbose = isVerbose;
    }

    public static boolean canTrace(int level) {
        return verbose || level <= CRITICAL || (tracer != null && tracer.canTrace(level));
    }

    public static void trace(int level, String message) {
        if (tracer != null && tracer.canTrace(level)) {
            tracer.trace(level, message);
        } else if (verbose || level <= CRITICAL) {
            System.err.println(message);
        }
    }

    public static void trace(int level, Throwable e) {
        if (canTrace(level)) {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            trace(level, stackTrace.toString());
        }
    }

    /** Trace the exception, then throw it as the cause of a RepositoryError. */
    public static void panic(Throwable e) {
        trace(CRITICAL, e);
        throw new RepositoryError("Repository panic: " + e, e);
    }
}
