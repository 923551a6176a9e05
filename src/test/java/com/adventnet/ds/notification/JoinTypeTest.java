/*
 * Checks how JoinType.findJoinTypes classifies the one join of a query over the shared Employee
 * and Dept tables: which side holds the foreign key and which side's join columns are unique. A
 * table with no primary key makes it throw NotificationServiceException.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class JoinTypeTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /**
     * Builds a query on base with one inner join to referenced and returns the JoinType found for
     * that join.
     */
    private static JoinType typeOf(String base, String referenced, String baseColumn, String referencedColumn) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(base));
        query.addJoin(TestData.join(base, referenced, baseColumn, referencedColumn, Join.INNER_JOIN));
        return JoinType.findJoinTypes(query)[0];
    }

    @Test
    public void findsWhichSideHoldsTheForeignKeyAndWhichSideIsUnique() throws Exception {
        JoinType baseFk = typeOf("Employee", "Dept", "DEPT_ID", "DEPT_ID");
        assertEquals(JoinType.BASE_FK, baseFk.fk());
        assertFalse(baseFk.isBaseUnique());
        assertTrue(baseFk.isReferenceUnique());

        JoinType referenceFk = typeOf("Dept", "Employee", "DEPT_ID", "DEPT_ID");
        assertEquals(JoinType.REFERENCE_FK, referenceFk.fk());
        assertTrue(referenceFk.isBaseUnique());
        assertFalse(referenceFk.isReferenceUnique());

        // No foreign key links EMP_ID to DEPT_ID, yet EMP_ID is Employee's primary key, so the
        // base side still counts as unique.
        JoinType noFk = typeOf("Employee", "Dept", "EMP_ID", "DEPT_ID");
        assertEquals(JoinType.NO_FK, noFk.fk());
        assertTrue(noFk.isBaseUnique());
    }

    @Test(expected = NotificationServiceException.class)
    public void aTableWithoutPrimaryKeyThrows() throws Exception {
        // TestData.reset creates Note with no primary key.
        typeOf("Employee", "Note", "NAME", "TEXT");
    }
}
