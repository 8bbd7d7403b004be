/*
 * Second step of the visit wizard: it lets the user pick an inmate at the facility chosen earlier,
 * then checks that the user may visit that inmate before moving on to date selection. onPostResume
 * reads the client and the shared VisitScheduler from the launching intent and starts a background
 * thread that fetches the facility's inmates. LoadInmateSpinner then posts the spinner setup back
 * to the main thread. Picking an item in the spinner writes that inmate into the scheduler, and
 * the search box moves the selection by name. Next runs the visit-eligibility call off the main
 * thread, then saves the preferred inmate and hands the client and scheduler on through a new
 * intent.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class InmateSelectActivity extends AppCompatActivity {
    /**
     * Wizard state shared across screens; this screen fills in Inmate and Visitor, and reads
     * Facility to know which inmates to fetch.
     */
    NewVisitActivity.VisitScheduler MyScheduler = null;
    CXClient MyClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inmate_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        try {
            // Shows the static "loading" entries until the real inmate list arrives from the
            // worker thread.
            final Spinner spnSelectInmate = (Spinner) findViewById(R.id.spnSelectInmate);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.loading_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSelectInmate.setAdapter(adapter);

            // Both objects are taken from the launching intent on every resume, so anything stored
            // in these fields before a pause is replaced by the intent's values.
            MyClient = (CXClient)getIntent().getSerializableExtra("client");
            MyScheduler = (NewVisitActivity.VisitScheduler)getIntent().getSerializableExtra("scheduler");

            final Context myContext = this;
            (new Thread(new Runnable() {
                public void run() {
                    LoadInmateSpinner(MyClient, myContext);
                }
            })).start();
        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Last list fetched, read by OnSearchClick to map a name match to a spinner position; it stays
     * null until the first fetch returns, which the search checks for.
     */
    ArrayList<CXClient.CXInmate> inmates;
    /**
     * Runs on the worker thread and needs MyScheduler to be non-null, because Facility is read
     * from it.
     */
    private final void LoadInmateSpinner(CXClient oClient, Context myContext) {
        inmates = oClient.GetInmates(MyScheduler.Facility);

        // A final local copy gives the posted Runnable the list from this fetch even if the field
        // is later reassigned.
        final ArrayList<CXClient.CXInmate> mInmates = inmates;
        MainActivity.RunOnMain(myContext, new Runnable() {
            @Override
            public void run() {
                Spinner spnSelectInmate = (Spinner) findViewById(R.id.spnSelectInmate);
                // ArrayAdapter labels each row with the inmate's toString, and the row order
                // matches the list, so list index equals spinner position.
                ArrayAdapter<CXClient.CXInmate> adapter = new ArrayAdapter<CXClient.CXInmate>(myContext, android.R.layout.simple_spinner_item, mInmates);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnSelectInmate.setAdapter(adapter);
                // Every selection, including the setSelection calls below and in OnSearchClick,
                // stores the chosen item as the scheduler's inmate.
                spnSelectInmate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        try {
                            //Check if we have a valid scheduler.
                            if (MyScheduler != null) {
                                MyScheduler.Inmate = (CXClient.CXInmate) parent.getItemAtPosition(pos);
                            }
                        } catch (Exception ex) {
                            CXClient.ReportException(ex, Supervisor.CurrentContext);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                //Retrieve the preferred inmate.
                if (MyClient.PreferredInmate != null) {
                    for (int i = 0; i < mInmates.size(); i++) {
                        if (mInmates.get(i).InmateID.compareTo(MyClient.PreferredInmate) == 0) {
                            spnSelectInmate.setSelection(i); //Set the selected inmate to the preferred inmate.
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * The Next button flow; it needs a selected inmate, and the eligibility result decides whether
     * the wizard advances.
     */
    public final void OnNextClick(View view) {
        if (MyScheduler.Inmate != null) {
            final Button nextButton = (Button)findViewById(R.id.btnSelectInmateNext);
            final Button backButton = (Button)findViewById(R.id.btnSelectInmateBack);

            // Both buttons stay disabled while the check runs, so the user cannot send a second
            // request or leave mid-check; onmain turns them back on whatever the outcome.
            nextButton.setEnabled(false);
            backButton.setEnabled(false);
            nextButton.setText("Please Wait");
            final Context myContext = this;
            // Runs on the main thread once CanClientVisit has returned, and reads the Visitor that
            // the worker stored just before posting it.
            final Runnable onmain = new Runnable(){ public void run() { try {
                nextButton.setEnabled(true);
                backButton.setEnabled(true);
                nextButton.setText("Next >>");
                //We will go to the next screen now.
                if (MyScheduler.Visitor != null) {
                    //This is a valid visitor, go to the next screen.
                    MyClient.PreferredInmate = MyScheduler.Inmate.InmateID;
                    MyClient.SaveClient(myContext);

                    Intent myIntent = new Intent(myContext, DateSelectActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    myIntent.putExtra("client", MyClient);
                    myIntent.putExtra("scheduler", MyScheduler);
                    startActivity(myIntent);
                }
                else
                {
                    //This is not a valid visitor, show a message.
                    Toast toast = Toast.makeText(myContext, "We couldn't add you as a visitor for this inmate.", Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (Exception ex) {
                CXClient.ReportException(ex, Supervisor.CurrentContext);
            }}};

            (new Thread(new Runnable() { public void run() {
                // Blocking eligibility call; its result is assigned before onmain is posted, so
                // onmain always sees this check's value.
                MyScheduler.Visitor = MyClient.CanClientVisit(MyScheduler.Facility, MyScheduler.Inmate);
                MainActivity.RunOnMain(myContext, onmain);
            }})).start();
        } else {
            Toast toast = Toast.makeText(this, "You must first select an inmate.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public final void OnBackClick(View view) {
        finish(); //This destroys this activity and returns to the previous activity in the stack.
    }

    /**
     * Search is a case-insensitive substring match against "LastName, FirstName" and selects the
     * first hit. For example, the query "smi" matches "Smith, John" at index 2, so
     * setSelection(2). Queries shorter than three characters do nothing.
     */
    public final void OnSearchClick(View view) {
        try {
            String SearchQuery = ((EditText)findViewById(R.id.InmateSelectSearch)).getText().toString();
            if (SearchQuery.length() >= 3 && inmates != null) {
                //Their intention is search, this search must be 3 or more characters.
                int iPos = 0;
                for (CXClient.CXInmate inmate: inmates) {
                    String iSearch = inmate.LastName + ", " + inmate.FirstName;
                    if (iSearch.toLowerCase().contains(SearchQuery.toLowerCase())) {
                        //Select this inmate.
                        ((Spinner)findViewById(R.id.spnSelectInmate)).setSelection(iPos);
                        break;
                    }
                    // The for-each loop has no index, so iPos counts positions by hand to match
                    // the spinner's order.
                    iPos++;
                }
            }
        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }
}
