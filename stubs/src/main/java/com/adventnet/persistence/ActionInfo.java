/*
 * Stand-in for the framework's ActionInfo, written from its callers in
 * com.adventnet.ds.notification: one operation of a DataObject and the row it changed.
 */
package com.adventnet.persistence;

public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private int operation;
    private Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }
}
