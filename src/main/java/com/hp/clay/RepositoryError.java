package com.hp.clay;

/**
 * The unchecked error thrown when the repository cannot do what was asked of it.
 */
public class RepositoryError extends RuntimeException {

    private StorableObjectDescriptor descriptor = null;

    public RepositoryError(String message) {
        super(message);
    }

    public RepositoryError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param descriptor the object the error is about, or null
     */
    public RepositoryError(String message, Throwable cause, StorableObjectDescriptor descriptor) {
        super(message, cause);
        this.descriptor = descriptor;
    }

    /**
     * @return the descriptor of the object the error is about, or null
     */
    public StorableObjectDescriptor getDescriptor() {
        return descriptor;
    }
}
