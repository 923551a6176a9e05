/*
 * Stand-in for the framework's Table, written from its callers in com.adventnet.ds.notification.
 */
package com.adventnet.ds.query;

public class Table {
    private String tableName;
    private String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }
}
