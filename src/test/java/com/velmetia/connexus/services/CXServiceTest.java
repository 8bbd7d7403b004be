/*
 * Runs CXService against a ServiceStub that is started once for the class with data from
 * stubs/stub-data.txt. The tests check call control, visitor and facility lookups, history,
 * configuration and logging as DataTable rows with typed values, and check that failures come back
 * as null, false or -2. All tests share one stub and one service, and callControl and
 * peopleAndPlaces change the stub's state.
 */
package com.velmetia.connexus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmetia.data.DataRow;
import com.velmetia.data.DataTable;
import com.velmetia.data.Datum;
import com.velmetia.services.ServiceFunction;
import com.velmetia.services.ServiceFunction.FunctionCallType;
import com.velmetia.services.ServiceFunction.FunctionType;
import connexus.stubs.ServiceStub;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CXService's functions against the service stand-in, replies read back as tables and values. */
public class CXServiceTest {

    static ServiceStub stub;
    static CXService service;

    @BeforeClass
    public static void startStub() throws Exception {
        // Address() is read after Start, so the service URL points at the running stub.
        stub = new ServiceStub(0, Paths.get("stubs/stub-data.txt"));
        stub.Start();
        service = new CXService(stub.Address() + "/connexus/service/cxservice.php");
    }

    @AfterClass
    public static void stopStub() {
        stub.Stop();
    }

    /**
     * Returns the typed value of a column, such as a Long for call_id or a Timestamp for
     * start_time, so each assertion checks the Java type as well as the value.
     */
    static Object value(DataRow row, String column) {
        return row.getData(column).getData();
    }

    @Test
    public void callControl() {
        // MakeCall returns a one-row table with status 0. The new call_id, a Long, is used in
        // every later step.
        DataRow made = service.MakeCall("5125551234", "A1001", "booth-7", "Smith, John", 0, 0, 20, "CCJ").GetRows(null)[0];
        long id = (Long) value(made, "call_id");
        assertEquals(0, value(made, "status"));

        // Looking up by the client's phone finds the same call, now with status 1 and the 20
        // passed to MakeCall as time_limit.
        DataRow pending = service.CheckCallForClient("5125551234").GetRows(null)[0];
        assertEquals(id, value(pending, "call_id"));
        assertEquals(1, value(pending, "status"));
        assertEquals(20, value(pending, "time_limit"));
        assertTrue(value(pending, "start_time") instanceof Timestamp);

        // Answering moves the status to 2 and stores the visitor name on the call.
        assertTrue(service.AnswerCall(id, "Doe, Jane"));
        assertEquals(2, service.CheckCallStatus(id));
        assertEquals("Doe, Jane", value(service.GetCall(id).GetRows(null)[0], "visitor_name"));
        assertEquals(id, value(service.CheckCallForHost("booth-7").GetRows(null)[0], "call_id"));
        // The Datum filter keeps only rows whose call_id equals id, so exactly one active call
        // matches. The column is taken from a second GetActiveCalls table.
        assertEquals(1, service.GetActiveCalls().GetRows(new Datum[] {new Datum(service.GetActiveCalls().getColumn("call_id"), null, id)}).length);

        // After termination the status is -1, the client finds no pending call (a null table), and
        // answering again fails.
        assertTrue(service.TerminateCall(id));
        assertEquals(-1, service.CheckCallStatus(id));
        assertNull(service.CheckCallForClient("5125551234"));
        assertFalse(service.AnswerCall(id, "Doe, Jane"));
    }

    @Test
    public void peopleAndPlaces() {
        Date dob = Date.valueOf("1988-06-15");
        assertTrue(service.AddVisitor("5125550042", "Doe", "Jane", dob, "jane@example.org", "2 Oak St", "Austin", "TX", "78703", "US"));
        DataRow byPhone = service.GetVisitorByPhone("5125550042").GetRows(null)[0];
        assertEquals("Jane", value(byPhone, "first_name"));
        assertEquals(dob, value(byPhone, "dob"));
        // GetVisitorByName takes the birth date in seconds since the epoch, hence getTime() /
        // 1000.
        DataRow byName = service.GetVisitorByName("Doe", "Jane", dob.getTime() / 1000).GetRows(null)[0];
        assertEquals(value(byPhone, "visitor_id"), value(byName, "visitor_id"));
        assertFalse(service.AddVisitor("5125559999", "Other", "Person", dob, "", "", "", "", "", ""));

        DataTable facilities = service.GetFacilities();
        assertEquals(3, facilities.GetRows(null).length);
        assertEquals("Cedar County Jail", value(facilities.GetRows(new Datum[] {new Datum(facilities.getColumn("facility_code"), null, "CCJ")})[0], "name"));
        DataTable inmates = service.GetInmates();
        DataRow smith = inmates.GetRows(new Datum[] {new Datum(inmates.getColumn("inmate_id"), null, "A1001")})[0];
        assertEquals(Date.valueOf("1980-04-12"), value(smith, "dob"));
        // A visitor already in the stub data belongs to CCJ, while the visitor added above has no
        // facility and gets null.
        assertEquals("CCJ", value(service.GetFacilityForVisitor("5125559999").GetRows(null)[0], "facility_code"));
        assertNull(service.GetFacilityForVisitor("5125550042"));
    }

