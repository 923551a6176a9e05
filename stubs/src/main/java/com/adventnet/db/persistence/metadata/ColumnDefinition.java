/*
 * Stand-in for the framework's ColumnDefinition, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private String columnName;

    public ColumnDefinition(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
