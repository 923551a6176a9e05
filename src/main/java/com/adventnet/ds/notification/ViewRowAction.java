/*
 * Represents one change to a row of a joined view as an operation code (insert, update, delete, or
 * SELECT for rows that are only read), a new row and, where needed, an old row. convertViewRow
 * builds an action from one table's Row, and joinRow then merges referenced-table rows into it one
 * join at a time. A left join can turn a change in one table into an update of the view row.
 * process then tests the rows against a query's criteria and projects them onto its select
 * columns. Three lists carry state between these steps: the aliases already joined, and the
 * aliases whose columns were filled with nulls in the new row or in the old row.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewRowAction implements Serializable, Cloneable {
    /**
     * Starts with the alias of the first column of the constructor's row; joinRow appends each
     * referenced alias the first time it is joined.
     */
    List joinedTableAliases = new ArrayList();
    /**
     * Aliases whose columns in oldRow hold nulls instead of values; mergeOldRow checks the base
     * alias here so nulls carry down a chain of joins.
     */
    List nullsForOldRow = new ArrayList();
    List nullsForRow = new ArrayList();
    /**
     * One of ActionInfo.INSERT, UPDATE or DELETE, or SELECT, or -1 once process has rejected the
     * row.
     */
    int viewOperation;
    ViewRow row;
    ViewRow oldRow;
    /**
     * Code for rows that are read rather than changed; joinRow, convertViewRow and toString accept
     * it alongside the ActionInfo codes.
     */
    public static final int SELECT = 100;
    static Logger logger = Logger.getLogger(ViewRowAction.class.getName());

    /**
     * oldRow is null except for updates. The first alias comes from oldRow when given, else from
     * row, so that row must have at least one column.
     */
    public ViewRowAction(ViewRow oldRow, ViewRow row, int viewOperation) {
        this.row = row;
        this.oldRow = oldRow;
        this.viewOperation = viewOperation;
        if (oldRow == null) {
            joinedTableAliases.add(((Column) row.getColumns().get(0)).getTableAlias());
        }
        else {
            joinedTableAliases.add(((Column) oldRow.getColumns().get(0)).getTableAlias());
        }
    }

    /**
     * Copies both rows and all three lists, so merging into the copy leaves this action untouched;
     * row must be non-null while oldRow may be null.
     */
    public Object clone() {
        try {
            ViewRowAction vra = (ViewRowAction) super.clone();

            vra.row = (ViewRow) row.clone();
            if (oldRow != null) {
                vra.oldRow = (ViewRow) oldRow.clone();
            }
            vra.viewOperation = viewOperation;
            vra.joinedTableAliases = ViewRow.clone(joinedTableAliases);
            vra.nullsForOldRow = ViewRow.clone(nullsForOldRow);
            vra.nullsForRow = ViewRow.clone(nullsForRow);
            return vra;
        }
        catch (CloneNotSupportedException ce) {
            throw new IllegalArgumentException("Cannot clone viewRowAction");
        }
    }

    public int getViewOperation() {
        return viewOperation;
    }

    public ViewRow getRow() {
        return row;
    }

    public ViewRow getOldRow() {
        return oldRow;
    }

    /**
     * SELECT and any other code return false and leave the state unchanged.
     */
    public boolean process(SelectQuery sq) {
        if (viewOperation == ActionInfo.INSERT) {
            return insertProcess(sq);
        }
        else if (viewOperation == ActionInfo.UPDATE) {
            return updateProcess(sq);
        }
        else if (viewOperation == ActionInfo.DELETE) {
            return deleteProcess(sq);
        }
        return false;

    }

    /**
     * Needs a non-null oldRow. A null criteria counts as a match for both rows. If both rows
     * match, the result is an update of the projected rows; if only the old row matches, the row
     * leaves the view and becomes a delete of the old values; if only the new row matches, it
     * becomes an insert; if neither matches, the operation becomes -1 and false is returned.
     */
    public boolean updateProcess(SelectQuery sq) {
        Map oldMap = getMap(oldRow);
        Map newMap = getMap(row);
        boolean oldRowMatch = true, newRowMatch = true;
        if (sq.getCriteria() != null) {
            oldRowMatch = sq.getCriteria().matches(oldMap);
            newRowMatch = sq.getCriteria().matches(newMap);
        }
        if (oldRowMatch && newRowMatch) {
            row = formViewRow(sq, row, newMap);
            oldRow = formViewRow(sq, oldRow, oldMap);
            viewOperation = ActionInfo.UPDATE;
        }
        else if (oldRowMatch && !newRowMatch) {
            row = formViewRow(sq, oldRow, oldMap);
            viewOperation = ActionInfo.DELETE;
        }
        else if (!oldRowMatch && newRowMatch) {
            row = formViewRow(sq, row, newMap);
            viewOperation = ActionInfo.INSERT;
        }
        else if (!oldRowMatch && !newRowMatch) {
            viewOperation = -1; // invalid action.
            return false;
        }
        return true;
    }

    /**
     * A null criteria accepts every row; on a match row is replaced by its projection onto the
     * select columns.
     */
    public boolean insertProcess(SelectQuery sq) {
        boolean result;
        Map map = getMap(row);
        Criteria criteria = sq.getCriteria();
        if (criteria == null || criteria.matches(map)) {
            row = formViewRow(sq, row, map);
            viewOperation = ActionInfo.INSERT;
            result = true;
        }
        else {
            viewOperation = -1; //invalid action
            result = false;
        }
        return result;
    }

    /**
     * Reached from process only when the operation is DELETE, so the map comes from row; the
     * UPDATE branch reads oldRow instead.
     */
    public boolean deleteProcess(SelectQuery sq) {
        Map map = null;
        if (viewOperation == ActionInfo.DELETE) {
            map = getMap(row);
        }
        else if (viewOperation == ActionInfo.UPDATE) {
            map = getMap(oldRow);
        }
        else {
            logger.finer("this should not happened");
        }
        boolean rowMatch = true;
        if (sq.getCriteria() != null) {
            rowMatch = sq.getCriteria().matches(map);
        }
        if (rowMatch) {
            row = formViewRow(sq, row, map);
            viewOperation = ActionInfo.DELETE;
            return true;
        }
        else {
            viewOperation = -1; //invalid operation.
            return false;
        }

    }

    /**
     * The result has exactly the query's select columns, in their order.
     */
    private ViewRow formViewRow(SelectQuery sq, ViewRow row, Map map) {
        List columns = new ArrayList();
        List values = new ArrayList();
        formColumnAndValues(sq, row, columns, values, map);
        return new ViewRow(columns, values);
    }

    /**
     * A select column missing from the map gets a null value. The lookup relies on Column
     * equality, so a select column must equal the Column built by formColumns.
     */
    void formColumnAndValues(SelectQuery sq, ViewRow row, List columns, List values, Map map) {
        for (int i = 0; i < sq.getSelectColumns().size(); i++) {
            Column column = (Column) sq.getSelectColumns().get(i);
            Object value = map.get(column);
            columns.add(column);
            values.add(value);
        }
    }

    /**
     * Pairs columns and values by index, looping over the value count, so there must be at least
     * as many columns as values; a repeated column keeps its last value.
     */
    Map getMap(ViewRow row) {
        Map map = new HashMap();
        List cols = row.getColumns();
        List vals = row.getValues();
        for (int i = 0; i < vals.size(); i++) {
            Column c = (Column) cols.get(i);
            map.put(c, row.getValues().get(i));
        }
        return map;
    }

    Column cloneColumn(Column column) {
        return new Column(column.getTableAlias(), column.getColumnName());
    }

    /**
     * For UPDATE the old row is printed before the new one; a code such as -1 prints only the
     * header.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\n" + super.toString() + " <VIEWROW>\n");
        if (getViewOperation() == ActionInfo.INSERT) {
            buf.append("  <VIEWOPERATION = INSERT> ");
            buf.append(getString(getRow()));
        }
        else if (getViewOperation() == ActionInfo.UPDATE) {
            buf.append("  <VIEWOPERATION = UPDATE>");
            buf.append(getString(getOldRow()));
            buf.append(getString(getRow()));
        }
        else if (getViewOperation() == ActionInfo.DELETE) {
            buf.append("  <VIEWOPERATION = DELETE>");
            buf.append(getString(getRow()));
        }
        else if (getViewOperation() == ViewRowAction.SELECT) {
            buf.append("  <VIEWOPERATION = SELECT>");
            buf.append(getString(getRow()));
        }
        return buf.toString();
    }

    static String getString(ViewRow row) {
        StringBuffer buf = new StringBuffer();
        buf.append("\n  <ROW>");
        buf.append("\n    <ColumnNames= " + row.getColumns() + ">");
        buf.append("\n    <Values= " + row.getValues() + ">");
        buf.append("\n  </ROW>");
        return buf.toString();
    }

    /**
     * Steps both iterators together and removes from both, so columns and values stay aligned; a
     * null row is ignored.
     */
    static void removeColumns(ViewRow vRow, String tableAlias) {
        if (vRow != null) {
            Iterator columns = vRow.getColumns().iterator();
            Iterator values = vRow.getValues().iterator();
            while (columns.hasNext() && values.hasNext()) {
                Column column = (Column) columns.next();
                values.next();
                if (column.getTableAlias().equals(tableAlias)) {
                    columns.remove();
                    values.remove();
                }
            }
        }
    }

    /**
     * operation is the change made to the referenced table's row, while viewOperation is the
     * view-level change built so far.
     */
    void joinRow(int operation, Row referencedRow, Join join) {
        String tableAlias = join.getReferencedTableAlias();
        String baseTableAlias = join.getBaseTableAlias();
        // Joining an alias a second time replaces its columns and null markers instead of
        // appending duplicates.
        if (isTableAliasJoined(tableAlias)) {
            // alias already joined: drop its earlier columns before merging again
            removeColumns(oldRow, tableAlias);
            removeColumns(row, tableAlias);
            nullsForRow.remove(tableAlias);
            nullsForOldRow.remove(tableAlias);
        }
        else {
            joinedTableAliases.add(tableAlias);
        }

        boolean leftJoin = (join.getJoinType() == Join.LEFT_JOIN);
        switch (operation) {
            // With a left join, a view row that already existed showed nulls for this alias. The
            // old row therefore gets nulls and the new row gets values, which makes the change an
            // update. If this action is already an insert, the values are simply appended. With an
            // inner join the view row did not exist before, so the action becomes an insert and
            // any old row is dropped.
            case ActionInfo.INSERT:
                if (leftJoin) {
                    if (viewOperation == ActionInfo.INSERT) {
                        mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                        viewOperation = ActionInfo.INSERT;
                        break;
                    }
                    mergeNullsForOldRow(referencedRow, tableAlias);
                    mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                    viewOperation = ActionInfo.UPDATE;
                }
                else {
                    mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                    viewOperation = ActionInfo.INSERT;
                    oldRow = null;
                }
                break;
            case ActionInfo.UPDATE:
                // If this action is an update or a select, original values go into oldRow and
                // current values into row, making it an update. If it is an insert, only the new
                // values are appended. For a delete nothing is merged and the code stays DELETE.
                if ((viewOperation != ActionInfo.UPDATE) && (viewOperation != SELECT)) {
                    if (viewOperation == ActionInfo.INSERT) {
                        mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                        oldRow = null;
                        viewOperation = ActionInfo.INSERT;
                    }
                }
                else {
                    mergeOldRow(referencedRow, tableAlias, baseTableAlias);
                    mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                    viewOperation = ActionInfo.UPDATE;
                }
                break;

            case ActionInfo.DELETE:
                // If a left-joined row is deleted while the view row itself survives, the old row
                // keeps the values and the new row gets nulls, so the change is an update.
                // Otherwise the action becomes a delete carrying the referenced row's values.
                if ((viewOperation != ActionInfo.DELETE) && (leftJoin)) {
                    mergeDeleteRow(referencedRow, tableAlias);
                    viewOperation = ActionInfo.UPDATE;
                }
                else {
                    // just like insert()
                    mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                    oldRow = null;
                    viewOperation = ActionInfo.DELETE;
                }
                break;

            // Merges values into both rows without changing viewOperation; the old row is filled
            // only if one already exists.
            case SELECT:
                if (oldRow != null) {
                    mergeOldRow(referencedRow, tableAlias, baseTableAlias);
                }
                mergeNewRow(referencedRow, tableAlias, baseTableAlias);
                break;
            default:
                throw new IllegalArgumentException("Invalid operation Type in JoinRow");
        }
    }

    /**
     * If the base alias was null-filled in row, this alias gets nulls too and is recorded. For
     * example, with A left-joined to B and B left-joined to C, a null-filled B makes C null-filled
     * as well.
     */
    void mergeNewRow(Row referencedRow, String tableAlias, String baseTableAlias) {
        List columns = formColumns(referencedRow.getColumns(), referencedRow.getOriginalTableName(), tableAlias);
        boolean nullInserted = nullsForRow.contains(baseTableAlias);
        mergeRow(row, tableAlias, referencedRow.getValues(), nullInserted, columns);
        if (nullInserted) {
            nullsForRow.add(tableAlias);
        }
    }

    void mergeOldRow(Row referencedRow, String tableAlias, String baseTableAlias) {
        if (oldRow == null) {
            // The copy takes every column merged into row so far, so both rows keep the same
            // layout before this alias is added.
            oldRow = (ViewRow) row.clone();
        }
        List columns = formColumns(referencedRow.getColumns(), referencedRow.getOriginalTableName(), tableAlias);
        boolean nullInserted = nullsForOldRow.contains(baseTableAlias);
        // Uses getOriginalValues, the referenced row's values before its change, where mergeNewRow
        // uses getValues.
        mergeRow(oldRow, tableAlias, referencedRow.getOriginalValues(), nullInserted, columns);
        if (nullInserted) {
            nullsForOldRow.add(tableAlias);
        }
    }

    void mergeRow(ViewRow row, String tableAlias, List values, boolean isNullJoined, List columns) {
        if (isNullJoined) {
            // The list of nulls has the same length as columns, so the row's columns and values
            // stay aligned.
            row.addAll(columns, ViewRow.getNulls(columns.size()));
        }
        else {
            row.addAll(columns, values);
        }
    }

    void mergeNullsForOldRow(Row referencedRow, String tableAlias) {
        if (oldRow == null) {
            oldRow = (ViewRow) row.clone();
        }
        List columns = formColumns(referencedRow.getColumns(), referencedRow.getOriginalTableName(), tableAlias);
        // Unlike mergeOldRow, this adds nulls whatever the base alias holds, and records the alias
        // as null-filled for the old row.
        oldRow.addAll(columns, ViewRow.getNulls(columns.size()));
        nullsForOldRow.add(tableAlias);
    }

    void mergeDeleteRow(Row referencedRow, String tableAlias) {
        // the row which need to delete should be at oldRow
        // the nulls are added in the new row.
        List columns = formColumns(referencedRow.getColumns(), referencedRow.getOriginalTableName(), tableAlias);
        if (oldRow == null) {
            oldRow = (ViewRow) row.clone();
        }
        // The old row is copied from row before either append, so both share the earlier columns
        // and differ only in this alias.
        oldRow.addAll(columns, referencedRow.getValues());
        row.addAll(columns, ViewRow.getNulls(columns.size()));
        nullsForRow.add(tableAlias);
    }

    /**
     * Turns column names into Columns qualified by tableAlias, with their index in the table's
     * definition.
     */
    static List formColumns(List columns, String tableName, String tableAlias) {
        List aliasedColumns = new ArrayList(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            String columnName = (String) columns.get(i);
            int columnIdx = -1;
            try {
                columnIdx = PersistenceUtil.getColumnIndex(tableName, columnName);
            }
            catch (DataAccessException dae) {
                // The column is still added with index -1, so the list stays aligned with the
                // row's values.
                logger.log(Level.WARNING, "DataAccessException thrown while fetching the columnIndex for the column :: {0} of table :: {1}", new Object[]{columnName, tableName});
            }
            aliasedColumns.add(new Column(tableAlias, columnIdx, columnName));
        }
        return aliasedColumns;
    }

    boolean isTableAliasJoined(String tableAlias) {
        return joinedTableAliases.contains(tableAlias);
    }

    boolean isNullJoinedForOldRow(String tableAlias) {
        return nullsForOldRow.contains(tableAlias);
    }

    boolean isNullJoinedForRow(String tableAlias) {
        return nullsForRow.contains(tableAlias);
    }

    /**
     * Returns null for an unrecognised code. Only UPDATE gets an old row, built from the original
     * values over the same columns.
     */
    static ViewRowAction convertViewRow(int viewOperation, Row row, String tableAlias) {
        ViewRowAction vra = null;
        List columns = formColumns(row.getColumns(), row.getOriginalTableName(), tableAlias);
        if (viewOperation == ActionInfo.DELETE) {
            ViewRow deletedRow = new ViewRow(columns, row.getValues());
            vra = new ViewRowAction(null, deletedRow, viewOperation);
        }
        else if (viewOperation == ActionInfo.INSERT) {
            ViewRow newRow = new ViewRow(columns, row.getValues());
            vra = new ViewRowAction(null, newRow, viewOperation);
        }
        else if (viewOperation == ActionInfo.UPDATE) {
            ViewRow oldRow = new ViewRow(columns, row.getOriginalValues());
            ViewRow newRow = new ViewRow(columns, row.getValues());
            vra = new ViewRowAction(oldRow, newRow, viewOperation);
        }
        else if (viewOperation == ViewRowAction.SELECT) {
            ViewRow newRow = new ViewRow(columns, row.getValues());
            vra = new ViewRowAction(null, newRow, viewOperation);
        }

        return vra;
    }

    /**
     * Gives a readable name for an operation code; any other code returns "UNKNOWN :" followed by
     * the number.
     */
    static String getOperationString(int vo) {
        switch (vo) {
            case ActionInfo.INSERT:
                return "ActionInfo.INSERT";
            case ActionInfo.UPDATE:
                return "ActionInfo.UPDATE";
            case ActionInfo.DELETE:
                return "ActionInfo.DELETE";
            case SELECT:
                return "ViewRowAction.SELECT";
        }
        return "UNKNOWN :" + vo;
    }

}
