/*
 * Checks DataTable, DataRow and PostgresDatabase without a database. It covers the SQL that rows
 * generate for serial and multi-column keys, and the order in which save sends changes, inserts
 * and deletes through a recording Connection. It also checks how fromXML turns an XML reply into
 * typed rows that GetRows filters by Datum. Each test builds its tables from DataColumn arrays and
 * fills rows by name through row.
 */
package com.velmetia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DataRulesTest {

    /**
     * Takes alternating column names and values, for example row(t, "id", 5, "name", "x"), and
     * sets each one through getData(name).setData.
     */
    static DataRow row(DataTable t, Object... values) {
        DataRow r = t.createRow();
        for (int i = 0; i < values.length; i += 2) r.getData((String) values[i]).setData(values[i + 1]);
        return r;
    }

    @Test
    public void sqlForSerialAndTwoColumnKeys() {
        // The longer constructor makes id a key column that the INSERT and the UPDATE SET leave
        // out, while the UPDATE WHERE and the DELETE use it.
        DataTable serial = new DataTable("people", null, new DataColumn[] {
                new DataColumn(Data_Types.INTEGER, "id", 0, true, 0, 0, false, 1, 1),
                new DataColumn(Data_Types.STRING, "name", 50, false),
                new DataColumn(Data_Types.INTEGER, "age", 0, false)});
        DataRow p = row(serial, "id", 5, "name", "O'Hara", "age", 40);
        // Column lists come out in name order, not declaration order, and insert values are ?
        // placeholders.
        assertEquals("INSERT INTO people (age, name) VALUES (?, ?)", p.getInsertSQL());
        // Key values are written into the WHERE clause as literals, while the other values stay
        // placeholders.
        assertEquals("UPDATE people SET age = ?, name = ? WHERE id = 5", p.getUpdateSQL());
        assertEquals("DELETE FROM people WHERE id = 5", p.getDeleteSQL());
        assertEquals("SELECT age, id, name FROM people", serial.getSelectSQL());

        DataTable twoKeys = new DataTable("slots", null, new DataColumn[] {
                new DataColumn(Data_Types.STRING, "code", 10, true),
                new DataColumn(Data_Types.INTEGER, "seq", 0, true),
                new DataColumn(Data_Types.DATE, "day", 0, false)});
        DataRow s = row(twoKeys, "code", "A's", "seq", 2, "day", Date.valueOf("2027-01-15"));
        assertEquals("INSERT INTO slots (code, day, seq) VALUES (?, ?, ?)", s.getInsertSQL());
        // With plain key columns the UPDATE sets those columns too. String keys are quoted with
        // any embedded quote doubled, and several keys are joined with AND.
        assertEquals("UPDATE slots SET code = ?, day = ?, seq = ? WHERE code = 'A''s' AND seq = 2", s.getUpdateSQL());
        assertEquals("DELETE FROM slots WHERE code = 'A''s' AND seq = 2", s.getDeleteSQL());

        DataTable rates = new DataTable("rates", null, new DataColumn[] {
                new DataColumn(Data_Types.REAL, "rate", 0, true),
                new DataColumn(Data_Types.STRING, "label", 10, false)});
        // A REAL key of 1.5f is written as 1.5.
        assertEquals("DELETE FROM rates WHERE rate = 1.5", row(rates, "rate", 1.5f, "label", "x").getDeleteSQL());
    }

    @Test
    public void saveUpdatesThenInsertsThenDeletes() throws Exception {
        DataTable t = new DataTable("people", null, new DataColumn[] {
                new DataColumn(Data_Types.INTEGER, "id", 0, true, 0, 0, false, 1, 1),
                new DataColumn(Data_Types.STRING, "name", 50, false)});
        PostgresDatabase db = new PostgresDatabase("unused", "127.0.0.1", 1, "", "", Data_Update_Types.MANUAL, new DataTable[] {t});
        t.addRow(row(t, "name", "new"));
        DataRow gone = row(t, "id", 1, "name", "gone");
        DataRow changed = row(t, "id", 2, "name", "old");
        t.addRow(gone);
        t.addRow(changed);
        // Clearing the new flag makes these two count as stored rows, so editing one records a
        // change and deleting the other queues a delete.
        gone.setNew(false);
        changed.setNew(false);
        changed.getData("name").setData("changed");
        t.deleteRow(gone);

        List<String> statements = new ArrayList<>();
        // The proxy answers isClosed with false and records the SQL of each prepareStatement. It
        // returns a statement whose executeUpdate reports one row and whose other methods return
        // null.
        Connection recorder = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (proxy, m, args) -> {
            if (m.getName().equals("isClosed")) return false;
            if (m.getName().equals("prepareStatement")) {
                statements.add((String) args[0]);
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {java.sql.PreparedStatement.class},
                        (p, sm, sargs) -> sm.getName().equals("executeUpdate") ? 1 : null);
            }
            return null;
        });
        // Reflection puts the recording proxy into the private DBConnection field, so host and
        // port 1 are never contacted.
        Field connection = PostgresDatabase.class.getDeclaredField("DBConnection");
        connection.setAccessible(true);
        connection.set(db, recorder);

        assertEquals(Data_Errors.SUCCEEDED, db.save());
        // Only the edited column appears in the UPDATE's SET, and the serial id is absent from the
        // INSERT.
        assertEquals(List.of("UPDATE people SET name = ? WHERE id = 2", "INSERT INTO people (name) VALUES (?)", "DELETE FROM people WHERE id = 1"), statements);
        assertEquals(2, t.GetRows(null).length);
        // After save the deleted row is gone, and no changes, adds or deletes remain pending.
        assertEquals(0, t.getChanges().length + t.getAdds().length + t.getDeletes().length);
    }

    @Test
    public void fromXmlReadsTypedRowsThatGetRowsFilters() {
        DataTable calls = new DataTable("call_log", null, new DataColumn[] {
                new DataColumn(Data_Types.LONG, "call_id", 0, true, 0, 0, false, 1, 1),
                new DataColumn(Data_Types.STRING, "host_name", 200, false),
                new DataColumn(Data_Types.TIMESTAMP, "start_time", 50, false),
                new DataColumn(Data_Types.INTEGER, "status", 50, false),
                new DataColumn(Data_Types.TIME, "slot", 0, false)});
        // The first host_name holds child elements and the second only text. The slot is given as
        // 9:5, which reads as 09:05:00. The second row has an empty start_time and no slot
        // element.
        calls.fromXML("<return><call_log><call_id>41</call_id><host_name>\n  <last>Smith &amp; Co</last>\n  <first>John</first>\n</host_name><start_time>2026-12-01 10:30:00</start_time>"
                + "<status>2</status><slot>9:5</slot></call_log><call_log><call_id>42</call_id><host_name>Jones &amp; Co</host_name>"
                + "<start_time></start_time><status>-1</status></call_log></return>");
        DataRow[] all = calls.GetRows(null);
        assertEquals(2, all.length);
        assertEquals(41L, all[0].getData("call_id").getData());
        assertEquals(Timestamp.valueOf("2026-12-01 10:30:00"), all[0].getData("start_time").getData());
        assertEquals(java.sql.Time.valueOf("09:05:00"), all[0].getData("slot").getData());
        // An element with children is kept as raw XML with its entities still escaped, whereas
        // plain text is unescaped.
        assertEquals("<host_name>\n  <last>Smith &amp; Co</last>\n  <first>John</first>\n</host_name>", all[0].getData("host_name").getData());
        assertEquals("Jones & Co", all[1].getData("host_name").getData());
        assertEquals(null, all[1].getData("start_time").getData());
        // Rows read from XML count as stored and unchanged.
        assertTrue(!all[0].isNew() && !all[0].isChanged());

        // The Integer -1 matches only the second row's status.
        DataRow[] ended = calls.GetRows(new Datum[] {new Datum(calls.getColumn("status"), null, -1)});
        assertEquals(1, ended.length);
        assertEquals(42L, ended[0].getData("call_id").getData());
        assertEquals(0, calls.GetRows(new Datum[] {new Datum(calls.getColumn("start_time"), null, Timestamp.valueOf("2027-01-01 00:00:00"))}).length);
        // A filter of another type, or on a column the rows lack, matches no row.
        assertEquals(0, calls.GetRows(new Datum[] {new Datum(calls.getColumn("status"), null, -1L)}).length);
        assertEquals(0, calls.GetRows(new Datum[] {new Datum(new DataColumn(Data_Types.INTEGER, "room", 0, false), null, 1)}).length);
    }
}
