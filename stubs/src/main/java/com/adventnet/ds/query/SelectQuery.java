/*
 * Stand-in for the framework's SelectQuery, written from its callers in
 * com.adventnet.ds.notification.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    /**
     * Tables; the first is the base table.
     */
    List getTableList();

    List getJoins();

    List getSelectColumns();

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    /**
     * Also adds the join's referenced table to the table list when its alias is not there yet.
     */
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void removeSelectColumn(int index);

    /**
     * Copies the lists, so changing the clone's columns or joins leaves this query alone.
     */
    Object clone();
}
