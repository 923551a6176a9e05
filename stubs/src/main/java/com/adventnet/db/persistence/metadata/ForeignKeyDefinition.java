/*
 * Stand-in for the framework's ForeignKeyDefinition, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private String masterTableName;
    private String slaveTableName;
    private List foreignKeyColumns = new ArrayList();

    public ForeignKeyDefinition(String masterTableName, String slaveTableName) {
        this.masterTableName = masterTableName;
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    /**
     * ForeignKeyColumnDefinitions, in key order.
     */
    public List getForeignKeyColumns() {
        return foreignKeyColumns;
    }
}
