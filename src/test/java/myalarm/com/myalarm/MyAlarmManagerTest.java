/*
 * Checks that MyAlarmManager schedules an alarm at its next matching minute and that cancelling
 * removes every AlarmManager entry it made. Each test pins local time to Monday 08:30 through
 * TestClock, stores an alarm, sets it, and compares the schedule as a map of request code to
 * trigger minute before cancelling it. One-shot and every-day alarms use the code kept under day
 * 7, while a weekday alarm gets one entry per chosen day.
 */
package myalarm.com.myalarm;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import myalarm.com.myalarm.data.QueryHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static myalarm.com.myalarm.TestClock.minute;
import static myalarm.com.myalarm.TestClock.scheduled;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * setLocalNow changes the JVM-wide default time zone, so it is undone after each test to keep
     * later tests on the real clock.
     */
    @After
    public void resetClock() {
        TestClock.reset();
    }

    /**
     * Stored first because the tests then read request codes from this same object.
     */
    private AlarmModel stored(int hours, int minutes, int repeating) {
        AlarmModel alarm = new AlarmModel(0, null, true, hours, minutes, 0, null, false, false, 0, repeating);
        QueryHelper.getInstance(mContext).addAlarm(alarm);
        return alarm;
    }

    private void assertSetThenCancelled(AlarmModel alarm, Map<Integer, Long> expected) {
        MyAlarmManager.setAlarm(mContext, alarm);
        assertEquals(expected, scheduled(mContext));
        MyAlarmManager.cancelAlarm(mContext, alarm);
        assertTrue(scheduled(mContext).isEmpty());
    }

    @Test
    public void oneShotPassedTodayIsSetForTomorrowUnderDaySeven() {
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        AlarmModel alarm = stored(7, 0, 0);
        // At 08:30, 07:00 has passed, so the one-shot fires tomorrow: minute(1, 7, 0).
        assertSetThenCancelled(alarm, Collections.singletonMap(alarm.getRequestCode(7), minute(1, 7, 0)));
    }

    @Test
    public void everyDayAlarmLaterTodayIsSetForToday() {
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        AlarmModel alarm = stored(9, 0, 127);
        assertSetThenCancelled(alarm, Collections.singletonMap(alarm.getRequestCode(7), minute(0, 9, 0)));
    }

    @Test
    public void weekdayAlarmIsSetOnEachChosenDayWithItsOwnRequestCode() {
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        // Monday and Wednesday at 07:00: Monday's time has passed, so next Monday.
        AlarmModel alarm = stored(7, 0, 2 | 8);
        Map<Integer, Long> expected = new TreeMap<>();
        expected.put(alarm.getRequestCode(1), minute(7, 7, 0));
        expected.put(alarm.getRequestCode(3), minute(2, 7, 0));
        assertSetThenCancelled(alarm, expected);
    }
}
