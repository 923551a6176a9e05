/*
 * Stand-in for the framework's Column, written from its callers in
 * com.adventnet.ds.notification. Two columns are equal when they have the same table alias and
 * the same 1-based column index, whatever their names; the index is -1 until it is known, and
 * two columns that both lack it are equal when their names are.
 */
package com.adventnet.ds.query;

import java.util.Objects;

public class Column {
    private String tableAlias;
    private String columnName;
    private int columnIndex = -1;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, -1, columnName);
    }

    public Column(String tableAlias, int columnIndex) {
        this(tableAlias, columnIndex, null);
    }

    public Column(String tableAlias, int columnIndex, String columnName) {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
        this.columnName = columnName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public boolean equals(Object object) {
        if (!(object instanceof Column)) {
            return false;
        }
        Column other = (Column) object;
        return Objects.equals(tableAlias, other.tableAlias) && columnIndex == other.columnIndex
                && (columnIndex != -1 || Objects.equals(columnName, other.columnName));
    }

    public int hashCode() {
        return Objects.hash(tableAlias, columnIndex);
    }

    public String toString() {
        return tableAlias + "." + (columnName != null ? columnName : String.valueOf(columnIndex));
    }
}
