package com.hp.clay.util;

/**
 * Thrown when a transaction cannot be queued, fails, or does not end in time.
 */
public class TransactionException extends Exception {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
