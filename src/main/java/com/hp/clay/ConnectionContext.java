package com.hp.clay;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.util.MultiTimer;
import com.hp.jcore.util.ThreadPool;
import com.hp.jcore.util.TimerListener;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** This class encapsulates all connection specific information associated with a single
 *  connection to the JDBC repository.
 */
public class ConnectionContext {

    private int transactionSize = 0;
    private String name = null;
    private Connection connection = null;
    private DbidAllocator dbidAllocator = null;
    private ThreadGroup threadGroup = null;
    private String path = null;
    private WeakReferenceHashMap cachedObjects = new WeakReferenceHashMap();
    /**
     * cachedObjects is read directly only while holding the lock on cache, as in getCachedObjects.
     */
    private Map cache = Collections.synchronizedMap(cachedObjects);
    
    /** Set to true if we are currently in a transaction */
	private boolean inTransaction = false;

	/** A list of PendingEvents that we must fire once the database transaction commits */
	private Vector pendingEvents = new Vector();

    /** The dbid of the receiver in whose context the transaction began */
    private Dbid lockingDbid = null;

    private Map dirtyObjects = Collections.synchronizedMap(new HashMap());
    private Map statements = null;

    /**
     * Iteration must lock the list itself, because the synchronized wrapper does not lock its
     * iterators.
     */
    private static volatile List connectionLossNotifiers = Collections.synchronizedList(new LinkedList());

    // Should we use the SSCDriver or JDBCDriver?
    private static boolean useSSC = false;
    
    public static final int MAX_REPAIR_ATTEMPTS = 5;
    public static final int MAX_REPAIR_DELAY = 5000;

    public static String SSC_CONNECT = ":0";
    private int solidUID = 0;
    
    // Hold onto the statement that we use to create new dbids.
    private static ThreadPool refresherThreadPool = null;
    private CallableStatement getDbidStatement = null;

    private ConnectionRefresher refresher = null;
    private volatile MultiTimer connectionTimer = null;
    
    /** Time interval in milliseconds at which the connection refresher is scheduled. */
    private static final int CONNECTION_TIMER = 60000;
    private volatile boolean connectionLost = false;

    /** Reference to the event server that runs server side event firing. */
    private LocalEventServer eventServer = null;

    /** Driver object that is loaded in the JVM.
    */
   private Object driver = null;
    
    /** Allocate a new connection to the repository.
	 *  @param path the path to the data source to be used for the connection context.
	 *  @param threadGroup the thread group to be associated with this context.
	 *  @param dbidAllocationBatchSize the number of dbids to reserve from the database at a time.
	 */

	ConnectionContext(String path, ThreadGroup threadGroup, int dbidAllocationBatchSize) {
        try {
        	
            this.threadGroup = threadGroup;
            this.path = path;
            name = threadGroup.getName();
            
            if (driver == null) {
            	driver = Class.forName(StorableObjectUtilities.getJDBCDriverPath()).newInstance();
            }
            	
            connection = DriverManager.getConnection(path);
            // Autocommit stays on, so each statement commits by itself until beginTransaction
            // turns it off.
            connection.setAutoCommit(true);
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            
            // Parameter 1 is the batch size. Out parameters 2 and 3 are read by DbidAllocator as
            // the first and last ids of the reserved range.
            getDbidStatement = connection.prepareCall(StorableObjectUtilities.getNewDbidInvocationString());
            getDbidStatement.registerOutParameter(2, java.sql.Types.INTEGER);
            getDbidStatement.registerOutParameter(3, java.sql.Types.INTEGER);

            dbidAllocator = new DbidAllocator(dbidAllocationBatchSize);
            statements = new HashMap();
                                
            // Start the connectionRefresher
            refresher = new ConnectionRefresher();
            refresher.start();
            
        } catch (Exception e) {
        	System.err.println("ConnectionContext(), exception occurred: " + e);
        	e.printStackTrace();
            // Setup failures go to Repository.panic instead of being thrown to the caller.
            Repository.panic(e);
        }
    }

	synchronized void destroy() {
		try{
			Repository.trace(Repository.CRITICAL, "COnnectionCOntext - Destroy: " + toDebugString());
			// The connection is closed first. Then destroyContext clears the field so the
			// refresher loop condition fails, and the interrupt wakes the refresher from its
			// sleep.
			connection.close();
			destroyContext();
			refresher.interrupt();
		}
		catch(SQLException e){
			throw new RepositoryError("Unable to destroy connection context.", e);
		}
	}

