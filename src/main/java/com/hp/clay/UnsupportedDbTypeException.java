/*
 * Checked exception for a database type that is not supported; its four constructors pass a
 * message, a cause, both or neither to Exception.
 */
package com.hp.clay;

/** 
 * UnsupportedDbTypeException exception. 
 *
 */
public class UnsupportedDbTypeException extends Exception {

    public UnsupportedDbTypeException() {
        super();
    }

    public UnsupportedDbTypeException(String s) {
        super(s);
    }

    public UnsupportedDbTypeException(Throwable t) {
        super(t);
    }

    public UnsupportedDbTypeException(String s, Throwable t) {
        super(s, t);
    }
}
