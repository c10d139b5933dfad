package com.hp.clay;

import java.sql.SQLException;

/**
 * An object that listens for connection loss errors.
 */

public interface ConnectionLossListener {
	/**
	 * Called by any object that wishes to notify this of connection loss.
	 * 
	 * @param context the ConnectionContext responsible for managing the connection loss detected.
	 * @param cause the SQLException that ultimately signalled the connection loss.
	 */
	public void connectionLost(ConnectionContext context, SQLException cause);
}
