/*
 * Stand-in for the framework's PrimaryKeyDefinition, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {
    private List columnList;

    public PrimaryKeyDefinition(List columnList) {
        this.columnList = columnList;
    }

    /**
     * The names of the key's columns, in key order.
     */
    public List getColumnList() {
        return columnList;
    }
}
