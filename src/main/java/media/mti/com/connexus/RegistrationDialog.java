/*
 * Asks the user to register. The register button opens RegistrationActivity with
 * FLAG_ACTIVITY_PREVIOUS_IS_TOP, and the not-now button just closes this screen. A static Showing
 * flag is true from onStart until onStop.
 */
package media.mti.com.connexus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class RegistrationDialog extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_dialog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void OnRegisterClick(View v)
    {
        try {
            Intent registerIntent = new Intent(this, RegistrationActivity.class);
            registerIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(registerIntent);
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }
    
    public final void OnNotNowClick(View v)
    {
        finish();
    }

    /**
     * Static, so it reflects whichever instance was last started or stopped rather than one
     * particular screen.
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

}
