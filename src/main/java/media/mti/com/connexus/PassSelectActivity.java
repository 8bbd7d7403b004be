/*
 * Lets the user pick a facility and one of its plans, then hands both to the purchase screen. Each
 * time the activity resumes, a worker thread loads the client and keeps only the facilities whose
 * AllowsPass is above zero. It then posts to the main thread to fill the facility spinner.
 * Choosing a facility rebuilds the plan spinner and clears the chosen plan, and choosing a plan
 * records it. OnPurchaseClick goes on only once both choices are set.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class PassSelectActivity extends AppCompatActivity {

    /**
     * Set by the worker thread in onPostResume and passed to the spinner loaders from there.
     */
    CXClient client = null;
    /**
     * Written only by LoadPlanSpinner on the main thread; together with currentPlan it decides
     * whether OnPurchaseClick may continue.
     */
    CXClient.CXFacility currentFacility = null;
    CXClient.CXFacility.CXPlan currentPlan = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Hides the soft keyboard when a view wired to this handler is tapped; with no focused view
     * there is no window token, so nothing happens.
     */
    public final void onOffClick(View view) {
        View view2 = this.getCurrentFocus();
        if (view2 != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
        }
    }

    /**
     * Called from the worker thread. The facility list is filtered off the main thread, and only
     * the spinner setup is posted through MainActivity.RunOnMain, because views must be touched on
     * the main thread. Facilities with AllowsPass of zero or below are left out, so if none
     * qualify the spinner is empty and no plan list is ever built.
     */
    private final void LoadFacilitySpinner(final CXClient client, final Context myContext)
    {
        // Filled completely before the Runnable is posted and not changed afterwards, so the main
        // thread reads a finished list.
        final ArrayList<CXClient.CXFacility> threadList = new ArrayList<CXClient.CXFacility>();
        for (CXClient.CXFacility f : client.GetFacilities()) {
            if (f.AllowsPass > 0) threadList.add(f);
        }
        MainActivity.RunOnMain(myContext, new Runnable() {
            public void run() {
                Spinner spnFacility = (Spinner) findViewById(R.id.spnPassFacility);
                // ArrayAdapter shows each facility by its toString.
                ArrayAdapter dataAdapter = new ArrayAdapter(myContext, android.R.layout.simple_spinner_item, threadList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnFacility.setAdapter(dataAdapter);
                spnFacility.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                        CXClient.CXFacility selectedFacility = (CXClient.CXFacility)adapterView.getItemAtPosition(position);
                        // Runs on every facility change, replacing the plan list and discarding
                        // any plan chosen for the previous facility.
                        LoadPlanSpinner(client, selectedFacility);
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                    }
                });
            }
        });

    }

    /**
     * Runs on the main thread from the facility listener. currentFacility is set before the plan
     * list is built, so the facility always matches the plans shown. currentPlan is cleared with it
     * and set again when the plan spinner reports a selection.
     */
    private final void LoadPlanSpinner(CXClient client, CXClient.CXFacility selectedFacility)
    {
        currentFacility = selectedFacility;
        currentPlan = null;
        Spinner spnPlan = (Spinner) findViewById(R.id.spnPassOption);
        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, selectedFacility.GetPlans());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPlan.setAdapter(dataAdapter);
        spnPlan.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                // The only place a plan is recorded; it stays null until the plan spinner reports
                // a selection.
                currentPlan = (CXClient.CXFacility.CXPlan)adapterView.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Runs on every resume, not only after onCreate, so coming back from another screen reloads
     * the client and rebuilds the facility spinner.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        final PassSelectActivity myContext = this;
        // The client is loaded on a worker thread to keep it off the main thread. Any exception is
        // reported instead of thrown, which leaves the spinners unfilled.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    client = CXClient.LoadClientFromContext(myContext);
                    LoadFacilitySpinner(client, myContext);

                } catch (Exception e) {
                    CXClient.ReportException(e, Supervisor.CurrentContext);
                }

            }
        }).start();
    }

    /**
     * Both choices travel as the "facility" and "plan" extras, which PurchaseActivity reads back
     * with getSerializableExtra.
     */
    public final void OnPurchaseClick(View purchaseButton)
    {
        if (currentFacility == null || currentPlan == null) {
            Toast.makeText(PassSelectActivity.this, "You must first select a facility and a plan.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(PassSelectActivity.this, PurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.putExtra("facility", currentFacility);
        intent.putExtra("plan", currentPlan);
        startActivity(intent);
    }

    public final void OnCancelClick(View cancelButton)
    {
        finish();
    }

}
