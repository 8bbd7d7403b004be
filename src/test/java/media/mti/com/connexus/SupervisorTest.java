/*
 * Exercises Supervisor, the alarm receiver, against ServiceStub. BootReceiver must arm an alarm
 * aimed at Supervisor. fireAlarm calls onReceive directly after zeroing LastSupervise, so each
 * test can run supervision at will. Outcomes are read from the posted notification titles, the
 * activities the application started, the stored client and the call's status in ServiceStub.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.velmetia.connexus.services.CXService;
import connexus.stubs.ServiceStub;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupervisorTest {

    ServiceStub stub;
    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        stub = Stand.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    List<String> titles() {
        // Collects the EXTRA_TITLE of every notification still posted; String.valueOf turns a
        // missing title into "null" rather than failing.
        List<String> t = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications())
            t.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return t;
    }

    void fireAlarm() {
        Supervisor.LastSupervise = 0;
        new Supervisor().onReceive(app, new Intent(app, Supervisor.class));
    }

    long placeCall() {
        CXService service = new CXService(stub.Address() + "/connexus/service/cxservice.php");
        // call_id is read from the first row of the reply as a Long; ServiceStub numbers calls,
        // visits and visitors from one shared counter.
        return (Long) service.MakeCall("5125550042", "A1001", "booth-3", "Smith, John", 0, 0, 20, "CCJ").GetRows(null)[0].getData("call_id").getData();
    }

    @Test
    public void bootArmsTheAlarmAndUnregisteredClientsAreWarnedEveryFiveMinutes() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Supervisor.BootSet);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        {
            android.app.PendingIntent op = shadowOf(am).getNextScheduledAlarm().operation;
            assertEquals(Supervisor.class.getName(), shadowOf(op).getSavedIntent().getComponent().getClassName());
        }

        fireAlarm();
        assertEquals(List.of("Not Registered"), titles());
        notifications.cancelAll();
        // A second alarm fired at once posts nothing, even though LastSupervise was zeroed; the
        // test's name ties this to a five-minute spacing of the warning.
        fireAlarm();
        assertEquals(List.of(), titles());
    }

    @Test
    public void registeredClientTooFewMinutesEndsTheCall() throws Exception {
        Stand.register("5125550042", "1000200030009999"); // 5 minutes, the facility's visits take 20
        long call = placeCall();
        fireAlarm();
        // Status -1 is what ServiceStub's terminatecall writes, so this waits for the app itself
        // to end the call.
        Stand.waitFor("the call to end", () -> "-1".equals(stub.Call("" + call).get("status")));
        Stand.waitFor("the notice", () -> titles().contains("Connexus Call Failed"));
        // No activity is started, so no ringer is shown for a call that was ended.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registeredClientWithMinutesIsRung() throws Exception {
        Stand.register("5125550042", "1000200030004000");
        long call = placeCall();
        fireAlarm();
        Stand.waitFor("the ringer", () -> titles().contains("New Connexus Call"));
        Intent ringer = shadowOf(app).getNextStartedActivity();
        assertEquals(RingerDialog.class.getName(), ringer.getComponent().getClassName());
        assertEquals("Smith, John", ringer.getStringExtra("inmate"));
        // ServiceStub sets status 1 when checkcallforclient first finds the open call, which shows
        // the client's poll reached the server.
        assertEquals("1", stub.Call("" + call).get("status"));
        Stand.waitFor("supervision to finish", () -> !Supervisor.InSupervise);
        assertEquals(CXAppStage.Connecting, Stand.client().CurrentStage);
        assertEquals(call, Stand.client().CurrentCallID);

        // Status polling: answered moves the stage to Connected, closed ends the call.
        CXService service = new CXService(stub.Address() + "/connexus/service/cxservice.php");
        service.AnswerCall(call, "Doe, Jane");
        fireAlarm();
        // The try/catch turns a failed client load into false, so polling goes on instead of
        // throwing out of the lambda.
        Stand.waitFor("Connected", () -> { try { return !Supervisor.InSupervise && Stand.client().CurrentStage == CXAppStage.Connected; } catch (Exception e) { return false; } });
        service.TerminateCall(call);
        fireAlarm();
        Stand.waitFor("the call to be dropped", () -> { try { return Supervisor.CurrentCall == null && Stand.client().CurrentStage == CXAppStage.Registered; } catch (Exception e) { return false; } });
    }
}
