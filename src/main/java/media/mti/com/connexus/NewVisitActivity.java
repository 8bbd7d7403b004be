/*
 * First step of the visit wizard: choosing a facility. On resume it loads the saved client and
 * starts a background fetch of the prepaid balance. A client with no telephone is sent to
 * registration and this screen closes. Otherwise a second worker fills the facility spinner with
 * scheduled facilities only and preselects the preferred one, and a warning appears when the
 * network is weak. Picking a facility creates the VisitScheduler on first use and stores the
 * choice. Next compares the facility's visit length with the balance before handing the client and
 * scheduler to inmate selection.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

public class NewVisitActivity extends AppCompatActivity {

    /**
     * Null until the user first selects a facility; OnNextClick treats null as "nothing selected".
     */
    public VisitScheduler MyScheduler = null;
    public CXClient MyClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_visit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();

        try {
            MyClient = CXClient.LoadClientFromContext(this);

            (new Thread(new Runnable() {
                public void run() {
                    CurrentBalance = MyClient.GetPrepaidBalance();
                }
            })).start();

            final CXClient oClient = MyClient;
            // A missing or empty telephone number is treated as "not registered".
            if (oClient.ClientTelephone == null || oClient.ClientTelephone.isEmpty()) {
                Toast toast = Toast.makeText(this, "You have not registered yet.", Toast.LENGTH_LONG);
                toast.show();

                Intent myIntent = new Intent(this, RegistrationActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(myIntent);

                // Closing this screen means backing out of registration does not land on an empty
                // wizard.
                finish();
            } else {
                final Spinner spnFacilitySelect = (Spinner) findViewById(R.id.spnVisitFacilitySelect);
                ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                        R.array.loading_array, android.R.layout.simple_spinner_item);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnFacilitySelect.setAdapter(adapter1);

                final Context myContext = this;
                (new Thread(new Runnable() {
                    public void run() {
                        LoadFacilitySpinner(oClient, myContext);
                    }
                })).start();

                // The warning text is set or cleared on every resume, so it follows the current
                // network state.
                if (!MyClient.HasValidNetwork(this)) {
                    ((TextView) findViewById(R.id.NewVisitSignalWarning)).setText("We show that you currently have a signal weaker than 4G. Note that visits work best with WiFi or 4G.");
                } else {
                    ((TextView) findViewById(R.id.NewVisitSignalWarning)).setText("");
                }
            }
        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Starts at 0.0, so a Next press before the fetch returns compares the visit length against
     * zero.
     */
    public double CurrentBalance = 0.0;

    /**
     * Runs on a worker thread and keeps only facilities with IsScheduled above zero; for example,
     * of three facilities flagged 1, 0 and 2, the first and third are shown.
     */
    private final void LoadFacilitySpinner(CXClient oClient, Context myContext) {
        ArrayList<CXClient.CXFacility> allFacilities = oClient.GetFacilities();
        final ArrayList<CXClient.CXFacility> facilities = new ArrayList<>();
        for (CXClient.CXFacility facility : allFacilities) {
            if (facility.IsScheduled > 0)
                facilities.add(facility);
        }
        MainActivity.RunOnMain(myContext, new Runnable() {
            @Override
            public void run() {
                Spinner facilitySpinner = (Spinner) findViewById(R.id.spnVisitFacilitySelect);
                ArrayAdapter<CXClient.CXFacility> adapter = new ArrayAdapter<CXClient.CXFacility>(myContext, android.R.layout.simple_spinner_item, facilities);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                facilitySpinner.setAdapter(adapter);
                facilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        try {
                            // The scheduler is created on the first selection only, so a later
                            // facility change replaces Facility but keeps the other fields already
                            // set.
                            if (MyScheduler == null) {
                                MyScheduler = new VisitScheduler();
                            }
                            MyScheduler.Facility = (CXClient.CXFacility) parent.getItemAtPosition(pos);

                        } catch (Exception ex) {
                            CXClient.ReportException(ex, Supervisor.CurrentContext);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                //Retrieve the preferred facility.
                if (MyClient.PreferredFacility != null) {
                    for (int i = 0; i < facilities.size(); i++) {
                        if (facilities.get(i).FacilityCode.compareTo(MyClient.PreferredFacility) == 0) {
                            facilitySpinner.setSelection(i); //Set the selected facility to the preferred facility.
                            break;
                        }
                    }
                }
            }
        });
    }

    public final void OnNextClick(View view) {
        if (MyScheduler == null) {
            Toast toast = Toast.makeText(this, "Please select a facility before continuing.", Toast.LENGTH_LONG);
            toast.show();
            return;
        } else {

            // Strict comparison: a visit length of 20 against a balance of 15 blocks, while 20
            // against 20 passes.
            if (MyScheduler.Facility.VisitLength > CurrentBalance) {
                Toast toast = Toast.makeText(this, "You do not have enough minutes left on your ConnexPass to schedule a visit for this facility. Please purchase more time to continue.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Set only on the in-memory client; it reaches storage when the inmate screen
                // calls SaveClient on the client carried in the intent.
                MyClient.PreferredFacility = MyScheduler.Facility.FacilityCode;

                Intent myIntent = new Intent(this, InmateSelectActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                myIntent.putExtra("client", MyClient);
                myIntent.putExtra("scheduler", MyScheduler);
                startActivity(myIntent);
            }
        }
    }

    public final void OnCancelWizardClick(View view) {
        finish(); //This destroys this activity and returns to the previous activity in the stack.
    }

    /**
     * Serializable so it can travel as an intent extra between wizard screens; Facility is set
     * here, and Inmate and Visitor on the inmate screen. SelectedDate and SelectedTime are not set
     * in these screens.
     */
    public static class VisitScheduler implements Serializable {
        public CXClient.CXFacility Facility = null;
        public CXClient.CXInmate Inmate = null;
        public CXClient.CXVisitor Visitor = null;

        public String SelectedDate = null;
        public String SelectedTime = null;
    }
}