    @Test
    public void history() {
        // The second argument changes the result: 1 gives two rows for A1001, and 0 gives a first
        // row with visit_length 20.
        assertEquals(2, service.GetInmateHistory("A1001", 1).GetRows(null).length);
        DataRow done = service.GetInmateHistory("A1001", 0).GetRows(null)[0];
        assertEquals(Timestamp.valueOf("2026-11-02 10:00:00"), value(done, "event_time"));
        assertEquals(20, value(done, "visit_length"));
        assertEquals(2, service.GetVisitorHistory("5125559999", 1).GetRows(null).length);
        assertNull(service.GetVisitorHistory("5125550000", 1));
        DataRow[] scheduled = service.GetSchedule(Timestamp.valueOf("2027-02-01 00:00:00"), Timestamp.valueOf("2027-02-28 00:00:00"), 1).GetRows(null);
        assertEquals(1, scheduled.length);
        assertEquals(0, value(scheduled[0], "status"));
    }

    @Test
    public void system() {
        DataRow config = service.GetConfig().GetRows(null)[0];
        // Config values keep their column types: automatedapproval is a string, scheduletype an
        // int and currenttime a Timestamp.
        assertEquals("1", value(config, "automatedapproval"));
        assertEquals(2, value(config, "scheduletype"));
        assertTrue(value(config, "currenttime") instanceof Timestamp);
        // Version comes back as a short, so the expected value is cast for equals to match.
        assertEquals((short) 12, value(service.GetPackage("connexus").GetRows(null)[0], "version"));
        assertNull(service.GetPackage("unknown"));
        assertEquals(2, service.GetAllRecorders().GetRows(null).length);
        assertEquals(2, value(service.GetRecorder("127.0.0.2").GetRows(null)[0], "recorder_id"));
        assertEquals("call-41.mp4", value(service.GetWaitingDownloads().GetRows(null)[0], "file_name"));
        service.Log("tester@example.org", "Android App Message: hello", 5122016);
        // The stub logs the user, the number in brackets and the message on one line.
        assertTrue(stub.Log.contains("tester@example.org [5122016] Android App Message: hello"));
    }

    @Test
    public void base64ParameterIsEncodedOnceInEveryCall() {
        ServiceFunction f = new ServiceFunction("echo", FunctionType.RESTNameValue, FunctionCallType.GET, null,
                new ServiceFunction.Parameter[] {new ServiceFunction.Parameter("v", "abc", true, FunctionType.RESTNameValue)});
        assertEquals("?function=echo&v=YWJj", f.GetFunctionCall());
        // The second call yields the same string, which shows that the stored value is not encoded
        // again (that would give a longer string).
        assertEquals("?function=echo&v=YWJj", f.GetFunctionCall());
    }

    @Test
    public void failuresGiveNullFalseOrMinusTwo() throws Exception {
        // An unknown call id gives a status of -2, a null table and false.
        assertEquals(-2, service.CheckCallStatus(987654));
        assertNull(service.GetCall(987654));
        assertFalse(service.TerminateCall(987654));
        int closedPort;
        // Opening and closing a ServerSocket on port 0 yields a free local port with no listener,
        // so every request from down is refused.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        CXService down = new CXService("http://127.0.0.1:" + closedPort + "/connexus/service/cxservice.php");
        assertNull(down.GetFacilities());
        assertNull(down.GetVisitorByPhone("5125559999"));
        assertFalse(down.AnswerCall(1, "x"));
        assertFalse(down.AddVisitor("1", "a", "b", Date.valueOf("2000-01-01"), "", "", "", "", "", ""));
        assertEquals(-2, down.CheckCallStatus(1));
    }
}
