/*
 * Schedules and cancels broadcasts to MyAlarmReceiver through the system AlarmManager. Each
 * PendingIntent carries the alarm id as "alarmId" and uses the request code that the AlarmModel
 * stores for a day key, with key 7 for alarms with no repeat days or all of them. setAlarm
 * computes the next occurrence of the alarm time and then picks a case from the mRepeating mask; a
 * partial mask gets one PendingIntent per selected day. cancelAlarm rebuilds the same intents and
 * request codes so the system can match and cancel what setAlarm registered.
 */
package myalarm.com.myalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import myalarm.com.myalarm.receivers.MyAlarmReceiver;
import myalarm.com.myalarm.utils.Utils;

public class MyAlarmManager {

    public static void setAlarm(Context context, AlarmModel alarm) {
        // A weekDay of -1 schedules every selected day of the coming week rather than a single
        // one.
        setAlarm(context, alarm, -1);
    }

    public static void setAlarm(Context context, AlarmModel alarm, int weekDay) {
        Log.e("myalarm", "alarm set " + alarm.mTimeHours + ":" + alarm.mTimeMinutes);
        // Builds today at HH:MM:00.000 and moves it one day on if that moment is not in the
        // future. For example, at 08:30 an alarm for 07:00, or for exactly 08:30, is set for
        // tomorrow, because the check uses <=.
        Calendar beginDate = Calendar.getInstance();
        beginDate.set(Calendar.HOUR_OF_DAY, alarm.mTimeHours);
        beginDate.set(Calendar.MINUTE, alarm.mTimeMinutes);
        beginDate.set(Calendar.SECOND, 0);
        beginDate.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        if (beginDate.getTimeInMillis() <= now.getTimeInMillis()) {
            beginDate.add(Calendar.DAY_OF_WEEK, 1);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Utils.noDaysSet(alarm.mRepeating)) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra("alarmId", alarm.mId);
            // Uses the shared key 7 code. FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
            // replaces its extras, so setting the same alarm again replaces the earlier schedule
            // instead of adding another.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.getRequestCode(7), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pIntent);
            }
        }
        else if (Utils.allDaysSet(alarm.mRepeating)) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra("alarmId", alarm.mId);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.getRequestCode(7), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // On KITKAT and later this schedules one exact firing only; older versions get a
            // repeating alarm at a daily interval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pIntent);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
            }
        }
        else if (weekDay != -1) {
            // the next date on weekDay: a week on when it is today and the time has passed
            while (beginDate.get(Calendar.DAY_OF_WEEK) - 1 != weekDay) {
                beginDate.add(Calendar.DAY_OF_WEEK, 1);
            }
            // beginDate now falls on weekDay. It is at most six days ahead, or seven when the time
            // has already passed today.
            setAlarmForDay(context, am, alarm, beginDate, weekDay);
        } else {
            // schedule each selected day of the coming week
            for (int i=0; i<7; i++) {
                // Calendar.SUNDAY is 1, so subtracting 1 maps Sunday..Saturday to 0..6. Over seven
                // consecutive dates each weekday comes up once, and setAlarmForDay skips the days
                // not in the mask, so each selected day gets exactly one alarm at its first
                // occurrence.
                int beginDateDay = beginDate.get(Calendar.DAY_OF_WEEK) - 1;
                setAlarmForDay(context, am, alarm, beginDate, beginDateDay);
                beginDate.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
    }

    /**
     * Each day uses its own request code, so the PendingIntents for different days stay distinct
     * instead of overwriting one another. Below KITKAT the alarm repeats weekly: 604800000 ms = 7
     * × 24 × 60 × 60 × 1000.
     */
    private static void setAlarmForDay(Context context, AlarmManager am, AlarmModel alarm, Calendar beginDate, int weekDay) {
        if (Utils.daySet(alarm.mRepeating, weekDay)) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra("alarmId", alarm.mId);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.getRequestCode(weekDay), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), pIntent);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, beginDate.getTimeInMillis(), 604800000L, pIntent);
            }
        }
    }

    public static void cancelAlarm(Context context, AlarmModel alarm) {
        // A weekDay of -1 cancels every selected day.
        cancelAlarm(context, alarm, -1);
    }

    public static void cancelAlarm(Context context, AlarmModel alarm, int weekDay) {
        Log.e("myalarm", "alarm cancelled " + alarm.mTimeHours + ":" + alarm.mTimeMinutes);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Partial masks were scheduled per day under keys 0..6. Empty and full masks used the
        // single key 7 intent.
        if (!Utils.noDaysSet(alarm.mRepeating) && !Utils.allDaysSet(alarm.mRepeating)) {
            if (weekDay != -1) {
                cancelAlarmForDay(context, am, alarm, weekDay);
            } else {
                for (int i = 0; i < 7; i++) {
                    cancelAlarmForDay(context, am, alarm, i);
                }
            }
        } else {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra("alarmId", alarm.mId);
            // AlarmManager.cancel matches by request code and by Intent.filterEquals, which
            // ignores extras. Only the receiver component and the request code have to agree with
            // what was scheduled.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.getRequestCode(7), intent, 0);
            am.cancel(pIntent);
        }
    }

    private static void cancelAlarmForDay(Context context, AlarmManager am, AlarmModel alarm, int weekDay) {
        if (Utils.daySet(alarm.mRepeating, weekDay)) {
            Intent intent = new Intent(context, MyAlarmReceiver.class);
            intent.putExtra("alarmId", alarm.mId);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.getRequestCode(weekDay), intent, 0);
            am.cancel(pIntent);
        }
    }

}
