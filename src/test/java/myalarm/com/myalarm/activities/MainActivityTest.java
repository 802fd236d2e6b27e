/*
 * Drives MainActivity under Robolectric against alarms stored through QueryHelper and scheduled
 * through MyAlarmManager, checking both the database and AlarmManager after each user action.
 * startWith pins the clock to Monday 08:30, stores and schedules the alarms, and only then builds
 * the activity so its list loads them. row idles the main looper before reading a list child so
 * that pending updates have run. The dialog and text helpers are package-visible and reused by
 * NewAlarmActivityTest.
 */
package myalarm.com.myalarm.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmApplication;
import myalarm.com.myalarm.MyAlarmManager;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.TestClock;
import myalarm.com.myalarm.data.QueryHelper;

import static myalarm.com.myalarm.TestClock.minute;
import static myalarm.com.myalarm.TestClock.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Undoes the default time zone that startWith changes.
     */
    @After
    public void resetClock() {
        TestClock.reset();
    }

    @Test
    public void launcherStartsThroughTheApplicationAndListsStoredAlarms() {
        // Work is active every day (127) at 07:05. Gym is inactive on Monday and Wednesday (2 |
        // 8), which its row shows as "MON WED ", with each day followed by a space.
        QueryHelper.getInstance(mContext).addAlarm(new AlarmModel(0, "Work", true, 7, 5, -1, null, false, false, 0, 127));
        QueryHelper.getInstance(mContext).addAlarm(new AlarmModel(0, "Gym", false, 18, 30, 2, null, true, false, 0, 2 | 8));

        // Resolves the launcher as Android does, from the package's launch intent, and checks that
        // it names MainActivity before building the activity with that intent.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getApplication() instanceof MyAlarmApplication);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.alarm_list);
        assertEquals(2, list.getChildCount());
        View work = list.getChildAt(0);
        // Hours and minutes are zero-padded, so 7:05 shows as 07:05.
        assertEquals("07:05", text(work, R.id.alarm_title));
        assertEquals("Work", text(work, R.id.alarm_name));
        assertEquals("Every day", text(work, R.id.repeating_txt));
        assertEquals(mContext.getResources().getColor(R.color.alarm_active_checkmark_color),
                ((TextView) work.findViewById(R.id.alarm_active)).getCurrentTextColor());
        View gym = list.getChildAt(1);
        assertEquals("18:30", text(gym, R.id.alarm_title));
        assertEquals("MON WED ", text(gym, R.id.repeating_txt));
        assertEquals(mContext.getResources().getColor(R.color.alarm_inactive_checkmark_color),
                ((TextView) gym.findViewById(R.id.alarm_active)).getCurrentTextColor());
    }

    /**
     * The clock is set before scheduling because the app reads local time through
     * Calendar.getInstance().
     */
    private MainActivity startWith(AlarmModel... alarms) {
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        for (AlarmModel alarm : alarms) {
            QueryHelper.getInstance(mContext).addAlarm(alarm);
            MyAlarmManager.setAlarm(mContext, alarm);
        }
        // Built after the alarms are in the database so the list holds them from its first layout.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View row(MainActivity activity, int position) {
        // Idling first lets layout and adapter changes posted by a previous click or dialog run.
        // getChildAt returns null when the position has no row, which the delete test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.alarm_list)).getChildAt(position);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons answer through the main looper. */
    static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatTextOfAOneShotAlarmTellsTodayOrTomorrow() {
        // At 08:30 the 09:00 one-shot is still ahead, so it reads Today; 08:00 has passed, so
        // Tomorrow.
        MainActivity activity = startWith(new AlarmModel(0, null, true, 9, 0, 0, null, false, false, 0, 0),
                new AlarmModel(0, null, true, 8, 0, 0, null, false, false, 0, 0));
        assertEquals("Today", text(row(activity, 0), R.id.repeating_txt));
        assertEquals("Tomorrow", text(row(activity, 1), R.id.repeating_txt));
    }

    @Test
    public void tappingTheMarkSwitchesTheAlarmOffAndOn() {
        AlarmModel alarm = new AlarmModel(0, null, true, 7, 0, 0, null, false, false, 0, 0);
        MainActivity activity = startWith(alarm);

        // Tapping the mark turns the alarm off in the database, cancels its schedule and draws the
        // title in the inactive color.
        row(activity, 0).findViewById(R.id.alarm_active).performClick();
        assertFalse(QueryHelper.getInstance(mContext).getAlarm(alarm.mId).mActive);
        assertTrue(scheduled(mContext).isEmpty());
        assertEquals(mContext.getResources().getColor(R.color.alarm_item_text_inactive),
                ((TextView) row(activity, 0).findViewById(R.id.alarm_title)).getCurrentTextColor());

        // Turning it back on reschedules the one-shot: 07:00 is past at 08:30, so it is set for
        // tomorrow under the day-7 request code.
        row(activity, 0).findViewById(R.id.alarm_active).performClick();
        assertTrue(QueryHelper.getInstance(mContext).getAlarm(alarm.mId).mActive);
        assertEquals(Collections.singletonMap(alarm.getRequestCode(7), minute(1, 7, 0)), scheduled(mContext));
    }

    @Test
    public void deleteAsksFirstThenRemovesAndUnschedulesOnOk() {
        AlarmModel alarm = new AlarmModel(0, "Gym", true, 7, 0, 0, null, false, false, 0, 127);
        MainActivity activity = startWith(alarm);

        // The negative button must leave both the stored alarm and its single schedule entry in
        // place. Only the positive button removes them, and the list row with them.
        row(activity, 0).findViewById(R.id.delete_alarm).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, QueryHelper.getInstance(mContext).getAlarmsList().size());
        assertEquals(1, scheduled(mContext).size());

        row(activity, 0).findViewById(R.id.delete_alarm).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(QueryHelper.getInstance(mContext).getAlarmsList().isEmpty());
        assertTrue(scheduled(mContext).isEmpty());
        assertNull(row(activity, 0));
    }

    @Test
    public void selectionModeDeletesTheSelectedAlarmsAndUpOrBackLeavesIt() {
        AlarmModel first = new AlarmModel(0, "A", true, 7, 0, 0, null, false, false, 0, 0);
        AlarmModel kept = new AlarmModel(0, "B", true, 8, 0, 0, null, false, false, 0, 0);
        AlarmModel third = new AlarmModel(0, "C", true, 9, 0, 0, null, false, false, 0, 0);
        MainActivity activity = startWith(first, kept, third);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.selection_toolbar);

        // A real press and hold starts selection mode with row 0 selected. Tapping row 1 twice
        // selects and then deselects it, and tapping row 2 selects it, so deleting removes A and C
        // and leaves B scheduled for tomorrow at 08:00.
        longPress(row(activity, 0));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        row(activity, 1).performClick();
        row(activity, 1).performClick();
        row(activity, 2).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(View.GONE, toolbar.getVisibility());
        List<AlarmModel> left = QueryHelper.getInstance(mContext).getAlarmsList();
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).mName);
        assertEquals(Collections.singletonMap(kept.getRequestCode(7), minute(1, 8, 0)), scheduled(mContext));

        // Back, and then the toolbar's up button (found as its ImageButton child), each leave
        // selection mode; back must not finish the activity.
        row(activity, 0).performLongClick();
        activity.onBackPressed();
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(activity.isFinishing());
        row(activity, 0).performLongClick();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private static void longPress(View view) {
        // Down and up share the down time, as in a real gesture. Idling the looper for the
        // long-press timeout plus 100 ms lets the posted long-press check fire before the finger
        // lifts.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared with NewAlarmActivityTest to read a TextView inside a list row or a settings row.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
