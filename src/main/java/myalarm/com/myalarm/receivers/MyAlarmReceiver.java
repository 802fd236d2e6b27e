package myalarm.com.myalarm.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.services.AlarmTriggerService;
import myalarm.com.myalarm.services.TrackPlayService;
import myalarm.com.myalarm.utils.Utils;

public class MyAlarmReceiver extends WakefulBroadcastReceiver {
    public MyAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm id extra is required. A value of -1 means it was absent, and the broadcast is
        // ignored.
        long alarmId = intent.getLongExtra("alarmId", -1);
        if(alarmId == -1) return;
        AlarmModel alarm = QueryHelper.getInstance(context).getAlarm(alarmId);
        Calendar now = Calendar.getInstance();

        /** Try to reschedule for next week if alarm not need triggering today
         * otherwise we're setting alarm inactive */
        if(Utils.noDaysSet(alarm.mRepeating)){
            // A one-time alarm (no days set) is marked inactive in both the database and the
            // loaded model, so it will not be rescheduled.
            QueryHelper.getInstance(context).activateAlarm(alarmId, false);
            alarm.mActive = false;
        }

        // Repeating alarms are rescheduled before the staleness check below, so they stay
        // scheduled even when this trigger is dropped. DAY_OF_WEEK minus 1 gives Sunday 0 through
        // Saturday 6; for example, Wednesday gives 4 - 1 = 3. Every-day alarms pass -1 instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Utils.noDaysSet(alarm.mRepeating)){
            //If alarm was repeating and triggered today every day or one day of week we should reschedule it to trigger it next week (week in which this alarm planned to be triggered)
            Utils.rescheduleAlarm(context, alarm, (Utils.allDaysSet(alarm.mRepeating)) ? -1 : now.get(Calendar.DAY_OF_WEEK)-1);
        }

        //In case of accidental trigger among restart or deleting alarms
        Calendar alarmTime = Calendar.getInstance();
        // Today's date at the alarm's hour and minute plus a 5-minute grace period. An alarm set
        // for 07:00 and received at 07:06 is treated as stale and does not ring.
        alarmTime.set(Calendar.HOUR_OF_DAY, alarm.mTimeHours);
        alarmTime.set(Calendar.MINUTE, alarm.mTimeMinutes);
        alarmTime.add(Calendar.MINUTE, 5);

        if(alarmTime.getTimeInMillis() < now.getTimeInMillis()){
            Log.e("myalarm", "alarm " + alarmId + " triggering cancelled");
            return;
        }

        Log.e("myalarm", "alarm triggered "+ alarmId);

        Intent playIntent = new Intent(context, AlarmTriggerService.class);
        playIntent.putExtra("player_action", TrackPlayService.MSG_PLAY);
        playIntent.putExtra("alarmId", alarmId);
        startWakefulService(context, playIntent);
    }
}
