/*
 * Stand-in for the framework's MessageFilter, written from its callers in
 * com.adventnet.ds.notification; the framework's own messaging is not in this repository.
 */
package com.adventnet.mfw.message;

public interface MessageFilter {
    boolean matches(Object message);
}
