/*
 * Checks the home screen: its buttons start the expected activities or web views, startup
 * schedules an alarm for Supervisor about five seconds ahead and requests eight permissions, a
 * saved Connected stage makes startup open StreamerActivity, and the fifth opening shows a rating
 * dialog whose positive button records the rating. The three main buttons are found by caption
 * through findText.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Depth-first search from v for the first TextView whose text equals the string; contentEquals
     * compares against any CharSequence, styled text included. Returns null when nothing matches,
     * so a click on the result in the caller then throws.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        Stand.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = home.getWindow().getDecorView();
        String[][] buttons = {{"Registration", RegistrationActivity.class.getName()},
                {"ConnexPass", ConnexPassActivity.class.getName()}, {"New Visit", NewVisitActivity.class.getName()}};
        // Each pair is a caption and the activity class its click must start;
        // getNextStartedActivity removes the intent it returns, so each check sees only its own
        // click.
        for (String[] b : buttons) {
            findText(root, b[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(b[1], next.getComponent().getClassName());
        }
        home.findViewById(R.id.PolicyText).performClick();
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy address ends in a time parameter whose value changes between runs, so only
        // the prefix is compared.
        assertTrue(policy.getDataString().startsWith("http://www.visit-portal.example/policy.html?time="));
        home.findViewById(R.id.DiagnosticsButton).performClick();
        assertEquals("www.youtube.com", shadowOf(home).getNextStartedActivity().getData().getHost());

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(Supervisor.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // triggerAtTime is wall-clock milliseconds, so subtracting now gives the delay left; it
        // must lie in (4000, 5000], leaving room for the time the test itself took.
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 4000 && ahead <= 5000);
        // The permission request made at startup must name exactly eight permissions.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions.length == 8);
    }

    @Test
    public void resumeWithAConnectedCallRestartsTheStreamer() throws Exception {
        connexus.stubs.ServiceStub stub = Stand.start();
        Stand.register("5125550042", "1000200030004000");
        Supervisor.CurrentCall = new com.velmetia.connexus.services.CXService(stub.Address() + "/connexus/service/cxservice.php")
                .MakeCall("5125550042", "A1001", "booth-3", "Smith, John", 0, 0, 20, "CCJ").GetRows(null)[0];
        // Stage Connected and call id 7 saved in the cxstate preferences make MainActivity start
        // the streamer during setup; that start is read from the application's shadow, not the
        // activity's.
        RuntimeEnvironment.getApplication().getSharedPreferences("cxstate", 0).edit()
                .putInt("CurrentStage", CXAppStage.Connected.ordinal()).putLong("CurrentCallID", 7).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent streamer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamerActivity.class.getName(), streamer.getComponent().getClassName());
    }

    @Test
    public void fifthOpeningAsksForARating() throws Exception {
        Stand.start();
        // The dialog must be absent before each of the five openings, that is after openings one
        // to four, and present only after the fifth.
        for (int opening = 1; opening <= 5; opening++) {
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Rate Us", shadowOf(rate).getTitle());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any work the button handler posted finish before the
        // preference is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("progress", 0).getBoolean("rated", false));
    }
}
