/*
 * Reacts to each broadcast it is registered for by logging the intent action and then calling
 * Utils.rescheduleAllAlarms with the received context.
 */
package myalarm.com.myalarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import myalarm.com.myalarm.utils.Utils;

public class TimeChangedReceiver extends BroadcastReceiver {
    public TimeChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("myalarm", "time or date changed " + intent.getAction());
        Utils.rescheduleAllAlarms(context);
    }
}
