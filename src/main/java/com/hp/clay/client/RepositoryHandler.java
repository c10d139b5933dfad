/*
 * Keeps one process-wide handler that maps each ServiceDescriptor to a cached client connection
 * bundling a shared network connection, a TransactionQueue and a LocalEventServer. The commit and
 * submit methods look the descriptor up through findQueue, which reuses a valid entry or builds a
 * new one, and then hand the transaction to that entry's queue. Entries sit in an aging table
 * whose listener shuts a connection down only once its queue is empty and no server thread is
 * busy. The static initialize must run before getInstance, and it also registers the component
 * manager's event server with RepositoryEvent.
 */
package com.hp.clay.client;

import com.hp.clay.RepositoryEvent;
import com.hp.clay.server.RepositoryServerIF;
import com.hp.clay.util.TaskQueue;
import com.hp.clay.util.Transaction;
import com.hp.clay.util.TransactionException;
import com.hp.clay.util.TransactionQueue;
import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.RemoteEventServerIF;
import com.hp.jcore.framework.ClientComponentMgr;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.SharedJCoreConnection;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.AgeoutListener;
import com.hp.jcore.util.AgingHashtable;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This class interfaces, manages, and maintains zero or more sets of
 * logical connections to one or more Repository Servers with the
 * purpose of performing work, in a transaction oriented fashion
 *
 * Logical connections, represent a complete network connection from the
 * client to the server.
 *
 * For each logical connection, a single TransactionQueue is created,
 * along with a single LocalEventServer.
 */
public class RepositoryHandler
{
    /**
     * Equality goes by the label string, so any TransactionType built with the same label equals
     * these constants.
     */
    public static final TransactionType READ = new TransactionType("READONLY");
    public static final TransactionType READ_WRITE = new TransactionType("READ/WRITE");

// Logging

    private static final String LOGGER_CATEGORY = "Repository";
    /**
     * Used only when initialize builds the default handler, to obtain its Tracer from the local
     * logger service.
     */
    private static final String LOGGER_PROPERTY = "CoreServices.Repository.Server";
    private static final String LOGGER_NAME = "RepositoryHandler";

// Connection Related

    private static final long DEFAULT_CONNECTION_TIMEOUT = 10000*60;

// Queue Related

    private static final int DEFAULT_MIN_SERVERS = 0;
    /**
     * These defaults are copied into every TransactionQueue the default handler creates;
     * DEFAULT_TIMEOUT works out to 1000*60 = 60000.
     */
    private static final int DEFAULT_MAX_SERVERS = 5;
    private static final int DEFAULT_BUFFER_SIZE = 100;
    private static final long DEFAULT_TIMEOUT = 1000*60;

// Strings

    private static final String DEFAULT_GROUP_NAME = "Repository Connection";
    private static final String DEFAULT_THREAD_NAME = "Repository Thread";
    private static final String DEFAULT_EVENT_DISPATCHER_THREAD = "Repository Event Dispatcher Thread";

//-----------------------------------

    private static RepositoryHandler repositoryHandler;

    /**
     * Maps ServiceDescriptor to ClientConnection. findQueue, shutdown and the ageout listener all
     * synchronize on this table itself, so lookups, replacements and ageouts never interleave.
     */
    private AgingHashtable availableQueues;

    private long    connectionTimeout;

    private int     defaultMinServers;
    private int     defaultMaxServers;
    private int     defaultBufferSize;
    private long    defaultTimeOut;

    private String  defaultThreadName;
    private String  defaultGroupName;

    private Tracer  loggingService;

    /**
     * Counts connections that createQueue built successfully and is used only to number thread and
     * group names; it is never decremented, so names keep rising after entries age out.
     */
    private int     connections;

