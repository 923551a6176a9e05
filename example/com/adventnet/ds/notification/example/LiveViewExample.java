/*
 * Plays the host's part for one short run: the database, the service container, a client and
 * the persistence layer's commits. Each commit prints the view notifications it brings.
 */
package com.adventnet.ds.notification.example;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.notification.SQNSMessage;
import com.adventnet.ds.notification.SQNSMessageFilter;
import com.adventnet.ds.notification.SelectQueryNotificationImpl;
import com.adventnet.ds.notification.SelectQueryNotificationService;
import com.adventnet.ds.notification.UpdateConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

/**
 * Each change is made twice: first written to the database with plain JDBC, then described in a
 * DataObject and published as a commit, so the service sees the stored rows and the operation
 * together.
 */
public class LiveViewExample {

    /**
     * The tables and seed rows exist before the service starts, and the subscriber and both
     * registrations are in place before step a. The service is stopped and destroyed only after
     * the last commit.
     */
    public static void main(String[] args) throws Exception {
        // Employee.DEPT_ID references Dept, which gives the Employee–Dept join a foreign key; Dept
        // 1 is Sales and Dept 2 is Support.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE Dept(DEPT_ID INT PRIMARY KEY, NAME VARCHAR(50))");
            statement.execute("CREATE TABLE Employee(EMP_ID INT PRIMARY KEY, NAME VARCHAR(50), DEPT_ID INT REFERENCES Dept(DEPT_ID))");
            statement.execute("INSERT INTO Dept VALUES (1, 'Sales'), (2, 'Support')");
        }

        SelectQueryNotificationService service = new SelectQueryNotificationService();
        service.setJndiName("SelectQueryNotificationService");
        service.setSyncNotification(true);
        service.create(DataAccess.constructDataObject());
        service.start();

        SelectQueryNotificationImpl client = new SelectQueryNotificationImpl();
        // Both registrations below use the listener id console, and this filter lets through only
        // messages carrying it. Each message holds a list whose entries are printed one per line.
        SQNSMessageFilter filter = new SQNSMessageFilter();
        filter.setMessageListenerID("console");
        Messenger.subscribe("SyncViewDataNotificationTopic", message -> {
            for (Object info : (List) ((SQNSMessage) message).getObject()) {
                System.out.println(info);
            }
        }, true, filter);

        // Selects Employee rows inner joined with their Dept, showing both NAME columns, limited
        // to Dept.NAME equal to Sales.
        SelectQuery salesStaff = new SelectQueryImpl(new Table("Employee"));
        salesStaff.addJoin(new Join(new Table("Employee"), new Table("Dept"), new String[]{"DEPT_ID"}, new String[]{"DEPT_ID"}, Join.INNER_JOIN));
        salesStaff.addSelectColumn(new Column("Employee", "NAME"));
        salesStaff.addSelectColumn(new Column("Dept", "NAME"));
        salesStaff.setCriteria(new Criteria(new Column("Dept", "NAME"), "Sales", Criteria.EQUAL));
        UpdateConfiguration configuration = new UpdateConfiguration();
        configuration.setSelectQuery(salesStaff);
        configuration.setMessageListenerID("console");
        // CHECKOUT_DATA lets the service fetch the Dept row that a changed Employee row joins. The
        // tests show that a joined query registered without it is notified as stale and empty.
        configuration.setCheckOutType(UpdateConfiguration.CHECKOUT_DATA);
        client.registerForNotification(configuration);

        SelectQuery employees = new SelectQueryImpl(new Table("Employee"));
        employees.addSelectColumn(new Column("Employee", "EMP_ID"));
        employees.addSelectColumn(new Column("Employee", "NAME"));
        // This query has no join; the short form returns the generated query id, which step e
        // needs to unregister.
        String employeesID = client.registerForNotification(employees, "console");

        System.out.println("== a. insert Employee (1, 'Ann', 1)");
        // Ann joins Dept 1 (Sales), so both queries see her; Bob joins Dept 2 (Support), so only
        // the plain Employee query does.
        insertEmployee(1, "Ann", 1);
        System.out.println("== b. insert Employee (2, 'Bob', 2)");
        insertEmployee(2, "Bob", 2);

        System.out.println("== c. rename Ann to 'Anne'");
        rename("Employee", "EMP_ID", 1, "Anne");

        System.out.println("== d. delete Bob");
        // Bob is fetched before the SQL DELETE removes him, so the DataObject still holds his
        // values when it records the delete.
        DataObject bob = fetch("Employee", "EMP_ID", 2);
        execute("DELETE FROM Employee WHERE EMP_ID = ?", 2);
        bob.deleteRow(bob.getFirstRow("Employee"));
        commit(bob);

        System.out.println("== e. unregister the Employee query, rename Dept 1 to 'Field Sales'");
        // After this only the Sales query stays registered, so the Dept rename can reach it alone.
        client.unRegister(employeesID, "console");
        rename("Dept", "DEPT_ID", 1, "Field Sales");

        service.stop();
        service.destroy();
    }

    /**
     * Builds a DataObject with one added row holding the same values as the SQL insert, and
     * publishes it as an insert.
     */
    private static void insertEmployee(int id, String name, int deptID) throws Exception {
        execute("INSERT INTO Employee(EMP_ID, NAME, DEPT_ID) VALUES (?, ?, ?)", id, name, deptID);
        Row row = new Row("Employee");
        row.set("EMP_ID", id);
        row.set("NAME", name);
        row.set("DEPT_ID", deptID);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        commit(dataObject);
    }

    /**
     * Fetches the row, changes its NAME, writes that to the database and commits it.
     */
    private static void rename(String table, String keyColumn, int key, String name) throws Exception {
        // Fetching before the UPDATE keeps the old NAME in the DataObject; the tests show an
        // update notification carries that old row next to the new one.
        DataObject dataObject = fetch(table, keyColumn, key);
        Row row = dataObject.getFirstRow(table);
        row.set("NAME", name);
        execute("UPDATE " + table + " SET NAME = ? WHERE " + keyColumn + " = ?", name, key);
        dataObject.updateRow(row);
        commit(dataObject);
    }

    /**
     * Selects every column of the rows whose key column equals key; main passes primary keys, so
     * at most one row comes back.
     */
    private static DataObject fetch(String table, String keyColumn, int key) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(table));
        query.setCriteria(new Criteria(new Column(table, keyColumn), key, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[i] binds to placeholder i + 1, in order.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * What the persistence layer does after a commit.
     */
    private static void commit(DataObject dataObject) {
        // false marks the operation as not bulk; the tests show that a bulk operation produces no
        // notifications.
        Messenger.publish("PersistenceTopic", new OperationInfo(dataObject, false));
    }
}
