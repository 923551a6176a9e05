/*
 * Stand-in for the framework's DataObject, written from its callers in
 * com.adventnet.ds.notification: rows of several tables and the operations that changed them.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private List rows = new ArrayList();
    private List operations = new ArrayList();

    public void addRow(Row row) {
        rows.add(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    public void updateRow(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
        operations.add(new ActionInfo(ActionInfo.UPDATE, row));
    }

    public void deleteRow(Row row) {
        rows.remove(row);
        operations.add(new ActionInfo(ActionInfo.DELETE, row));
    }

    /**
     * ActionInfos, in the order the operations were made.
     */
    public List getOperations() {
        return operations;
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        return rowsOf(tableName).iterator();
    }

    /**
     * The rows of the table linked to the given row by a foreign key between the two tables.
     */
    public Iterator getRows(String tableName, Row row) throws DataAccessException {
        List foreignKeys;
        try {
            foreignKeys = MetaDataUtil.getForeignKeys(tableName, row.getTableName());
        }
        catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        List linked = new ArrayList();
        List candidates = rowsOf(tableName);
        for (int i = 0; foreignKeys != null && i < candidates.size(); i++) {
            Row candidate = (Row) candidates.get(i);
            for (int j = 0; j < foreignKeys.size(); j++) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) foreignKeys.get(j);
                boolean candidateIsSlave = fk.getSlaveTableName().equals(tableName);
                if (links(fk, candidateIsSlave ? candidate : row, candidateIsSlave ? row : candidate)) {
                    linked.add(candidate);
                    break;
                }
            }
        }
        return linked.iterator();
    }

    private static boolean links(ForeignKeyDefinition fk, Row slave, Row master) {
        List fkColumns = fk.getForeignKeyColumns();
        for (int i = 0; i < fkColumns.size(); i++) {
            ForeignKeyColumnDefinition fkc = (ForeignKeyColumnDefinition) fkColumns.get(i);
            Object value = slave.get(fkc.getLocalColumnDefinition().getColumnName());
            if (value == null || !value.equals(master.get(fkc.getReferencedColumnDefinition().getColumnName()))) {
                return false;
            }
        }
        return true;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : (Row) tableRows.get(0);
    }

    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    /**
     * Adds the other's rows, keeping a row already here with the same table and primary key,
     * then the other's operations.
     */
    public void merge(DataObject other) {
        for (int i = 0; i < other.rows.size(); i++) {
            add((Row) other.rows.get(i));
        }
        operations.addAll(other.operations);
    }

    /**
     * Adds the row, with no operation, unless it or a row with its key is already here.
     */
    void add(Row row) {
        for (int i = 0; i < rows.size(); i++) {
            Row here = (Row) rows.get(i);
            if (here == row || here.hasSameKey(row)) {
                return;
            }
        }
        rows.add(row);
    }

    private List rowsOf(String tableName) {
        List tableRows = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.get(i);
            if (row.getTableName().equals(tableName)) {
                tableRows.add(row);
            }
        }
        return tableRows;
    }

}
