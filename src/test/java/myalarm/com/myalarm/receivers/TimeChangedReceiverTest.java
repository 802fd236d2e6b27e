/*
 * Robolectric test that the system's time-changed broadcast makes the app set its active alarms
 * again from the new clock time. Inactive alarms stay out of what is scheduled, and each active
 * alarm is expected once, at its next trigger, under its request code.
 */
package myalarm.com.myalarm.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.TestClock;
import myalarm.com.myalarm.data.QueryHelper;

import static myalarm.com.myalarm.TestClock.minute;
import static myalarm.com.myalarm.TestClock.scheduled;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeChangedReceiverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void resetClock() {
        TestClock.reset();
    }

    @Test
    public void clockChangeReschedulesTheActiveAlarmsOnly() {
        QueryHelper queries = QueryHelper.getInstance(mContext);
        AlarmModel oneShot = new AlarmModel(0, null, true, 7, 0, 0, null, false, false, 0, 0);
        AlarmModel tuesdays = new AlarmModel(0, null, true, 9, 0, 0, null, false, false, 0, 4);
        queries.addAlarm(oneShot);
        queries.addAlarm(tuesdays);
        // This alarm is inactive, so it must not be scheduled, even though its mask of 127 covers
        // Monday.
        queries.addAlarm(new AlarmModel(0, null, false, 8, 0, 0, null, false, false, 0, 127));

        // At Monday 08:30 the 07:00 one-shot has already passed today, so its next trigger is
        // Tuesday 07:00. The mask-4 alarm does not ring on Monday, so its next trigger is Tuesday
        // 09:00.
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        // The intent is sent with no component, so it reaches the receiver through the receiver's
        // registration for ACTION_TIME_CHANGED.
        mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        // Map equality compares entries, so a TreeMap can be compared with whatever map scheduled
        // returns.
        Map<Integer, Long> expected = new TreeMap<>();
        expected.put(oneShot.getRequestCode(7), minute(1, 7, 0));
        expected.put(tuesdays.getRequestCode(2), minute(1, 9, 0));
        assertEquals(expected, scheduled(mContext));
    }
}
