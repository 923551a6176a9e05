/*
 * Stand-in for the framework's MessageListener, written from its callers in
 * com.adventnet.ds.notification; the framework's own messaging is not in this repository.
 */
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object message);
}
