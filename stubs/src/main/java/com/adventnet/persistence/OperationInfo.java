/*
 * Stand-in for the framework's OperationInfo, written from its callers in
 * com.adventnet.ds.notification: what a commit publishes on "PersistenceTopic".
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class OperationInfo {
    private DataObject dataObject;
    private boolean bulk;

    /**
     * @param bulk true for a change made by criteria, not row by row
     */
    public OperationInfo(DataObject dataObject, boolean bulk) {
        this.dataObject = dataObject;
        this.bulk = bulk;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public boolean isBulk() {
        return bulk;
    }

    /**
     * The names of the tables the operations touch, each once.
     */
    public List getTableNames() {
        List tableNames = new ArrayList();
        List operations = dataObject.getOperations();
        for (int i = 0; i < operations.size(); i++) {
            String tableName = ((ActionInfo) operations.get(i)).getValue().getTableName();
            if (!tableNames.contains(tableName)) {
                tableNames.add(tableName);
            }
        }
        return tableNames;
    }
}