	/** Return the name of this connection context.
	 *  @return the name of this connection context.
	 */

	public String getName() {
		return name;
	}

	/** Return the thread group associated with this context.
	 *  @return the thread group associated with this context.
	 */

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	Dbid getNewDbid(Class<? extends StorableObject> objectClass) {
		return new Dbid(getNewDbidValue(objectClass));
	}

	synchronized long getNewDbidValue(Class<? extends StorableObject> objectClass) {
		return dbidAllocator.getNextId(objectClass);
	}

    /** Get the table page qualified by <I>ClassName orderby [field] [where]</I>.
     *  <p>
     *  This method is implemented using a SQL query.
	 *
     *  @param orderByClause the order by clause to qualify the query.
     *  @param whereClause the where clause to qualify the query.
     *  @param rowStart the row offset to start at.
     *  @param rowCount the maximum number of rows to return.
     *  @return A Vector of the dbids on the requested page.
     */

    synchronized Vector<Dbid> getTablePageDbids(Class objectClass, String orderByClause, String whereClause, int rowStart, int rowCount) {
    	try{
	    	Vector<Dbid> v=null;
	    	
            // Both clauses are inserted verbatim, and null or empty omits them. For example,
            // rowStart 40 and rowCount 20 return rows 41 through 60 of the ordered result.
            String sql = "select * from " +
                            StorableObjectUtilities.getTableName(objectClass.getName()) +
							((whereClause != null && !whereClause.equals("")) ? (" where " + whereClause) : "") +
							((orderByClause != null && !orderByClause.equals("")) ? (" order by " + orderByClause) : "") +
							" limit " + rowCount +
							" offset " + rowStart;

			try (Statement s = getNewStatement()) {
				synchronized(this){
					v = new Vector<Dbid>();
					ResultSet queryResults = s.executeQuery(sql);
		
					while (queryResults.next()) {
						// fetch the dbid from the result set
						Dbid id = new Dbid(queryResults.getLong(1));
						v.add(id);
					}
					queryResults.close();
				}
			}
			
            return (v);
   		}
   		catch(SQLException e){
        	Repository.trace(Repository.CRITICAL, "Unable to get table page for " + objectClass.getName() + " " + orderByClause + " " + whereClause);
        	Repository.panic(e);
   		}
   		
   		// This is reached only if Repository.panic returns.
   		return null;
    }

	/** Return the Map of objects currently cached under this
	 *  connection context.
	 */
	Map<Dbid, StorableObject> getCache() {
		return cache;
	}
	
	/**
	 * Return the size of the cache
	 * 
	 * @return size of the cache
	 */
	public int getCacheSize() {
		return cache.size();
	}
	
	
	/**
	 * Get the current transaction size.  Will reflect the number of sql statements executed since the last transaction began.
	 * @return the current transaction size.
	 */
	public int getTransactionSize() {
		return transactionSize;
	}

	/**
	 * Get the objects that are currently in the cache.  <BR>
	 * This call will return a HashMap that is a copy of the objects currently cached.
	 * 
	 * @return The objects that are currently in the Cache
	 * @see getTransactionSize
	 * @see getDirtyObjectCount
	 */
	public HashMap getCachedObjects() {
		synchronized(cache) {
			return new HashMap(cachedObjects);
		}
	}
	
	/**
	 * The Vector returned will contain PendingEvents that have been scheduled to be sent once the repository transaction is complete.
	 *
	 */
	Vector getPendingEvents() {
		return pendingEvents;
	}
	
    /** The dbid of the object that is locking the database
     *  @return a Dbid of the object that is locking the database
     */
    Dbid getLockingDbid() {
    	return lockingDbid;
    }


    /**
     * With a null dbid this is true whenever a transaction is open. Otherwise it is true only for
     * the dbid that began the transaction.
     */
    synchronized boolean inTransaction(Dbid dbid) {
        return inTransaction && (
        		(dbid == null) ||
        		((lockingDbid == null) ? false : lockingDbid.equals(dbid))
        		);
    }

