/*
 * Screen showing the customer's current Connexus pass, the holder's name and the prepaid balance,
 * with buttons that lead to buying a pass or entering one by hand. Each time the screen resumes,
 * it reloads the client; when a pass exists, it starts a worker thread for the balance and posts
 * the formatted text back through MainActivity.RunOnMain. A static Showing flag tracks whether the
 * screen is between onStart and onStop.
 */
package media.mti.com.connexus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Presents options to allow the customer to add a pass to their connexus account
 */
public class ConnexPassActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connex_pass);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Static, so it is shared by all instances; it is true from onStart until onStop.
     */
    public static boolean Showing = false;

    @Override
    public final void onStart()
    {
        super.onStart();
        Showing = true;
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        Showing = false;
    }

    /**
     * Hides the soft keyboard when a view holds focus; with no focused view, nothing happens.
     */
    public final void onOffClick(View v)
    {
        View view = this.getCurrentFocus();
        if (view != null)  {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        try
        {
            // Runs on every resume, so the pass and balance refresh whenever the screen returns to
            // the foreground.
            CXClient client = CXClient.LoadClientFromContext(this);

            // A null pass and an empty pass both count as no pass, and all three fields then read
            // None.
            boolean noPass = client.ClientPass == null || client.ClientPass.isEmpty();

            final TextView txtCurrentPass = (TextView)findViewById(R.id.txtCurrentConnexPass);
            final TextView txtHolderName = (TextView)findViewById(R.id.txtHolderName);

            if(noPass)
            {
                txtCurrentPass.setText( "None" );
                txtHolderName.setText("None");
                ((TextView)findViewById(R.id.txtCurrentConnexPassBalance)).setText("None");
            }
            else
            {
                txtCurrentPass.setText(client.ClientPass);
                txtHolderName.setText(client.PassFirstName + " " + client.PassLastName);

                // The activity is kept as the context for RunOnMain, because inside the Runnable
                // "this" refers to the Runnable.
                final Context myContext = this;
                // Exceptions thrown inside this thread are not caught by the catch below, which
                // covers only work on the calling thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        //Fetch the balance off the main thread, then show it on the main thread
                        double minutes = client.GetPrepaidBalance();
                        // The pattern gives one decimal place and no forced integer digit: 12.34
                        // shows as 12.3 and 0.5 as .5.
                        DecimalFormat df = new DecimalFormat("####.0");
                        final String balanceText = df.format(minutes);

                        MainActivity.RunOnMain(myContext, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((TextView)findViewById(R.id.txtCurrentConnexPassBalance)).setText(balanceText + " minutes");
                            }
                        });

                    }
                });

                t.start();
            }
        }
        catch (Exception e)
        {
            // Reported with the supervisor's stored context rather than with this activity.
            CXClient.ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * The public method taking a View has the signature that a layout onClick attribute calls.
     */
    public final void OnPurchaseClick(View v)
    {
        Intent intent = new Intent(this, PassSelectActivity.class);
        // With this flag, the current activity is not treated as the top when deciding whether to
        // reuse an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);

    }

    public final void OnEnterManuallyClick(View v)
    {
        Intent intent = new Intent(this, PassManualEntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }


}
