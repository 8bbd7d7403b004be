/*
 * Handles an alarm broadcast that recurs about every five seconds. Each accepted broadcast holds a
 * partial wake lock and loads the stored client. A registered client (one with a telephone number)
 * gets Supervise and a save on a worker thread, unless a worker is already running. A loaded
 * client without a number causes a registration notice at most once per five minutes, and only
 * while no registration or main screen is showing. Broadcasts within five seconds of the last
 * accepted one are skipped, and on KitKat or later each broadcast schedules the next one-shot
 * alarm.
 */
package media.mti.com.connexus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velmetia.data.DataRow;

public class Supervisor
        extends BroadcastReceiver {
    public static final int REG_NOTIFICATION = 1000;
    public static final int CALL_NOTIFICATION = 1001;

    public static Supervisor CurrentSupervisor = null;

    /**
     * The context of the last broadcast; StreamerActivity uses it for error reports and
     * main-thread posts.
     */
    public static Context CurrentContext = null;

    /**
     * Time of the last accepted broadcast, used for the five-second skip.
     */
    public static long LastSupervise = 0;

    public static boolean BootSet = false;
    public static String LastBootError = "";

    public static DataRow CurrentCall = null;

    /**
     * True while a Supervise worker runs, so overlapping broadcasts don't start another.
     */
    public static boolean InSupervise = false;

    public static void LogException(Exception err)
    {
    }

    /**
     * Posts notification nID, which opens act on top of its parent stack; posting again with the
     * same id replaces the earlier notice. Call notices play a sound from the app's own resources,
     * and all others play the default notification sound.
     */
    public final void CreateNotification(Context context, String title, String message, Class act, int nID)
    {
        try
        {
            Uri alarmSound = Uri.parse("android.resource://media.mti.com.connexus/2131623936");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(message);

            if (nID == CALL_NOTIFICATION)
                mBuilder.setSound(alarmSound);
            else
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Intent resultIntent = new Intent(context, act);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(act);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(nID, mBuilder.build());
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, CurrentContext);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        CurrentSupervisor = this;
        CurrentContext = context;

        // Within five seconds only the next alarm is scheduled, which keeps the KitKat one-shot
        // chain alive without doing the work twice.
        if (System.currentTimeMillis() - LastSupervise < 5000)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                SetAlarm(context);

            return;
        }

        LastSupervise = System.currentTimeMillis();

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        wl.acquire();

        try
        {
            CXClient client = CXClient.LoadClientFromContext(context);

            // No client, or a client without a telephone number, counts as unregistered.
            boolean noClient = (client == null ||
                    client.ClientTelephone == null ||
                    client.ClientTelephone.isEmpty());

            if (!noClient)
            {
                if (!InSupervise)
                {
                    InSupervise = true;

                    final CXClient threadClient = client;

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            threadClient.Supervise();

                            try
                            {
                                threadClient.SaveClient(context);
                            }
                            catch (Exception err)
                            {
                                CXClient.ReportException(err, CurrentContext);
                            }

                            // Cleared after the save whether or not the save failed.
                            InSupervise = false;
                        }
                    }).start();
                }
            }

            boolean showNotification = noClient;

            if (showNotification)
            {
                if (client == null)
                {
                    client = CXClient.LoadClientFromContext(context);
                }

                // true here means "recently warned", which suppresses the notification
                if (client != null)
                {
                    showNotification = ((System.currentTimeMillis() - client.RegistrationWarningShown) < (5 * 60 * 1000));
                }

                // Example: warned 3 minutes ago gives true and nothing is posted; warned 6 minutes
                // ago gives false, so the notice is posted and the new time is saved.
                if (!showNotification && !MainActivity.Showing && !RegistrationActivity.Showing && !RegistrationDialog.Showing)
                {
                    CreateNotification(context, "Not Registered", "You haven't registered with Connexus yet. Click here to do so.", RegistrationActivity.class, REG_NOTIFICATION);

                    client.RegistrationWarningShown = System.currentTimeMillis();

                    client.SaveClient(context);
                }
            }
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, CurrentContext);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            SetAlarm(context);

        wl.release();
    }

    /**
     * KitKat and later get a one-shot exact alarm five seconds ahead, renewed on every broadcast;
     * older versions get a repeating five-second alarm starting now. A fixed request code with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the pending alarm
     * instead of adding another. On failure it reports the error and tells the user.
     */
    public void SetAlarm(Context context) {
        try
        {
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent i=new Intent(context, Supervisor.class);

            PendingIntent pi=PendingIntent.getBroadcast(context, 11101980, i, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5000), pi);
            else
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (5000), pi);
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, CurrentContext);

            CreateNotification(context, "Connexus IS NOT running", "Connexus failed to run in the background.", MainActivity.class, REG_NOTIFICATION);
        }
    }

    public void CancelAlarm(Context context)
    {
        // Same target and request code as in SetAlarm, so this PendingIntent matches and cancel
        // removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 11101980, new Intent(context, Supervisor.class), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
