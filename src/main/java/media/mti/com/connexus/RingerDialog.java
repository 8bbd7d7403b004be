/*
 * Shows an incoming visit call with the caller's name, the maximum cost in minutes and a network
 * warning, and lets the user accept or decline. The client, facility and caller name are read from
 * intent extras on each resume. Accepting authorizes payment on a worker thread, then begins or
 * terminates the call on the main thread; declining terminates the call. A background watcher
 * polls for an active streamer. The WatcherStopped flag, set by pause, stop, accept and decline,
 * ends that polling.
 */
package media.mti.com.connexus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class RingerDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringer_dialog);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Static reference to the instance that is between onStart and onStop; it is null at any other
     * time.
     */
    public static RingerDialog CurrentRinger;

    @Override
    protected void onStart() {
        super.onStart();

        CurrentRinger = this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        CurrentRinger = null;
        // Setting the flag ends the watcher loop at its next check, which comes within one
        // two-second sleep.
        WatcherStopped = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        WatcherStopped = true;
    }

    public CXClient MyClient = null;
    public String MyInmate = null;
    public CXClient.CXFacility MyFacility = null;

    public boolean WatcherStopped = false;
    private boolean Accepted = false;

    @Override
    public final void onPostResume() {
        super.onPostResume();

        MyClient = (CXClient) getIntent().getSerializableExtra("client");
        MyFacility = (CXClient.CXFacility) getIntent().getSerializableExtra("facility");
        MyInmate = (String) getIntent().getSerializableExtra("inmate");

        TextView Inmate = findViewById(R.id.RingerInmateName);
        Inmate.setText("From " + MyInmate);

        TextView MaxCharge = findViewById(R.id.RingerMaxCharge);
        // CurrentSessionLength is divided by 60 in integer arithmetic, so 900 gives 15 minutes and
        // 119 gives 1.
        MaxCharge.setText("Maximum Cost: " + MyClient.CurrentSessionLength / 60 + " minutes");

        final TextView NetworkWarning = findViewById(R.id.RingerWeakSignalWarning);

        if (!MyClient.HasValidNetwork(this)) {
            NetworkWarning.setText("We show that you currently have a signal weaker than 4G. Note that visits work best with WiFi or 4G.");
        } else {
            NetworkWarning.setText("");
        }

        // Cleared on every resume because onPause set it to true; each resume then starts a new
        // watcher thread.
        WatcherStopped = false;

        // Close the ringer once a streamer has started and this dialog is no longer in focus
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(!WatcherStopped && StreamerActivity.ActiveStreamer == null)
                        Thread.sleep(2000L);

                    // Finishes only when a streamer has started, the dialog is not already finishing
                    // and it has lost window focus. A watcher stopped by a pause leaves it open.
                    if (StreamerActivity.ActiveStreamer != null && !RingerDialog.this.isFinishing() && !RingerDialog.this.hasWindowFocus())
                    finish();
                }

                catch (Exception ex)
                {
                    CXClient.ReportException(ex, Supervisor.CurrentContext);
                }
            }
        }).start();
    }


    /**
     * Payment authorization runs off the main thread. Any result containing "Failed" is treated as
     * a refusal, and every branch ends the call or starts it, then closes the dialog. Only the
     * first tap authorizes.
     */
    public final void OnAcceptClick(View v)
    {
        try {
            if (Accepted)
                return;
            Accepted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Supervisor.CurrentCall != null) {
                        // The call id is read from the current call row and cast to Long. It is
                        // sent as a string, along with the facility's visit length.
                        long callId = (Long) Supervisor.CurrentCall.getData("call_id").getData();
                        final String sResult = MyClient.AuthorizePayment("" + MyFacility.VisitLength, MyFacility.FacilityCode, "" + callId);

                        // The result is checked only by substring: any text containing Failed is a
                        // refusal, and that text is shown to the user in full.
                        if (!sResult.contains("Failed")) {
                            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "Starting call, please wait...", Toast.LENGTH_LONG).show();
                                    MyClient.BeginCall();
                                    RingerDialog.this.finish();
                                }
                            });
                        }

                        else
                        {
                            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "Could not accept call for the following reason: " + sResult, Toast.LENGTH_LONG).show();
                                    MyClient.TerminateCall();
                                    RingerDialog.this.finish();
                                }
                            });
                        }
                    } else {
                        MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), "I'm sorry, but the call was apparently dropped.", Toast.LENGTH_LONG).show();
                                MyClient.TerminateCall();
                                RingerDialog.this.finish();
                            }
                        });
                    }

                    // Set on the worker after the outcome has been posted, so the watcher stops
                    // polling whichever branch ran.
                    WatcherStopped = true;
                }
            }).start();
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

    /**
     * Unlike the accept path, this does not call finish, so the dialog stays on screen after the
     * call is terminated.
     */
    public final void OnDeclineClick(View v)
    {
        try {
            MyClient.TerminateCall();
            WatcherStopped = true;
        }

        catch (Exception ex)
        {
            CXClient.ReportException(ex, Supervisor.CurrentContext);
        }
    }

}
