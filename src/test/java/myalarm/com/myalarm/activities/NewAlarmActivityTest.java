/*
 * Runs the alarm editor the way a user reaches it: setUp builds MainActivity at a pinned Monday
 * 08:30, a click makes it start NewAlarmActivity, and openEditor builds the editor from that
 * started intent. Each test works the editor's rows, dialogs and toggles and presses done or
 * cancel. It then checks the stored AlarmModel and the AlarmManager schedule, and for an add, the
 * result MainActivity receives. Sound previews run on Robolectric's ShadowMediaPlayer, whose media
 * info provider is set before each test.
 */
package myalarm.com.myalarm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmManager;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.TestClock;
import myalarm.com.myalarm.data.QueryHelper;

import static myalarm.com.myalarm.TestClock.minute;
import static myalarm.com.myalarm.TestClock.scheduled;
import static myalarm.com.myalarm.activities.MainActivityTest.clickDialogButton;
import static myalarm.com.myalarm.activities.MainActivityTest.latestDialog;
import static myalarm.com.myalarm.activities.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewAlarmActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final QueryHelper mQueries = QueryHelper.getInstance(mContext);
    /**
     * Kept so tests can pause and resume MainActivity, which makes it show alarms stored after it
     * was built.
     */
    private ActivityController<MainActivity> mMainController;
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Every sound, the default alarm sound and the built-in tracks, can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Pinned before MainActivity is built so every trigger time below counts from Monday
        // 08:30.
        TestClock.setLocalNow(Calendar.MONDAY, 8, 30);
        mMainController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mMainController.get();
    }

    @After
    public void resetClock() {
        TestClock.reset();
    }

    /** Opens the editor that MainActivity started. */
    private NewAlarmActivity openEditor() {
        // Consumes the intent MainActivity fired, so the editor gets the same extras it would on a
        // device.
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(NewAlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NewAlarmActivity.class, started).setup().get();
    }

    @Test
    public void addStoresSchedulesAndReturnsWithTheToast() {
        mMain.findViewById(R.id.add_alarm).performClick();
        NewAlarmActivity editor = openEditor();

        TimePicker picker = (TimePicker) editor.findViewById(R.id.alarm_time_picker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);
        // The name dialog's custom view holds the EditText as its first child.
        editor.findViewById(R.id.name).performClick();
        ((EditText) ((ViewGroup) latestDialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Work");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.btn_mon).performClick();
        editor.findViewById(R.id.btn_wed).performClick();
        editor.findViewById(R.id.ringtone).performClick();
        // Choosing position 2 in the built-in sound list starts a preview. The positive button
        // must release the player (state END) and show that track's title.
        latestDialog().findViewById(R.id.btn_minion_ringtone).performClick();
        latestDialog().getListView().performItemClick(null, 2, 2);
        assertTrue(editor.mMediaPlayer.isPlaying());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(editor.mMediaPlayer).getState());
        assertEquals("Bi do Bi do", text(editor.findViewById(R.id.ringtone), R.id.ringtone_subtitle));
        editor.findViewById(R.id.btn_done).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        AlarmModel stored = mQueries.getAlarmsList().get(0);
        assertEquals("Work", stored.mName);
        assertEquals(6, stored.mTimeHours);
        assertEquals(45, stored.mTimeMinutes);
        assertEquals(2 | 8, stored.mRepeating);
        assertEquals(2, stored.mRingtone);
        // At 08:30, Monday's 06:45 has passed, so Monday's entry falls next week (7 days) and
        // Wednesday's in 2 days, each under its own request code.
        Map<Integer, Long> expected = new TreeMap<>();
        expected.put(stored.getRequestCode(1), minute(7, 6, 45));
        expected.put(stored.getRequestCode(3), minute(2, 6, 45));
        assertEquals(expected, scheduled(mContext));
        // Feeds RESULT_OK back to MainActivity for the request that started the editor, and that
        // result is what shows the toast.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Alarm set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelReturnsWithoutStoring() {
        mMain.findViewById(R.id.add_alarm).performClick();
        NewAlarmActivity editor = openEditor();
        editor.findViewById(R.id.btn_cancel).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(mQueries.getAlarmsList().isEmpty());
        assertTrue(scheduled(mContext).isEmpty());
    }

    @Test
    public void editOpensFilledInUpdatesTheRowAndReplacesTheOldSchedule() {
        AlarmModel alarm = new AlarmModel(0, "Gym", true, 7, 0, 3, null, false, true, 2, 2);
        mQueries.addAlarm(alarm);
        MyAlarmManager.setAlarm(mContext, alarm);
        // The alarm was stored after MainActivity was built, so a pause and resume is needed for
        // its row to appear; idling lets the list lay out.
        mMainController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) mMain.findViewById(R.id.alarm_list);
        list.getChildAt(0).performClick();
        NewAlarmActivity editor = openEditor();

        // With no URI, ringtone index 3 shows as a built-in track title.
        assertEquals(7, (int) ((TimePicker) editor.findViewById(R.id.alarm_time_picker)).getCurrentHour());
        assertEquals("Gym", text(editor.findViewById(R.id.name), R.id.name_subtitle));
        assertEquals("underwear", text(editor.findViewById(R.id.ringtone), R.id.ringtone_subtitle));
        // Monday only becomes Tuesday only.
        editor.findViewById(R.id.btn_mon).performClick();
        editor.findViewById(R.id.btn_tue).performClick();
        // Save without a new choice keeps the difficulty the dialog shows checked.
        editor.findViewById(R.id.difficulty).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        editor.findViewById(R.id.btn_done).performClick();

        AlarmModel stored = mQueries.getAlarm(alarm.mId);
        // Tuesday alone is bit value 4, and at Monday 08:30 its 07:00 falls tomorrow. A map with
        // one entry shows that the Monday schedule was cancelled and not just added to.
        assertEquals(4, stored.mRepeating);
        assertEquals(2, stored.mDifficulty);
        assertEquals(Collections.singletonMap(stored.getRequestCode(2), minute(1, 7, 0)), scheduled(mContext));
        mMainController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TUE ", text(list.getChildAt(0), R.id.repeating_txt));
    }

    /** Opens the device's ringtone picker from the ringtone row, as the user does. */
    private Intent pickRingtone(NewAlarmActivity editor) {
        // The default-ringtone button starts the system picker for a result; the returned intent
        // lets the test answer that request.
        editor.findViewById(R.id.ringtone).performClick();
        latestDialog().findViewById(R.id.btn_default_ringtone).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        return pick;
    }

    @Test
    public void deviceRingtonePickReplacesTheTrackWhileACancelledOrEmptyPickKeepsIt() {
        AlarmModel alarm = new AlarmModel(0, null, true, 7, 0, 3, null, false, false, 0, 0);
        mQueries.addAlarm(alarm);
        // Built directly with the alarmId extra, so no step through MainActivity is needed.
        NewAlarmActivity editor = Robolectric.buildActivity(NewAlarmActivity.class,
                new Intent(mContext, NewAlarmActivity.class).putExtra("alarmId", alarm.mId)).setup().get();
        View ringtone = editor.findViewById(R.id.ringtone);
        Uri picked = Uri.parse("content://media/internal/audio/media/5");

        // A cancelled pick is ignored even when it carries a URI, and an OK pick with no URI extra
        // is ignored too. Only an OK pick with a URI replaces the title with the ringtone's own.
        shadowOf(editor).receiveResult(pickRingtone(editor), Activity.RESULT_CANCELED,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals("underwear", text(ringtone, R.id.ringtone_subtitle));
        shadowOf(editor).receiveResult(pickRingtone(editor), Activity.RESULT_OK, new Intent());
        assertEquals("underwear", text(ringtone, R.id.ringtone_subtitle));
        shadowOf(editor).receiveResult(pickRingtone(editor), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(RingtoneManager.getRingtone(editor, picked).getTitle(editor), text(ringtone, R.id.ringtone_subtitle));
        editor.findViewById(R.id.btn_done).performClick();

        AlarmModel stored = mQueries.getAlarm(alarm.mId);
        // A device ringtone is stored as ringtone -1 together with its URI.
        assertEquals(-1, stored.mRingtone);
        assertEquals(picked, stored.mRingtoneUri);
        // Once that ringtone is gone, the editor still opens, with no title for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        NewAlarmActivity reopened = Robolectric.buildActivity(NewAlarmActivity.class, editor.getIntent()).setup().get();
        assertEquals("", text(reopened.findViewById(R.id.ringtone), R.id.ringtone_subtitle));
    }

    @Test
    public void snoozeAndCriticalExcludeEachOtherAndDifficultyFollowsCritical() {
        mMain.findViewById(R.id.add_alarm).performClick();
        NewAlarmActivity editor = openEditor();
        Switch snooze = (Switch) editor.findViewById(R.id.snooze_toggle);
        Switch critical = (Switch) editor.findViewById(R.id.critical_alarm_toggle);
        View difficulty = editor.findViewById(R.id.difficulty);
        // Difficulty starts disabled while critical is off.
        assertFalse(difficulty.isEnabled());

        // Snooze on disables critical, and snooze off enables it again. Critical on disables
        // snooze and enables difficulty, so the alarm is stored as critical without snooze.
        snooze.performClick();
        assertFalse(critical.isEnabled());
        snooze.performClick();
        assertTrue(critical.isEnabled());
        critical.performClick();
        assertFalse(snooze.isEnabled());
        assertTrue(difficulty.isEnabled());
        difficulty.performClick();
        // List item 2 shows as Hard and is stored as difficulty 2.
        latestDialog().getListView().performItemClick(null, 2, 2);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hard", text(difficulty, R.id.difficulty_subtitle));
        editor.findViewById(R.id.btn_done).performClick();

        AlarmModel stored = mQueries.getAlarmsList().get(0);
        assertTrue(stored.mCritical);
        assertFalse(stored.mSnooze);
        assertEquals(2, stored.mDifficulty);
    }
}
