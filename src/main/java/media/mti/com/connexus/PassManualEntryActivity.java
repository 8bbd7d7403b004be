/*
 * Lets the user type a pass code and the holder's first and last name by hand. Pressing Use checks
 * all three fields, colours each invalid one red and each valid one white, and only when all pass
 * stores them on the saved client and closes the screen. Otherwise a toast is shown. Cancel closes
 * without saving, and onOffClick hides the soft keyboard.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class PassManualEntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_manual_entry);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    // Closes the soft keyboard.
    public final void onOffClick(View v ) {
        // getCurrentFocus returns null when no view has focus; in that case there is no window
        // token to pass, so nothing is done.
        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }

    }


    public final void OnUseClick(View UseButton) {
        try {
            EditText txtManualConnexPass = (EditText) findViewById(R.id.txtManualConnexPass);
            EditText txtHolderFirstName = (EditText) findViewById(R.id.txtManualHolderFirstName);
            EditText txtHolderLastName = (EditText) findViewById(R.id.txtManualHolderLastName);

            String Pass = txtManualConnexPass.getText().toString();
            String FirstName = txtHolderFirstName.getText().toString();
            String LastName = txtHolderLastName.getText().toString();

            // Every field is checked even after one fails, so all bad fields are highlighted at
            // once.
            boolean IsValid = true;
            // The pass must be 1 to 16 characters, so a 17-character entry turns red; the name
            // checks only reject empty text, so a string of spaces passes.
            if (Pass.length() == 0 || Pass.length() > 16) {
                IsValid = false;
                txtManualConnexPass.setBackgroundColor(Color.RED);
            } else {
                txtManualConnexPass.setBackgroundColor(Color.WHITE);
            }

            if (FirstName.isEmpty()) {
                IsValid = false;
                txtHolderFirstName.setBackgroundColor(Color.RED);
            } else {
                txtHolderFirstName.setBackgroundColor(Color.WHITE);
            }

            if (LastName.isEmpty()) {
                IsValid = false;
                txtHolderLastName.setBackgroundColor(Color.RED);
            } else {
                txtHolderLastName.setBackgroundColor(Color.WHITE);
            }

            if (IsValid) {
                // The client is reloaded from storage so its other saved fields are kept; only the
                // three pass fields are overwritten.
                CXClient theClient = CXClient.LoadClientFromContext(this);
                theClient.ClientPass = Pass;
                theClient.PassFirstName = FirstName;
                theClient.PassLastName = LastName;

                // Saved before finish, so the screen underneath sees the new pass when it reloads
                // the client on resume.
                theClient.SaveClient(this);

                finish(); //This destroys this activity and returns to the previous activity in the stack.
            } else {
                Toast toast = Toast.makeText(this, "You have not provide a valid value for one or more of the fields.", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }

    }

    public final void OnCancelClick(View CancelButton) {
        finish(); //This destroys this activity and returns to the previous activity in the stack.
    }
}
