/*
 * Drives the visit-booking screens under Robolectric against the ServiceStub, which Stand.start
 * resets before each test. The helpers newVisit, inmates and dates each build one screen, either
 * fresh or from the intent the previous screen started. Each then polls with Stand.waitFor until
 * that screen's spinners and scheduler fields are filled. They have to be chained in that order,
 * each passing its activity on to the next. One test follows a booking from an unregistered start
 * through to the calendar prompt; the other checks each refusal toast.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import connexus.stubs.ServiceStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Stand.start hands back the same ServiceStub every time but rereads its data file, so changes
     * such as SetMinutes or a booked visit do not carry into the next test.
     */
    ServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Stand.start();
    }

    /** NewVisitActivity with its facilities and balance loaded. */
    static NewVisitActivity newVisit(double balance) throws Exception {
        NewVisitActivity visit = Robolectric.buildActivity(NewVisitActivity.class).setup().get();
        Spinner facilities = visit.findViewById(R.id.spnVisitFacilitySelect);
        // The balance is compared as an exact double, so the caller passes the minutes the stored
        // pass holds, e.g. 100 after registering pass 1000200030004000; a wrong value only fails
        // after waitFor's roughly 20 s of polling.
        Stand.waitFor("the facilities", () -> facilities.getCount() == 2 && visit.MyScheduler != null && visit.CurrentBalance == balance);
        return visit;
    }

    /** InmateSelectActivity as Next opens it, with its inmates loaded. */
    static InmateSelectActivity inmates(NewVisitActivity visit, int count) throws Exception {
        visit.OnNextClick(null);
        // getNextStartedActivity removes the intent it returns, so later checks on this activity
        // see only intents started after it.
        Intent next = shadowOf(visit).getNextStartedActivity();
        InmateSelectActivity select = Robolectric.buildActivity(InmateSelectActivity.class, next).setup().get();
        Spinner spinner = select.findViewById(R.id.spnSelectInmate);
        // count is how many inmates the spinner must list: 3 at Cedar County, and 0 at North Ridge
        // in the refusals test.
        Stand.waitFor("the inmates", () -> select.inmates != null && spinner.getCount() == count);
        return select;
    }

    /** Picks the inmate that the search finds, then Next; returns the date screen it opens, with its times loaded. */
    static DateSelectActivity dates(InmateSelectActivity select, String search) throws Exception {
        ((EditText) select.findViewById(R.id.InmateSelectSearch)).setText(search);
        select.OnSearchClick(null);
        // The search text is matched against the lower-cased last name, so callers pass lower-case
        // fragments such as "smi".
        Stand.waitFor("the inmate", () -> select.MyScheduler.Inmate != null && select.MyScheduler.Inmate.LastName.toLowerCase().contains(search));
        select.OnNextClick(null);
        // The intent is only peeked here, so it is still there when the date screen is built from
        // it.
        Stand.waitFor("the date screen", () -> shadowOf(select).peekNextStartedActivity() != null);
        DateSelectActivity date = Robolectric.buildActivity(DateSelectActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        Spinner times = date.findViewById(R.id.spnVisitSelectTime);
        Stand.waitFor("the times", () -> times.getCount() == 4 && date.MyScheduler.SelectedTime != null);
        // After the condition first holds, the helper sleeps 300 ms and runs the main looper
        // again, so tasks posted in the meantime also run before the caller touches the screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return date;
    }

    @Test
    public void wizardBooksAVisitAndOffersTheCalendar() throws Exception {
        // With no client stored yet, the first screen is expected to toast, start
        // RegistrationActivity and finish itself.
        NewVisitActivity unregistered = Robolectric.buildActivity(NewVisitActivity.class).setup().get();
        assertEquals("You have not registered yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationActivity.class.getName(), shadowOf(unregistered).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unregistered.isFinishing());

        Stand.register("5125550042", "1000200030004000");
        // PreferredFacility NRF makes the spinner open on North Ridge; selecting index 0 switches
        // to Cedar County, and the scheduler must show CCJ before Next.
        RuntimeEnvironment.getApplication().getSharedPreferences("cxstate", 0).edit().putString("PreferredFacility", "NRF").commit();
        NewVisitActivity visit = newVisit(100);
        assertEquals("North Ridge Facility OK", ((Spinner) visit.findViewById(R.id.spnVisitFacilitySelect)).getSelectedItem().toString());
        ((Spinner) visit.findViewById(R.id.spnVisitFacilitySelect)).setSelection(0);
        Stand.waitFor("Cedar County", () -> visit.MyScheduler.Facility.FacilityCode.equals("CCJ"));

        DateSelectActivity date = dates(inmates(visit, 3), "smi");
        assertEquals("Times in Central Time", ((TextView) date.findViewById(R.id.DateSelectTimeZone)).getText().toString());
        // Five dates match ServiceStub's visit handler function 6, which lists the five days after
        // today for a known inmate.
        assertEquals(5, ((Spinner) date.findViewById(R.id.spnVisitSelectDate)).getCount());
        assertEquals("09:00 AM", date.MyScheduler.SelectedTime);
        date.OnFinishClick(null);
        Stand.waitForToast("The visit was successfully scheduled!");
        // A separate CXService on the same server reads A1001's history; ServiceStub routes any
        // path ending in cxservice.php, so the shorter path works too.
        assertEquals(3, new com.velmetia.connexus.services.CXService(stub.Address() + "/service/cxservice.php").GetInmateHistory("A1001", 1).GetRows(null).length);

        Stand.waitFor("the calendar prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to add this event to your calendar?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(date).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The event must span 20 minutes: 20 * 60 * 1000 = 1,200,000 ms between the begin and end
        // extras.
        assertEquals(20 * 60 * 1000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
        assertEquals("Remote Visit at Cedar County Jail", calendar.getStringExtra(CalendarContract.Events.TITLE));

        // The negative button on the same prompt object must take the user home to MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP set.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(date).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void refusals() throws Exception {
        // The pass ending 9999 holds only 5 minutes, so Next is refused with the
        // not-enough-minutes toast.
        Stand.register("5125550042", "1000200030009999");
        NewVisitActivity poor = newVisit(5);
        poor.OnNextClick(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You do not have enough minutes left on your ConnexPass"));

        // The pass is raised to 60 minutes in ServiceStub, and a fresh screen must read the new
        // balance.
        stub.SetMinutes("1000200030009999", 60);
        NewVisitActivity visit = newVisit(60);
        ((Spinner) visit.findViewById(R.id.spnVisitFacilitySelect)).setSelection(1);
        Stand.waitFor("North Ridge", () -> visit.MyScheduler.Facility.FacilityCode.equals("NRF"));
        // North Ridge lists no inmates, so Next with nothing selected is refused.
        InmateSelectActivity none = inmates(visit, 0);
        none.OnNextClick(null);
        assertEquals("You must first select an inmate.", ShadowToast.getTextOfLatestToast());

        // The stand-in knows Olivia Owner at Cedar County; Robert Jones may not be visited.
        Stand.register("5125559999", "1000200030004000");
        RuntimeEnvironment.getApplication().getSharedPreferences("cxstate", 0).edit()
                .putString("ClientLastName", "Owner").putString("ClientFirstName", "Olivia").putString("ClientDOB", "2.2.1970").commit();
        InmateSelectActivity select = inmates(newVisit(100), 3);
        ((EditText) select.findViewById(R.id.InmateSelectSearch)).setText("jon");
        select.OnSearchClick(null);
        Stand.waitFor("Jones", () -> select.MyScheduler.Inmate != null && select.MyScheduler.Inmate.InmateID.equals("A1002"));
        select.OnNextClick(null);
        Stand.waitForToast("We couldn't add you as a visitor for this inmate.");

        // The same search screen is reused after the refusal: it searches for Smith and goes on to
        // the dates.
        DateSelectActivity date = dates(select, "smi");
        Spinner times = date.findViewById(R.id.spnVisitSelectTime);
        times.setSelection(1);
        // Index 1 must be 10:00 AM, the time the expected booth refusal concerns.
        Stand.waitFor("10:00 AM", () -> "10:00 AM".equals(date.MyScheduler.SelectedTime));
        date.OnFinishClick(null);
        Stand.waitForToast("There is no visitation booth available for the time you selected.");
        // The calendar prompt follows, but adds no visit that was refused.
        Stand.waitFor("the calendar prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(date).getNextStartedActivity());

        // Clearing the scheduler's date directly reaches the missing-date check without touching
        // the date spinner.
        date.MyScheduler.SelectedDate = null;
        date.OnFinishClick(null);
        Stand.waitForToast("You must first select a date for the visit.");
    }
}
