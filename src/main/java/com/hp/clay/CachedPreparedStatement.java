package com.hp.clay;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  This class wraps a JDBC prepared statement and manages the concurrent access to it.  
 *  Only one client can use a statement at a time, but multiple clients require multiple statement objects.  
 *  This class creates statements when needed and tries to reuse them when available.
 */
public class CachedPreparedStatement {
	
	// Canonical information about the prepared statement.
    private ConnectionContext context;
    
    private PreparedStatement statement = null;
    private String className;
    private String name;
    private String sql;
    private boolean isOpen = false;
    private boolean isScrollable = false;
    
    // If a client requests an open statement, we can maintain a cache of multiple
    // statements.  Overflows are created as copies of the original and chained from
    // the original.
    private CachedPreparedStatement overflow = null;
    private int copyNumber = 0;
    
    CachedPreparedStatement(ConnectionContext context, String className, String name, String sql) {
    	this.context = context;
    	this.className = className;
    	this.name = name;
    	this.sql = sql;
    	// Names ending in "Iterator" get a scroll-sensitive, read-only statement, so results can
    	// be walked in both directions. Other names get the driver's default statement type.
    	isScrollable = name.endsWith("Iterator");
    }
    
    private CachedPreparedStatement(CachedPreparedStatement cps) {
    	this(cps.context, cps.className, cps.name, cps.sql);
    	// copyNumber is the depth in the overflow chain; for example, the third link has
    	// copyNumber 2.
    	copyNumber = cps.copyNumber + 1;
    }
    
    public ConnectionContext getContext() {
    	return context;
    }
    public PreparedStatement getStatement() {
    	// This is null while the link is closed, so a statement is reachable only through a holder
    	// that opened it.
    	return isOpen ? statement : null;
    }
    public String getName() {
    	return name;
    }
    public String getClassName() {
    	return className;
    }
    public boolean isOpen() {
    	return isOpen;
    }
    public boolean isScrollable() {
    	return isScrollable;
    }
	
    /**
     * Open a caller owned statement on this.  
     * If a statement is already open, return an overflow.
     * 
     * @return  the cached prepared statement.
     */
    synchronized CachedPreparedStatement open() {
    	// The JDBC statement is prepared lazily on the first open and kept across close(), so
    	// later opens of this link reuse it.
    	if (isOpen == false) {
    		if (statement == null) {
    			if (isScrollable) {
    				statement = context.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
    			}
    			else {
    				statement = context.prepareStatement(sql);
    			}
    		}
    		isOpen = true;
    	}
    	else { // This statement is in use.  See if there's an overflow candidate.
	    	// The chain grows by one link only when this link and every link after it are open.
	    	// The recursive open() reuses the first closed link it finds.
	    	if (overflow == null) { // Create an overflow copy of this.
	    		if (Repository.canTrace(8)) Repository.trace(8, "CachedPreparedStatement.open() - using overflow for statement = " + sql);
	    		overflow = new CachedPreparedStatement(this);
	    	}
	    	// The caller gets back the link that was actually opened, which may be a copy further
	    	// down the chain, and must pass that same object to close.
	    	return overflow.open();
    	}
    	return this;
    }
    
    /**
     * Close the statement for subsequent reuse.
     *
     */
    synchronized void close() throws SQLException {
    	if (isOpen) {
    		// This only marks the link free for the next open(); the prepared JDBC statement stays
    		// with the link.
    		isOpen = false;
    	}
    }
    
    /**
     * prune() walks the list of prepared statements and closes the non-original copies.  
     * The original is kept because of the relationship between prepared statements and their connection.
     * 
     * @return  true if no overflow remains.
     * @throws SQLException
     */
    private synchronized boolean prune() throws SQLException {
    	// Depth-first: a link's overflow is dropped only after everything behind it is gone. This
    	// link's own statement is never closed here.
    	if (overflow != null && overflow.prune() == true) {
    		overflow.statement.close();
    		overflow = null;
    	}
    	return (overflow == null);
    }
    
    public String toString() {
    	return "[CachedPreparedStatement: Class=" + className + "; Name=" + name + "; isOpen=" + isOpen + "; hasOverflow=" + (overflow != null) + "; copyNumber=" + copyNumber + "; SQL=" + sql + "]";
    }
}