    public synchronized boolean inTransaction() {
        return inTransaction;
    }


	public synchronized void beginTransaction() throws SQLException {
        beginTransaction(null);

	}


    synchronized void beginTransaction(Dbid dbid) throws SQLException {
		// A null dbid leaves lockingDbid as it was.
		connection.setAutoCommit(false);
		transactionSize = 0;
		if (Repository.canTrace(8)) Repository.trace(8, "Transaction began for id <" + dbid + ">");
		inTransaction = true;
        if (dbid != null) {
            lockingDbid = dbid;
        }
    }


    public synchronized void commitTransaction() throws SQLException {
        // Events fire only after a successful commit. If commit throws, the transaction flags stay
        // set and the events stay queued.
        connection.commit();
        connection.setAutoCommit(true);
        inTransaction = false;
        lockingDbid = null;
        
        firePendingEvents();
        
		if (Repository.canTrace(8)) Repository.trace(8, "Transaction committed");
    }


    public synchronized void rollbackTransaction() throws SQLException {
        // State is cleared before the rollback call, so the context stops reporting a transaction
        // even if rollback throws. Queued events are dropped, so nothing fires for discarded work.
        inTransaction = false;
        lockingDbid = null;
        pendingEvents.clear();
        connection.rollback();
        connection.setAutoCommit(true);
    	
		if (Repository.canTrace(8)) Repository.trace(8, "Transaction rolledback");
    }
	
	/*
		implements setting up the connection and
		initializing related classes so the connection can 
		be repaired as well
	*/
	private void setupConnection() throws SQLException {
		// When useSSC is set, the existing connection object is kept rather than reopened.
		if (!useSSC) {
			connection = DriverManager.getConnection(path);
		}
		connection.setAutoCommit(true);
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		getDbidStatement = connection.prepareCall(StorableObjectUtilities.getNewDbidInvocationString());
		getDbidStatement.registerOutParameter(2, java.sql.Types.INTEGER);
		getDbidStatement.registerOutParameter(3, java.sql.Types.INTEGER);
        // The statement cache is replaced with an empty map, so statements cached before the
        // repair are no longer handed out.
        statements = new HashMap();

		// Schedule the connection refresher
       	if (refresherThreadPool == null) {
       		// The pool is static: it is created once and shared by every context.
       		refresherThreadPool = new ThreadPool("ConnectionContextRefresher", 0, 1, 5000L);
       	}

       	connectionTimer = new MultiTimer(CONNECTION_TIMER, new RefresherListener());

		PreparedStatement pStmt = connection.prepareStatement(StorableObjectUtilities.getUserIdInvocationString());
		ResultSet userSet = pStmt.executeQuery();
		if (userSet.next()) {
			solidUID = userSet.getInt("TEXT");
		}
		else{
			solidUID = 9999;
		}
		
		userSet.close();
		pStmt.close();
	}
	
	/**
	 * This makes up to MAX_REPAIR_ATTEMPTS (5) tries with a 5000 ms sleep between them, so there
	 * is about 20 s of waiting before RepositoryError. The context lock is held throughout. An
	 * interrupted sleep only shortens the wait.
	 */
	public synchronized void repair() {
		int attempt = 0;
		boolean ok = false;
		
		while (!ok) {
			attempt++;			
		  	try {
		   			System.err.println("ConnectionContext: repairing context");
		   			setupConnection();
		   			ok = true;
		  	}
		  	catch (SQLException e) {
		   			ok = false;

		   			// If we couldn't repair the connection, tough luck for you.
		   			if (attempt >= MAX_REPAIR_ATTEMPTS) {
		   				System.err.println("ConnectionContext: unable to repair connection - calling System.exit() - goodbye cruel world!");
						throw new RepositoryError("Unable to repair connection context.", e);
		   			}
		   			
		   			System.err.println("ConnectionContext: failed to repair on attempt " + attempt + ":");
		   			e.printStackTrace();
		   			System.err.println("ConnectionContext: waiting to attempt repair.");
		   			try {
 	        					Thread.sleep(MAX_REPAIR_DELAY);
		    			}
		    			catch (InterruptedException ie) {
		    					// Do nothing...
		    			}
		  	}
		}
	}
	
