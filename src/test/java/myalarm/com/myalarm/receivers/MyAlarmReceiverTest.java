/*
 * Robolectric tests of the alarm broadcast receiver. Each test stores one 07:00 alarm with a
 * chosen repeat mask and, through fire, delivers the receiver's intent at a fixed Monday time. It
 * then checks the alarm's stored active flag, what is left scheduled under which request code, and
 * whether AlarmTriggerService was started for that alarm. TestClock's fixed time is set through
 * static calls, so each test resets it afterwards.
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
import java.util.Collections;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.TestClock;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.services.AlarmTriggerService;

import static myalarm.com.myalarm.TestClock.minute;
import static myalarm.com.myalarm.TestClock.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmReceiverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void resetClock() {
        // Without this reset, the fixed Monday time set in fire could carry over into a later
        // test.
        TestClock.reset();
    }

    /** Stores an alarm at 07:00 and delivers its broadcast, as AlarmManager does, at 07:mm on a Monday. */
    private AlarmModel fire(int repeating, int minuteNow) {
        // The alarm is active at 07:00 with no label, ringtone, snooze, critical flag or
        // difficulty, so only the repeat mask varies. A mask of 0 is the one-shot case and 127 the
        // every-day case.
        AlarmModel alarm = new AlarmModel(0, null, true, 7, 0, 0, null, false, false, 0, repeating);
        // mId is read only after this call, so the extra and the asserts use the id the stored
        // alarm ends up with.
        QueryHelper.getInstance(mContext).addAlarm(alarm);
        TestClock.setLocalNow(Calendar.MONDAY, 7, minuteNow);
        mContext.sendBroadcast(new Intent(mContext, MyAlarmReceiver.class).putExtra("alarmId", alarm.mId));
        // The broadcast is delivered on the paused main looper, so the looper must be idled before
        // anything the receiver did can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    private void assertRingingServiceStarted(AlarmModel alarm) {
        // getNextStartedService takes the oldest started-service intent off the queue, so this
        // checks the first service the receiver started. The -1 default makes a missing alarmId
        // extra fail the check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmTriggerService.class.getName(), started.getComponent().getClassName());
        assertEquals(alarm.mId, started.getLongExtra("alarmId", -1));
    }

    @Test
    public void oneShotAlarmIsSwitchedOffNotSetAgainAndRings() {
        AlarmModel alarm = fire(0, 0);

        // After firing, a one-shot alarm is switched off in storage and leaves nothing scheduled.
        assertFalse(QueryHelper.getInstance(mContext).getAlarm(alarm.mId).mActive);
        assertTrue(scheduled(mContext).isEmpty());
        assertRingingServiceStarted(alarm);
    }

    @Test
    public void everyDayAlarmIsSetForTomorrowAndRings() {
        AlarmModel alarm = fire(127, 0);

        // Fired Monday at 07:00, the every-day alarm is expected once more, a day later at 07:00,
        // under getRequestCode(7).
        assertEquals(Collections.singletonMap(alarm.getRequestCode(7), minute(1, 7, 0)), scheduled(mContext));
        assertRingingServiceStarted(alarm);
    }

    @Test
    public void weekdayAlarmIsSetForTheSameWeekdayNextWeekAndRings() {
        // Monday and Thursday; it fires on Monday.
        AlarmModel alarm = fire(2 | 16, 0);

        // Only the Monday slot that fired is expected to be set again, seven days later at 07:00.
        // The Thursday bit adds no entry to what is scheduled here.
        assertEquals(Collections.singletonMap(alarm.getRequestCode(1), minute(7, 7, 0)), scheduled(mContext));
        assertRingingServiceStarted(alarm);
    }

    @Test
    public void staleTriggerIsDropped() {
        // The broadcast arrives at 07:06 for a 07:00 alarm. The next Monday is still scheduled,
        // but no ringing service may start.
        AlarmModel alarm = fire(2, 6);

        assertEquals(Collections.singletonMap(alarm.getRequestCode(1), minute(7, 7, 0)), scheduled(mContext));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
