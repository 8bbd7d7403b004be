/*
 * Exercises PostgresDatabase end to end against a live server whose host, port, user and password
 * come from pg.* system properties. The test creates a database with a unique name that holds one
 * eight-column table, saves rows through one instance, and reloads them through fresh instances
 * built by loaded, so each check reads what the server stored. It then binds the loaded table to a
 * second instance, edits and saves it, and runs raw SQL through execute. Both instances are closed
 * before drop, and a plain JDBC query of the server's catalog confirms the database is gone.
 */
package com.velmetia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import org.junit.Test;

/** The data layer on the PostgreSQL server named by the pg.* settings. */
public class PostgresDatabaseTest {

    /**
     * None of these has a default, so an unset property leaves the constant null and it is passed
     * on as null.
     */
    static final String HOST = System.getProperty("pg.host"), USER = System.getProperty("pg.user"), PASSWORD = System.getProperty("pg.password");
    /**
     * An unset pg.port parses as 0 instead of failing when the class loads.
     */
    static final int PORT = Integer.parseInt(System.getProperty("pg.port", "0"));

    static DataColumn[] people() {
        return new DataColumn[] {
                new DataColumn(Data_Types.INTEGER, "id", 0, true, 0, 0, false, 1, 1),
                new DataColumn(Data_Types.STRING, "name", 50, false),
                new DataColumn(Data_Types.INTEGER, "visits", 0, false),
                new DataColumn(Data_Types.REAL, "rate", 0, false),
                new DataColumn(Data_Types.DATE, "born", 0, false),
                new DataColumn(Data_Types.TIMESTAMP, "seen", 0, false),
                new DataColumn(Data_Types.BOOLEAN, "active", 0, false),
                new DataColumn(Data_Types.BLOB, "photo", 0, false)};
    }

    /**
     * Each instance uses manual update mode and wraps just the one table passed in, so the same
     * DataTable object can be bound to several databases in turn.
     */
    static PostgresDatabase database(String name, DataTable table) {
        return new PostgresDatabase(name, HOST, PORT, USER, PASSWORD, Data_Update_Types.MANUAL, new DataTable[] {table});
    }

    static void add(DataTable t, String name, int visits, float rate, String born, boolean active) {
        DataRow row = t.createRow();
        row.getData("name").setData(name);
        row.getData("visits").setData(visits);
        row.getData("rate").setData(rate);
        row.getData("born").setData(Date.valueOf(born));
        row.getData("seen").setData(Timestamp.valueOf("2026-12-01 10:30:00"));
        row.getData("active").setData(active);
        row.getData("photo").setData(name.getBytes());
        t.addRow(row);
    }

    /**
     * Matches on the exact name and returns null both when nothing matches and when two or more
     * rows do.
     */
    static DataRow byName(DataTable t, String name) {
        DataRow[] rows = t.GetRows(new Datum[] {new Datum(t.getColumn("name"), null, name)});
        return rows.length == 1 ? rows[0] : null;
    }

    /** Loads the database's table afresh, through a new PostgresDatabase. */
    static DataTable loaded(String dbName) {
        // A fresh table with the same name and columns, so no rows left in memory from earlier
        // saves reach the result.
        DataTable t = new DataTable("people", null, people());
        PostgresDatabase db = database(dbName, t);
        assertEquals(Data_Errors.SUCCEEDED, db.open());
        assertEquals(Data_Errors.SUCCEEDED, db.load());
        // The instance is closed right after loading, and the returned table keeps the rows it
        // received.
        db.close();
        return t;
    }

    @Test
    public void createSaveLoadChangeDeleteExecuteAndDrop() throws Exception {
        // The millisecond suffix keeps the database name distinct from run to run.
        String dbName = "connexus_test_" + System.currentTimeMillis();
        DataTable people = new DataTable("people", null, people());
        PostgresDatabase db = database(dbName, people);
        assertEquals(Data_Errors.SUCCEEDED, db.create());
        assertEquals(Data_Errors.SUCCEEDED, db.open());
        add(people, "Ann", 3, 0.25f, "1980-04-12", true);
        add(people, "Bob", 1, 0.5f, "1975-09-30", false);
        add(people, "Cy", 7, 1.5f, "1990-01-05", true);
        // A row without a value for every column: the missing ones are stored and loaded as NULL.
        people.addRow(new DataRow(0, new Datum[] {new Datum(people.getColumn("name"), null, "Dee"), new Datum(people.getColumn("visits"), null, 2)}, people));
        assertEquals(Data_Errors.SUCCEEDED, db.save());

        DataTable first = loaded(dbName);
        // GetRows(null) returns every row: Ann, Bob, Cy and Dee.
        assertEquals(4, first.GetRows(null).length);
        assertEquals(2, byName(first, "Dee").getData("visits").getData());
        assertNull(byName(first, "Dee").getData("rate").getData());
        assertNull(byName(first, "Dee").getData("active").getData());
        DataRow ann = byName(first, "Ann");
        assertEquals(3, ann.getData("visits").getData());
        // The float is boxed to Float and compared with equals, so this passes only if rate loads
        // as a Float, not a Double.
        assertEquals(0.25f, ann.getData("rate").getData());
        assertEquals(Date.valueOf("1980-04-12"), ann.getData("born").getData());
        assertEquals(Timestamp.valueOf("2026-12-01 10:30:00"), ann.getData("seen").getData());
        assertEquals(true, ann.getData("active").getData());
        assertTrue((Integer) ann.getData("id").getData() > 0);

        // The second instance wraps the table that was loaded from the server, so its saves act on
        // stored rows rather than new ones.
        PostgresDatabase editor = database(dbName, first);
        assertEquals(Data_Errors.SUCCEEDED, editor.open());
        ann.getData("visits").setData(41);
        first.deleteRow(byName(first, "Bob"));
        assertEquals(Data_Errors.SUCCEEDED, editor.save());
        assertEquals(3, first.GetRows(null).length);
        // A second save of the loaded row writes its BLOB whole again.
        ann.getData("visits").setData(42);
        assertEquals(Data_Errors.SUCCEEDED, editor.save());

        DataTable second = loaded(dbName);
        assertEquals(3, second.GetRows(null).length);
        assertEquals(42, byName(second, "Ann").getData("visits").getData());
        // The BLOB loads as a ByteArrayInputStream holding the bytes add stored for "Ann".
        assertArrayEquals("Ann".getBytes(), ((ByteArrayInputStream) byName(second, "Ann").getData("photo").getData()).readAllBytes());
        assertNull(byName(second, "Bob"));

        // The update changes only the server, so its effect is read through a fresh load.
        assertEquals(Data_Errors.SUCCEEDED, editor.execute("UPDATE people SET active = false"));
        assertEquals(false, byName(loaded(dbName), "Cy").getData("active").getData());
        // A failing statement is reported as SQL_ERROR rather than thrown.
        assertEquals(Data_Errors.SQL_ERROR, editor.execute("SELECT * FROM nowhere"));

        editor.close();
        db.close();
        assertEquals(Data_Errors.SUCCEEDED, db.drop());
        // Connects with an empty database path because the test database has just been dropped.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/", USER, PASSWORD);
             ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_database WHERE datname = '" + dbName + "'")) {
            rs.next();
            // A count of 0 means no database of that name is left.
            assertEquals(0, rs.getInt(1));
        }
    }
}
