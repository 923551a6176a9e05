/*
 * Checks SelectQueryDataFiller, which adds to a committed DataObject the rows its changed rows
 * reference, for registered joined queries. It also groups similar registered queries under one
 * group id with a combined query. Each test starts from the Sales staff query registered as sales.
 * The tests read the filler's group maps directly to see how members' criteria are merged and
 * removed.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import org.junit.Before;
import org.junit.Test;

import java.util.Iterator;
import java.util.Properties;

import static org.junit.Assert.*;

public class SelectQueryDataFillerTest {
    /**
     * Fresh for each test, with the Sales staff query already registered under key sales for
     * listener L.
     */
    private SelectQueryDataFiller filler;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        filler = new SelectQueryDataFiller();
        filler.registerSelectQuery(TestData.staffOf("Sales"), new SelectQueryKey("sales", "L"));
    }

    @Test
    public void anInsertChecksOutTheRowsItReferences() throws Exception {
        // Ann's DEPT_ID 1 pulls in the Sales Dept row, while the operations list still holds only
        // the insert.
        DataObject filled = filler.fillAdditionalData(new OperationInfo(TestData.insertEmployee(1, "Ann", 1), false));
        assertEquals("Sales", filled.getFirstRow("Dept").get("NAME"));
        assertEquals(1, filled.getOperations().size());
    }

    @Test
    public void aDeleteChecksOutTheRowsItReferenced() throws Exception {
        TestData.insertEmployee(2, "Bob", 2);
        // Bob is fetched before his row is deleted, so the DataObject keeps DEPT_ID 2, the value
        // used to check out the Support row after the delete.
        DataObject bob = TestData.fetch("Employee", "EMP_ID", 2);
        TestData.execute("DELETE FROM Employee WHERE EMP_ID = 2");
        bob.deleteRow(bob.getFirstRow("Employee"));
        DataObject filled = filler.fillAdditionalData(new OperationInfo(bob, false));
        assertEquals("Support", filled.getFirstRow("Dept").get("NAME"));
        // The deleted Employee row is not returned among the filled rows.
        assertFalse(filled.getRows("Employee").hasNext());
    }

    @Test
    public void aDeleteChecksOutTheRowsItReferencedByACompositeKey() throws Exception {
        TestData.execute("CREATE TABLE IF NOT EXISTS Slot(FLOOR INT, ROOM INT, NAME VARCHAR(50), PRIMARY KEY(FLOOR, ROOM))");
        TestData.execute("CREATE TABLE IF NOT EXISTS Booking(BOOKING_ID INT PRIMARY KEY, SLOT_FLOOR INT, SLOT_ROOM INT, FOREIGN KEY(SLOT_FLOOR, SLOT_ROOM) REFERENCES Slot(FLOOR, ROOM))");
        TestData.execute("DELETE FROM Booking");
        TestData.execute("DELETE FROM Slot");
        // The booking points at (1, 3); Early shares its FLOOR and Other shares its ROOM, so only
        // a match on both key columns leaves Late alone.
        TestData.execute("INSERT INTO Slot VALUES (1, 2, 'Early'), (1, 3, 'Late'), (2, 3, 'Other')");
        TestData.execute("INSERT INTO Booking VALUES (7, 1, 3)");
        SelectQuery bookings = new SelectQueryImpl(new Table("Booking"));
        bookings.addJoin(new Join(new Table("Booking"), new Table("Slot"), new String[]{"SLOT_FLOOR", "SLOT_ROOM"}, new String[]{"FLOOR", "ROOM"}, Join.INNER_JOIN));
        filler.registerSelectQuery(bookings, new SelectQueryKey("bookings", "L"));

        DataObject booking = TestData.fetch("Booking", "BOOKING_ID", 7);
        TestData.execute("DELETE FROM Booking");
        booking.deleteRow(booking.getFirstRow("Booking"));
        DataObject filled = filler.fillAdditionalData(new OperationInfo(booking, false));
        Iterator slots = filled.getRows("Slot");
        assertEquals("Late", ((Row) slots.next()).get("NAME"));
        assertFalse(slots.hasNext());
    }

    @Test
    public void similarQueriesShareOneGroupUntilTheLastIsUnregistered() throws Exception {
        SelectQuery support = TestData.staffOf("Support");
        filler.registerSelectQuery(support, new SelectQueryKey("support", "L"));
        SelectQuery reversed = TestData.staffOf("Sales");
        // Support has the same join and columns as sales and shares its group. Reversed swaps the
        // join's base and referenced tables and gets a group of its own. The query with no joins
        // is not taken at all.
        reversed.getJoins().set(0, TestData.join("Dept", "Employee", "DEPT_ID", "DEPT_ID", Join.INNER_JOIN));
        filler.registerSelectQuery(reversed, new SelectQueryKey("reversed", "L"));
        filler.registerSelectQuery(TestData.employees(), new SelectQueryKey("noJoins", "L"));

        Long group = filler.getGroupID(new SelectQueryKey("sales", "L"));
        assertEquals(group, filler.getGroupID(new SelectQueryKey("support", "L")));
        assertNotEquals(group, filler.getGroupID(new SelectQueryKey("reversed", "L")));
        assertFalse(filler.containsSelectQueryKey(new SelectQueryKey("noJoins", "L")));
        SelectQuery grouped = (SelectQuery) filler.groupIDVsSelectQuery.get(group);
        // The group query's criteria are the members' criteria joined by OR.
        assertEquals(support.getCriteria().or(TestData.staffOf("Sales").getCriteria()), grouped.getCriteria());
        // The group records Dept against Employee, the table holding the foreign key.
        assertEquals("Employee", ((Properties) filler.groupIDVsMSPairs.get(group)).getProperty("Dept"));

        // Removing a member rebuilds the criteria from the members that remain; removing the last
        // one drops the group's entries.
        filler.unregisterSelectQuery(new SelectQueryKey("sales", "L"));
        grouped = (SelectQuery) filler.groupIDVsSelectQuery.get(group);
        assertEquals(support.getCriteria(), grouped.getCriteria());
        filler.unregisterSelectQuery(new SelectQueryKey("support", "L"));
        assertNull(filler.groupIDVsSelectQuery.get(group));
        assertNull(filler.groupIDVsSQIDList.get(group));
    }

    @Test
    public void aMemberWithoutCriteriaMakesTheGroupSelectEveryRow() throws Exception {
        // This member has no criteria, so the combined criteria become null and the group query
        // selects every row.
        filler.registerSelectQuery(TestData.staff(Join.INNER_JOIN), new SelectQueryKey("all", "L"));
        Long group = filler.getGroupID(new SelectQueryKey("sales", "L"));
        assertEquals(group, filler.getGroupID(new SelectQueryKey("all", "L")));
        assertNull(((SelectQuery) filler.groupIDVsSelectQuery.get(group)).getCriteria());
    }
}
