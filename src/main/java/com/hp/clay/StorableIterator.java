package com.hp.clay;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class iterates over results from a database query of Storable Objects
 * based on a supplied StorableObject class and result set (java.sql.ResultSet).
 * The next() method is used to fetch the next object in the result set.
 * The close() method is used to release database resources associated with the
 * iterator,  allowing other queries to be run.
 * 
 */
public class StorableIterator<E extends StorableObject> implements Iterator<E> {
    private Class<E> objectClass;  // used to fetch the instances returned by next() and previous()
    private ConnectionContext context;
    private CachedPreparedStatement statement;
    /**
     * previous(), first(), last(), size() and absolute positioning need a scrollable result set;
     * on a forward-only one those calls raise SQLException.
     */
    private ResultSet resultSet;
    /** * Flags to remember resultSet state 
       Used to calculate the correct return values for hasNext() and hasPrevious().
     */        
    private boolean hasNextLatch         = false;
    /**
     * hasNext() advances the cursor and latches its answer here, so repeated calls don't skip
     * rows; next() then reads the row that is already current.
     */
    private boolean lastNextState        = false;
    private boolean hasPreviousLatch     = false;
    private boolean lastPreviousState    = false;
    
    
    // Simple cache for size()
    private int rowCount = -1;  // default value means not yet computed


    /** 
     * Constructor.
     * The first column of the ResultSet must hold the StorableObject dbid.
     * @param objectClass used to instantiate the StorableObjects.
     * @param context database connection.
     * @param cachedStatement query executed to obtain the result set.
     * @throws SQLException if any database error occurs.
     */
    public StorableIterator(Class<E> objectClass, ConnectionContext context, CachedPreparedStatement cachedStatement)
    throws SQLException {
        this.objectClass = objectClass;
        this.context = context;
        this.statement = cachedStatement;
        // The query runs here, so the result set is open from construction until close().
        this.resultSet = context.executeQuery(cachedStatement);    	
    }
    
    /** 
     * Method to close the iterator, releasing database resources.
     *
     * @throws RepositoryError if any database error occurs.
     */
    public void close() {
        try {
            // Result set access is serialized on the shared connection context, as every cursor
            // call in this class is.
            synchronized (context) {
                resultSet.close();
            }
        }
        catch (SQLException e) {
            // The statement is released even when closing the result set fails.
            context.closeStatement(statement);
            throw new RepositoryError("Unable to close storable iterator.", e);
        }
        context.closeStatement(statement);
    }
    
    /** 
     * getObjectClass(), used to retrieve the objectClass.
     * @return objectClass, instances returned from iterator.
     */
    public Class<E> getObjectClass() {
        return objectClass;
    }
    
    /** 
     * getContext(), used to retrieve ConnectionContext.
     * @return ConnectionContext, database connection.
     */
    public ConnectionContext getContext() {
        return context;
    }
    
    /** 
     * getStatement(), used to retrieve reference to the CachedPreparedStatement
     * @return CachedPreparedStatement, used to query database.
     */
    CachedPreparedStatement getStatement() {
        return statement;
    }

    /** 
     * getResultSet(), used to retrieve reference to java.sql.ResultSet
     * @return Result of query with dbid columns for StorableObjects.
     */
    ResultSet getResultSet() {
        return resultSet;
    }
    
    /** 
     * hasNext(): Determines if there are additional StorableObjects in the 
     * query result set.  Returns value of ResultSet.next.
     *
     * @return next() call succeeded
     */
    public boolean hasNext() {
        try {
            synchronized (context) {
                if (hasNextLatch == false) {
                    hasNextLatch = true;
                    // Moving forward invalidates any pending hasPrevious() answer.
                    hasPreviousLatch = false;
                    lastNextState = resultSet.next();
                }
                return lastNextState;
            }
        }
        catch (SQLException e) {
            throw new RepositoryError("Unable to move to the next row.", e);
        }
    }
    
