/*
 * Home screen of the app. On create it re-arms the Supervisor alarm, wires the diagnostics button
 * and, on API 23 and later, asks for runtime permissions. Its buttons open the registration, pass,
 * new-visit and policy screens. On every resume it loads the saved client: during a connected call
 * with a positive call ID it starts the streamer if none is active, and otherwise it counts the
 * visit toward a rating prompt. It also offers static helpers that other screens use: RunOnMain
 * for worker threads and ShowMessage for simple dialogs, plus the Showing flag.
 */
package media.mti.com.connexus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Static visibility flag: true between onStart and onStop of this screen, so it can be read
     * without an instance.
     */
    public static boolean Showing;

    /**
     * Posts r to the main looper of the given context and returns at once; r runs later on the UI
     * thread. Worker threads in the wizard screens use this to update views.
     */
    public static void RunOnMain(Context myContext, Runnable r) {
        Handler mainHandler = new Handler(myContext.getMainLooper());

        mainHandler.post(r);
    }


    /**
     * Builds a dialog that the user cannot cancel. Each button is added only when both its text
     * and its listener are non-null, and a failure while showing the dialog is reported instead of
     * thrown.
     */
    public static void ShowMessage(Context myContext, String MsgText, String PosButtonText,String NegButtonText, DialogInterface.OnClickListener PosButtonClick, DialogInterface.OnClickListener NegButtonClick)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setMessage(MsgText)
                    .setCancelable(false);
            if (PosButtonClick != null && PosButtonText != null) { builder.setPositiveButton(PosButtonText, PosButtonClick); }
            if (NegButtonClick != null && NegButtonText != null) { builder.setNegativeButton(NegButtonText, NegButtonClick); }
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Supervisor theSupervisor = new Supervisor();
        // Any existing alarm is cancelled before it is set again, so each creation of this screen
        // re-arms it from scratch.
        theSupervisor.CancelAlarm(this);
        theSupervisor.SetAlarm(this);


        ImageButton diagnosticsBtn=(ImageButton) findViewById(R.id.DiagnosticsButton);
        diagnosticsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnDiagnosticsButtonClick(v);
            }});
        // The runtime permission API exists only from Marshmallow on; on older versions the
        // permissions are granted at install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getPermissions();
        }


    } // End onCreate()

    public final void PolicyTextOnClick(View v ){
        Date dateNow = new Date();

        // The current epoch milliseconds are appended as a query parameter, so each request URL
        // differs from the last.
        String url = "http://www.visit-portal.example/policy.html" + "?time=" + dateNow.getTime();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissions(){//get necesarry runtime permissions
        // If any single permission is missing, the whole list is requested in one call; the system
        // prompts only for those not yet granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)!=PackageManager.PERMISSION_GRANTED){

        String[] permissions={Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE};

        requestPermissions(
                permissions,
                PERMISSIONS_REQUEST);
        }

    }

    /**
     * Left empty, so grants and denials are not acted on here.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

    }


    /**
     * Opens a fixed video link in whatever app handles ACTION_VIEW; a failure, for example no app
     * to handle it, is reported instead of crashing.
     */
    private void OnDiagnosticsButtonClick(View DiagnosticsButton)
    {
        try {
            String url = "https://www.youtube.com/watch?v=L9MlyiaQsnw&list=PLBh6Sn5uSgihLTAQbQZ9tNFwDYyI3S3o_";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }


    public final void OnRegistrationButtonClick(View RegistrationButton) {
        try {
            Intent myIntent = new Intent(this, RegistrationActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(myIntent);
        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }



     public final void OnTimeButtonClick(View TimeButton) {
        Intent myIntent = new Intent(this, ConnexPassActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(myIntent);
    }





    public final void OnNewVisitButtonClick(View NewVisitButton) {

        Intent myIntent = new Intent(this, NewVisitActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(myIntent);

    }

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



    @Override
    protected void onPostResume() {
        super.onPostResume();

        try {

            CXClient theClient = CXClient.LoadClientFromContext(this);
            // The streamer is resumed only when the saved client is Connected with a call ID above
            // zero and no StreamerActivity is running, so returning here mid-call does not start a
            // second streamer.
            if ((theClient.CurrentStage == CXAppStage.Connected) && (theClient.CurrentCallID > 0))
            {
                if (StreamerActivity.ActiveStreamer == null)
                {
                    theClient.StartStreamer();
                }
            }
            else
            {
                // The rating counter advances only on resumes with no active call.
                checkForRating();
            }

        } catch (Exception ex) {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * Counts resumes of this screen, not app launches, in the "progress" preferences. For example,
     * a stored count of 4 becomes 5 and triggers the prompt if "rated" is false. Counts other than
     * 5, 15 and 25 never prompt, so nothing is asked after the 25th resume.
     */
    public void checkForRating() {
        // Getting reference of "progress" shared preference
        SharedPreferences sharedPreferences = getSharedPreferences("progress", Context.MODE_PRIVATE);

        // Getting value of "appUsedCount" from shared preference
        int appUsedCount = sharedPreferences.getInt("appUsedCount", 0);

        // Getting value of "rated" from shared preference
        Boolean rated = sharedPreferences.getBoolean("rated", false);

        // Incrementing appUsedCount by 1
        appUsedCount = appUsedCount + 1;
        // Saving it back to shared preference
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("appUsedCount", appUsedCount);
        // apply writes in the background; the new count is already in memory for the check below.
        sharedPreferencesEditor.apply();

        // Checking if appUsedCount is 5, 15 or 25 and not rated.
        if (appUsedCount == 5 || appUsedCount == 15 || appUsedCount == 25) {
            // Checking if user rated it or not
            // If not rated, we'll show pop up to get rating
            if (!rated) {
                AskForRating();
            }

        }
    }

    // Method which will create dialog asking user to rate it
    private void AskForRating() {
        // "Rate it" opens the store page for this package and sets "rated", so later thresholds
        // are skipped. "Not now" only dismisses the dialog, so the next threshold asks again.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Please Rate Us");
        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder
                .setMessage("Thanks for using Connexus. If you like Connexus please rate us! Your feedback is important for us!")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opening website in browser
                        String url = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(browserIntent);

                        // Getting reference of shared values and storing it back to true
                        // so user won't be asked again
                        SharedPreferences sharedPreferences = getSharedPreferences("progress", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putBoolean("rated", true);
                        sharedPreferencesEditor.apply();
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }







} // END MainActivity()