    public RepositoryHandler(long aConnectionTimeout,
                                int aDefaultMinServers,
                                int aDefaultMaxServers,
                                int aDefaultBufferSize,
                                long aDefaultTimeOut,
                                String aDefaultGroupName,
                                String aDefaultThreadName,
                                Tracer aLoggingService)
    {
        super();

        // The connection timeout serves twice: as the aging period of this table and as the
        // connect timeout passed to SharedJCoreConnection in createQueue (600000 for the default
        // handler).
        availableQueues = new AgingHashtable(aConnectionTimeout);

        // An inner class, because the listener must lock and inspect this handler's own table.
        QueueStateListener aql = new QueueStateListener();

        //aged-out connections are only shut down when their queue is idle
        availableQueues.addAgeoutListener(aql);

        connections = 0;

        connectionTimeout = aConnectionTimeout;

        defaultMinServers = aDefaultMinServers;
        defaultMaxServers = aDefaultMaxServers;
        defaultBufferSize = aDefaultBufferSize;
        defaultTimeOut = aDefaultTimeOut;

        defaultGroupName = aDefaultGroupName;
        defaultThreadName = aDefaultThreadName;

        loggingService = aLoggingService;
    }

    /**
     * A supplied handler is installed as it is; a null one makes this build the default handler
     * with its own Tracer. The null-manager check runs before the lock. A missing event server
     * throws only after the singleton has already been replaced.
     */
    public static void initialize(RepositoryHandler aRepositoryHandler, ComponentMgr aComponentMgr)
        throws IllegalArgumentException,
               RuntimeException
    {
        if ( aComponentMgr == null ) {
            throw new IllegalArgumentException("Null component manager.");
        }

        synchronized(RepositoryHandler.class) {

            if ( aRepositoryHandler != null ) {
                repositoryHandler = aRepositoryHandler;
            } else {

                LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(aComponentMgr);

                if ( lls == null ) {
                    throw new RuntimeException("Failed to get logger service.");
                }

                Tracer loggingService = lls.getTracer(LOGGER_CATEGORY, LOGGER_PROPERTY, LOGGER_NAME);

                repositoryHandler = new RepositoryHandler(DEFAULT_CONNECTION_TIMEOUT,

                                                          DEFAULT_MIN_SERVERS,
                                                          DEFAULT_MAX_SERVERS,
                                                          DEFAULT_BUFFER_SIZE,
                                                          DEFAULT_TIMEOUT,

                                                          DEFAULT_GROUP_NAME,
                                                          DEFAULT_THREAD_NAME,
                                                          loggingService);
            }

            LocalEventServer les = (LocalEventServer)aComponentMgr.getInterface("EVENT_SERVER");

            if ( les != null ) {
                RepositoryEvent.setServer(les);
            } else {
                throw new RuntimeException("Failed to get event server.");
            }
        }
    }

    /**
     * Throws until initialize has assigned a handler; every later call returns that same instance.
     */
    public static RepositoryHandler getInstance()
    {
        synchronized(RepositoryHandler.class) {
            if ( repositoryHandler == null ) {
                throw new RuntimeException("Initialize method not called.");
            }

            return(repositoryHandler);
        }
    }

    /**
     * Builds one event server per logical connection, tied to the remote manager's client ID, the
     * server's "EVENT_SERVER" interface, a new dispatcher thread and the framework ID.
     */
    private LocalEventServer createEventServer(ClientComponentMgr aClientComponentMgr)
    {
        long anID = aClientComponentMgr.getClientID();
        RemoteEventServerIF reventServer = (RemoteEventServerIF)aClientComponentMgr.getServerInterface("EVENT_SERVER");
        EventDispatcher dispatcher = new EventDispatcher(null, aClientComponentMgr, DEFAULT_EVENT_DISPATCHER_THREAD);
        long frameworkID = aClientComponentMgr.getFramework().getFrameworkID();
        LocalEventServer eventServer = new LocalEventServer(null, aClientComponentMgr, anID, reventServer, dispatcher, frameworkID);
        return(eventServer);
    }

    /**
     * Holds the three parts created together for one descriptor, so they can be fetched and shut
     * down as a unit.
     */
    private class ClientConnection
    {
        private TransactionQueue queue;
        private LocalEventServer eventServer;
        private SharedJCoreConnection connection;

        public ClientConnection(SharedJCoreConnection aConnection,
                                TransactionQueue aQueue,
                                LocalEventServer anEventServer)
        {
            connection = aConnection;
            queue = aQueue;
            eventServer = anEventServer;
        }

