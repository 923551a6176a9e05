/*
 * Sends all SQL through one JDBC helper and builds the DataObjects, queries and configurations
 * that the tests hand to the notification code. insertEmployee writes to the database but
 * publishes nothing, so each test decides whether and how the change is committed. Listener ids
 * come from a static counter, so every Listener in a run gets its own id and its own filtered
 * subscription.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables the tests share (Dept 1 'Sales' and 2 'Support', no employees after reset), the
 * queries they register, and a listener that collects the messages meant for one id.
 */
class TestData {
    /**
     * Never reset, so ids stay distinct across tests and subscribers left from earlier tests never
     * match a new listener's messages.
     */
    private static int listenerCount = 0;

    /**
     * Tables are created only if they are absent. Employee is emptied before Dept because its
     * DEPT_ID references Dept, and Note has no primary key, which JoinTypeTest relies on.
     */
    static void reset() throws Exception {
        execute("CREATE TABLE IF NOT EXISTS Dept(DEPT_ID INT PRIMARY KEY, NAME VARCHAR(50))");
        execute("CREATE TABLE IF NOT EXISTS Employee(EMP_ID INT PRIMARY KEY, NAME VARCHAR(50), DEPT_ID INT REFERENCES Dept(DEPT_ID))");
        execute("CREATE TABLE IF NOT EXISTS Note(TEXT VARCHAR(50))");
        execute("DELETE FROM Employee");
        execute("DELETE FROM Dept");
        execute("INSERT INTO Dept VALUES (1, 'Sales'), (2, 'Support')");
    }

    static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Values bind to the 1-based placeholders in order; the same helper runs CREATE,
            // DELETE and INSERT statements.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /**
     * Inserts the employee in the database and returns a DataObject recording the insert.
     */
    static DataObject insertEmployee(int id, String name, Integer deptID) throws Exception {
        // deptID is an Integer so that a test can insert an employee with a null DEPT_ID.
        execute("INSERT INTO Employee VALUES (?, ?, ?)", id, name, deptID);
        Row row = new Row("Employee");
        row.set("EMP_ID", id);
        row.set("NAME", name);
        row.set("DEPT_ID", deptID);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        return dataObject;
    }

    /**
     * Selects all columns of the matching row. Tests change or delete rows in the returned
     * DataObject to record an update or delete with the old values intact.
     */
    static DataObject fetch(String tableName, String keyColumn, int id) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(new Criteria(new Column(tableName, keyColumn), id, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    /**
     * A one-column join; the two column arrays pair up by position.
     */
    static Join join(String base, String referenced, String baseColumn, String referencedColumn, int joinType) {
        return new Join(new Table(base), new Table(referenced), new String[]{baseColumn}, new String[]{referencedColumn}, joinType);
    }

    /**
     * Employee joined with Dept by the join type, Employee.NAME and Dept.NAME.
     */
    static SelectQuery staff(int joinType) {
        SelectQuery query = new SelectQueryImpl(new Table("Employee"));
        query.addJoin(join("Employee", "Dept", "DEPT_ID", "DEPT_ID", joinType));
        query.addSelectColumn(new Column("Employee", "NAME"));
        query.addSelectColumn(new Column("Dept", "NAME"));
        return query;
    }

    /**
     * Employee inner joined with Dept, where Dept.NAME is deptName.
     */
    static SelectQuery staffOf(String deptName) {
        SelectQuery query = staff(Join.INNER_JOIN);
        query.setCriteria(new Criteria(new Column("Dept", "NAME"), deptName, Criteria.EQUAL));
        return query;
    }

    /**
     * This query has no join, so the data filler does not take it.
     */
    static SelectQuery employees() {
        SelectQuery query = new SelectQueryImpl(new Table("Employee"));
        query.addSelectColumn(new Column("Employee", "EMP_ID"));
        query.addSelectColumn(new Column("Employee", "NAME"));
        return query;
    }

    /**
     * Passes nulls through unchanged, which the tests use to build incomplete configurations.
     */
    static UpdateConfiguration configuration(SelectQuery query, String listenerID, int checkOutType) {
        UpdateConfiguration configuration = new UpdateConfiguration();
        configuration.setSelectQuery(query);
        configuration.setMessageListenerID(listenerID);
        configuration.setCheckOutType(checkOutType);
        return configuration;
    }

    /**
     * Subscribes, as a client does, to the notifications meant for a new listener id.
     */
    static class Listener {
        /**
         * Read and incremented at construction, so each listener gets a new id.
         */
        final String id = "listener" + (listenerCount++);
        /**
         * Filled by the subscription on delivery; SelectQueryNotificationImplTest clears it before
         * each commit.
         */
        final List<SQNSMessage> messages = new ArrayList<SQNSMessage>();

        Listener() {
            SQNSMessageFilter filter = new SQNSMessageFilter();
            filter.setMessageListenerID(id);
            Messenger.subscribe("SyncViewDataNotificationTopic", message -> messages.add((SQNSMessage) message), true, filter);
        }

        /**
         * The view row actions of the one query notified in the one message received.
         */
        List actions() {
            // Reads only the first message and its first info, and throws if no message has
            // arrived.
            List infos = (List) messages.get(0).getObject();
            return ((ViewNotificationInfo) infos.get(0)).getViewRowActions();
        }
    }
}
