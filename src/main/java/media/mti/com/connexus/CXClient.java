/*
 * Holds one app user's profile, stored pass details and the state of a single video call, and
 * drives calls and visit bookings through HTTP services. The state lives in public fields:
 * LoadMyState reads them from SharedPreferences, or once from a legacy state file that is then
 * migrated, and SaveMyState writes them back; the static CurrentClient is shared by the code here.
 * Incoming calls follow a polling path: Supervise asks the call service for a pending call and
 * checks the facility and prepaid balance, ShowRinger opens the ringing screen, BeginCall answers
 * and StartStreamer opens the streaming screen, while TerminateCall and StopStreamer wind the call
 * down. Facility, visitor, inmate and schedule requests are GET URLs built from the client fields
 * and sent through WebCall. Apart from the static loaders, methods catch their own exceptions,
 * pass them to ReportException and return a default value instead.
 */
package media.mti.com.connexus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.velmetia.connexus.services.CXCallStatus;
import com.velmetia.connexus.services.CXService;
import com.velmetia.data.DataRow;
import com.velmetia.data.DataTable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable so the whole client, including its call fields, can be put into an Intent as the
 * "client" extra by StartStreamer and ShowRinger.
 */
public class CXClient implements Serializable {
    /**
     * Persisted by ordinal rather than by name, so reordering the CXAppStage constants would
     * change the meaning of saved state and the ordinal comparison in CheckCallStatus.
     */
    public CXAppStage CurrentStage = CXAppStage.Unregistered;
    public String ClientLastName = "";
    public String ClientFirstName = "";
    public String ClientDOB = "";
    public String ClientTelephone = "";
    public String ClientEmail = "";
    public String ClientAddress = "";
    public String ClientCity = "";
    public String ClientState = "";
    public String ClientZip = "";
    public String ClientCountry = "";

    /**
     * The stored pass value goes out as the pass parameter of the balance and purchase requests
     * and fills the card fields of AuthorizePayment.
     */
    public String ClientPass = "";
    public String PassLastName = "";
    public String PassFirstName = "";

    public String PreferredFacility = "";
    public String PreferredInmate = "";

    /**
     * Used only by the legacy file path in LoadClientFromState; the SharedPreferences path never
     * sets it, so the no-argument LoadMyState must not run on a client that was loaded from
     * preferences.
     */
    protected PersistentState MyState = null;

    /**
     * The call fields from here down are filled from Supervisor.CurrentCall by StartStreamer and
     * ShowRinger and reset to zero or empty by StopStreamer.
     */
    public long CurrentCallID = 0;
    public int CurrentVideoPort = 0;
    public int CurrentAudioPort = 0;
    public String CurrentHost = "";
    /**
     * CurrentSessionStart holds epoch milliseconds, while CurrentSessionLength holds seconds after
     * the conversion in StartStreamer.
     */
    public long CurrentSessionStart = 0;
    public long CurrentSessionLength = 0;

    /**
     * Evaluated once per instance at construction, so a connexus.server property set after the
     * client exists does not redirect this URL.
     */
    protected final String LTServiceURL = ServerURL("https://cloud.example/admin/ltservice.php");

    /**
     * Process-wide shared client: it is set by LoadClientFromState and SaveClient, read by
     * ReportException for the reporting email, and not serialized because it is static.
     */
    public static CXClient CurrentClient;

    public long RegistrationWarningShown = 0;

    /**
     * Protected so that callers go through the static Load... factories, which set up the
     * persisted state.
     */
    protected CXClient()
    {
    }

