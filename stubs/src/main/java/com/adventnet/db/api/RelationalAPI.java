/*
 * Stand-in for the framework's RelationalAPI, written from its callers in
 * com.adventnet.ds.notification: the database is H2, reached through the JDBC URL in the
 * system property db.url.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    private static final String DEFAULT_URL = "jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";

    private static final RelationalAPI instance = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
    }

    /**
     * A clone of the query in which a select column named "*" is replaced by every column of
     * every table of the table list.
     */
    public SelectQuery getModifiedQuery(SelectQuery query) throws MetaDataException {
        SelectQuery modified = (SelectQuery) query.clone();
        List columns = new ArrayList(modified.getSelectColumns());
        for (int i = columns.size() - 1; i >= 0; i--) {
            modified.removeSelectColumn(i);
        }
        for (int i = 0; i < columns.size(); i++) {
            Column column = (Column) columns.get(i);
            if (!"*".equals(column.getColumnName())) {
                modified.addSelectColumn(column);
                continue;
            }
            for (int j = 0; j < modified.getTableList().size(); j++) {
                Table table = (Table) modified.getTableList().get(j);
                List names = MetaDataUtil.getTableDefinitionByName(table.getTableName()).getColumnNames();
                for (int k = 0; k < names.size(); k++) {
                    modified.addSelectColumn(new Column(table.getTableAlias(), (String) names.get(k)));
                }
            }
        }
        return modified;
    }

    /**
     * Sets, in place, the 1-based column index of every select and criteria column from the
     * definition of the table whose alias the column names. A "*" column is left alone.
     */
    public void setDataType(SelectQuery query) throws MetaDataException {
        List columns = new ArrayList(query.getSelectColumns());
        if (query.getCriteria() != null) {
            columns.addAll(query.getCriteria().getColumns());
        }
        for (int i = 0; i < columns.size(); i++) {
            Column column = (Column) columns.get(i);
            if ("*".equals(column.getColumnName())) {
                continue;
            }
            List names = MetaDataUtil.getTableDefinitionByName(getTableName(query, column.getTableAlias())).getColumnNames();
            int index = names.indexOf(column.getColumnName());
            if (index < 0) {
                throw new MetaDataException("Unknown column : " + column);
            }
            column.setColumnIndex(index + 1);
        }
    }

    private static String getTableName(SelectQuery query, String tableAlias) throws MetaDataException {
        for (int i = 0; i < query.getTableList().size(); i++) {
            Table table = (Table) query.getTableList().get(i);
            if (table.getTableAlias().equals(tableAlias)) {
                return table.getTableName();
            }
        }
        throw new MetaDataException("No table with alias : " + tableAlias);
    }
}
