package media.mti.com.connexus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple class used to start the supervisor every time the android device we're running on boots
 */
public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Set the alarm here.
            Supervisor setter = new Supervisor();
            setter.SetAlarm(context);
            Supervisor.BootSet = true;
        }
        catch(Exception e)
        {
            Supervisor.LastBootError = e.toString();
        }
    }
}
