/*
 * Lets the user pick a visit date and time for the facility and inmate held in a VisitScheduler,
 * then saves the booking through a CXClient. onPostResume reads both objects from the intent and
 * shows a placeholder in the date spinner. It then starts a thread that runs LoadDateSpinner, and
 * picking a date runs LoadTimeSpinner, which fetches that date's times on another thread. Both
 * spinners write their picks into the shared MyScheduler, which OnFinishClick reads. Finish
 * validates and saves off the UI thread, then shows a toast and a calendar prompt; only a
 * successful save turns Yes into a calendar insert and No into a return to MainActivity.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class DateSelectActivity extends AppCompatActivity {
    /**
     * Set from the "scheduler" intent extra in onPostResume. The spinner listeners and
     * OnFinishClick read it and write SelectedDate and SelectedTime into it.
     */
    NewVisitActivity.VisitScheduler MyScheduler = null;
    /**
     * Set from the "client" intent extra in onPostResume and passed to the loaders; OnFinishClick
     * saves through it.
     */
    CXClient MyClient = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_select);
        // Shows the action bar's Up arrow; getSupportActionBar() must return a bar here or this
        // call throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Turns off the keyboard if it's currently on.
     *
     * @param aView The view that was clicked.
     */
    public final void onOffClick(View aView) {
        // Turn off the keyboard.
        View focusedView = getCurrentFocus();
        // With no focused view there is no window token, so there is nothing to hide.
        if(focusedView != null){
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Called only from the thread started in onPostResume, so the blocking date fetch stays off
     * the UI thread. MyScheduler must already be set, which onPostResume does before starting that
     * thread.
     */
    private final void LoadDateSpinner(final CXClient client, final Context myContext) {
        // This method is run in a background thread.
        // pull the schedule dates from the server
        final ArrayList threadList = client.GetScheduleDatesForInmate(MyScheduler.Facility, MyScheduler.Inmate);

        // Spinner views may only be touched on the UI thread, so the adapter and listener are
        // built inside a Runnable passed to RunOnMain.
        MainActivity.RunOnMain(myContext, new Runnable() {
            @Override
            public void run() {
                // fill the date spinner with the loaded dates
                Spinner spnScheduleDate = (Spinner) findViewById(R.id.spnVisitSelectDate);
                // The raw ArrayAdapter shows each element's toString(), and the listener later
                // casts the chosen item to String.
                ArrayAdapter adapter = new ArrayAdapter(myContext,
                        android.R.layout.simple_spinner_item, threadList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnScheduleDate.setAdapter(adapter);
                // Each date pick starts a new time load, so the time spinner always holds the
                // times of the latest date chosen.
                spnScheduleDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // An item was selected. You can retrieve the selected item using
                        // parent.getItemAtPosition(pos)

                        try {
                            if (MyScheduler != null) {
                                // Android usually reports the first item as selected once the
                                // adapter is set, so SelectedDate fills in, and a time load
                                // starts, without a tap. An item containing "Loading" is stored
                                // but starts no time load.
                                MyScheduler.SelectedDate = (String)parent.getItemAtPosition(position);
                                // make sure they didn't click the 'loading' item
                                if (MyScheduler.SelectedDate != null && !MyScheduler.SelectedDate.contains("Loading")) {
                                    // load the times for the selected date
                                    LoadTimeSpinner(client, myContext);

                                }

                            }

                        }
                        catch (Exception ex)
                        {
                            CXClient.ReportException(ex, Supervisor.CurrentContext);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {  }
                });
            }
        });
    }

    /**
     * Runs on the UI thread from the date listener. It first shows the time label and spinner that
     * onPostResume hid, then fetches the times on a new thread.
     */
    private final void LoadTimeSpinner(final CXClient client, final Context myContext) {
        // This method is run in the UI thread.
        // pull the schedule times on a background thread
        ((Spinner) findViewById(R.id.spnVisitSelectTime)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.lblVisitSelectTime)).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SelectedDate is read when this thread runs, so it uses the date that was just
                // stored by the listener.
                final ArrayList threadList = client.GetScheduleTimesForInmate(MyScheduler.Facility, MyScheduler.Inmate, MyScheduler.SelectedDate);
                Runnable MyRun = new Runnable() {
                    @Override
                    public void run() {
                        // fill the time spinner with the loaded times
                        Spinner spnScheduleTime = (Spinner) findViewById(R.id.spnVisitSelectTime);
                        ArrayAdapter adapter = new ArrayAdapter(myContext,
                                android.R.layout.simple_spinner_item, threadList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spnScheduleTime.setAdapter(adapter);
                        spnScheduleTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    if (MyScheduler != null) {
                                        // The stored time is what OnFinishClick checks and sends;
                                        // like the date, the first time is usually stored without
                                        // a tap.
                                        MyScheduler.SelectedTime = (String)parent.getItemAtPosition(position);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    CXClient.ReportException(ex, Supervisor.CurrentContext);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {  }
                        });
                    }
                };

                // run in the main thread
                MainActivity.RunOnMain(myContext, MyRun);
            }
        }).start();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        // Any failure in the setup below, such as missing intent extras leaving MyScheduler null
        // at the switch, is reported through ReportException.
        try {
            // show the loading item until the dates are ready
            Spinner spnScheduleDate = (Spinner) findViewById(R.id.spnVisitSelectDate);
            ArrayAdapter adapter = ArrayAdapter.createFromResource(this,
                    R.array.loading_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnScheduleDate.setAdapter(adapter);

            // likewise the time should show no visibility until date is ready
            Spinner spnScheduleTime = (Spinner) findViewById(R.id.spnVisitSelectTime);
            // The time spinner shares the placeholder adapter until LoadTimeSpinner gives it a
            // fresh one, and stays hidden until then.
            spnScheduleTime.setAdapter(adapter);
            spnScheduleTime.setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.lblVisitSelectTime)).setVisibility(View.INVISIBLE);

            MyClient = (CXClient) getIntent().getSerializableExtra("client");
            MyScheduler = (NewVisitActivity.VisitScheduler) getIntent().getSerializableExtra("scheduler");

            // TimeZone is a whole-hour offset from GMT. Only -8 through -5 set the label; any
            // other value leaves the layout's own text.
            switch (MyScheduler.Facility.TimeZone) {
                case -8:
                    ((TextView) findViewById(R.id.DateSelectTimeZone)).setText("Times in Pacific Time");
                    break;
                case -7:
                    ((TextView) findViewById(R.id.DateSelectTimeZone)).setText("Times in Mountain Time");
                    break;
                case -6:
                    ((TextView) findViewById(R.id.DateSelectTimeZone)).setText("Times in Central Time");
                    break;
                case -5:
                    ((TextView) findViewById(R.id.DateSelectTimeZone)).setText("Times in Eastern Time");
                    break;
            }
            // A captured reference to the activity, passed as the Context for the adapters and
            // RunOnMain.
            final DateSelectActivity myContext = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoadDateSpinner(MyClient, myContext);
                }
            }).start();
        }
        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }



    /**
     * Disables the button and shows "Please Wait" before the save thread starts, so a second tap
     * can't start another save. MyRun restores the button on the UI thread.
     */
    public final void OnFinishClick(View v)
    {

        try
        {
            ((Button) findViewById(R.id.btnVisitDateFinish)).setEnabled(false);
            ((Button) findViewById(R.id.btnVisitDateFinish)).setText("Please Wait");
            final Context myContext = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The default message stays for thrown exceptions and for any save result not
                    // listed below.
                    String threadMsg = "An unexpected error prevented us from scheduling this visit. Please try again later.";
                    boolean threadClose = false;
                    try {
                        // where the scheduling actually happens, validate first
                        if (MyScheduler.SelectedDate == null || MyScheduler.SelectedDate.isEmpty()) {
                            threadMsg = "You must first select a date for the visit.";
                        }
                        else if (MyScheduler.SelectedTime == null || MyScheduler.SelectedTime.isEmpty()) {
                            threadMsg = "You must first select a time for the visit.";
                        }
                        else {
                            // SaveSchedule is a blocking call made on this background thread. Its
                            // int result picks the message; for example, 5 gives the no-booth
                            // message and leaves threadClose false.
                            int result = MyClient.SaveSchedule(MyScheduler);
                            // map the save result to a message; unknown results keep the error message
                            switch (result) {
                                case 0:
                                    threadMsg = "The visit was successfully scheduled!";
                                    break;
                                case 4:
                                    threadMsg = "The system could not find the inmate you picked.";
                                    break;
                                case 5:
                                    threadMsg = "There is no visitation booth available for the time you selected.";
                                    break;
                                case 6:
                                    threadMsg = "The inmate is not allowed any contact with one or more of the visitors.";
                                    break;
                                case 7:
                                    threadMsg = "The inmate does not have anymore available visits for the week of your selected date.";
                                    break;
                            }
                            // Only a booked visit (0) may go to the calendar and close the screen.
                            threadClose = result == 0;
                        }
                    }
                    catch (Exception ex) {
                        CXClient.ReportException(ex, Supervisor.CurrentContext);
                    }

                    // Anonymous classes can only capture final locals, so the results are copied
                    // into finals for MyRun and the dialog listeners.
                    final String threadMsgFin = threadMsg;
                    final boolean threadFin = threadClose;
                    Runnable MyRun = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(myContext, threadMsgFin,
                                    Toast.LENGTH_LONG).show();
                            ((Button) findViewById(R.id.btnVisitDateFinish)).setEnabled(true);
                            ((Button) findViewById(R.id.btnVisitDateFinish)).setText("Finish");

                            // The calendar question is shown after every outcome, even a
                            // validation failure. Both buttons act only when threadFin is true.
                            MainActivity.ShowMessage(myContext, "Would you like to add this event to your calendar?", "Yes", "No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                if (threadFin) {
                                                    // add it to their calendar with a calendar intent
                                                    String reqString = MyScheduler.SelectedDate + " " + MyScheduler.SelectedTime;

                                                    // Parses the stored date and time as "date hh:mm
                                                    // AM/PM" in the device's default zone. A parse error
                                                    // is caught below and reported, and no event is
                                                    // added.
                                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
                                                    boolean isDaylight;
                                                    Date dateobj = format.parse(reqString);
                                                    isDaylight = TimeZone.getDefault().inDaylightTime(dateobj);
                                                    // see if this date is in daylight savings, if so we have to remove an hour from the current offset
                                                    int ext = isDaylight ? -3600000 : 0;
                                                    // remove the offset difference between the current GMT and the Facilty
                                                    int diff = TimeZone.getDefault().getRawOffset() - (MyScheduler.Facility.TimeZone * 60 * 60 * 1000) + ext;

                                                    // The begin time is shifted by diff. The end adds
                                                    // VisitLength minutes, so a 30-minute visit ends
                                                    // 1800000 ms later.
                                                    long beginTime = dateobj.getTime() + diff;

                                                    // add the length of the event to the end time.
                                                    long endTime = dateobj.getTime()
                                                            + diff + (MyScheduler.Facility.VisitLength * 60 * 1000);

                                                    // add to their calendar
                                                    Intent intent = new Intent(Intent.ACTION_INSERT)
                                                            .setData(CalendarContract.Events.CONTENT_URI)
                                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                                                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                                                            .putExtra(CalendarContract.Events.DTSTART, beginTime)
                                                            .putExtra(CalendarContract.Events.DTEND, endTime)
                                                            .putExtra(CalendarContract.Events.TITLE, "Remote Visit at " + MyScheduler.Facility.Name)
                                                            .putExtra(CalendarContract.Events.DESCRIPTION, "Remote Visit at " + MyScheduler.Facility.Name + " with " + MyScheduler.Inmate.FirstName + " " + MyScheduler.Inmate.LastName);

                                                    // Starts the calendar insert screen with the event
                                                    // fields filled in; the user confirms it there.
                                                    startActivity(intent);
                                                }
                                            } catch (Exception ex) {
                                                CXClient.ReportException(ex, Supervisor.CurrentContext);
                                            }
                                        }
                                    }
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (threadFin) {
                                                // just bring them back to the home screen
                                                Intent home = new Intent(myContext, MainActivity.class);
                                                // CLEAR_TOP finishes any activities above an
                                                // existing MainActivity in the back stack, so this
                                                // screen does not stay behind it.
                                                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(home);
                                            }
                                        }
                                    });

                        }
                    };

                    // run in the main thread
                    MainActivity.RunOnMain(myContext, MyRun);
                }
            }).start();
        }
        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Closes only this screen; MyScheduler and MyClient were taken from the intent, so nothing is
     * returned to the caller.
     */
    public final void OnBackClick(View v) {
        // finish the activity and go back
        finish();

    }
}
