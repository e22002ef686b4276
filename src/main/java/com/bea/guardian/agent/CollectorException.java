/*
 * Checked exception that collectors throw when they cannot collect; it carries a message, a
 * wrapped cause, or both, and adds nothing else.
 */
package com.bea.guardian.agent;

/**
 * Raised when a collector cannot collect its data.
 */
public class CollectorException extends Exception {

    private static final long serialVersionUID = -3411503315939287422L;

    public CollectorException(String message) {
        super(message);
    }

    public CollectorException(Throwable cause) {
        super(cause);
    }

    public CollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
