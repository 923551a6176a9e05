/*
 * Stand-in for the framework's DataAccessException, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