        public synchronized SharedJCoreConnection getConnection() {

            return(connection);
        }

        public synchronized LocalEventServer getEventServer() {

            return(eventServer);
        }

        public synchronized TransactionQueue getQueue() {
            return(queue);
        }

        /**
         * Asks the server for its connect path: a missing component manager or a null path marks
         * the connection invalid, which makes findQueue replace it. A RemoteException returns
         * true, so the cached connection is kept.
         */
        public synchronized boolean isValid() {

            try {
                ClientComponentMgr aClientComponentMgr = connection.getComponentMgr();
                if(aClientComponentMgr == null)
                    return false;
                
                RepositoryServerIF res = (RepositoryServerIF) aClientComponentMgr.getServerInterface(RepositoryClientComponent.SERVER_NAME);
                String connectPath = res.getConnectPath(false);                
                if (connectPath == null)
                    return false;
                else
                	return true;
            } catch (RemoteException e) {
                //a remote failure still counts as a valid connection
                return true;
            }
            

        }

        /**
         * The queue is stopped first, before the event server and the connection it was built
         * with.
         */
        public synchronized void shutdown() {
            queue.shutdown();
            eventServer.shutdown();
            connection.shutdown();
        }
    }

    /**
     * Opens a shared connection, fetches the database connect path from the server, then builds
     * the event server and the queue that uses both. If the connection is not connected, or a
     * remote call fails, the connection is shut down and FailedConnectionException is thrown, and
     * the counter is left unchanged.
     */
    private ClientConnection createQueue(ServiceDescriptor aServiceDescriptor)
        throws FailedConnectionException
    {
        ClientConnection clientConnection = null;
        SharedJCoreConnection connection = null;

        try {

            connection = SharedJCoreConnection.createConnection(aServiceDescriptor, connectionTimeout);

            if ( connection.isConnected() ) {

                ClientComponentMgr aClientComponentMgr = connection.getComponentMgr();

                RepositoryServerIF res = (RepositoryServerIF) aClientComponentMgr.getServerInterface(RepositoryClientComponent.SERVER_NAME);
                String connectPath = res.getConnectPath(false);

                // With connections at 2, the group name becomes "Repository Connection Server 2 -
                // " and the thread name "Repository Thread Server 2 - ".
                String groupName = defaultGroupName + " Server " + connections + " - ";
                String threadName = defaultThreadName + " Server " + connections + " - ";

                LocalEventServer eventServer = createEventServer(aClientComponentMgr);

                TransactionQueue queue = new TransactionQueue(defaultMinServers,
                                                              defaultMaxServers,
                                                              defaultBufferSize,
                                                              threadName,
                                                              groupName,
                                                              defaultTimeOut,
                                                              connectPath,
                                                              loggingService,
                                                              eventServer);

                clientConnection = new ClientConnection(connection, queue, eventServer);
                // Incremented only after every part was created without an exception.
                connections++;

            } else {
                connection.shutdown();
                throw new FailedConnectionException();
            }

        } catch ( RemoteException exception ) {
            if ( connection != null ) {
                connection.shutdown();
            }
            // Wrapping keeps the cause while still fitting the TransactionException throws clauses
            // of commit and submit.
            throw new FailedConnectionException(exception);
        }

        return(clientConnection);
    }

    /**
     * Runs entirely under the table lock, so two threads asking for the same descriptor never both
     * create a connection. A slow connect therefore also blocks every other lookup and the ageout
     * listener.
     */
    private TransactionQueue findQueue(ServiceDescriptor aServiceDescriptor)
       throws FailedConnectionException
    {
        TransactionQueue queue = null;

        synchronized(availableQueues) {

            ClientConnection clientConnection = (ClientConnection)availableQueues.get(aServiceDescriptor);

            if (( clientConnection == null ) || (!clientConnection.isValid())) {

                // The stale connection is shut down before its replacement is built, so its queue,
                // event server and network connection are not left running.
                if ( clientConnection != null ) {
                    clientConnection.shutdown();
                }

                clientConnection = createQueue(aServiceDescriptor);

                // Stored only after createQueue returned; an exception from it leaves this line
                // unreached.
                availableQueues.put(aServiceDescriptor, clientConnection);

                queue = clientConnection.getQueue();

            } else {

                queue = clientConnection.getQueue();
            }
        }

        return(queue);
    }

