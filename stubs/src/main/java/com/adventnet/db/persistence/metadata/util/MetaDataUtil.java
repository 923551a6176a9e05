/*
 * Stand-in for the framework's MetaDataUtil, written from its callers in
 * com.adventnet.ds.notification: table definitions are read from the live database through
 * JDBC DatabaseMetaData each time they are asked for.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MetaDataUtil {

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            List columnNames = new ArrayList();
            try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
                while (rs.next()) {
                    if (tableName.equals(rs.getString("TABLE_NAME"))) {
                        columnNames.add(rs.getString("COLUMN_NAME"));
                    }
                }
            }
            if (columnNames.isEmpty()) {
                throw new MetaDataException("Unknown table : " + tableName);
            }
            Map<Short, String> keyColumns = new TreeMap<Short, String>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
                while (rs.next()) {
                    keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            PrimaryKeyDefinition primaryKey = keyColumns.isEmpty() ? null : new PrimaryKeyDefinition(new ArrayList(keyColumns.values()));
            Map<String, ForeignKeyDefinition> foreignKeys = new LinkedHashMap<String, ForeignKeyDefinition>();
            try (ResultSet rs = metaData.getImportedKeys(null, null, tableName)) {
                while (rs.next()) {
                    String masterTable = rs.getString("PKTABLE_NAME");
                    ForeignKeyDefinition fk = foreignKeys.computeIfAbsent(rs.getString("FK_NAME"), name -> new ForeignKeyDefinition(masterTable, tableName));
                    fk.getForeignKeyColumns().add(new ForeignKeyColumnDefinition(
                            new ColumnDefinition(rs.getString("FKCOLUMN_NAME")), new ColumnDefinition(rs.getString("PKCOLUMN_NAME"))));
                }
            }
            return new TableDefinition(columnNames, primaryKey, new ArrayList(foreignKeys.values()));
        }
        catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of table : " + tableName, e);
        }
    }

    /**
     * The foreign keys linking the two tables in either direction; null when there are none.
     */
    public static List getForeignKeys(String table1, String table2) throws MetaDataException {
        List foreignKeys = new ArrayList();
        addForeignKeys(foreignKeys, table1, table2);
        if (!table1.equals(table2)) {
            addForeignKeys(foreignKeys, table2, table1);
        }
        return foreignKeys.isEmpty() ? null : foreignKeys;
    }

    private static void addForeignKeys(List foreignKeys, String slaveTable, String masterTable) throws MetaDataException {
        List slaveKeys = getTableDefinitionByName(slaveTable).getForeignKeyList();
        for (int i = 0; i < slaveKeys.size(); i++) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) slaveKeys.get(i);
            if (fk.getMasterTableName().equals(masterTable)) {
                foreignKeys.add(fk);
            }
        }
    }
}
