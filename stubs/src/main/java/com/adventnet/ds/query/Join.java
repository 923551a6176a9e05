/*
 * Stand-in for the framework's Join, written from its callers in
 * com.adventnet.ds.notification: the base and referenced column at the same position form one
 * column pair of the join.
 */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private Table baseTable;
    private Table referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private int joinType;
    private int[] baseColumnIndices;
    private int[] referencedColumnIndices;

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public int getNumberOfColumns() {
        return baseColumns.length;
    }

    public String getBaseTableColumn(int i) {
        return baseColumns[i];
    }

    public String getReferencedTableColumn(int i) {
        return referencedColumns[i];
    }

    /**
     * LEFT_JOIN or INNER_JOIN.
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * 1-based positions of the base columns in their table; null until they are set.
     */
    public int[] getBaseTableColumnIndices() {
        return baseColumnIndices;
    }

    public void setBaseTableColumnIndices(int[] baseColumnIndices) {
        this.baseColumnIndices = baseColumnIndices;
    }

    public int[] getReferencedTableColumnIndices() {
        return referencedColumnIndices;
    }

    public void setReferencedTableColumnIndices(int[] referencedColumnIndices) {
        this.referencedColumnIndices = referencedColumnIndices;
    }

    public boolean equals(Object object) {
        if (!(object instanceof Join)) {
            return false;
        }
        Join other = (Join) object;
        return getBaseTableName().equals(other.getBaseTableName()) && getBaseTableAlias().equals(other.getBaseTableAlias())
                && getReferencedTableName().equals(other.getReferencedTableName())
                && getReferencedTableAlias().equals(other.getReferencedTableAlias())
                && Arrays.equals(baseColumns, other.baseColumns) && Arrays.equals(referencedColumns, other.referencedColumns)
                && joinType == other.joinType;
    }

    public int hashCode() {
        return Objects.hash(getBaseTableAlias(), getReferencedTableAlias(), joinType);
    }

    public String toString() {
        return getBaseTableAlias() + Arrays.toString(baseColumns) + (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ")
                + getReferencedTableAlias() + Arrays.toString(referencedColumns);
    }
}