    /**
     * Unlike submit, this goes through the queue's commitTransaction, which can throw
     * InterruptedException. The name, priority, timeout and callbacks are passed on unchanged,
     * with the flag argument fixed to true.
     */
    public void commit(Transaction aTransaction,
                       TransactionType aTransactionType,
                       ServiceDescriptor aServiceDescriptor,
                       String aName,
                       int aPriority,
                       long aTimeOut,
                       Collection aLogicalCallback)
        throws IllegalArgumentException,
               InterruptedException,
               TransactionException
    {
        // Checked before findQueue, because the descriptor is the key of the connection table.
        if ( aServiceDescriptor == null ) {
            throw new IllegalArgumentException("Null service descriptor.");
        }

        TransactionQueue queue = findQueue(aServiceDescriptor);

        queue.commitTransaction(aTransaction,
                                aName,
                                aPriority,
                                aTimeOut,
                                true,
                                aLogicalCallback);
    }

    /**
     * Shuts down and removes every cached connection through the iterator, which avoids a
     * concurrent modification error. A later commit or submit builds a fresh connection through
     * findQueue.
     */
    public void shutdown()
    {
        synchronized(availableQueues) {

            Set keySet = availableQueues.keySet();

            Iterator iterator = keySet.iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                ClientConnection clientConnection = (ClientConnection)availableQueues.get(key);
                clientConnection.shutdown();
                iterator.remove();
            }
        }
    }

    /**
     * Queues the transaction with add, passing null in its third argument and true as the flag,
     * and returns without the InterruptedException that commit declares.
     */
    public void submit(Transaction aTransaction,
                       TransactionType aTransactionType,
                       ServiceDescriptor aServiceDescriptor,
                       String aName,
                       int aPriority,
                       long aTimeOut,
                       Collection aLogicalCallback)
        throws IllegalArgumentException,
               TransactionException
    {
        if ( aServiceDescriptor == null ) {
            throw new IllegalArgumentException("Null service descriptor.");
        }

        TransactionQueue queue = findQueue(aServiceDescriptor);

        queue.add(aTransaction,
                  aName,
                  null,
                  aPriority,
                  aTimeOut,
                  true,
                  aLogicalCallback);
    }

    /**
     * Decides, for each entry the aging table reports as aged out, whether that entry may go; it
     * reports true only after shutting the connection down.
     */
    public class QueueStateListener implements AgeoutListener
    {
        public boolean ageoutObject(Object aKey, Object aValue) {

            boolean removeValue = false;

            synchronized(availableQueues) {

                ClientConnection clientConnection = (ClientConnection)aValue;
                TaskQueue aQueue = clientConnection.getQueue();

                // Both counts must be zero: with queued work or a busy server the connection stays
                // open and the entry stays in the table.
                if ( aQueue.sizeQueue() == 0 ) {
                    if ( aQueue.sizeUtilizedServers() == 0 ) {
                        clientConnection.shutdown();
                        removeValue = true;
                    }
                }
            }

            return(removeValue);
        }
    }

    private static class TransactionType
    {
        private String type;

        public TransactionType(String aType) {
            type = aType;
        }

        public boolean equals(Object aType) {

            if ( aType instanceof TransactionType ) {
                TransactionType transactionType = (TransactionType)aType;
                return(type.equals(transactionType.type));
            }

            return(false);
        }

        public int hashCode() {
            return(type.hashCode());
        }

        public String toString()
        {
            return (type);
        }
    }

    /**
     * Extending TransactionException lets connection failures from findQueue pass through the
     * throws clauses of commit and submit without any extra declaration.
     */
    public static class FailedConnectionException extends TransactionException
    {
        public FailedConnectionException() {
            super("Unable to connect to service.");
        }

        public FailedConnectionException(Throwable throwable) {
            super("Unable to connect to service.", throwable);
        }
    }

}