    /** 
     * hasPrevious(): Determines if 'previous' StorableObjects exist in the 
     * query result set.  Returns value of ResultSet.previous().
     *
     * @return previous() call succeeded
     */
    public boolean hasPrevious() {
        try {
            synchronized (context) {
                if (hasPreviousLatch == false) {
                    hasNextLatch = false;
                    // Moving back invalidates any pending hasNext() answer.
                    hasPreviousLatch = true;
                    lastPreviousState = resultSet.previous();
                }
                return lastPreviousState;
            }
        }
        catch (SQLException e) {
            throw new RepositoryError("Unable to move to the previous row.", e);
        }
    }
    
    /** 
     * next(): Get the next StorableObject from the underlying query result set.
     *
     * @return next StorableObject.
     * @throws NoSuchElementException if there isn't one.
     */
    public E next() {
        try {
            synchronized (context) {
                // Move to next row if needed.
                if (hasNextLatch == false) {
                    lastNextState = resultSet.next();
                    if (lastNextState == false) {
                        throw new NoSuchElementException();
                    }
                }
                // Column 1 is read as the dbid; the row itself is also passed on to the cache
                // lookup.
                Dbid id = new Dbid(resultSet.getLong(1));
                // Reset latches
                hasNextLatch = false;
                hasPreviousLatch = false;
                return StorableObject.getFromCache(id, objectClass, resultSet);
            }
        }
        catch (SQLException e) {
            // SQL failures surface as NoSuchElementException, the same as running off the end.
            throw new NoSuchElementException();
        }
    }
    
    /** 
     * previous(): Get the previous StorableObject from the underlying query 
     * result set.
     *
     * @return previous StorableObject.
     * @throws NoSuchElementException if there isn't one.
     */
    public E previous() {
        try {
            synchronized (context) {
                // Move to previous row if needed.
                if (hasPreviousLatch == false) {
                    lastPreviousState = resultSet.previous();
                    if (lastPreviousState == false) {
                        throw new NoSuchElementException();
                    }
                }
                Dbid id = new Dbid(resultSet.getLong(1));
                // Reset latches
                hasNextLatch = false;
                hasPreviousLatch = false;
                return StorableObject.getFromCache(id, objectClass, resultSet);
            }
        }
        catch (SQLException e) {
            throw new NoSuchElementException();
        }
    }
    
    /** 
     * first(): Move cursor to first row in the result set, and resets the
     * hasNext() and hasPrevious() latches.
     */
    public void first() {
        try {
            synchronized (context) {
                // The cursor goes before the first row, so the following next() returns row one.
                resultSet.beforeFirst();
                hasNextLatch = false;
                hasPreviousLatch = false;
            }
        }
        catch (SQLException e) {
           throw new NoSuchElementException();
        }
    }
    
    /** 
     * last(): Move cursor to after last row in the result set, and resets the
     * hasNext() and hasPrevious() latches.
     */
    public synchronized void last() {
        try {
            synchronized (context) {
                // The cursor goes after the last row, so the following previous() returns the last
                // row.
                resultSet.afterLast();
                hasNextLatch = false;
                hasPreviousLatch = false;
            }
        }
        catch (SQLException e) {
           throw new NoSuchElementException();
        }
    }
    
    /** 
     * size(): Returns number of rows in result set.
     * Returns -1 if the row count could not be determined.
     */
    public synchronized int size() {

        // The count is taken once and cached; later changes to the result set are not reflected.
        // On SQLException the count stays -1 and the next call retries.
        if (this.rowCount == -1) { // The result has not yet been cached.
            try {
                synchronized (context) {
                    // getRow() is 0 when no row is current, and a 0 position is restored as
                    // beforeFirst(). For example, on row 3 of 10, last() gives 10, then
                    // absolute(3) puts the cursor back.
                    int origPosition = resultSet.getRow();
                    resultSet.last();
                    this.rowCount = resultSet.getRow();
                    if (origPosition > 0)
                        resultSet.absolute(origPosition);
                    else
                        resultSet.beforeFirst();
                }
            }
            catch (SQLException e) {
               System.err.println("StorableIterator.size(), Exception = "+e);
            }
        }
        return this.rowCount;
    }
    
    /** 
     * remove(): Not supported; always throws UnsupportedOperationException.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
