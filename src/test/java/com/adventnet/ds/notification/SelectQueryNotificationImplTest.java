/*
 * Exercises SelectQueryNotificationImpl end to end. Each test registers queries, then publishes an
 * OperationInfo on PersistenceTopic as the persistence layer would. It then inspects the
 * SQNSMessages that a TestData.Listener collected for its id. Every message holds a list of
 * ViewNotificationInfo, one per notified query, and each carries ViewRowAction entries with the
 * view operation and the row values in select-column order.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

public class SelectQueryNotificationImplTest {
    /**
     * Created anew for each test; the listener gets a fresh id, so messages for earlier tests' ids
     * never land in its list.
     */
    private SelectQueryNotificationImpl impl;
    private TestData.Listener listener;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        impl = new SelectQueryNotificationImpl();
        listener = new TestData.Listener();
    }

    /**
     * Clears the listener's messages first, so the assertions that follow see only what this
     * commit produced.
     */
    private void commit(DataObject dataObject, boolean bulk) {
        listener.messages.clear();
        Messenger.publish("PersistenceTopic", new OperationInfo(dataObject, bulk));
    }

    /**
     * Expects exactly one message whose first notified query carries exactly one action, and
     * returns that action.
     */
    private ViewRowAction onlyAction() {
        assertEquals(1, listener.messages.size());
        List actions = listener.actions();
        assertEquals(1, actions.size());
        return (ViewRowAction) actions.get(0);
    }

    @Test
    public void registerGeneratesIdsAndKeepsTheModifiedQuery() throws Exception {
        // Both register forms draw ids from one counter starting at 0. The configuration form
        // writes its id back into the configuration.
        assertEquals("0", impl.registerForNotification(TestData.employees(), "L"));
        UpdateConfiguration configuration = TestData.configuration(TestData.employees(), "L", UpdateConfiguration.NO_CHECKOUT);
        impl.registerForNotification(configuration);
        assertEquals("1", configuration.getSelectQueryID());

        // The * column is expanded to Employee's three columns in the returned query, which
        // getSelectQuery also gives back, while the caller's query keeps its single column.
        SelectQuery all = new SelectQueryImpl(new Table("Employee"));
        all.addSelectColumn(new Column(null, "*"));
        SelectQuery modified = impl.registerForNotification("mine", all, "L");
        assertSame(modified, impl.getSelectQuery("mine", "L"));
        assertEquals(3, modified.getSelectColumns().size());
        assertEquals(1, all.getSelectColumns().size());
    }

    @Test
    public void registerRejectsDuplicatesIncompleteConfigurationsAndUnknownColumns() throws Exception {
        impl.registerForNotification("q", TestData.employees(), "L");
        // These are all rejected: an id the same listener already uses, a configuration without a
        // listener id, one without a query, and a select column the table lacks. The failed
        // registration leaves nothing stored under its id.
        assertRegisterThrows(() -> impl.registerForNotification("q", TestData.employees(), "L"));
        assertRegisterThrows(() -> impl.registerForNotification(TestData.configuration(TestData.employees(), null, UpdateConfiguration.NO_CHECKOUT)));
        assertRegisterThrows(() -> impl.registerForNotification(TestData.configuration(null, "L", UpdateConfiguration.NO_CHECKOUT)));

        SelectQuery unknown = TestData.employees();
        unknown.addSelectColumn(new Column("Employee", "SALARY"));
        assertRegisterThrows(() -> impl.registerForNotification("bad", unknown, "L"));
        assertNull(impl.getSelectQuery("bad", "L"));
    }

    /**
     * Lets a lambda throw the checked NotificationServiceException; any other exception escapes
     * and fails the test.
     */
    interface Registration {
        void run() throws NotificationServiceException;
    }

    private static void assertRegisterThrows(Registration registration) {
        try {
            registration.run();
            fail("registration accepted");
        }
        catch (NotificationServiceException expected) {
        }
    }

    @Test
    public void onlyCheckoutDataRegistersWithTheDataFiller() throws Exception {
        UpdateConfiguration checkout = TestData.configuration(TestData.staffOf("Sales"), "L", UpdateConfiguration.CHECKOUT_DATA);
        UpdateConfiguration noCheckout = TestData.configuration(TestData.staffOf("Sales"), "L", UpdateConfiguration.NO_CHECKOUT);
        impl.registerForNotification(checkout);
        impl.registerForNotification(noCheckout);
        // Both configurations carry the same query, but only the CHECKOUT_DATA registration is
        // held by the data filler.
        assertTrue(impl.selectQueryDataFiller.containsSelectQueryKey(new SelectQueryKey(checkout.getSelectQueryID(), "L")));
        assertFalse(impl.selectQueryDataFiller.containsSelectQueryKey(new SelectQueryKey(noCheckout.getSelectQueryID(), "L")));
    }

    @Test
    public void unRegisterOneQueryAllOfAListenerOrNothingForAnUnknownOne() throws Exception {
        // Three registrations: a and b belong to this listener and c to listener M. Because b
        // checks out data, it also sits in the data filler.
        impl.registerForNotification("a", TestData.employees(), listener.id);
        UpdateConfiguration checkout = TestData.configuration(TestData.staffOf("Sales"), listener.id, UpdateConfiguration.CHECKOUT_DATA);
        checkout.setSelectQueryID("b");
        impl.registerForNotification(checkout);
        impl.registerForNotification("c", TestData.employees(), "M");

        impl.unRegister("a", listener.id);
        assertNull(impl.getSelectQuery("a", listener.id));
        // Ann in Sales would match both a and b, so a single info for b shows that a is gone.
        commit(TestData.insertEmployee(1, "Ann", 1), false);
        List infos = (List) listener.messages.get(0).getObject();
        assertEquals(1, infos.size());
        assertEquals("b", ((ViewNotificationInfo) infos.get(0)).getSelectQueryID());

        // Dropping every query of the listener also drops b from the data filler, and the next
        // insert reaches no one.
        impl.unRegister(listener.id);
        assertNull(impl.getSelectQuery("b", listener.id));
        assertFalse(impl.selectQueryDataFiller.containsSelectQueryKey(new SelectQueryKey("b", listener.id)));
        commit(TestData.insertEmployee(2, "Ann", 1), false);
        assertTrue(listener.messages.isEmpty());

        // An unknown listener, or a known id paired with another listener, is ignored without an
        // exception, and c stays registered.
        impl.unRegister("unknown");
        impl.unRegister("c", "unknown");
        assertNotNull(impl.getSelectQuery("c", "M"));
    }

    @Test
    public void insertsPassingTheCriteriaAreNotifiedWithTheSelectColumns() throws Exception {
        impl.registerForNotification(TestData.configuration(TestData.staffOf("Sales"), listener.id, UpdateConfiguration.CHECKOUT_DATA));

        commit(TestData.insertEmployee(1, "Ann", 1), false);
        ViewRowAction action = onlyAction();
        assertEquals(ActionInfo.INSERT, action.getViewOperation());
        // Values follow the select columns, Employee.NAME then Dept.NAME, and the message is
        // addressed to the registering listener.
        assertEquals(Arrays.asList("Ann", "Sales"), action.getRow().getValues());
        assertEquals(listener.id, listener.messages.get(0).getMessageListenerId());

        // Bob joins Support, which fails the Dept.NAME criteria, so nothing is sent.
        commit(TestData.insertEmployee(2, "Bob", 2), false);
        assertTrue(listener.messages.isEmpty());
    }

    @Test
    public void updatesAndDeletesAreNotifiedButBulkOperationsAreNot() throws Exception {
        // TestData.insertEmployee does not publish, so this row exists before registration without
        // producing a notification.
        TestData.insertEmployee(1, "Ann", 1);
        impl.registerForNotification(TestData.employees(), listener.id);

        // Only the DataObject is changed here; the old row Ann and the new row Anne both come from
        // it.
        DataObject ann = TestData.fetch("Employee", "EMP_ID", 1);
        Row row = ann.getFirstRow("Employee");
        row.set("NAME", "Anne");
        ann.updateRow(row);
        commit(ann, false);
        ViewRowAction action = onlyAction();
        assertEquals(ActionInfo.UPDATE, action.getViewOperation());
        assertEquals(Arrays.asList(1, "Ann"), action.getOldRow().getValues());
        assertEquals(Arrays.asList(1, "Anne"), action.getRow().getValues());

        DataObject deleted = TestData.fetch("Employee", "EMP_ID", 1);
        deleted.deleteRow(deleted.getFirstRow("Employee"));
        // The same delete published as bulk is dropped. Published again as non-bulk, it yields one
        // delete carrying the removed row's values.
        commit(deleted, true);
        assertTrue(listener.messages.isEmpty());
        commit(deleted, false);
        action = onlyAction();
        assertEquals(ActionInfo.DELETE, action.getViewOperation());
        assertEquals(Arrays.asList(1, "Ann"), action.getRow().getValues());
    }

    @Test
    public void aReferencedRowsUpdateReachesEveryViewRowThatJoinsIt() throws Exception {
        TestData.insertEmployee(1, "Ann", 1);
        TestData.insertEmployee(2, "Bob", 1);
        // Both employees join Dept 1, so renaming it produces one update per view row, each
        // showing the new Dept.NAME at index 1.
        impl.registerForNotification(TestData.configuration(TestData.staff(Join.INNER_JOIN), listener.id, UpdateConfiguration.CHECKOUT_DATA));

        DataObject sales = TestData.fetch("Dept", "DEPT_ID", 1);
        Row row = sales.getFirstRow("Dept");
        row.set("NAME", "Trade");
        sales.updateRow(row);
        commit(sales, false);
        List actions = listener.actions();
        assertEquals(2, actions.size());
        for (int i = 0; i < actions.size(); i++) {
            ViewRowAction action = (ViewRowAction) actions.get(i);
            assertEquals(ActionInfo.UPDATE, action.getViewOperation());
            assertEquals("Trade", action.getRow().getValues().get(1));
        }
    }

    @Test
    public void aNullJoinValueJoinsNothingAndALeftJoinPadsIt() throws Exception {
        // With a left join, Loose's null DEPT_ID joins no Dept row, and the view row pads
        // Dept.NAME with null. Both inserts arrive in one commit and one info, in the order they
        // were merged.
        impl.registerForNotification(TestData.configuration(TestData.staff(Join.LEFT_JOIN), listener.id, UpdateConfiguration.CHECKOUT_DATA));
        DataObject both = TestData.insertEmployee(1, "Ann", 1);
        both.merge(TestData.insertEmployee(2, "Loose", null));
        commit(both, false);
        List actions = listener.actions();
        assertEquals(2, actions.size());
        assertEquals(Arrays.asList("Ann", "Sales"), ((ViewRowAction) actions.get(0)).getRow().getValues());
        assertEquals(Arrays.asList("Loose", null), ((ViewRowAction) actions.get(1)).getRow().getValues());
    }

    @Test
    public void aQueryWhoseAliasesDifferFromItsTableNamesChecksOutAndJoinsByTableName() throws Exception {
        // The query uses the aliases E and D. The checked-out Dept row is still found and joined,
        // and the values come out as they do with table names.
        SelectQuery query = new SelectQueryImpl(new Table("Employee", "E"));
        query.addJoin(new Join(new Table("Employee", "E"), new Table("Dept", "D"), new String[]{"DEPT_ID"}, new String[]{"DEPT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("E", "NAME"));
        query.addSelectColumn(new Column("D", "NAME"));
        impl.registerForNotification(TestData.configuration(query, listener.id, UpdateConfiguration.CHECKOUT_DATA));
        commit(TestData.insertEmployee(1, "Ann", 1), false);
        assertEquals(Arrays.asList("Ann", "Sales"), onlyAction().getRow().getValues());
    }

    @Test
    public void aJoinWhoseRowsWereNotCheckedOutIsNotifiedAsStale() throws Exception {
        // The short register form does not check out data, so the Dept side of Ann's row is
        // unknown and the info is marked stale and empty.
        impl.registerForNotification(TestData.staffOf("Sales"), listener.id);
        commit(TestData.insertEmployee(1, "Ann", 1), false);
        assertEquals(1, listener.messages.size());
        ViewNotificationInfo info = (ViewNotificationInfo) ((List) listener.messages.get(0).getObject()).get(0);
        assertTrue(info.isStale());
        assertTrue(info.isEmpty());
    }

    @Test
    public void aListenerUnregisteredWhileAMessageIsDeliveredDoesNotStopTheRest() throws Exception {
        List<TestData.Listener> listeners = Arrays.asList(listener, new TestData.Listener(), new TestData.Listener());
        // The impl's ConcurrentHashMap iterates these ids as one holding only them does.
        Map<String, TestData.Listener> byID = new ConcurrentHashMap<String, TestData.Listener>();
        for (TestData.Listener each : listeners) {
            impl.registerForNotification(TestData.employees(), each.id);
            byID.put(each.id, each);
        }
        // Delivery follows the impl's listener order, which byID reproduces. The extra subscriber
        // on the first id unregisters the second listener while the first listener's message is
        // being delivered.
        List<TestData.Listener> order = new ArrayList<TestData.Listener>(byID.values());
        SQNSMessageFilter first = new SQNSMessageFilter();
        first.setMessageListenerID(order.get(0).id);
        Messenger.subscribe("SyncViewDataNotificationTopic", message -> impl.unRegister(order.get(1).id), true, first);

        commit(TestData.insertEmployee(1, "Ann", 1), false);
        assertEquals(1, order.get(0).messages.size());
        assertTrue(order.get(1).messages.isEmpty());
        assertEquals(1, order.get(2).messages.size());
    }

    @Test
    public void aMessageReachesOnlyTheListenerWhoseIdItCarries() throws Exception {
        // Both listeners register the same query, and each receives its own message addressed to
        // its own id.
        TestData.Listener other = new TestData.Listener();
        impl.registerForNotification(TestData.employees(), listener.id);
        impl.registerForNotification(TestData.employees(), other.id);
        commit(TestData.insertEmployee(1, "Ann", 1), false);
        assertEquals(1, listener.messages.size());
        assertEquals(1, other.messages.size());
        assertEquals(other.id, other.messages.get(0).getMessageListenerId());
    }
}
