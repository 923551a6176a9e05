/*
 * Stand-in for the framework's TableDefinition, written from its callers in
 * com.adventnet.ds.notification; MetaDataUtil reads it from the live database.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {
    private List columnNames;
    private PrimaryKeyDefinition primaryKey;
    private List foreignKeyList;

    public TableDefinition(List columnNames, PrimaryKeyDefinition primaryKey, List foreignKeyList) {
        this.columnNames = columnNames;
        this.primaryKey = primaryKey;
        this.foreignKeyList = foreignKeyList;
    }

    /**
     * Column names in column order.
     */
    public List getColumnNames() {
        return columnNames;
    }

    /**
     * Null for a table without a primary key.
     */
    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    /**
     * The keys whose referencing columns are in this table.
     */
    public List getForeignKeyList() {
        return foreignKeyList;
    }
}
