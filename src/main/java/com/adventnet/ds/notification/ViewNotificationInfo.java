/*
 * Tracks the pending row changes of one select query view for one listener and turns changes to
 * joined tables into view rows. Each ViewRowAction in viewRowActions carries a view operation plus
 * a ViewRow that starts from the query's base table. joinRows is called once per join with the
 * DataObject's operations on the joined table. It extends the actions that match, builds new ones
 * from the changed row back to the base table through getNewBaseRow, and fills in the referenced
 * side of every other action. process then lets each action check itself against the query and
 * drops the ones that fail.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewNotificationInfo implements Serializable {
    /**
     * Live list of pending actions. getViewRowActions hands it out directly, and joinRows both
     * grows it and removes from it while iterating.
     */
    private ArrayList viewRowActions = new ArrayList();
    /**
     * Transient, so a deserialized copy holds null here and process would then pass null to each
     * action.
     */
    private transient SelectQuery sq = null;
    private SelectQueryKey sKey;
    /**
     * Set only through the three-argument constructor; false otherwise.
     */
    private boolean stale = false;

    static Logger logger = Logger.getLogger(ViewNotificationInfo.class.getName());

    public ViewNotificationInfo(SelectQuery sq, SelectQueryKey sKey) {
        this.sq = sq;
        this.sKey = sKey;
    }

    public ViewNotificationInfo(SelectQuery sq, SelectQueryKey sKey, boolean stale) {
        this.sq = sq;
        this.sKey = sKey;
        this.stale = stale;
    }

    public boolean isStale() {
        return stale;
    }

    public String getSelectQueryID() {
        return sKey.getSelectQueryID();
    }

    public String getMessageListenerID() {
        return sKey.getMessageListenerID();
    }

    void add(ViewRowAction viewRowAction) {
        viewRowActions.add(viewRowAction);
    }

    /**
     * Returns the internal list, not a copy, so changes made by callers show up here.
     */
    public List getViewRowActions() {
        return viewRowActions;
    }

    public boolean isEmpty() {
        return viewRowActions.size() == 0;
    }

    /**
     * Removing through the iterator lets actions be dropped mid-walk without a
     * ConcurrentModificationException.
     */
    public void process() {
        Iterator iter = viewRowActions.iterator();
        while(iter.hasNext()) {
            ViewRowAction viewRowAction = (ViewRowAction)iter.next();
            if(!viewRowAction.process(sq)) {
                iter.remove();
            }
        }
    }

    /**
     * Builds a tag-like text dump. An action whose operation is none of INSERT, UPDATE or DELETE,
     * such as SELECT, prints an empty VIEWROW block.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\n<VIEWNOTIFICATIONINFO>");
        buf.append("\n  <VIEWROW SIZE = "+viewRowActions.size()+"/>\n");
        buf.append("\n  <SelectQueryID = "+getSelectQueryID()+"/>\n");
        buf.append("\n  <isStale = "+isStale()+"/>\n");
        for( int i=0; i<viewRowActions.size();i++) {
            buf.append("\n  <VIEWROW>\n");
            ViewRowAction viewRowAction = (ViewRowAction)viewRowActions.get(i);
            if(viewRowAction.getViewOperation() == ActionInfo.INSERT) {
                buf.append("    <VIEWOPERATION = INSERT> ");
                buf.append(getString(viewRowAction.getRow()));
            }
            else  if(viewRowAction.getViewOperation() == ActionInfo.UPDATE) {
                buf.append("    <VIEWOPERATION = UPDATE>");
                buf.append(getString(viewRowAction.getOldRow(),"OLDROW"));
                buf.append(getString(viewRowAction.getRow()));
            }
            else if(viewRowAction.getViewOperation() == ActionInfo.DELETE) {
                buf.append("    <VIEWOPERATION = DELETE>");
                buf.append(getString(viewRowAction.getRow()));
            }
            buf.append("\n  </VIEWROW>\n");
        }
        buf.append("\n</VIEWNOTIFICATIONINFO>\n");

        return buf.toString();
    }

    private String getString(ViewRow row) {
        return getString(row,"ROW");
    }

    /**
     * Wraps a view row's column and value lists in an element named by rowString, which is ROW or
     * OLDROW here.
     */
    private String getString(ViewRow row, String rowString) {
        StringBuffer buf = new StringBuffer();
        buf.append("\n    <"+rowString+">");
        buf.append("\n      <ColumnNames= "+row.getColumns()+">");
        buf.append("\n      <Values= "+row.getValues()+">");
        buf.append("\n    </"+rowString+">");
        return buf.toString();
    }

    /**
     * Gathers, in list order, every action whose row (or old row, as compare decides) holds
     * base-side join values equal to refRow's referenced-side values. The result is empty when
     * none match.
     */
    List getMatchingViewRowActions(Row refRow, Join join) {
        List matching = new ArrayList();
        for(int j=0; j< viewRowActions.size(); j++) {
            ViewRowAction baseVRA = (ViewRowAction)viewRowActions.get(j);
            if(compare(baseVRA, refRow, join)) {
                matching.add(baseVRA);
            }
        }
        return matching;

    }

    /**
     * Rebuilds a view row for a changed row that no existing action reaches. It walks from join up
     * through parent joins, each time finding in dataObject the row on the join's base side that
     * the current row joins to, until the query's first table is reached. Returns null, meaning
     * the view must be treated as stale, when any step finds no row.
     */
    ViewRowAction getNewBaseRow(int operation, Join join, Row row, SelectQuery select, DataObject dataObject) {
        // The first table in the query's table list is taken as the view's base table.
        String baseTableAlias =((Table) select.getTableList().get(0)).getTableAlias();
        List rows = new ArrayList();
        List joins = new ArrayList();
        Join previousJoin = join;
        Row previousRow = row;
        boolean doBreak = false;
        // Each pass records the current row and join, then moves one join up. doBreak becomes true
        // once the parent join starts at the base table, so one more pass records that join and
        // the base-table row before stopping. rows then holds one entry more than joins.
        while(true) {
            rows.add(previousRow);
            joins.add(previousJoin);
            Row baseRow = getMatchingRow(previousJoin, previousRow, dataObject);
            if(baseRow == null) {
                logger.log(Level.FINER,"not able process view has to be notified as a stale view");
                return null;
            }
            previousRow = baseRow;
            previousJoin = getParentJoin(select, previousJoin);
            if(doBreak) {
                rows.add(previousRow);
                break;
            }
            doBreak = baseTableAlias.equals(previousJoin.getBaseTableAlias());
        }
        // After reversing, rows.get(0) is the base-table row and rows.get(i+1) is the
        // referenced-side row of joins.get(i). For a chain A to B to C with a C row changed, rows
        // is [a, b, c] and joins is [A-B, B-C].
        Collections.reverse(rows);
        Collections.reverse(joins);
        ViewRowAction newBaseRow = null;

        for(int i=0;i<joins.size(); i++) {
            Join currentJoin = (Join) joins.get(i);
            Row currentRow = (Row) rows.get(i+1);
            // The action starts as a SELECT of the base-table row under the first join's base
            // alias. Because i is 0 on the first pass, newBaseRow is set before joinRow is called
            // on it.
            if(i==0) {
                newBaseRow =ViewRowAction.convertViewRow(ViewRowAction.SELECT, (Row)rows.get(0), currentJoin.getBaseTableAlias());
            }
            // Intermediate levels are joined with SELECT. Only the last join, the one to the changed
            // table, carries the caller's operation.
            int joinOperation = ViewRowAction.SELECT;
            if (i == joins.size()-1) {
                joinOperation = operation;
            }
            newBaseRow.joinRow(joinOperation, currentRow,currentJoin);
        }

        return newBaseRow;
    }

    /**
     * Finds the join whose referenced alias is the given join's base alias, which is the join one
     * step nearer the base table. When there is none it returns the given join itself, and
     * getNewBaseRow relies on this once it reaches the base table.
     */
    Join getParentJoin(SelectQuery select, Join previousJoin) {
        for(int i=0; i<select.getJoins().size(); i++) {
            Join join = (Join) select.getJoins().get(i);
            if (join.getReferencedTableAlias().equals(previousJoin.getBaseTableAlias())) {
                return join;
            }
        }
        return previousJoin;
    }

    /**
     * Returns the first row of the join's base table in dataObject whose base-side join columns
     * equal row's referenced-side values. Returns null when none match or when the rows cannot be
     * read.
     */
    Row getMatchingRow(Join join , Row row, DataObject dataObject) {
        try {
            Iterator rows = dataObject.getRows(join.getBaseTableName());
            while(rows.hasNext()) {
                Row baseRow = (Row)rows.next();
                if(compare(baseRow, row, join)) {
                    return baseRow;
                }
            }
        }catch (DataAccessException dae) {
            logger.log(Level.WARNING, dae.getMessage(),dae);
        }
        return null;
    }

    /**
     * Applies one join's changed referenced rows to the pending actions. Returns true to defer
     * processing, which happens only when checkedOut is false and either a changed row cannot be
     * traced back to the base table or an action finds no referenced row. Returns false after
     * every remaining action carries the join.
     */
    boolean joinRows(List operations, DataObject dataObject, Join join, boolean throwException, boolean checkedOut) throws MetaDataException, NotificationServiceException {
        Row refRowForColumns = null;
        List newBaseRows = new ArrayList();
        for(int i=0; i<operations.size();i++) {
            ActionInfo ai=(ActionInfo) operations.get(i);
            // Keeps the last operation's row so that its column list can shape the null columns of
            // a left join further down.
            refRowForColumns = ai.getValue();
            List baseVRAs = getMatchingViewRowActions(ai.getValue(),join);

            for(int j=0; j<baseVRAs.size(); j++) {
                ViewRowAction baseVRA = (ViewRowAction)baseVRAs.get(j);
                // An action already joined to this alias gets a clone that holds the extra row, so
                // one base row fans out into one action per matching referenced row. Otherwise the
                // row is joined in place.
                if(baseVRA.isTableAliasJoined(join.getReferencedTableAlias())) {
                    ViewRowAction newVRA = (ViewRowAction)baseVRA.clone();
                    newVRA.joinRow(ai.getOperation(), ai.getValue(), join);
                    newBaseRows.add(newVRA);
                }
                else {
                    baseVRA.joinRow(ai.getOperation(),ai.getValue(), join);
                }
            }
            if(baseVRAs.isEmpty()) {
                ViewRowAction newVRA = getNewBaseRow(ai.getOperation(),join, ai.getValue(), sq, dataObject);
                // With checkedOut set, a row that cannot be traced is skipped and the loop goes
                // on.
                if(newVRA == null) {
                    // we have to proc. in next thread
                    if(!checkedOut) {
                        return true;
                    }
                    // it is checked out so we have to proc now
                }
                else {
                    newBaseRows.add(newVRA);
                }
            }
        }

        // New actions join the list before the second pass. newBaseRows is then reused for the
        // clones that pass makes, and they are added only after iteration ends so the iterator is
        // not disturbed.
        viewRowActions.addAll(newBaseRows);
        newBaseRows.clear();
        // Each action not yet joined to the referenced alias gets its referenced rows from
        // dataObject. The first row is joined in place and each further row goes into a clone, so
        // three matching rows leave the action plus two clones.
        Iterator iter = viewRowActions.iterator();
        while(iter.hasNext()) {
            ViewRowAction base = (ViewRowAction)iter.next();
            if(!base.isTableAliasJoined(join.getReferencedTableAlias())) {
                List refRows = getRowsForReferencedTable(base,dataObject, join);

                if(refRows != null) {
                    base.joinRow(base.getViewOperation(),(Row)refRows.get(0),join);
                    for(int i=1; i< refRows.size(); i++) {
                        ViewRowAction newVRA = (ViewRowAction)base.clone();
                        newVRA.joinRow(base.getViewOperation(),(Row)refRows.get(i),join);
                        newBaseRows.add(newVRA);
                    }
                }
                else {
                    // Without checkedOut, an action with no referenced row defers the whole call.
                    // Actions already joined earlier in this call keep those joins.
                    if(!checkedOut) {
                        return true;
                    }
                    // Only a left join keeps the action with null columns. Any other type drops
                    // it, or throws when throwException is set.
                    if(join.getJoinType() == Join.LEFT_JOIN) {

                        String refTableName = join.getReferencedTableName();
                        String refTableAlias = join.getReferencedTableAlias();
                        List columns = null;
                        // Column names come from the last operation's row when there was one, and
                        // otherwise from the table definition. Each column is paired with a null
                        // value.
                        if(refRowForColumns != null ) {
                            columns = refRowForColumns.getColumns();
                        }
                        else {
                            columns = getColumnNames(refTableName);
                        }
                        columns =ViewRowAction.formColumns(columns, refTableName, refTableAlias);
                        List values = ViewRow.getNulls(columns.size());
                        if(base.getViewOperation() == ActionInfo.INSERT) {
                            base.getRow().addAll(columns, values);
                        }
                        else if(base.getViewOperation() == ActionInfo.UPDATE) {
                            base.getRow().addAll(columns, values);
                            base.getOldRow().addAll(columns, values);
                            // For an UPDATE, both the row and the old row get null columns, and
                            // the alias is recorded in nullsForOldRow as well as nullsForRow.
                            base.nullsForOldRow.add(refTableAlias);
                        }
                        else if(base.getViewOperation() == ActionInfo.DELETE) {
                            base.getRow().addAll(columns, values);
                        }
                        else if(base.getViewOperation() == ViewRowAction.SELECT) {
                            base.getRow().addAll(columns, values);
                        }
                        base.nullsForRow.add(refTableAlias);
                    }
                    else
                        if(throwException) {
                            throw new NotificationServiceException("Rows getElimnianated bu inner join ");
                        }
                        else {
                            // Removal goes through the iterator that the surrounding loop is still
                            // walking.
                            iter.remove();
                        }

                }
            }
        }
        viewRowActions.addAll(newBaseRows);
        return false;
    }

    /**
     * Collects current referenced rows plus matching rows from DELETE operations in the
     * DataObject. Returns null, never an empty list, when nothing matches or on
     * DataAccessException.
     */
    List getRowsForReferencedTable(ViewRowAction base, DataObject dataObject, Join join) {
        // Rows removed by DELETE operations are added after the current rows, so a base row can
        // still join to a row deleted in the same change.
        try {
            List refRows = new ArrayList();
            Iterator iter = dataObject.getRows(join.getReferencedTableName());
            while(iter.hasNext()) {
                Row row = (Row)iter.next();
                if(compare(base,row,join)) {
                    refRows.add(row);
                }
            }
            List doOperations = dataObject.getOperations();
            for(int i=0; i<doOperations.size(); i++) {
                ActionInfo ai = (ActionInfo) doOperations.get(i);
                if(ai.getOperation() == ActionInfo.DELETE) {
                    Row row=ai.getValue();
                    if(row.getTableName().equals(join.getReferencedTableName())) {
                        if(compare(base,row,join)) {
                            refRows.add(row);
                        }
                    }
                }
            }
            if(refRows.size() != 0 )
                return refRows;
        }catch(DataAccessException dae) {
            logger.log(Level.WARNING, dae.getMessage(),dae);
        }
        return null;
    }

    /**
     * Matches against the new row unless the join's base alias was filled with nulls there.
     * Failing that, it matches against the old row unless that side is null-joined too. A missing
     * old row, or both sides null-joined, gives false.
     */
    boolean compare(ViewRowAction vra, Row row, Join join) {
        if (!vra.isNullJoinedForRow(join.getBaseTableAlias())) {
            return compare(vra.getRow(), row.getColumns(),row.getValues(), join);
        }
        else if(!vra.isNullJoinedForOldRow(join.getBaseTableAlias())) {
            if(vra.getOldRow() == null) {
                return false;
            }
           return compare(vra.getOldRow(),row.getColumns(),row.getValues(),join);
        }
        return false;
    }

    /**
     * Compares by column name, pairing each base-side join column of baseRow with the matching
     * referenced-side column of refRow. A null base value never matches, and a join with no
     * columns matches every row.
     */
    boolean compare(Row baseRow, Row refRow, Join join) {
        boolean matches = true;
        for(int i=0; i<join.getNumberOfColumns(); i++) {
            Object baseValue = baseRow.get(join.getBaseTableColumn(i));
            Object refValue = refRow.get(join.getReferencedTableColumn(i));
            if(baseValue == null || !baseValue.equals(refValue)) {
                matches = false;
                break;
            }
        }
        return matches;
    }

    /**
     * Compares by column index. The view row's value is found by looking up Column(base alias,
     * index) in its column list, while the referenced value is read by position from values using
     * one-based indices. For a referenced index of 2, the value read is values.get(1).
     */
    boolean compare(ViewRow row, List columns, List values,Join join) {
        boolean matches = true;

        int[] baseTabIndices = join.getBaseTableColumnIndices();
        int[] refTabIndices = join.getReferencedTableColumnIndices();

        // Indices are filled into the join on first use and kept there for later calls. If filling
        // them fails, the result counts as no match.
        if (baseTabIndices == null || refTabIndices == null) {
            try {
                PersistenceUtil.populateColumnIndicesInformation(join);
                baseTabIndices = join.getBaseTableColumnIndices();
                refTabIndices = join.getReferencedTableColumnIndices();
            } catch (DataAccessException dae) {
                logger.log(Level.WARNING, "Unable to populateColumnIndicesInformation for the join :: {0}. Exception thrown :: {1}", new Object[]{join, dae.getStackTrace()});
                return false;
            }
        }

        for(int i=0; i<join.getNumberOfColumns(); i++) {
            Column baseTableColumn = new Column(join.getBaseTableAlias(), baseTabIndices[i]);
            int bIdx = row.getColumns().indexOf(baseTableColumn);
            Object baseValue = row.getValues().get(bIdx);
            int rIdx = refTabIndices[i]-1;
            Object refValue = values.get(rIdx);
            if(baseValue == null || !baseValue.equals(refValue)) {
                matches=false;
                break;
            }
        }
        return matches;
    }

    List getColumnNames(String tableName) throws MetaDataException {
        TableDefinition tdef=MetaDataUtil.getTableDefinitionByName(tableName);
        return tdef.getColumnNames();
    }

    /**
     * Returns the first operation on the same table whose primary-key values all equal row's,
     * compared with equals on the operation row's value. Returns null when none match.
     */
    static ActionInfo getActionInfo(List operations, Row row) {
        for(int i=0; i<operations.size(); i++) {
            ActionInfo ai = (ActionInfo)operations.get(i);
            Row opRow = ai.getValue();
            if(opRow.getTableName().equals(row.getTableName())) {
                List pkColumns = opRow.getPKColumns();
                boolean matches = true;
                for(int j=0; j<pkColumns.size(); j++) {
                    String columnName = (String) pkColumns.get(j);
                    if(! opRow.get(columnName).equals(row.get(columnName))) {
                        matches = false;
                        break;
                    }
                }
                if (matches) return ai;
            }
        }
        return null;
    }

    /**
     * Reports whether any action's view row holds the given row's key. The key is read from the
     * row's first n positions, where n is the number of key indices, and each is compared with the
     * view row column at the same index under baseTableAlias. With two key indices, positions 1
     * and 2 are compared.
     */
    boolean containsBaseRow(Row row, String baseTableAlias) {
        for(int i=0; i< viewRowActions.size(); i++) {
            ViewRowAction vra = (ViewRowAction) viewRowActions.get(i);
            ViewRow currentRow = vra.getRow();
            boolean matches = true;
            for(int j=0; j<row.getKeyIndices().length; j++) {
                if (!row.get(j+1).equals(currentRow.getValues().get(currentRow.getColumns().indexOf(new Column(baseTableAlias, j+1))))) {
                    matches=false;
                    break;
                }
            }
            if(matches) {
                return true;
            }
        }
        return false;
    }


}
