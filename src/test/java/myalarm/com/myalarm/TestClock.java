package myalarm.com.myalarm;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app reads the wall clock through Calendar.getInstance(), which Robolectric does not shadow.
 * Tests pin its local time instead: the default time zone is set so that now is the given weekday
 * and time of this week, to the minute.
 */
public class TestClock {

    public static void setLocalNow(int dayOfWeek, int hour, int minute) {
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "TestClock"));
    }

    public static void reset() {
        TimeZone.setDefault(null);
    }

    /** The minute (since the epoch) at hour:minute, days after today. */
    public static long minute(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis() / 60000;
    }

    /** What AlarmManager has scheduled: request code to the minute it triggers. */
    public static Map<Integer, Long> scheduled(Context context) {
        ShadowAlarmManager am = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Map<Integer, Long> alarms = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime / 60000);
        }
        return alarms;
    }
}
