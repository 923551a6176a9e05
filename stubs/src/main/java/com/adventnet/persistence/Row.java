/*
 * Stand-in for the framework's Row, written from its callers in com.adventnet.ds.notification:
 * the values of one row of a table, with the columns and primary key of its definition.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Row {
    private String tableName;
    private List columns;
    private List pkColumns;
    private List values;
    private List originalValues;

    /**
     * A row whose values are all null.
     */
    public Row(String tableName) {
        this(tableName, definitionOf(tableName));
    }

    Row(String tableName, TableDefinition definition) {
        this.tableName = tableName;
        columns = definition.getColumnNames();
        pkColumns = definition.getPrimaryKey() == null ? new ArrayList() : definition.getPrimaryKey().getColumnList();
        values = new ArrayList(Collections.nCopies(columns.size(), null));
    }

    private static TableDefinition definitionOf(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        }
        catch (MetaDataException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void set(String column, Object value) {
        values.set(indexOf(column), value);
    }

    public Object get(String column) {
        return values.get(indexOf(column));
    }

    /**
     * @param index 1-based position of the column
     */
    public Object get(int index) {
        return values.get(index - 1);
    }

    private int indexOf(String column) {
        int index = columns.indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown column " + column + " of table " + tableName);
        }
        return index;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public List getColumns() {
        return columns;
    }

    public List getValues() {
        return values;
    }

    /**
     * The values the row had when it was fetched; its current values when it was not fetched.
     */
    public List getOriginalValues() {
        return originalValues != null ? originalValues : values;
    }

    public List getPKColumns() {
        return pkColumns;
    }

    /**
     * 1-based positions of the primary key columns.
     */
    public int[] getKeyIndices() {
        int[] keyIndices = new int[pkColumns.size()];
        for (int i = 0; i < keyIndices.length; i++) {
            keyIndices[i] = indexOf((String) pkColumns.get(i)) + 1;
        }
        return keyIndices;
    }

    /**
     * Keeps the current values as the fetched ones.
     */
    void fetched() {
        originalValues = new ArrayList(values);
    }

    /**
     * True for a row of the same table with a primary key of the same values.
     */
    boolean hasSameKey(Row other) {
        if (!tableName.equals(other.tableName) || pkColumns.isEmpty()) {
            return false;
        }
        for (int i = 0; i < pkColumns.size(); i++) {
            String column = (String) pkColumns.get(i);
            if (!Objects.equals(get(column), other.get(column))) {
                return false;
            }
        }
        return true;
    }

}
