/*
 * Stand-in for the framework's DataAccess, written from its callers in
 * com.adventnet.ds.notification: queries run on the database of RelationalAPI, every value
 * bound as a parameter.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * Runs the query, selecting every column of every table of its table list, and returns the
     * distinct rows of each table, with no operations. A left join's all-null side gives no row.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List tables = query.getTableList();
        List definitions = new ArrayList();
        StringBuilder sql = new StringBuilder("SELECT ");
        try {
            for (int i = 0; i < tables.size(); i++) {
                Table table = (Table) tables.get(i);
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table.getTableName());
                definitions.add(definition);
                List names = definition.getColumnNames();
                for (int j = 0; j < names.size(); j++) {
                    sql.append(i + j == 0 ? "" : ", ").append(column(table.getTableAlias(), (String) names.get(j)));
                }
            }
        }
        catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        Table base = (Table) tables.get(0);
        sql.append(" FROM ").append(quote(base.getTableName())).append(' ').append(quote(base.getTableAlias()));
        for (int i = 0; i < query.getJoins().size(); i++) {
            Join join = (Join) query.getJoins().get(i);
            sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ")
                    .append(quote(join.getReferencedTableName())).append(' ').append(quote(join.getReferencedTableAlias())).append(" ON ");
            for (int j = 0; j < join.getNumberOfColumns(); j++) {
                sql.append(j == 0 ? "" : " AND ").append(column(join.getBaseTableAlias(), join.getBaseTableColumn(j)))
                        .append(" = ").append(column(join.getReferencedTableAlias(), join.getReferencedTableColumn(j)));
            }
        }
        List parameters = new ArrayList();
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(parameters));
        }
        DataObject result = constructDataObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    int position = 1;
                    for (int i = 0; i < tables.size(); i++) {
                        Row row = new Row(((Table) tables.get(i)).getTableName(), (TableDefinition) definitions.get(i));
                        List names = row.getColumns();
                        boolean allNull = true;
                        for (int j = 0; j < names.size(); j++) {
                            Object value = rs.getObject(position++);
                            row.set((String) names.get(j), value);
                            allNull &= value == null;
                        }
                        if (!allNull) {
                            row.fetched();
                            result.add(row);
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return result;
    }

    private static String column(String tableAlias, String columnName) {
        return quote(tableAlias) + "." + quote(columnName);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
