/*
 * Collects card details for buying a pass for the facility and plan passed in by the selection
 * screen, and runs the purchase on a worker thread. onCreate fills the expiry month spinner from a
 * resource array and the year spinner with eleven years starting at the current one, then reads
 * the facility and plan extras. OnPurchaseClick disables the button, checks each field, marks
 * failures red and calls PurchaseConnexPass off the main thread. The reply decides the outcome. A
 * reply containing "Failed" is shown and the button comes back; any other reply is stored on the
 * client as the pass and saved, and the screen closes.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class PurchaseActivity extends AppCompatActivity {

    CXClient.CXFacility currentFacility = null;
    CXClient.CXFacility.CXPlan currentPlan = null;
    /**
     * Updated by the month spinner listener. OnPurchaseClick copies it and expireYear into final
     * locals before the worker thread starts.
     */
    String expireMonth = "";
    String expireYear = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Load the Expiration Month Spinner.
            final Spinner spnExpMonth = (Spinner) findViewById(R.id.spnPurchaseExpireMonth);
            // Month labels come from the months_array resource, and the selected label string is
            // what gets sent as the expiry month.
            ArrayAdapter month_adapter = ArrayAdapter.createFromResource(this, R.array.months_array, android.R.layout.simple_spinner_item);
            month_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnExpMonth.setAdapter(month_adapter);
            spnExpMonth.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    expireMonth = (String) adapterView.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                }
            });

            // Load the Expiration Year Spinner.
            Spinner spnExpYear = (Spinner) findViewById(R.id.spnPurchaseExpirationYear);
            ArrayList<String> years = new ArrayList<String>();
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Builds eleven entries: if the current year is Y, the list runs from Y through Y+10.
            for (int i = currentYear; i < currentYear + 11; i++)
                years.add(new Integer(i).toString());
            ArrayAdapter year_adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, years);
            year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnExpYear.setAdapter(year_adapter);
            spnExpYear.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    expireYear = (String) adapterView.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
                }
            });

            // Pick up the facility and plan info.
            currentFacility = (CXClient.CXFacility) getIntent().getSerializableExtra("facility");
            currentPlan = (CXClient.CXFacility.CXPlan) getIntent().getSerializableExtra("plan");

            // Populate the plan price.
            final TextView planPrice = (TextView) findViewById(R.id.lblPlanPrice);
            // The price label shows the plan's toString.
            planPrice.setText(currentPlan.toString());

        } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
    }

    public final void onOffClick(View view) {
        View view2 = this.getCurrentFocus();
        if (view2 != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
        }
    }

    public final void OnCancelClick(View cancelButton)
    {
        finish();
    }

    /**
     * The button is disabled first, so repeated taps cannot start a second purchase while one is
     * running. Every path turns it back on, including success just before the screen closes.
     */
    public final void OnPurchaseClick(View purchaseButton)
    {
        ((Button)findViewById(R.id.btnPurchaseNow)).setEnabled(false);
        ((Button)findViewById(R.id.btnPurchaseNow)).setText("Purchasing...");

        try {

            final PurchaseActivity myContext = this;
            final CXClient client = CXClient.LoadClientFromContext(this);
            // Copied now, so the worker thread uses the values selected at tap time even if a
            // spinner changes later.
            final String exMonth = expireMonth;
            final String exYear = expireYear;

            final EditText creditCard = (EditText)findViewById(R.id.txtPurchaseCreditCard);
            final EditText cvv = (EditText)findViewById(R.id.txtPurchaseCVV);
            final EditText billingZip = (EditText)findViewById(R.id.txtBillingZipCode);
            final EditText lastName = (EditText)findViewById(R.id.txtPurchaseLastName);
            final EditText firstName = (EditText)findViewById(R.id.txtPurchaseFirstName);

            // All field text is read here on the main thread before the worker starts, so the
            // worker never touches the views.
            final String cardNumber = creditCard.getText().toString();
            final String cardCVV = cvv.getText().toString();
            final String cardBillingZip = billingZip.getText().toString();
            final String cardLastName = lastName.getText().toString();
            final String cardFirstName = firstName.getText().toString();

            // All five checks run even after one fails, so every bad field turns red at once. A
            // field that passes is reset to white in case an earlier attempt marked it.
            boolean isValid = true;
            // The card number is accepted whenever CXClient.getCardType returns text not
            // containing "unknown". The CVV and zip checks look only at length, at least 3 and at
            // least 5 characters, so "abc" passes as a CVV.
            if (CXClient.getCardType(cardNumber).contains("unknown"))
            {
                creditCard.setBackgroundColor(Color.RED);
                isValid = false;
            }
            else
                creditCard.setBackgroundColor(Color.WHITE);

            if (cardCVV.length() < 3) {
                cvv.setBackgroundColor(Color.RED);
                isValid = false;
            }
            else
                cvv.setBackgroundColor(Color.WHITE);

            if (cardBillingZip.length() < 5) {
                billingZip.setBackgroundColor(Color.RED);
                isValid = false;
            }
            else
                billingZip.setBackgroundColor(Color.WHITE);

            if (cardLastName.isEmpty()) {
                lastName.setBackgroundColor(Color.RED);
                isValid = false;
            }
            else
                lastName.setBackgroundColor(Color.WHITE);

            if (cardFirstName.isEmpty()) {
                firstName.setBackgroundColor(Color.RED);
                isValid = false;
            }
            else
                firstName.setBackgroundColor(Color.WHITE);

            if (isValid){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs here, off the main thread. Only the trimmed reply
                        // is looked at: any text without "Failed" counts as success and becomes
                        // the new pass.
                        final String result = client.PurchaseConnexPass(currentFacility, currentPlan, cardNumber, cardLastName, cardFirstName, cardBillingZip, cardCVV, exMonth, exYear).trim();

                        // Show the failure.
                        if (result.contains("Failed"))
                            MainActivity.RunOnMain(myContext, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(myContext, result, Toast.LENGTH_LONG).show();
                                    ((Button) findViewById(R.id.btnPurchaseNow)).setEnabled(true);
                                    ((Button) findViewById(R.id.btnPurchaseNow)).setText("Purchase");
                                }
                            });
                        else
                        {
                            // These client fields are set on the worker thread before the
                            // main-thread Runnable that saves them is posted.
                            client.ClientPass = result;
                            client.PassFirstName = cardFirstName;
                            client.PassLastName = cardLastName;
                            MainActivity.RunOnMain(myContext, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A failed save is reported, but the success message still
                                        // shows and the screen still closes.
                                        client.SaveClient(myContext);
                                    } catch (Exception e) { CXClient.ReportException(e, Supervisor.CurrentContext); }
                                    Toast.makeText(myContext, "Your new ConnexPass is " + result, Toast.LENGTH_LONG).show();
                                    ((Button) findViewById(R.id.btnPurchaseNow)).setEnabled(true);
                                    ((Button) findViewById(R.id.btnPurchaseNow)).setText("Purchase");
                                    // Closing this activity returns to the previous screen.
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            }
            else
            {
                ((Button)findViewById(R.id.btnPurchaseNow)).setEnabled(true);
                ((Button)findViewById(R.id.btnPurchaseNow)).setText("Purchase");
            }
        } catch (Exception e) {
            // An exception during reading or validation restores the button, so the user can try
            // again.
            CXClient.ReportException(e, Supervisor.CurrentContext);
            ((Button)findViewById(R.id.btnPurchaseNow)).setEnabled(true);
            ((Button)findViewById(R.id.btnPurchaseNow)).setText("Purchase");
        }
    }
}