    /**
     * Reads the legacy PersistentState store. Each cast to long or int unboxes, so a missing key
     * throws a NullPointerException; fields read before the failure keep their loaded values,
     * later ones keep their old values, and the error is only reported.
     */
    protected final void LoadMyState()
    {
        try {
            ClientLastName = (String)MyState.GetGlobalValue("ClientLastName");
            ClientFirstName = (String)MyState.GetGlobalValue("ClientFirstName");
            ClientDOB = (String)MyState.GetGlobalValue("ClientDOB");
            ClientTelephone = (String)MyState.GetGlobalValue("ClientTelephone");
            ClientEmail = (String)MyState.GetGlobalValue("ClientEmail");
            ClientAddress = (String)MyState.GetGlobalValue("ClientAddress");
            ClientCity = (String)MyState.GetGlobalValue("ClientCity");
            ClientState = (String)MyState.GetGlobalValue("ClientState");
            ClientZip = (String)MyState.GetGlobalValue("ClientZip");
            ClientCountry = (String)MyState.GetGlobalValue("ClientCountry");

            ClientPass = (String)MyState.GetGlobalValue("ClientPass");
            PassLastName = (String)MyState.GetGlobalValue("PassLastName");
            PassFirstName = (String)MyState.GetGlobalValue("PassFirstName");

            RegistrationWarningShown = (long)MyState.GetGlobalValue("RegistrationWarningShown");

            // The stage is stored as an ordinal, so an index outside CXAppStage.values() throws
            // and the remaining fields are left unread.
            CurrentStage = CXAppStage.values()[(int)MyState.GetGlobalValue("CurrentStage")];

            CurrentCallID = (long)MyState.GetGlobalValue("CurrentCallID");
            CurrentHost = (String)MyState.GetGlobalValue("CurrentHost");
            CurrentVideoPort = (int)MyState.GetGlobalValue("CurrentVideoPort");
            CurrentAudioPort = (int)MyState.GetGlobalValue("CurrentAudioPort");

            CurrentSessionStart = (long)MyState.GetGlobalValue("CurrentSessionStart");
            CurrentSessionLength = (long)MyState.GetGlobalValue("CurrentSessionLength");

            PreferredFacility = (String)MyState.GetGlobalValue("PreferredFacility");
            PreferredInmate = (String)MyState.GetGlobalValue("PreferredInmate");
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Reads the same key set that SaveMyState writes to the "cxstate" preferences, with empty
     * strings and zeros as defaults for missing keys.
     */
    public final void LoadMyState(SharedPreferences prefs)
    {
        try {
            ClientLastName = prefs.getString("ClientLastName", "");
            ClientFirstName = prefs.getString("ClientFirstName", "");
            ClientDOB = prefs.getString("ClientDOB", "");
            ClientTelephone = prefs.getString("ClientTelephone", "");
            ClientEmail = prefs.getString("ClientEmail", "");
            ClientAddress = prefs.getString("ClientAddress", "");
            ClientCity = prefs.getString("ClientCity", "");
            ClientState = prefs.getString("ClientState", "");
            ClientZip = prefs.getString("ClientZip", "");
            ClientCountry = prefs.getString("ClientCountry", "");

            ClientPass = prefs.getString("ClientPass", "");
            PassLastName = prefs.getString("PassLastName", "");
            PassFirstName = prefs.getString("PassFirstName", "");

            RegistrationWarningShown = prefs.getLong("RegistrationWarningShown", 0);

            // A missing key gives ordinal 0, the first declared CXAppStage constant; a stored
            // ordinal past the end of values() throws, and the fields below keep their old values.
            CurrentStage = CXAppStage.values()[prefs.getInt("CurrentStage", 0)];

            CurrentCallID = prefs.getLong("CurrentCallID", 0);
            CurrentHost = prefs.getString("CurrentHost", "");
            CurrentVideoPort = prefs.getInt("CurrentVideoPort", 0);
            CurrentAudioPort = prefs.getInt("CurrentAudioPort", 0);

            CurrentSessionStart = prefs.getLong("CurrentSessionStart", 0);
            CurrentSessionLength = prefs.getLong("CurrentSessionLength", 0);

            PreferredFacility = prefs.getString("PreferredFacility", "");
            PreferredInmate = prefs.getString("PreferredInmate", "");
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Writes every persisted field to the private "cxstate" SharedPreferences. The key names must
     * match LoadMyState(SharedPreferences) exactly or a value silently comes back as its default.
     */
    protected final void SaveMyState(Context context)
    {
        try {
            SharedPreferences prefs = context.getSharedPreferences("cxstate", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("ClientLastName", ClientLastName);
            editor.putString("ClientFirstName", ClientFirstName);
            editor.putString("ClientDOB", ClientDOB);
            editor.putString("ClientTelephone", ClientTelephone);
            editor.putString("ClientEmail", ClientEmail);
            editor.putString("ClientAddress", ClientAddress);
            editor.putString("ClientCity", ClientCity);
            editor.putString("ClientState", ClientState);
            editor.putString("ClientZip", ClientZip);
            editor.putString("ClientCountry", ClientCountry);

            editor.putString("ClientPass", ClientPass);
            editor.putString("PassFirstName", PassFirstName);
            editor.putString("PassLastName", PassLastName);

            editor.putLong("RegistrationWarningShown", RegistrationWarningShown);

            editor.putInt("CurrentStage", CurrentStage.ordinal());

            editor.putLong("CurrentCallID", CurrentCallID);
            editor.putLong("CurrentSessionStart", CurrentSessionStart);
            editor.putLong("CurrentSessionLength", CurrentSessionLength);
            editor.putInt("CurrentAudioPort", CurrentAudioPort);
            editor.putInt("CurrentVideoPort", CurrentVideoPort);
            editor.putString("CurrentHost", CurrentHost);

            editor.putString("PreferredFacility", PreferredFacility);
            editor.putString("PreferredInmate", PreferredInmate);

            // commit writes synchronously and blocks the calling thread, so the caller does not
            // need to await the save before reading prefs again.
            editor.commit();
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Returns the shared CurrentClient when it already has a telephone number, and otherwise
     * builds a client from the legacy stream or a fresh Unregistered state. The stream is closed
     * in every branch where it is non-null, and the result becomes CurrentClient.
     */
    public static CXClient LoadClientFromState(FileInputStream istream)
            throws Exception
    {
        // A cached client counts as usable only when its telephone is non-null and non-empty; any
        // other cached client is replaced by a newly loaded one.
        CXClient client = (CurrentClient != null) && (CurrentClient.ClientTelephone != null) && (!CurrentClient.ClientTelephone.isEmpty()) ? CurrentClient : null;
        if (client == null) {
            client = new CXClient();

            if (istream != null) {
                client.MyState = PersistentState.LoadState(istream);

                // A stream that PersistentState cannot parse yields null; the client then starts
                // Unregistered with a new empty store instead of failing.
                if (client.MyState == null) {
                    client.MyState = PersistentState.CreateState("cxstate");
                    client.CurrentStage = CXAppStage.Unregistered;
                } else {
                    client.LoadMyState();
                }

                istream.close();
            } else {
                client.MyState = PersistentState.CreateState("cxstate");
                client.CurrentStage = CXAppStage.Unregistered;
            }
        } else if (istream != null) {
            istream.close();
        }

        CurrentClient = client;

        return client;
    }

    /**
     * Always builds a new client from the "cxstate" preferences. Unlike LoadClientFromState, it
     * does not set CurrentClient, so the caller must call SaveClient or otherwise register the
     * client.
     */
    public static CXClient LoadClientFromPreferences(Context context)
            throws Exception
    {
        SharedPreferences prefs = context.getSharedPreferences("cxstate", Context.MODE_PRIVATE);
        CXClient client = new CXClient();

        if (prefs != null) {
            client.LoadMyState(prefs);
        }

        return client;
    }

    /**
     * One-time migration step: if a legacy state file exists, its contents are loaded, written to
     * SharedPreferences and the file is deleted; later launches then take the preferences path.
     */
    public static CXClient LoadClientFromContext(Context context)
            throws Exception
    {
        CXClient client = null;
        boolean cxstateExists = false;

        String[] files = context.fileList();
        if (files.length > 0) {
            for (String file : files) {
                // Matches any file name containing "cxstate", but only the file named exactly
                // "cxstate" is opened below.
                if (file.contains("cxstate")) {
                    cxstateExists = true;
                    break;
                }
            }
        }
        if (!cxstateExists)
            client = LoadClientFromPreferences(context);
        else {
            // Saving to preferences before deleting the file keeps the data if the save step is
            // reached; deleting first would lose the state on a failed save.
            client = LoadClientFromState(context.openFileInput("cxstate"));
            client.SaveMyState(context);
            context.deleteFile("cxstate");
        }

        return client;
    }

    /**
     * Persists this client and makes it the shared CurrentClient. CurrentClient is set even when
     * the save fails, because SaveMyState reports its own errors and does not throw.
     */
    public final void SaveClient(Context context)
    {
        try
        {
            SaveMyState(context);
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        CurrentClient = this;
    }

    /**
     * A new service object is built for every request, so no connection or session state is
     * carried between calls.
     */
    private static CXService GetMyService()
    {
        return new CXService(ServerURL("https://cloud.example/connexus/service/cxservice.php"));
    }

    /**
     * The setting connexus.server (a system property such as http://127.0.0.1:8086), when set,
     * replaces the scheme and host of a service URL and keeps its path.
     */
    static String ServerURL(String url)
    {
        String server = System.getProperty("connexus.server");
        // The regex strips the leading scheme and host, so with the property set, the path
        // /admin/ltservice.php is appended to the property value; an empty or missing property
        // returns the URL unchanged.
        return (server == null || server.isEmpty()) ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    /**
     * Returns the service's status code for CurrentCallID, or -1 when there is no stored call,
     * when the stage is not past Registered, or when the request fails.
     */
    public final int CheckCallStatus()
    {
        int ret = -1;

        try {
            // The comparison relies on CXAppStage declaring the in-call stages after Registered.
            if ((CurrentCallID > 0) && (CurrentStage.ordinal() > CXAppStage.Registered.ordinal())) {
                ret = GetMyService().CheckCallStatus(CurrentCallID);
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Polls the call service for a call waiting on this client's telephone number and returns the
     * first row that GetRows gives back. It returns null when the telephone is empty, when nothing
     * is pending or when the request fails.
     */
    public final DataRow CheckForCall()
    {
        DataRow ret = null;

        try
        {
            if (!ClientTelephone.isEmpty())
            {
                DataRow[] rows = null;

                DataTable pending = GetMyService().CheckCallForClient(ClientTelephone);
                if (pending != null)
                {
                    rows = pending.GetRows(null);
                    if (rows.length > 0)
                        ret = rows[0];
                }
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Tells the call service that this client accepted Supervisor.CurrentCall, and returns the
     * service's answer or false when there is no current call or the request fails.
     */
    public final boolean AnswerCall()
    {
        boolean ret = false;

        try
        {
            if (Supervisor.CurrentCall != null) {
                String name = "";

                // The name is sent as "Last, First" only when both parts are non-null; otherwise
                // an empty name goes to the service.
                if ((ClientLastName != null) && (ClientFirstName != null)) {
                    name = ClientLastName + ", " + ClientFirstName;
                }

                // The call_id column must hold a Long, because the cast unboxes it; any other type
                // throws and the method returns false.
                ret = GetMyService().AnswerCall((long) Supervisor.CurrentCall.getData("call_id").getData(), name);
            }
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Runs answering off the calling thread, because AnswerCall makes a network request. A refused
     * answer tears the call down through TerminateCall; an accepted one opens the streaming
     * screen.
     */
    public final void BeginCall()
    {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    boolean res = CXClient.this.AnswerCall();

                    if (!res) {
                        CXClient.this.TerminateCall();
                    } else {
                        CXClient.this.StartStreamer();
                    }
                }
            });
            thread.start();
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Maps a CXCallStatus code onto CurrentStage: Closed and Rejected end any live call and go
     * back to Registered, Starting and Ringing become Connecting, and Connected becomes Connected.
     */
    public final void ChangeCallState(int toState)
    {
        try
        {
            // Status codes not listed, including the -1 that CheckCallStatus returns on failure,
            // leave CurrentStage unchanged.
            switch (toState) {
                case CXCallStatus.Closed:
                    if (Supervisor.CurrentCall != null) {
                        // TerminateCall works on its own thread, so Supervisor.CurrentCall may
                        // still be set for a short time after this returns.
                        TerminateCall();
                    }
                    this.CurrentStage = CXAppStage.Registered;
                    break;
                case CXCallStatus.Starting:
                    this.CurrentStage = CXAppStage.Connecting;
                    break;
                case CXCallStatus.Ringing:
                    this.CurrentStage = CXAppStage.Connecting;
                    break;
                case CXCallStatus.Connected:
                    this.CurrentStage = CXAppStage.Connected;
                    break;
                case CXCallStatus.Rejected:
                    if (Supervisor.CurrentCall != null) {
                        TerminateCall();
                    }
                    this.CurrentStage = CXAppStage.Registered;
                    break;
            }
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Asks the service for the balance on ClientPass. It returns 0.0 when the reply contains
     * "Failed", when the reply is empty because WebCall failed (parseDouble("") throws), or on any
     * other error.
     */
    protected final double GetPrepaidBalance()
    {
        double bal = 0.0D;

        try {
            String res = WebCall(LTServiceURL + "?action=7&pass=" + ClientPass.trim());

            if (!res.contains("Failed")) {
                // WebCall appends a newline to each line, so a reply of 12.5 arrives as "12.5\n"
                // and trim is needed before parsing.
                bal = Double.parseDouble(res.trim());
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return bal;
    }

    /**
     * Copies the call details from Supervisor.CurrentCall into the session fields, saves them on
     * the main thread and opens the streaming screen. It does nothing if one is already open and
     * always returns true, whether or not a screen was started.
     */
    protected final boolean StartStreamer()
    {
        try
        {
            if (StreamerActivity.ActiveStreamer == null) {
                Intent intent = new Intent(Supervisor.CurrentContext, StreamerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.CurrentSessionLength = ((int)Supervisor.CurrentCall.getData("time_limit").getData());
                // time_limit arrives in minutes; for example, 30 becomes 1800 seconds here.
                this.CurrentSessionLength *= 60L; //Convert to seconds
                this.CurrentHost = ((String)Supervisor.CurrentCall.getData("host_id").getData());
                this.CurrentVideoPort = ((int)Supervisor.CurrentCall.getData("video_port").getData());
                this.CurrentAudioPort = ((int)Supervisor.CurrentCall.getData("audio_port").getData());
                // Epoch milliseconds at the moment the stream is launched, stored so a restored
                // session can work out the time already used.
                this.CurrentSessionStart = GregorianCalendar.getInstance().getTime().getTime();
                this.CurrentCallID = ((long)Supervisor.CurrentCall.getData("call_id").getData());

                // The save is only posted to the main thread, so it may run after the intent below
                // has been sent.
                MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                    public void run() {
                        try {
                            CXClient.this.SaveClient(Supervisor.CurrentContext);
                        } catch (Exception e) {
                            CXClient.ReportException(e, Supervisor.CurrentContext);
                        }
                    }
                });

                // The client is serialized into the intent at this point, so the streaming screen
                // gets a copy of the field values as they are now.
                intent.putExtra("client", this);

                Supervisor.CurrentContext.startActivity(intent);
            }
        } catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return true;
    }

    /**
     * Clears every session field, then on the main thread saves and closes the streaming screen if
     * one is open. When no screen is open, the cleared fields are not saved here; the method
     * always returns false.
     */
    protected final boolean StopStreamer()
    {
        try {
            this.CurrentSessionLength = 0L;
            this.CurrentHost = "";
            this.CurrentVideoPort = 0;
            this.CurrentAudioPort = 0;
            this.CurrentSessionStart = 0L;
            this.CurrentCallID = 0L;

            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                public void run() {
                    if (StreamerActivity.ActiveStreamer != null) {
                        try {
                            CXClient.this.SaveClient(Supervisor.CurrentContext);
                        } catch (Exception e) {
                            CXClient.ReportException(e, Supervisor.CurrentContext);
                        }
                        StreamerActivity.ActiveStreamer.finish();
                    }
                }
            });
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return false;
    }

    /**
     * Fills the call fields from Supervisor.CurrentCall and opens the ringing dialog on the main
     * thread, then raises a call notification and saves the client. Supervise calls it again on
     * every poll while a call is ringing.
     */
    protected final void ShowRinger(final CXFacility facility, final String host)
    {
        try
        {
            final CXClient myClient = this;

            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                public void run() {
                    try {
                        // The ringer and streamer checks keep repeated polls from stacking
                        // dialogs; a null facility also skips the dialog.
                        if ((facility != null) && (RingerDialog.CurrentRinger == null) && (StreamerActivity.ActiveStreamer == null)) {
                            CXClient.this.CurrentCallID = ((long)Supervisor.CurrentCall.getData("call_id").getData());
                            CXClient.this.CurrentHost = ((String)Supervisor.CurrentCall.getData("host_id").getData());
                            CXClient.this.CurrentVideoPort = ((int)Supervisor.CurrentCall.getData("video_port").getData());
                            CXClient.this.CurrentAudioPort = ((int)Supervisor.CurrentCall.getData("audio_port").getData());
                            CXClient.this.CurrentStage = CXAppStage.Connecting;
                            // time_limit in minutes times 60 gives seconds; for example, 15
                            // becomes 900, the same unit StartStreamer uses.
                            CXClient.this.CurrentSessionLength = ((int)Supervisor.CurrentCall.getData("time_limit").getData() * 60);

                            Intent intent = new Intent(Supervisor.CurrentContext, RingerDialog.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtra("client", myClient);
                            intent.putExtra("facility", facility);
                            intent.putExtra("inmate", host);

                            Supervisor.CurrentContext.startActivity(intent);
                        }

                        // The notification and the save happen whether or not a dialog was opened
                        // above, so each ringing poll notifies again.
                        if ((Supervisor.CurrentSupervisor != null) && (Supervisor.CurrentContext != null)) {
                            Supervisor.CurrentSupervisor.CreateNotification(Supervisor.CurrentContext, "New Connexus Call", "New Connexus call from " + host, MainActivity.class, Supervisor.CALL_NOTIFICATION);

                            CXClient.this.SaveClient(Supervisor.CurrentContext);
                        }
                    } catch (Exception e) {
                        CXClient.ReportException(e, Supervisor.CurrentContext);
                    }
                }
            });
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Dismisses the ringing dialog if one is showing; the finish is posted to the main thread
     * because callers such as TerminateCall run on worker threads.
     */
    public final void CloseRinger()
    {
        try
        {
            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                public void run() {
                    if (RingerDialog.CurrentRinger != null)
                        RingerDialog.CurrentRinger.finish();
                }
            });
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Fetches the whole facility list from the service on each call and returns the entry whose
     * code matches exactly, or null when none matches or the request fails.
     */
    public final CXFacility FindFacility(String facCode)
    {
        CXFacility ret = null;

        try {
            ArrayList<CXFacility> facs = GetFacilities();

            for (CXFacility fac : facs) {
                // compareTo is case-sensitive, so a code that differs only in letter case does not
                // match; a null facCode throws and the method returns null.
                if (fac.FacilityCode.compareTo(facCode) == 0) {
                    ret = fac;
                    break;
                }
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Downloads the facility's full inmate list and returns the entry with an exactly equal
     * InmateID, or null when none matches or the lookup fails.
     */
    public final CXInmate FindInmate(CXFacility fac, String inmateID) {
        CXInmate ret = null;

        try {
            ArrayList<CXInmate> inmates = GetInmates(fac);

            for (CXInmate inmate : inmates) {
                if (inmate.InmateID.compareTo(inmateID) == 0) {
                    ret = inmate;
                    break;
                }
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * One polling step. With a known call, it refreshes that call's status and shows the ringer
     * while it rings; otherwise it looks for a new pending call, rejects it with a notification if
     * the facility is unknown or the prepaid balance is short, and rings it if not.
     */
    public final void Supervise()
    {
        try
        {
            if (Supervisor.CurrentCall != null) {
                int status = GetMyService().CheckCallStatus((long)Supervisor.CurrentCall.getData("call_id").getData());

                // The stage is updated before the ringer check, so a Closed or Rejected status has
                // already started TerminateCall by the time the ringing test runs.
                ChangeCallState(status);

                if (status == CXCallStatus.Ringing)
                    ShowRinger(FindFacility(Supervisor.CurrentCall.getData("facility_code").getData().toString()), Supervisor.CurrentCall.getData("host_name").getData().toString());
            }
            else
            {
                // This assignment also clears Supervisor.CurrentCall to null when nothing is
                // pending, which keeps the next poll on this branch.
                Supervisor.CurrentCall = CheckForCall();

                if (Supervisor.CurrentCall != null) {
                    CXFacility fac = FindFacility(Supervisor.CurrentCall.getData("facility_code").getData().toString());

                    String err = "";

                    if (fac == null)
                        err = "An incoming Connexus Call failed because the facility from which it originated was not recognized.";
                    else {
                        // The facility's VisitLength is compared with the balance; for example, a
                        // VisitLength of 20 against a balance of 15.0 fails the call, while a
                        // balance of 20.0 lets it ring.
                        if (fac.VisitLength > GetPrepaidBalance()) {
                            err = "An incoming Connexus Call failed because you do not have enough ConnexPass minutes to receive the call.";
                        }

                    }

                    // With no supervisor or context, a failed check skips both the notification
                    // and TerminateCall and falls through to ShowRinger, which declines to open a
                    // dialog when the facility is null.
                    if ((Supervisor.CurrentSupervisor != null) && (Supervisor.CurrentContext != null) && (!err.isEmpty())) {
                        Supervisor.CurrentSupervisor.CreateNotification(Supervisor.CurrentContext, "Connexus Call Failed", err, MainActivity.class, Supervisor.REG_NOTIFICATION);

                        TerminateCall();
                    }
                    else {
                        ShowRinger(fac, Supervisor.CurrentCall.getData("host_name").getData().toString());
                    }
                }

            }
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Ends the current call on a background thread. It resets the stage and saves, tells the call
     * service, clears the stream and Supervisor.CurrentCall, and closes the ringer; the method
     * itself always returns true.
     */
    protected final boolean TerminateCall()
    {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The stage is reset and the save is posted before the service request, so
                        // the stored state shows Registered even if the request below fails.
                        CXClient.this.CurrentStage = CXAppStage.Registered;

                        MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable() {
                            public void run() {
                                try {
                                    CXClient.this.SaveClient(Supervisor.CurrentContext);
                                } catch (Exception e) {
                                    CXClient.ReportException(e, Supervisor.CurrentContext);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }

                    // Only a call that is still current is reported to the service; the ringer is
                    // closed in either case.
                    if (Supervisor.CurrentCall != null)
                    {
                        CXClient.GetMyService().TerminateCall((long)Supervisor.CurrentCall.getData("call_id").getData());
                        CXClient.this.StopStreamer();

                        Supervisor.CurrentCall = null;
                    }

                    CXClient.this.CloseRinger();
                }
            });
            thread.start();
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return true;
    }

    /**
     * Sends a plain GET and returns the body with a newline after every line, or an empty string
     * if anything fails. Callers test for emptiness or trim the result.
     */
    protected final String WebCall(String reqURL)
    {
        String response = "";
        try
        {
            URL url = new URL(reqURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            connection.addRequestProperty("Accept", "text/plain");
            connection.connect();

            // Reading the response message makes the request complete before the body is read;
            // getInputStream throws for HTTP error codes, which leads to the empty-string result.
            connection.getResponseMessage();

            BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr + "\n");
            }

            streamReader.close();
            response = responseStrBuilder.toString();

            connection.disconnect();
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return response;
    }

    /**
     * Builds an action=3 request from the stored profile and pass fields plus the given amount,
     * facility code and call id, and returns the service's raw reply or an empty string on
     * failure.
     */
    protected final String AuthorizePayment(String amount, String facilityCode, String callID)
    {
        String ret = "";
        try
        {
            String expires = "00" + "00";

            // Every value is URL-encoded as UTF-8, so spaces and ampersands in names or addresses
            // cannot split the query.
            String email = URLEncoder.encode(ClientEmail,"UTF-8");
            String lastname = URLEncoder.encode(PassLastName,"UTF-8");
            String firstname = URLEncoder.encode(PassFirstName,"UTF-8");
            String cardtype = URLEncoder.encode("Prepaid", "UTF-8");
            String cardNumber = URLEncoder.encode(ClientPass,"UTF-8");
            String cvv = URLEncoder.encode(ClientPass,"UTF-8");
            expires = URLEncoder.encode(expires,"UTF-8");
            String address = URLEncoder.encode(ClientAddress,"UTF-8");
            String city = URLEncoder.encode(ClientCity,"UTF-8");
            String state = URLEncoder.encode(ClientState,"UTF-8");
            String zip = URLEncoder.encode(ClientZip,"UTF-8");
            amount = URLEncoder.encode(amount,"UTF-8");
            facilityCode = URLEncoder.encode(facilityCode,"UTF-8");
            callID = URLEncoder.encode(callID,"UTF-8");

            // The card type is fixed to Prepaid and the country to US; the stored pass value fills
            // the card number field.
            String url = LTServiceURL + "?action=3&email=" + email;
            url += "&lastname=" + lastname;
            url += "&firstname=" + firstname;
            url += "&cardtype=" + cardtype;
            url += "&cardnumber=" + cardNumber;
            url += "&expires=" + expires;
            url += "&cvv=" + cvv;
            url += "&address=" + address;
            url += "&city=" + city;
            url += "&state=" + state;
            url += "&zip=" + zip;
            url += "&country=US";
            url += "&amount=" + amount;
            url += "&faccode=" + facilityCode;
            url += "&callid=" + callID;

            ret = WebCall(url);
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Requests the facility list with action=5 and parses it with CXFacility.FromJSON, which
     * catches its own parse errors, so an empty or malformed reply yields an empty list.
     */
    public final ArrayList<CXFacility> GetFacilities()
    {
        ArrayList<CXFacility> ret = null;

        try {
            String url = LTServiceURL + "?action=5";

            String res = WebCall(url);

            ret = CXFacility.FromJSON(res);
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Classifies a card number by prefix and length alone, with no checksum. For example, a
     * 16-digit number starting with 52 is mastercard, a 13- or 16-digit number starting with 4 is
     * visa, and a 15-digit number starting with 34 or 37 is amex.
     */
    public static String getCardType(String creditCardNumber) {
        if ((creditCardNumber.startsWith("51") || creditCardNumber.startsWith("52") || creditCardNumber.startsWith("53") || creditCardNumber.startsWith("54") || creditCardNumber.startsWith("55")) && (creditCardNumber.length() == 16))
            return "mastercard";
        if ((creditCardNumber.startsWith("4")) && ((creditCardNumber.length() == 13) || (creditCardNumber.length() == 16)))
            return "visa";
        if ((creditCardNumber.startsWith("34") || creditCardNumber.startsWith("37")) && (creditCardNumber.length() == 15))
            return "amex";
        // Discover needs 16 digits beginning with 6011, 65, 644 to 649, or 622126 to 622925; the
        // length check repeats what the regex already requires.
        if (creditCardNumber.matches("^6(?:011\\d{12}|5\\d{14}|4[4-9]\\d{13}|22(?:1(?:2[6-9]|[3-9]\\d)|[2-8]\\d{2}|9(?:[01]\\d|2[0-5]))\\d{10})$") && (creditCardNumber.length() == 16))
            return "discover";
        return "unknown";
    }

    /**
     * Sends a purchase request with action=6 for the chosen facility and plan, using the given
     * card details with the stored address and email. It returns the service's reply, or "Failed:
     * Unexpected Error." if building or sending the request fails.
     */
    public final String PurchaseConnexPass(CXFacility fac, CXFacility.CXPlan plan, String cardNumber, String lastname, String firstname, String zip, String cvv, String expMonth, String expYear)
    {
        String ret = "Failed: Unexpected Error.";

        try
        {
            String url = LTServiceURL + "?action=6&" + "faccode=" + URLEncoder.encode(fac.FacilityCode, "UTF-8");
            url = url + "&option=" + URLEncoder.encode("" + plan.PlanNumber, "UTF-8");
            url = url + "&lastname=" + URLEncoder.encode(lastname, "UTF-8");
            url = url + "&firstname=" + URLEncoder.encode(firstname, "UTF-8");
            url = url + "&address=" + URLEncoder.encode(ClientAddress, "UTF-8");
            url = url + "&city=" + URLEncoder.encode(ClientCity, "UTF-8");
            url = url + "&state=" + URLEncoder.encode(ClientState, "UTF-8");
            url = url + "&zip=" + URLEncoder.encode(zip, "UTF-8");
            url = url + "&country=" + URLEncoder.encode("US", "UTF-8");

            // Any number that getCardType does not recognize is still sent, with card type
            // "unknown".
            String ct = getCardType(cardNumber);

            url = url + "&cardtype=" + URLEncoder.encode(ct, "UTF-8");
            url = url + "&cardnumber=" + URLEncoder.encode(cardNumber, "UTF-8");
            url = url + "&cvv=" + URLEncoder.encode(cvv, "UTF-8");
            url = url + "&exmonth=" + URLEncoder.encode(expMonth, "UTF-8");
            url = url + "&exyear=" + URLEncoder.encode(expYear, "UTF-8");
            url = url + "&email=" + URLEncoder.encode(ClientEmail, "UTF-8");

            // The pass parameter is added only when a pass is already stored.
            if ((ClientPass != null) && (!ClientPass.isEmpty())) {
                url = url + "&pass=" + URLEncoder.encode(ClientPass, "UTF-8");
            }

            ret = WebCall(url);

            // For a success reply, the text between the last space and the last period is
            // returned. For example, "Success: pass 12345." yields " 12345" with its leading
            // space.
            if (ret.contains("Success")) {
                int lastSpace = ret.lastIndexOf(" ");
                int lastPeriod = ret.lastIndexOf(".");
                if ((lastSpace > -1) && (lastPeriod > -1))
                    ret = ret.substring(lastSpace, lastPeriod);
                else {
                    ret = "Failed: invalid message returned";
                }
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Fetches the inmate list from the facility's own server with func=2. It returns an empty list
     * for an empty reply or on failure, never null.
     */
    public final ArrayList<CXInmate> GetInmates(CXFacility fac)
    {
        ArrayList<CXInmate> ret = new ArrayList();

        try {
            String url = fac.ServerURL;

            // Facility server URLs may be stored with or without a trailing slash; this normalizes
            // them so the handler path joins correctly, and the same step is repeated in the other
            // facility requests.
            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=2";

            String res = WebCall(url);

            if ((res != null) && (!res.isEmpty())) {
                ret = CXInmate.FromJSON(res);
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Looks up this client as a visitor on the facility server with func=0 using name, birth date
     * and phone. It returns the parsed visitor, or null when the reply is empty, lacks a lastname
     * field, or the birth date cannot be parsed.
     */
    public final CXVisitor CheckForVisitor(CXFacility fac)
    {
        CXVisitor ret = null;

        try
        {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=0";

            url = url + "&lastname=" + URLEncoder.encode(ClientLastName, "UTF-8");
            url = url + "&firstname=" + URLEncoder.encode(ClientFirstName, "UTF-8");

            SimpleDateFormat dt = new SimpleDateFormat("M/d/yyyy");
            // Dotted dates are accepted: "3.14.1990" becomes "3/14/1990" and parses with the
            // M/d/yyyy pattern; an unparseable DOB throws, and the method returns null.
            java.util.Date dob = dt.parse(ClientDOB.replace(".", "/"));

            // A fixed millisecond offset is added before converting, and java.sql.Date.toString
            // then renders the date in local time as yyyy-mm-dd, for example 1990-03-14.
            java.sql.Date dbDate = new java.sql.Date(dob.getTime() + 28800000L);

            url = url + "&dob=" + URLEncoder.encode(dbDate.toString(), "UTF-8");
            url = url + "&phone=" + URLEncoder.encode(ClientTelephone, "UTF-8");

            String res = WebCall(url);

            if ((res != null) && (!res.isEmpty())) {
                ret = CXVisitor.FromJSON(res);
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Asks the facility server with func=3 whether the visitor may see the inmate, and returns
     * true only when the JSON reply contains a relationship key.
     */
    public final boolean CanVisit(CXFacility fac, CXVisitor visitor, CXInmate inmate)
    {
        boolean canVisit = false;
        try
        {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=3";

            url = url + "&visitorid=" + URLEncoder.encode("" + visitor.VisitorID, "UTF-8");
            url = url + "&inmateid=" + URLEncoder.encode(inmate.InmateID, "UTF-8");

            String res = WebCall(url);

            if ((res != null) && (!res.isEmpty())) {
                JSONObject jsonval = new JSONObject(res);

                if (jsonval.has("relationship"))
                    canVisit = true;
            }
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }

        return canVisit;
    }

    /**
     * Registers this client as a new visitor on the facility server with func=1, sending the full
     * profile and the birth date converted as in CheckForVisitor. It returns the created visitor,
     * or null on an empty or unusable reply.
     */
    public final CXVisitor AddVisitor(CXFacility fac)
    {
        CXVisitor ret = null;

        try
        {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=1";

            url = url + "&lastname=" + URLEncoder.encode(ClientLastName, "UTF-8");
            url = url + "&firstname=" + URLEncoder.encode(ClientFirstName, "UTF-8");

            SimpleDateFormat dt = new SimpleDateFormat("M/d/yyyy");
            java.util.Date dob = dt.parse(ClientDOB.replace(".", "/"));

            java.sql.Date dbDate = new java.sql.Date(dob.getTime() + 28800000L);

            url = url + "&dob=" + URLEncoder.encode(dbDate.toString(), "UTF-8");
            url = url + "&phone=" + URLEncoder.encode(ClientTelephone, "UTF-8");
            url = url + "&email=" + URLEncoder.encode(ClientEmail, "UTF-8");
            url = url + "&address=" + URLEncoder.encode(ClientAddress, "UTF-8");
            url = url + "&city=" + URLEncoder.encode(ClientCity, "UTF-8");
            url = url + "&state=" + URLEncoder.encode(ClientState, "UTF-8");
            url = url + "&zip=" + URLEncoder.encode(ClientZip, "UTF-8");
            url = url + "&country=" + URLEncoder.encode(ClientCountry, "UTF-8");

            String res = WebCall(url);

            if ((res != null) && (!res.isEmpty()))
                ret = CXVisitor.FromJSON(res);
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Sends func=4 with the visitor id and ignores the reply; failures are only reported.
     */
    public final void StoreVisitor(CXFacility fac, CXVisitor visitor)
    {
        try
        {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=4";

            url = url + "&visitorid=" + URLEncoder.encode("" + visitor.VisitorID, "UTF-8");

            WebCall(url);
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Sends func=5 with the inmate id and ignores the reply; failures are only reported.
     */
    public final void StoreInmate(CXFacility fac, CXInmate inmate)
    {
        try
        {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=5";

            url = url + "&inmateid=" + URLEncoder.encode("" + inmate.InmateID, "UTF-8");

            WebCall(url);
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }
    }

    /**
     * Returns a visitor that may see the inmate. An existing visitor is kept only if CanVisit
     * approves; when none exists, a new visitor is added and returned without the relationship
     * check.
     */
    public final CXVisitor CanClientVisit(CXFacility fac, CXInmate inmate)
    {
        CXVisitor ret = null;
        try
        {
            ret = CheckForVisitor(fac);

            if (ret != null) {
                boolean canVisit = CanVisit(fac, ret, inmate);

                if (!canVisit)
                    ret = null;
            }
            else {
                ret = AddVisitor(fac);
            }
        }
        catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Asks the facility server with func=6 for the inmate's open visit dates and returns them as
     * strings in the order given, or an empty list on an empty reply or failure.
     */
    public final ArrayList<String> GetScheduleDatesForInmate(CXFacility fac, CXInmate inmate)
    {
        ArrayList<String> ret = new ArrayList();

        try {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=6";

            url = url + "&inmateid=" + URLEncoder.encode(inmate.InmateID, "UTF-8");
            url = url + "&isremote=1";
            String tempRet = WebCall(url);

            if ((tempRet != null) && (!tempRet.isEmpty())) {
                JSONArray jarr = new JSONArray(tempRet);

                for (int i = 0; i < jarr.length(); i++) {
                    ret.add(jarr.getString(i));
                }
            }
        } catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Asks the facility server with func=7 for the open times on one date. The date string is
     * passed through as given, and an empty list is returned on an empty reply or failure.
     */
    public final ArrayList<String> GetScheduleTimesForInmate(CXFacility fac, CXInmate inmate, String date)
    {
        ArrayList<String> ret = new ArrayList();

        try {
            String url = fac.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=7";

            url = url + "&inmateid=" + URLEncoder.encode(inmate.InmateID, "UTF-8");
            url = url + "&date=" + URLEncoder.encode(date, "UTF-8");
            url = url + "&isremote=1";

            String tempRet = WebCall(url);

            if ((tempRet != null) && (!tempRet.isEmpty())) {
                JSONArray jarr = new JSONArray(tempRet);

                for (int i = 0; i < jarr.length(); i++) {
                    ret.add(jarr.getString(i));
                }
            }
        } catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Books the date, time, inmate and visitor chosen in the scheduler with func=8. It returns the
     * first integer of the JSON array reply, or -1 when the reply is empty or cannot be parsed.
     */
    public final int SaveSchedule(NewVisitActivity.VisitScheduler scheduler)
    {
        int ret = -1;
        try
        {
            String url = scheduler.Facility.ServerURL;

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            url = url + "visithandler.php?func=8";

            url = url + "&date=" + URLEncoder.encode(scheduler.SelectedDate, "UTF-8");
            url = url + "&time=" + URLEncoder.encode(scheduler.SelectedTime, "UTF-8");
            url = url + "&inmateid=" + URLEncoder.encode(scheduler.Inmate.InmateID, "UTF-8");
            url = url + "&visitorid=" + URLEncoder.encode("" + scheduler.Visitor.VisitorID, "UTF-8");
            url = url + "&isremote=1";
            url = url + "&txid=0";

            String tempRet = WebCall(url);

            if ((tempRet != null) && (!tempRet.isEmpty())) {
                JSONArray jarr = new JSONArray(tempRet);

                ret = jarr.getInt(0);
            }
        } catch (Exception e) {
            ReportException(e, Supervisor.CurrentContext);
        }

        return ret;
    }

    /**
     * Treats the device as online when Wi-Fi is connected, or otherwise when the cellular network
     * type is LTE; any other cellular type, or an error such as a missing Wi-Fi entry, gives
     * false.
     */
    public boolean HasValidNetwork(Context context)
    {
        boolean res = false;

        try
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi.isConnected()) {
                res = true;
            } else {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        res = true;
                }
            }
        }
        catch (Exception e)
        {
            ReportException(e, Supervisor.CurrentContext);
        }

        return res;
    }

    /**
     * Prints the exception and logs it to the call service under an email chosen for the user.
     * Both stages swallow their own exceptions, so this never throws, which every catch block in
     * the code depends on.
     */
    public static void ReportException(Exception ex, Context context)
    {
        CXService srv = GetMyService();

        String email = "Android User";
        try
        {
            // The current client's email is used even when it is empty; device accounts are
            // searched only when no client exists.
            if (CurrentClient != null)
                email = CurrentClient.ClientEmail;
            else {
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                Account[] accounts = AccountManager.get(context).getAccounts();

                // When several accounts look like email addresses, the last one in the returned
                // array wins; if none match, the default label stays.
                for (Account account : accounts)
                    if (emailPattern.matcher(account.name).matches())
                        email = account.name;
            }
        }
        catch (Exception e)
        {
        }

        try {
            String exception = ex.toString();
            System.out.println(exception);

            // The fixed number is passed through as the service's third argument unchanged.
            srv.Log(email, "Android App Message: " + exception, 5122016);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Visitor record as returned by the facility server, serialized so it can travel with
     * scheduling screens.
     */
    public static class CXVisitor implements Serializable {
        public int VisitorID = 0;
        public String FirstName = "";
        public String LastName = "";
        public String DOB = "";
        public String Phone = "";
        public String Email = "";
        public String Address = "";
        public String City = "";
        public String State = "";
        public String Zip = "";

        protected CXVisitor() {
        }

        /**
         * Copies the fields in order; a missing or mistyped key stops the copy there, so earlier
         * fields keep their parsed values and later ones keep their defaults.
         */
        public static CXVisitor FromJSONObject(JSONObject jsonObject) {
            CXVisitor vis = new CXVisitor();

            try {
                vis.LastName = jsonObject.getString("lastname");
                vis.FirstName = jsonObject.getString("firstname");
                vis.DOB = jsonObject.getString("dob");
                vis.VisitorID = jsonObject.getInt("visitorid");
                vis.Phone = jsonObject.getString("phone");
                vis.Email = jsonObject.getString("email");
                vis.Address = jsonObject.getString("address");
                vis.City = jsonObject.getString("city");
                vis.State = jsonObject.getString("state");
                vis.Zip = jsonObject.getString("zip");
            }
            catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return vis;
        }

        /**
         * Returns null unless the reply parses as a JSON object with a lastname field, which is
         * how an empty lookup result is told apart from a found visitor.
         */
        public static CXVisitor FromJSON(String jsonStr) {
            CXVisitor vis = null;

            try {
                JSONObject jsonval = new JSONObject(jsonStr);

                if (jsonval.has("lastname")) {
                    vis = FromJSONObject(jsonval);
                }
            }
            catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return vis;
        }

        public final String toString() {
            return LastName + ", " + FirstName;
        }
    }

    /**
     * Inmate record as listed by the facility server; InmateID is kept as a string and compared
     * exactly in FindInmate.
     */
    public static class CXInmate implements Serializable {
        public String LastName = "";
        public String FirstName = "";
        public String DOB = "";
        public String InmateID = "";

        protected CXInmate() {
        }

        public static CXInmate FromJSONObject(JSONObject jsonObject) {
            CXInmate inmate = new CXInmate();

            try {
                inmate.LastName = jsonObject.getString("lastname");
                inmate.FirstName = jsonObject.getString("firstname");
                inmate.DOB = jsonObject.getString("dob");
                inmate.InmateID = jsonObject.getString("inmateid");
            }
            catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return inmate;
        }

        /**
         * Parses a JSON array of inmate objects. An unparseable reply is reported and whatever has
         * been collected so far is returned, which is an empty list when the array itself fails to
         * parse.
         */
        public static ArrayList<CXInmate> FromJSON(String jsonStr) {
            ArrayList<CXInmate> inmates = new ArrayList();

            try {
                JSONArray jarray = new JSONArray(jsonStr);

                for (int i = 0; i < jarray.length() - 1; i++) {
                    inmates.add(FromJSONObject(jarray.getJSONObject(i)));
                }
            }
            catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return inmates;
        }

        /**
         * For example, LastName "A", FirstName "B" and DOB "x" give "A, B x"; an empty or null DOB
         * leaves just "A, B".
         */
        public final String toString() {
            String ret = LastName + ", " + FirstName;

            if ((DOB != null) && (!DOB.isEmpty())) {
                ret = ret + " " + DOB;
            }

            return ret;
        }
    }

    /**
     * Facility record from the service list; ServerURL is the base for every visithandler.php
     * request, and VisitLength and VisitRate feed the call check in Supervise and the plan prices.
     */
    public static class CXFacility
        implements Serializable
    {
        public String FacilityCode = "";
        public String Name = "";
        public String State = "";
        public double VisitRate = 0.0D;
        public int VisitLength = 0;
        public String ServerURL = "";
        public int IsScheduled = 0;
        public int AllowsPass = 0;
        public int TimeZone = 0;

        protected CXFacility() {
        }

        public static CXFacility FromJSONObject(JSONObject jsonObject) {
            CXFacility fac = new CXFacility();
            try
            {
                fac.FacilityCode = jsonObject.getString("facility_code");
                fac.Name = jsonObject.getString("name");
                fac.State = jsonObject.getString("state");
                fac.VisitRate = jsonObject.getDouble("visit_rate");
                fac.VisitLength = jsonObject.getInt("visit_length");
                fac.ServerURL = jsonObject.getString("url");
                fac.IsScheduled = jsonObject.getInt("scheduled");
                fac.AllowsPass = jsonObject.getInt("allowpass");
                fac.TimeZone = jsonObject.getInt("timezone");
            } catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return fac;
        }

        /**
         * Parses a JSON array of facility objects; a parse failure is reported and the list
         * collected so far is returned, never null.
         */
        public static ArrayList<CXFacility> FromJSON(String jsonStr) {
            ArrayList<CXFacility> facs = new ArrayList();

            try {
                JSONArray jarray = new JSONArray(jsonStr);

                for (int i = 0; i < jarray.length() - 1; i++) {
                    facs.add(FromJSONObject(jarray.getJSONObject(i)));
                }
            }
            catch (Exception e) {
                CXClient.ReportException(e, Supervisor.CurrentContext);
            }

            return facs;
        }

        public String toString() {
            return Name + " " + State;
        }

        /**
         * Always builds exactly three plans, numbered 1 to 3, each priced from this facility's
         * current VisitLength and VisitRate.
         */
        public final ArrayList<CXPlan> GetPlans() {
            ArrayList plans = new ArrayList();

            for (int i = 1; i < 4; i++) {
                plans.add(new CXPlan(i));
            }

            return plans;
        }

        /**
         * Inner, not static, so each plan reads its facility's VisitLength and VisitRate when it
         * is constructed; later changes to the facility do not update an existing plan.
         */
        public class CXPlan implements Serializable {
            public int PlanNumber = 0;
            public double Discount = 0.0D;
            public int Minutes = 0;
            public double Cost = 0.0D;

            protected CXPlan(int option) {
                this.PlanNumber = option;

                // Plans 1, 2 and 3 buy 3, 5 and 10 visit lengths at 3, 5 and 10 percent off. For
                // example, with VisitLength 20 and VisitRate 0.5, plan 1 is 60 minutes costing 60
                // × 0.97 × 0.5 = 29.1. Any other option leaves the minutes and cost at zero.
                switch (this.PlanNumber) {
                    case 1:
                        this.Minutes = (CXFacility.this.VisitLength * 3);
                        this.Discount = 3.0D;
                        this.Cost = (this.Minutes * 0.97D * CXFacility.this.VisitRate);
                        break;
                    case 2:
                        this.Minutes = (CXFacility.this.VisitLength * 5);
                        this.Discount = 5.0D;
                        this.Cost = (this.Minutes * 0.95D * CXFacility.this.VisitRate);
                        break;
                    case 3:
                        this.Minutes = (CXFacility.this.VisitLength * 10);
                        this.Discount = 10.0D;
                        this.Cost = (this.Minutes * 0.9D * CXFacility.this.VisitRate);
                }
            }

            /**
             * Formats as US currency regardless of device locale; the plan above prints "60
             * minutes for $29.10".
             */
            public String toString()
            {
                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);

                return this.Minutes + " minutes for " + formatter.format(this.Cost);
            }
        }
    }
}
