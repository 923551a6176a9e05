/*
 * Stand-in for the framework's PersistenceUtil, written from its callers in
 * com.adventnet.ds.notification: column positions come from the table definitions.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;

public class PersistenceUtil {

    /**
     * The 1-based position of the column in its table.
     */
    public static int getColumnIndex(String tableName, String columnName) throws DataAccessException {
        int index;
        try {
            index = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().indexOf(columnName);
        }
        catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (index < 0) {
            throw new DataAccessException("Unknown column " + columnName + " of table " + tableName);
        }
        return index + 1;
    }

    /**
     * Sets the join's base and referenced column positions.
     */
    public static void populateColumnIndicesInformation(Join join) throws DataAccessException {
        int[] baseIndices = new int[join.getNumberOfColumns()];
        int[] referencedIndices = new int[join.getNumberOfColumns()];
        for (int i = 0; i < baseIndices.length; i++) {
            baseIndices[i] = getColumnIndex(join.getBaseTableName(), join.getBaseTableColumn(i));
            referencedIndices[i] = getColumnIndex(join.getReferencedTableName(), join.getReferencedTableColumn(i));
        }
        join.setBaseTableColumnIndices(baseIndices);
        join.setReferencedTableColumnIndices(referencedIndices);
    }
}
