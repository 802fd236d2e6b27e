/*
 * Round-trips alarms through QueryHelper and checks both the alarm fields and the request code
 * rows kept for each alarm. A weekday alarm gets one request code for each set bit of mRepeating,
 * indexed by day. A one-shot (0) or every-day (127) alarm keeps a single code under day 7, and
 * every other day reads -1. Editing replaces an alarm's codes and deleting removes them, which
 * requestCodeRows confirms by counting rows straight from the table.
 */
package myalarm.com.myalarm.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import myalarm.com.myalarm.AlarmModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueryHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final QueryHelper mQueries = QueryHelper.getInstance(mContext);

    @Test
    public void addedAlarmReadsBackWithOneRequestCodePerChosenWeekday() {
        AlarmModel weekdays = new AlarmModel(0, "Work", true, 6, 45, -1, "content://media/alarm/3", true, false, 0, 2 | 8);
        // addAlarm returns the new row id. The asserts below expect the model passed in to carry
        // the same request codes as the copy read back.
        long id = mQueries.addAlarm(weekdays);

        AlarmModel read = mQueries.getAlarm(id);
        assertEquals(id, read.mId);
        assertEquals("Work", read.mName);
        assertTrue(read.mActive);
        assertEquals(6, read.mTimeHours);
        assertEquals(45, read.mTimeMinutes);
        assertEquals(-1, read.mRingtone);
        assertEquals(Uri.parse("content://media/alarm/3"), read.mRingtoneUri);
        assertTrue(read.mSnooze);
        assertFalse(read.mCritical);
        // 2 | 8 is 10, the bits for day 1 and day 3, so only those two days have codes.
        assertEquals(10, read.mRepeating);
        assertEquals(weekdays.getRequestCode(1), read.getRequestCode(1));
        assertEquals(weekdays.getRequestCode(3), read.getRequestCode(3));
        assertNotEquals(read.getRequestCode(1), read.getRequestCode(3));
        assertEquals(-1, read.getRequestCode(2));
        assertEquals(-1, read.getRequestCode(7));
        // No alarm has the next id, so getAlarm returns null rather than an empty model.
        assertNull(mQueries.getAlarm(id + 1));
    }

    @Test
    public void oneShotAndEveryDayAlarmsKeepOneRequestCodeUnderDaySeven() {
        for (int repeating : new int[]{0, 127}) {
            // Critical with difficulty 2 and no URI checks that these values survive the round
            // trip for both kinds of alarm.
            AlarmModel read = mQueries.getAlarm(mQueries.addAlarm(new AlarmModel(0, null, true, 7, 0, 3, null, false, true, 2, repeating)));
            assertNotEquals(-1, read.getRequestCode(7));
            for (int day = 0; day < 7; day++) {
                assertEquals(-1, read.getRequestCode(day));
            }
            assertNull(read.mRingtoneUri);
            assertTrue(read.mCritical);
            assertEquals(2, read.mDifficulty);
        }
    }

    @Test
    public void editReplacesFieldsAndRequestCodes() {
        AlarmModel alarm = new AlarmModel(0, "Old", true, 6, 0, 1, null, false, false, 0, 2);
        long id = mQueries.addAlarm(alarm);
        int oldCode = alarm.getRequestCode(1);

        AlarmModel edited = new AlarmModel(id, "New", true, 9, 15, 4, null, true, false, 0, 4);
        mQueries.editAlarm(edited);

        AlarmModel read = mQueries.getAlarm(id);
        assertEquals("New", read.mName);
        assertEquals(9, read.mTimeHours);
        assertEquals(15, read.mTimeMinutes);
        assertEquals(4, read.mRingtone);
        assertEquals(4, read.mRepeating);
        // Repeating 2 (day 1) becomes 4 (day 2): day 1's code is gone, day 2 has a new one, and
        // exactly one request code row remains, so the old row was removed and not kept.
        assertEquals(-1, read.getRequestCode(1));
        assertEquals(edited.getRequestCode(2), read.getRequestCode(2));
        assertNotEquals(oldCode, read.getRequestCode(2));
        assertEquals(1, requestCodeRows(id));
    }

    @Test
    public void activateAndDeleteChangeWhatTheListHolds() {
        long first = mQueries.addAlarm(new AlarmModel(0, "A", true, 6, 0, 0, null, false, false, 0, 0));
        // 1 | 64 sets days 0 and 6, so deleting this alarm must remove all of its request code
        // rows.
        long second = mQueries.addAlarm(new AlarmModel(0, "B", true, 7, 0, 0, null, false, false, 0, 1 | 64));

        mQueries.activateAlarm(first, false);
        assertFalse(mQueries.getAlarm(first).mActive);
        mQueries.activateAlarm(first, true);
        assertTrue(mQueries.getAlarm(first).mActive);

        mQueries.deleteAlarm(mQueries.getAlarm(second));
        ArrayList<AlarmModel> alarms = mQueries.getAlarmsList();
        // These sizes assume that no alarms are stored when the test starts.
        assertEquals(1, alarms.size());
        assertEquals(first, alarms.get(0).mId);
        assertNotEquals(-1, alarms.get(0).getRequestCode(7));
        assertNull(mQueries.getAlarm(second));
        assertEquals(0, requestCodeRows(second));
    }

    private long requestCodeRows(long alarmId) {
        // Opens a separate helper on the same database file and counts the request_codes rows
        // whose alarm id matches, passing the id as a bound argument.
        return DatabaseUtils.queryNumEntries(new AlarmSQLiteHelper(mContext).getReadableDatabase(),
                TableData.Tables.TABLE_REQUEST_CODES, TableData.RequestCodesTable.ID_ALARM + " = ?",
                new String[]{String.valueOf(alarmId)});
    }
}
