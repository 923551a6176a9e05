/*
 * Stand-in for the framework's SelectQueryImpl, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private ArrayList tableList = new ArrayList();
    private ArrayList joins = new ArrayList();
    private ArrayList selectColumns = new ArrayList();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        tableList.add(baseTable);
    }

    public List getTableList() {
        return tableList;
    }

    public List getJoins() {
        return joins;
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
        for (int i = 0; i < tableList.size(); i++) {
            if (((Table) tableList.get(i)).getTableAlias().equals(join.getReferencedTableAlias())) {
                return;
            }
        }
        tableList.add(new Table(join.getReferencedTableName(), join.getReferencedTableAlias()));
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    public Object clone() {
        try {
            SelectQueryImpl clone = (SelectQueryImpl) super.clone();
            clone.tableList = new ArrayList(tableList);
            clone.joins = new ArrayList(joins);
            clone.selectColumns = new ArrayList(selectColumns);
            return clone;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
