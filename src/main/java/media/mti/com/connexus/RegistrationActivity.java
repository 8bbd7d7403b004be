/*
 * Collects a visitor's name, birth date, telephone, email and postal address, checks them, and
 * registers the visitor with a remote service. Each resume refills the form from the locally saved
 * client record, or from the device's accounts and phone line when that record has no telephone.
 * The save button requires the policy switch and a passing validateFields. It then copies the
 * trimmed text into the saved client and hands it to SaveInfo, which calls the service on a worker
 * thread and posts the outcome back to the main thread. A static flag records whether the screen
 * is between start and stop.
 */
package media.mti.com.connexus;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.connexus.services.CXService;
import com.velmetia.data.DataRow;
import com.velmetia.data.DataTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class RegistrationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The policy text is set once at creation, but the form fields are filled later in
        // onPostResume, so they are refreshed on every return to this screen.
        LoadPolicy();
    }

    /**
     * Opens the policy page in whatever app handles ACTION_VIEW. The current epoch milliseconds
     * are appended as a time query parameter, so each tap builds a different URL.
     */
    public final void PolicyTextOnClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.policy.example/policy.html" + "?time=" + (new Date().getTime()))));
    }

    /**
     * Fallback prefill, reached only from LoadFromClient when the saved client has no telephone.
     * It takes the email from the device account names and the telephone from the telephony
     * service.
     */
    private final void LoadUserInfo() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            String possibleEmail = "";

            // Every account name that matches the email pattern overwrites the previous one, so
            // the last match in the array wins. With no match, the email field is set to an empty
            // string.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Returns before touching the form only when all three permissions are denied; if any
            // one of them is granted, the line number is read. Any exception from the lookup is
            // caught below and reported.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // getLine1Number can return null or an empty string when the device has no known
            // number; the telephone field then shows nothing.
            String telephone = telephonyManager.getLine1Number();
            EditText txtTelephone = findViewById(R.id.txtTelephone);
            EditText txtEmail = findViewById(R.id.txtEmail);

            txtTelephone.setText(telephone);
            txtEmail.setText(possibleEmail);
        }

        catch (Exception ex)
        {
            // Failures are reported but not rethrown, so an error part way through can leave the
            // form partly filled.
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Chooses the prefill source. A non-empty saved telephone means all ten fields come from the
     * saved client; otherwise only telephone and email are filled from device data through
     * LoadUserInfo.
     */
    private final void LoadFromClient() {
        try {
            CXClient client = CXClient.LoadClientFromContext(getBaseContext());
            // Null and empty count the same. The conflict path in SaveInfo clears the telephone to
            // an empty string, which sends the next resume down the device-data branch.
            boolean noPhone = client.ClientTelephone == null || client.ClientTelephone.isEmpty();

            if (!noPhone) {
                EditText txtLastName = findViewById(R.id.txtLastName);
                EditText txtFirstName = findViewById(R.id.txtFirstName);
                EditText txtTelephone = findViewById(R.id.txtTelephone);
                EditText txtEmail = findViewById(R.id.txtEmail);
                EditText txtAddress = findViewById(R.id.txtAddress);
                EditText txtCity = findViewById(R.id.txtCity);
                EditText txtState = findViewById(R.id.txtState);
                EditText txtZip = findViewById(R.id.txtZip);
                EditText txtCountry = findViewById(R.id.txtCountry);
                EditText txtDOB = findViewById(R.id.txtDOB);

                // These writes replace anything typed before the activity was paused, because this
                // method runs on every resume.
                txtLastName.setText(client.ClientLastName);
                txtFirstName.setText(client.ClientFirstName);
                txtTelephone.setText(client.ClientTelephone);
                txtEmail.setText(client.ClientEmail);
                txtDOB.setText(client.ClientDOB);
                txtAddress.setText(client.ClientAddress);
                txtCity.setText(client.ClientCity);
                txtState.setText(client.ClientState);
                txtZip.setText(client.ClientZip);
                txtCountry.setText(client.ClientCountry);
            } else {
                LoadUserInfo();
            }
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }

    }

    protected void LoadPolicy() {
        // The string resource is read as HTML, and the link movement method makes its anchors
        // tappable inside the TextView.
        Spanned sourceText = Html.fromHtml(getString(R.string.privacy_policy));
        TextView policyText = findViewById(R.id.PolicyText);
        policyText.setText(sourceText);
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after every resume, not only the first, so returning from ConnexPassActivity or
        // another app reloads the fields from storage.
        LoadFromClient();
    }

    /**
     * Checks every field, paints each failing one red and each passing one white, and returns true
     * only if all of them pass. All checks run even after a failure, so the user sees every bad
     * field at once. It also rewrites the DOB and telephone fields in place, and btnSaveOnClick
     * copies those rewritten values into the client.
     */
    private final boolean validateFields() {
        boolean bSuccess = true;
        boolean bFailed;

        EditText txtLastName = findViewById(R.id.txtLastName);
        EditText txtFirstName = findViewById(R.id.txtFirstName);
        EditText txtTelephone = findViewById(R.id.txtTelephone);
        EditText txtEmail = findViewById(R.id.txtEmail);
        EditText txtAddress = findViewById(R.id.txtAddress);
        EditText txtCity = findViewById(R.id.txtCity);
        EditText txtState = findViewById(R.id.txtState);
        EditText txtZip = findViewById(R.id.txtZip);
        EditText txtCountry = findViewById(R.id.txtCountry);
        EditText txtDOB = findViewById(R.id.txtDOB);

        // Last name, first name, address, email, city, state, country and zip only have to be
        // non-empty; whitespace alone passes here, although the saved values are trimmed later.
        if (txtLastName.getText().toString().isEmpty())
        {
            txtLastName.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtLastName.setBackgroundColor(Color.WHITE);
        }

        if (txtFirstName.getText().toString().isEmpty())
        {
            txtFirstName.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtFirstName.setBackgroundColor(Color.WHITE);
        }

        // Starts as failed, so an empty DOB is marked red. Only a successful parse of a date after
        // 1900 clears it.
        bFailed = true;

        if (!txtDOB.getText().toString().isEmpty())
        {
            try
            {
                // Slashes, backslashes and hyphens all become dots before parsing, and the field
                // then shows the rewritten text; for example, 3/14/1985 becomes 3.14.1985.
                // SaveInfo later parses ClientDOB with this same dotted pattern and relies on this
                // rewrite.
                txtDOB.setText(txtDOB.getText().toString().replace("/", ".").replace("\\", ".").replace("-", "."));

                SimpleDateFormat sdf = new SimpleDateFormat("M.d.yyyy");
                Date date = sdf.parse(txtDOB.getText().toString());

                java.sql.Date dob = new java.sql.Date(date.getTime());
                Date dateZero = sdf.parse("1.1.1900");
                java.sql.Date zeroReadyDate = new java.sql.Date(dateZero.getTime());

                // The birth date must be strictly later than the first of January 1900, parsed
                // with the same pattern in the default time zone; that exact date or any earlier
                // one stays failed.
                if (dob.getTime() > zeroReadyDate.getTime())
                {
                    bFailed = false;
                }
            }

            catch (Exception ex)
            {

                // Reached when anything in the dotted attempt throws. The next two patterns are
                // tried in turn against the field's current text.
                try
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
                    Date date = sdf.parse(txtDOB.getText().toString());

                    java.sql.Date dob = new java.sql.Date(date.getTime());
                    Date dateZero = sdf.parse("1/1/1900");
                    java.sql.Date zeroReadyDate = new java.sql.Date(dateZero.getTime());

                    if (dob.getTime() > zeroReadyDate.getTime())
                    {
                        bFailed = false;
                    }
                }

                catch (Exception ex1)
                {
                    try
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("M-d-yyyy");
                        Date date = sdf.parse(txtDOB.getText().toString());

                        java.sql.Date dob = new java.sql.Date(date.getTime());
                        Date dateZero = sdf.parse("1-1-1900");
                        java.sql.Date zeroReadyDate = new java.sql.Date(dateZero.getTime());

                        if (dob.getTime() > zeroReadyDate.getTime())
                        {
                            bFailed = false;
                        }

                    }

                    catch (Exception ex2)
                    {
                        // no format matched; the date stays marked as failed
                    }
                }


            }
        }

        if (bFailed)
        {
            txtDOB.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtDOB.setBackgroundColor(Color.WHITE);
        }

        // Strips hyphens, dots, spaces, #, * and parentheses, then writes the result back to the
        // field. For example, (555) 123-4567 becomes 5551234567, which is ten characters and
        // passes, while a leading +1 leaves eleven or more and fails. Characters not listed, such
        // as letters, are kept and count toward the length.
        String phone = txtTelephone.getText().toString().replace("-", "").replace(".", "").replace(" ", "").replace("#", "").replace("*", "").replace("(", "").replace(")", "");
        txtTelephone.setText(phone);

        if (phone.isEmpty())
        {
            bSuccess = false;
            txtTelephone.setBackgroundColor(Color.RED);
        }
        else
        {
            if (phone.length() == 10)
                txtTelephone.setBackgroundColor(Color.WHITE);
            else
            {
                txtTelephone.setBackgroundColor(Color.RED);
                bSuccess = false;
            }
        }


        if (txtAddress.getText().toString().isEmpty())
        {
            txtAddress.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtAddress.setBackgroundColor(Color.WHITE);
        }

        if (txtEmail.getText().toString().isEmpty())
        {
            txtEmail.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtEmail.setBackgroundColor(Color.WHITE);
        }

        if (txtCity.getText().toString().isEmpty())
        {
            txtCity.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtCity.setBackgroundColor(Color.WHITE);
        }

        if (txtState.getText().toString().isEmpty())
        {
            txtState.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtState.setBackgroundColor(Color.WHITE);
        }

        if (txtCountry.getText().toString().isEmpty())
        {
            txtCountry.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtCountry.setBackgroundColor(Color.WHITE);
        }

        if (txtZip.getText().toString().isEmpty())
        {
            txtZip.setBackgroundColor(Color.RED);
            bSuccess = false;
        }
        else
        {
            txtZip.setBackgroundColor(Color.WHITE);
        }

        return bSuccess;
    }

    /**
     * Registers the client with the remote service on a new thread, so the network calls stay off
     * the main thread. btnSaveOnClick has already saved the client locally before this runs.
     */
    private final void SaveInfo(final CXClient client) {
        try {
            final RegistrationActivity myContext = this;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        boolean bProceed = true;

                        CXService cxService = new CXService(CXClient.ServerURL("https://api.example/service/cxservice.php"));
                        // Looks up existing visitors by telephone; a null table or zero rows means
                        // the number is free and registration proceeds.
                        DataTable visitors = cxService.GetVisitorByPhone(client.ClientTelephone);

                        if (visitors != null)
                        {
                            DataRow[] rows = visitors.GetRows(null);

                            if (rows.length > 0)
                            {
                                // Only the first returned row is compared, and both sides are
                                // lowercased, so the name comparison ignores case.
                                String server_f_name = rows[0].getData("first_name").getData().toString().toLowerCase();
                                String server_l_name = rows[0].getData("last_name").getData().toString().toLowerCase();
                                // The dob column is cast directly to java.sql.Date; any exception
                                // here goes to the outer catch, which only reports it.
                                java.sql.Date server_dob = (java.sql.Date) rows[0].getData("dob").getData();

                                SimpleDateFormat sdf = new SimpleDateFormat("M.d.yyyy");
                                Date date = sdf.parse(client.ClientDOB);

                                // Both dates are compared as medium-style strings in the default
                                // locale, so only the calendar day matters, not the time of day.
                                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                                String server_date_string = df.format(server_dob);
                                String this_date_string = df.format(date);

                                // A mismatch in first name, last name or birth date refuses
                                // registration for this telephone.
                                if (server_f_name.compareTo(client.ClientFirstName.toLowerCase()) != 0 ||
                                        server_l_name.compareTo(client.ClientLastName.toLowerCase()) != 0 ||
                                        server_date_string.compareTo(this_date_string) != 0)
                                {
                                    bProceed = false;
                                }
                            }
                        }

                        if (bProceed)
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("M.d.yyyy");
                            Date date = sdf.parse(client.ClientDOB);
                            // Adds eight hours (1000 × 60 × 60 × 8 = 28,800,000 ms) to the parsed
                            // midnight before sending; for example, 3.14.1985 00:00 local becomes
                            // 08:00 on the same day.
                            date = new Date(date.getTime() + (1000 * 60 * 60 * 8L));

                            // Only a true result from AddVisitor posts the success path; a false
                            // result shows nothing to the user.
                            if (cxService.AddVisitor(client.ClientTelephone, client.ClientLastName, client.ClientFirstName, new java.sql.Date(date.getTime()), client.ClientEmail,
                                    client.ClientAddress, client.ClientCity, client.ClientState, client.ClientZip, client.ClientCountry))
                            {
                                // Toast and activity navigation must run on the main thread, so
                                // the success work is posted to the main looper.
                                Handler handler = new
                                        Handler(myContext.getMainLooper());

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(myContext, "You have successfully registered.", Toast.LENGTH_LONG).show();

                                            // The stage from before this save decides the next
                                            // screen. Coming from Unregistered opens
                                            // ConnexPassActivity; any other stage just closes this
                                            // form.
                                            CXAppStage oldStage = client.CurrentStage;

                                            client.CurrentStage = CXAppStage.Registered;
                                            client.SaveClient(myContext);

                                            if (oldStage == CXAppStage.Unregistered) {
                                                GoNext(myContext, true);
                                            } else {
                                                GoNext(myContext, false);
                                            }
                                        }

                                        catch (Exception ex)
                                        {
                                            CXClient.ReportException(ex, Supervisor.CurrentContext);
                                        }

                                    }
                                });
                            }
                        }

                        else
                        {
                            // Conflict path: the saved telephone is cleared, so the next resume
                            // refills telephone and email from device data instead of this
                            // rejected number.
                            MainActivity.RunOnMain(myContext, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        client.ClientTelephone = "";
                                        client.SaveClient(myContext);

                                        Toast.makeText(myContext, "The telephone number you provided is already in use by another visitor account.", Toast.LENGTH_LONG).show();
                                    }

                                    catch (Exception ex)
                                    {
                                        CXClient.ReportException(ex, Supervisor.CurrentContext);
                                    }

                                }
                            });

                        }
                    }
                    catch (Exception ex)
                    {
                        CXClient.ReportException(ex, Supervisor.CurrentContext);
                    }
                }
            }).start();
        }

        catch (Exception ex)
        {
                CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Takes the activity explicitly because it is called from a posted runnable. With bShowPass
     * true it starts ConnexPassActivity and leaves this activity running; otherwise it finishes
     * myContext.
     */
    public final void GoNext(RegistrationActivity myContext, boolean bShowPass) {
        try {
            if (bShowPass) {
                Intent goNext = new Intent(this, ConnexPassActivity.class);
                goNext.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(goNext);
            } else {
                myContext.finish();
            }
        }

        catch (Exception ex)
        {
                CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Save button handler. The policy switch is checked first, then validateFields. Only when both
     * pass are the trimmed field values copied into the client loaded from storage, saved locally
     * and passed to SaveInfo.
     */
    public final void btnSaveOnClick(View v) {
        try
        {
            EditText txtLastName = findViewById(R.id.txtLastName);
            EditText txtFirstName = findViewById(R.id.txtFirstName);
            EditText txtTelephone = findViewById(R.id.txtTelephone);
            EditText txtEmail = findViewById(R.id.txtEmail);
            EditText txtAddress = findViewById(R.id.txtAddress);
            EditText txtCity = findViewById(R.id.txtCity);
            EditText txtState = findViewById(R.id.txtState);
            EditText txtZip = findViewById(R.id.txtZip);
            EditText txtCountry = findViewById(R.id.txtCountry);
            EditText txtDOB = findViewById(R.id.txtDOB);
            Switch PolicyAcknowledge = findViewById(R.id.PolicyAcknowledge);

            if (PolicyAcknowledge.isChecked()) {
                if (validateFields()) {
                    CXClient client = CXClient.LoadClientFromContext(this);

                    client.ClientLastName = txtLastName.getText().toString().trim();
                    client.ClientFirstName = txtFirstName.getText().toString().trim();
                    client.ClientTelephone = txtTelephone.getText().toString().trim();
                    client.ClientEmail = txtEmail.getText().toString().trim();
                    client.ClientAddress = txtAddress.getText().toString().trim();
                    client.ClientCity = txtCity.getText().toString().trim();
                    client.ClientState = txtState.getText().toString().trim();
                    client.ClientZip = txtZip.getText().toString().trim();
                    client.ClientCountry = txtCountry.getText().toString().trim();
                    client.ClientDOB = txtDOB.getText().toString().trim();

                    // Saved before the network call, so the entered data persists locally even if
                    // the server refuses it or the worker thread fails.
                    client.SaveClient(this);

                    SaveInfo(client);
                } else {
                    Toast.makeText(this, "Some of the values you provided are incorrect. Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, "You must acknowledge the data collection policy by checking the switch.", Toast.LENGTH_LONG).show();
            }
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    public final void btnCancelOnClick(View v)
    {
        finish();
    }

    /**
     * Static, so a single value is shared by all instances and can be read without a reference to
     * the activity; it is true from onStart until onStop.
     */
    public static boolean Showing = false;

    @Override
    protected void onStart() {
        super.onStart();
        Showing = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Showing = false;
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus; when no view has focus it
     * does nothing.
     */
    public final void onOffClick(View v) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
