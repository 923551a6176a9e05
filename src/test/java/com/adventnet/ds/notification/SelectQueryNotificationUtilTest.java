/*
 * Checks SelectQueryNotificationUtil.matches against the Sales staff query: inserting Ann into
 * Dept 1 (Sales) matches, while Bob in Dept 2 (Support) fails the Dept.NAME criteria.
 */
package com.adventnet.ds.notification;

import com.adventnet.persistence.OperationInfo;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SelectQueryNotificationUtilTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    @Test
    public void matchesAChangeTheQuerySelectsAndNotOneItsCriteriaReject() throws Exception {
        assertTrue(SelectQueryNotificationUtil.matches(TestData.staffOf("Sales"), new OperationInfo(TestData.insertEmployee(1, "Ann", 1), false)));
        assertFalse(SelectQueryNotificationUtil.matches(TestData.staffOf("Sales"), new OperationInfo(TestData.insertEmployee(2, "Bob", 2), false)));
    }
}
