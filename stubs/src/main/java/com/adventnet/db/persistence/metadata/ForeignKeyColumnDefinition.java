/*
 * Stand-in for the framework's ForeignKeyColumnDefinition, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {
    private ColumnDefinition localColumn;
    private ColumnDefinition referencedColumn;

    public ForeignKeyColumnDefinition(ColumnDefinition localColumn, ColumnDefinition referencedColumn) {
        this.localColumn = localColumn;
        this.referencedColumn = referencedColumn;
    }

    /**
     * The column of the slave (referencing) table.
     */
    public ColumnDefinition getLocalColumnDefinition() {
        return localColumn;
    }

    /**
     * The column of the master (referenced) table.
     */
    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumn;
    }
}
