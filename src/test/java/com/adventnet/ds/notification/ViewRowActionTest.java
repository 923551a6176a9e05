/*
 * Tests how ViewRowAction turns one table change into the change it makes to a query's view. An
 * update is sorted by whether its old and new rows pass the query criteria. Under a left join, an
 * insert or delete of a referenced row becomes an update of the joined view row.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.Row;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class ViewRowActionTest {
    private static final Column EMP_ID = new Column("Employee", 1, "EMP_ID");
    private static final Column NAME = new Column("Employee", 2, "NAME");

    /**
     * Builds an UPDATE of employee 1 where only the NAME value differs between the old view row
     * and the new one.
     */
    private static ViewRowAction update(String oldName, String newName) {
        return new ViewRowAction(new ViewRow(Arrays.asList(EMP_ID, NAME), Arrays.asList(1, oldName)),
                new ViewRow(Arrays.asList(EMP_ID, NAME), Arrays.asList(1, newName)), ActionInfo.UPDATE);
    }

    @Test
    public void anUpdateBecomesWhatTheCriteriaMakeOfItsOldAndNewRow() {
        SelectQuery named = TestData.employees();
        // Replaces the first two select columns in place, so the employees query must already list
        // at least two; List.set throws otherwise.
        named.getSelectColumns().set(0, EMP_ID);
        named.getSelectColumns().set(1, NAME);
        named.setCriteria(new Criteria(NAME, "Ann", Criteria.EQUAL));

        ViewRowAction stays = update("Ann", "Ann");
        assertTrue(stays.updateProcess(named));
        assertEquals(ActionInfo.UPDATE, stays.getViewOperation());

        // The old name Ann passes the criteria and the new name Bob does not, so the row leaves
        // the view. The test expects a DELETE that carries the old values.
        ViewRowAction leaves = update("Ann", "Bob");
        assertTrue(leaves.updateProcess(named));
        assertEquals(ActionInfo.DELETE, leaves.getViewOperation());
        assertEquals(Arrays.asList(1, "Ann"), leaves.getRow().getValues());

        ViewRowAction enters = update("Bob", "Ann");
        assertTrue(enters.updateProcess(named));
        assertEquals(ActionInfo.INSERT, enters.getViewOperation());
        assertEquals(Arrays.asList(1, "Ann"), enters.getRow().getValues());

        // Neither Bob nor Carl passes the criteria, so the change does not touch the view. The
        // test expects false and the operation left at -1.
        ViewRowAction outside = update("Bob", "Carl");
        assertFalse(outside.updateProcess(named));
        assertEquals(-1, outside.getViewOperation());
    }

    @Test
    public void aLeftJoinTurnsAReferencedInsertOrDeleteIntoAnUpdateWithNulls() throws Exception {
        TestData.reset();
        Row employee = new Row("Employee");
        employee.set("EMP_ID", 1);
        employee.set("DEPT_ID", 1);
        Row dept = new Row("Dept");
        dept.set("DEPT_ID", 1);
        dept.set("NAME", "Sales");
        Join leftJoin = TestData.join("Employee", "Dept", "DEPT_ID", "DEPT_ID", Join.LEFT_JOIN);

        ViewRowAction inserted = ViewRowAction.convertViewRow(ViewRowAction.SELECT, employee, "Employee");
        inserted.joinRow(ActionInfo.INSERT, dept, leftJoin);
        assertEquals(ActionInfo.UPDATE, inserted.getViewOperation());
        // The first three values come from the Employee row: EMP_ID 1, NAME unset, DEPT_ID 1. The
        // last two are Dept's DEPT_ID and NAME. They are null before the insert because the left
        // join still shows the employee.
        assertEquals(Arrays.asList(1, null, 1, null, null), inserted.getOldRow().getValues());
        assertEquals(Arrays.asList(1, null, 1, 1, "Sales"), inserted.getRow().getValues());

        ViewRowAction deleted = ViewRowAction.convertViewRow(ViewRowAction.SELECT, employee, "Employee");
        deleted.joinRow(ActionInfo.DELETE, dept, leftJoin);
        assertEquals(ActionInfo.UPDATE, deleted.getViewOperation());
        // The delete mirrors the insert: the dept values move from the old row and become nulls in
        // the new one, while the employee stays in the view.
        assertEquals(Arrays.asList(1, null, 1, 1, "Sales"), deleted.getOldRow().getValues());
        assertEquals(Arrays.asList(1, null, 1, null, null), deleted.getRow().getValues());
    }
}