	/** Return a new Statement associated with this connection.
	 *  @return a new Statement associated with this connection.
	 */
	public synchronized Statement getNewStatement() throws SQLException{
		return connection.createStatement();
	}

    /** Execute the prepared update statement on the JDBC connection.
     *  @param cps the cached prepared statement.
     */
    public synchronized int executeUpdate(CachedPreparedStatement cps) throws SQLException {
        if (Repository.canTrace(8)) Repository.trace(8, cps.toString());
        if (Repository.canTrace(8)) Repository.trace(8, toDebugString());
        
		// The counter is bumped before execution, so a failing statement is still counted. It is
		// reset only by beginTransaction.
		transactionSize++;
        // cps must be open, because a closed one yields a null statement here.
        return cps.getStatement().executeUpdate();
    }
	
	/** Execute the prepared query statement on the JDBC connection.
	 *  @param cps the cached prepared statement.
	 */
	public synchronized ResultSet executeQuery(CachedPreparedStatement cps)
	throws SQLException{
        if (Repository.canTrace(8)) Repository.trace(8, cps.toString());
        if (Repository.canTrace(8)) Repository.trace(8, toDebugString());

		transactionSize++;
        return cps.getStatement().executeQuery();
	}

	public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultsetConcurrency) {
		try {
			return connection.prepareStatement(sql, resultSetType, resultsetConcurrency);
		}
		catch(SQLException e) {
			throw new RepositoryError("Unable to prepare scroll statement <" + sql + ">", e);
		}
	}
	
	public synchronized PreparedStatement prepareStatement(String sql) {
		try {
			return connection.prepareStatement(sql);
		}
		catch(SQLException e) {
			throw new RepositoryError("Unable to prepare statement <" + sql + ">", e);
		}
	}

	public synchronized CachedPreparedStatement getStatement(String className, String name, String sql) {
		// The key is className + ":" + name. An existing entry is reused whatever sql is passed. A
		// null sql can only find an existing entry, and null is returned when there is none.
		CachedPreparedStatement statement = (CachedPreparedStatement)statements.get(className + ":" + name);
		if (statement == null && sql != null) {
			statement = new CachedPreparedStatement(this, className, name, sql);
			statements.put(className+":"+name, statement);
		}
		
		// If the statement exists, open a reference for the caller.
		if (statement != null) {
			// This may return an overflow copy rather than the cached entry. That returned object
			// is the one to hand to closeStatement.
			statement = statement.open();
		}
        else {
            if (Repository.canTrace(8)) Repository.trace(8, "Returning null statement for <" + className + ":" + name + "> and SQL <" + sql + ">");
        }
		return statement;
	}
	
	public synchronized void closeStatement(CachedPreparedStatement cps) {
		if (cps != null) {
			try {
				cps.close();
			}
			catch(SQLException e) {
				throw new RepositoryError("Unable to close statement." + cps, e);
			}
		}
	}

	public int getDirtyObjectCount() {
		return dirtyObjects.size();
	}

	public HashMap getDirtyObjects() {
		synchronized(dirtyObjects) {
			return new HashMap(dirtyObjects);
		}
	}

	public void storeDirtyObjects() {
		// The loop runs over a copy, so store() may add or remove dirty objects without disturbing
		// the iteration.
		Collection objects = getDirtyObjects().values();
		if (Repository.canTrace(8)) Repository.trace(8, "Storing " + objects.size() + " dirty objects.");
			
		Iterator it = objects.iterator();
		while(it.hasNext()) {
			((StorableObject)it.next()).store();
		}
		
		if (Repository.canTrace(8)) Repository.trace(8, "Done storing dirty objects.");
	}


	boolean isObjectDirty(StorableObject object) {
		return dirtyObjects.containsKey(object.getDbid());
	}

	void addDirtyObject(StorableObject object) {
		Dbid dbid = object.getDbid();
		// The first object registered under a dbid is kept, and later ones are ignored.
		if (!dirtyObjects.containsKey(dbid)) {
			dirtyObjects.put(dbid, object);
		}
	}

	void removeDirtyObject(StorableObject object) {
		dirtyObjects.remove(object.getDbid());
	}
	
	private synchronized void queuePendingEvent(PendingEvent pendingEvent) {
		// Duplicates, by PendingEvent equality, are dropped. The check is a linear scan of the
		// Vector.
		if (!pendingEvents.contains(pendingEvent)) {
			pendingEvents.add(pendingEvent);
			if (Repository.canTrace(8)) Repository.trace(8, "Queued event: " + pendingEvent);
		}
		else {
			if (Repository.canTrace(8)) Repository.trace(8, "Did not queue redundant event: " + pendingEvent);
		}
	}
	
	static void notifyConnectionLoss(SQLException sqlException) {
		// The context repaired is whichever one Repository.currentContext() returns, not one
		// passed in with the exception.
		ConnectionContext currentContext = Repository.currentContext();
		
		// The list stays locked through the whole repair, so adding or removing listeners blocks
		// until repair ends. Listeners hear only of a failed repair, after which the JVM exits
		// with status -1.
		synchronized(connectionLossNotifiers) { // Lock the list of notifiers against concurrent adds/removes.
			System.err.println("ConnectionContext: Database connection loss detected for context=" + currentContext.getName() + ".");
			if (sqlException != null) {
				sqlException.printStackTrace();
			}
			
			System.err.println("ConnectionContext: Repairing connection for context=" + currentContext.getName() + ".");
			try {
				// Try to reconnect.
				currentContext.repair();
			} catch (RepositoryError re) {
				// Notify our listeners if repair fails.
				System.err.println("ConnectionContext: Notifying ConnectionLossListeners.");
				// Notify each ConnectionLossListener
				Iterator it = connectionLossNotifiers.iterator();
				while(it.hasNext()) {
					ConnectionLossListener cll = ((ConnectionLossListener) it.next());
					cll.connectionLost(currentContext, sqlException);
				}
				System.exit(-1);
			}
		}
	}

	public static void addConnectionLossListener(ConnectionLossListener listener) {
		synchronized(connectionLossNotifiers) {
			connectionLossNotifiers.add(listener);
		}
	}

	public static void removeConnectionLossListener(ConnectionLossListener listener) {
		synchronized(connectionLossNotifiers) {
			connectionLossNotifiers.remove(listener);
		}
	}

	public synchronized void queuePendingEvent(long type, StorableObject object, Set dirtyFields) {
		// Check to make sure we're not suppressed
		if (!RepositoryEvent.isSuppressed(object.getClass().getName())) {
			StorableObjectDescriptor od = new StorableObjectDescriptor(object);
			queuePendingEvent(new PendingEvent(type, od, dirtyFields));
		}
	}
	
	public synchronized void queuePendingEvent(long type, StorableObject object, String attributeName, String attributeValue) {
		// Check to make sure we're not suppressed
		if (!RepositoryEvent.isSuppressed(object.getClass().getName())) {
			StorableObjectDescriptor od = new StorableObjectDescriptor(object);
			queuePendingEvent(new PendingEvent(type, od, attributeName, attributeValue));
		}
	}
	
	public synchronized void queuePendingEvent(long type, Class storableObjectClass, long[] dbids) {
		// Check to make sure we're not suppressed
		if (!RepositoryEvent.isSuppressed(storableObjectClass.getName())) {
			StorableObjectDescriptor od = new StorableObjectDescriptor(dbids);
			queuePendingEvent(new PendingEvent(type, od, null));
		}
	}
	
	public synchronized void firePendingEvents() {
		RepositoryEvent.fireEvents(pendingEvents);
	}
	

	private synchronized void destroyContext() {
		Repository.trace(Repository.CRITICAL, "ConnectionContext: Connection " + getName() + " is being destroyed!");

		cache.clear();
		statements = null;
		connection = null;
	}

	/**
	 * Pings the database every 300000 ms (five minutes) to keep the connection in use. Each ping
	 * runs under the context lock, so it never interleaves with other synchronized work on the
	 * connection. An SQL failure destroys the context, which stops the loop.
	 */
	private class ConnectionRefresher extends Thread {
		private static final int DELAY = 300000;

		public ConnectionRefresher() {
			super("Connection Refresher");
		}

		public void run() {
			try {
				Statement statement = null;
				// This captures the connection in use now. The loop ends once destroyContext
				// clears the field or setupConnection installs a new connection.
				Connection statementConnection = connection;
					synchronized (ConnectionContext.this) {
						if (connection != null) {
							statement = connection.createStatement();
						}
					}
					while (connection != null && statement != null && connection == statementConnection) {
						try {
							synchronized (ConnectionContext.this) {
								if (connection != null) {
									statement.execute("select i from dbidtable limit 1");
								}
							}
							Thread.sleep(DELAY);
						}
						catch (InterruptedException e) {
						}
						catch (SQLException sqle) {
							System.err.println("Unable to refresh the connection: \n" +
									sqle.getMessage());
							System.err.println(this);
							destroyContext();
						}
						catch (Exception e) {
							Repository.trace(Repository.CRITICAL, "Connection Refresher thread exception");
							System.err.println("Connection Refresher thread: " + e);
						}
					}
			}
			catch (SQLException e) {
				Repository.trace(Repository.CRITICAL, "Unable to start connection refresher.");
				Repository.panic(e);
			}
		}
	}

    /** This class allocates Dbids from the database on demand.  */
    private class DbidAllocator {
        private final int batchSize;
        private int minId = 0;
        private int maxId = 0;
        /**
         * nextId starts at 1, above maxId 0, so the first request always fetches a batch.
         */
        private long nextId = maxId + 1;

        DbidAllocator(int aBatchSize) {
            batchSize = aBatchSize;
        }

        private long getNextSequenceNum() {
            // The range is inclusive. For example, min 101 and max 110 yield ten ids, 101 through
            // 110, and then a new batch is fetched.
            if (nextId > maxId) {
                try {
                    getDbidStatement.setInt(1, batchSize);
                    getDbidStatement.execute();
                    minId = getDbidStatement.getInt(2);
                    maxId = getDbidStatement.getInt(3);
                    nextId = minId;
                }
                catch (Exception e) {
                    Repository.trace(Repository.CRITICAL, "Unable to get new dbids.");
                    Repository.panic(e);
                }
            }
            return nextId++;
        }

        long getNextId(Class<? extends StorableObject> aStorableObjectClass) {
            // The sequence number is shifted into the high bits and the class code fills the low 8
            // bits.
            return Dbid.longValueOf(getNextSequenceNum(), aStorableObjectClass.getName());
        }
    }
	
	/**
	 * Each listener queues at most one refresher, however often the 60000 ms timer fires.
	 * setupConnection creates a new timer and listener on every call.
	 */
	public class RefresherListener implements TimerListener{
		/** Set once this timer's refresher is queued; it runs until the connection is replaced. */
		private boolean refresherQueued = false;

		/** Called when the Timer has expired. */
		public void timerFired(EventObject evt) {
			if (!refresherQueued) {
				refresherQueued = true;
				refresherThreadPool.addWork(new ConnectionRefresher());
			}
		}
	}

    /** Accessor method for the event server used with this connection context.
     *  @param eventServer Local event server that is used for this connection context.
     */
    public void setEventServer(LocalEventServer eventServer) {
        this.eventServer = eventServer;
    }

    /** Accessor method for the event server used with this connection context.
     *  @return the event server used with this connection context.
     */
    public LocalEventServer getEventServer() {
        return eventServer;
    }

	public String toString() {
		return name;
	}
	
	public String toDebugString() {
		try{
			return "ConenctionContext: " + this.getName() + ": Closed? : " + connection.isClosed() + " TransSize: " + this.getTransactionSize();
		}
		catch(SQLException sqle){ 
			sqle.printStackTrace();
			return "ConenctionContext:(Exception) " + this.getName() + "TransSize: " + this.getTransactionSize();
		}
	}
	
	public void printCacheByValues() {
		System.out.println("Printing cache for " + name + " by values");
		Iterator it = getCachedObjects().values().iterator();
		
		Object o = null;
		while (it.hasNext()) {
			o = it.next();
			if (o != null) {
				System.out.println(o.toString());
			} else {
				System.out.println("null referent");
			}
		}
	}

	public void printCacheByKeys() {
		System.out.println("Printing cache for " + name + " by keys");
		Iterator it = getCachedObjects().keySet().iterator();
		Object key = null;
		Object o = null;
		
		while (it.hasNext()) {
			key = it.next();
			o = cache.get(key);

			if (o != null) {
				System.out.println(key + ":" + o);
			} else {
				System.out.println(key + ":null");
			}
		}
	}
}
