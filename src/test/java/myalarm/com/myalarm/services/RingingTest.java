/*
 * Robolectric tests of a ringing alarm, following it from the broadcast through
 * AlarmTriggerService, the AlarmTriggerActivity screen and TrackPlayService's looping MediaPlayer.
 * ring stores and fires an every-day 07:00 alarm, builds the service from the intent the receiver
 * started, binds the screen to that service, and clears the started-service queue. playSound then
 * hands the service's play request to TrackPlayService. Tests move the main looper's clock forward
 * by minutes to drive snoozing and auto-dismissal, then read what was stopped or finished.
 */
package myalarm.com.myalarm.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.TestClock;
import myalarm.com.myalarm.activities.AlarmTriggerActivity;
import myalarm.com.myalarm.activities.MainActivity;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.receivers.MyAlarmReceiver;
import myalarm.com.myalarm.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);
    private AlarmModel mAlarm;
    private AlarmTriggerService mService;
    private AlarmTriggerActivity mScreen;
    /**
     * Holds the most recent MediaPlayer created anywhere, set by the create listener in setUp, so
     * after a second ring it is the new player.
     */
    private MediaPlayer mPlayer;
    /**
     * Holds the TrackPlayService start that AlarmTriggerService made while ringing, kept for
     * playSound to check and run.
     */
    private Intent mPlay;
    /**
     * Built once per test and reused, so a later ring goes to the service that is already running.
     */
    private ServiceController<TrackPlayService> mTrackPlay;

    @Before
    public void setUp() {
        // Every data source gets media info with a 1000 ms duration and no preparation delay, so
        // any track can be set and prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, so mPlayer is whichever one was made last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    }

    @After
    public void resetClock() {
        TestClock.reset();
    }

    /** Stores an alarm for 07:00 on Monday and fires it at 07:00, as AlarmManager would. */
    private void ring(int ringtone, String ringtoneUri, boolean snooze, boolean critical, int difficulty) {
        // Label "Work", 07:00, every day (127); the other arguments set how the alarm rings.
        mAlarm = new AlarmModel(0, "Work", true, 7, 0, ringtone, ringtoneUri, snooze, critical, difficulty, 127);
        QueryHelper.getInstance(mApp).addAlarm(mAlarm);
        TestClock.setLocalNow(Calendar.MONDAY, 7, 0);
        mApp.sendBroadcast(new Intent(mApp, MyAlarmReceiver.class).putExtra("alarmId", mAlarm.mId));
        idle();
        // The first queued started service is the AlarmTriggerService intent from the receiver.
        // Building the service from that intent and running startCommand makes it ring this alarm.
        mService = Robolectric.buildService(AlarmTriggerService.class, mShadowApp.getNextStartedService()).create().startCommand(0, 1).get();
        // The next queued start is the TrackPlayService request the service made, which playSound
        // checks and runs later.
        mPlay = mShadowApp.getNextStartedService();
        // This must come before the screen is built, so that the screen's bindService connects to
        // this exact service instance.
        mShadowApp.setComponentNameAndServiceForBindService(new ComponentName(mApp, AlarmTriggerService.class), mService.onBind(null));
        // The activity start queued during ringing is taken, so the screen carries the alarmId;
        // setup runs it through create, start and resume.
        mScreen = Robolectric.buildActivity(AlarmTriggerActivity.class, mShadowApp.getNextStartedActivity()).setup().get();
        // Idling lets the bind connect before any test presses a button.
        idle();
        // Clearing the queue means later asserts see only the service starts made after ringing
        // began.
        mShadowApp.clearStartedServices();
    }

    /** Runs what the service asked TrackPlayService to play, on its own thread; one already running takes it. */
    private void playSound() {
        assertEquals(TrackPlayService.class.getName(), mPlay.getComponent().getClassName());
        if (mTrackPlay == null) mTrackPlay = Robolectric.buildService(TrackPlayService.class).create();
        mTrackPlay.withIntent(mPlay).startCommand(0, 1);
        // TrackPlayService works on its own looper, so every looper is idled, not just the main
        // one, before the player is checked.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        assertTrue(mPlayer.isPlaying());
        assertTrue(mPlayer.isLooping());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private boolean soundStopped() {
        // Takes the next stopped-service intent off the queue, so each call sees one stop; an
        // empty queue means nothing was stopped.
        Intent stopped = mShadowApp.getNextStoppedService();
        return stopped != null && TrackPlayService.class.getName().equals(stopped.getComponent().getClassName());
    }

    private boolean dismissed() {
        // An alarm counts as dismissed only when the service has stopped itself and the screen is
        // finishing; either one alone is not enough.
        return shadowOf(mService).isStoppedBySelf() && mScreen.isFinishing();
    }

    @Test
    public void ringingOpensTheScreenShowsTheNotificationAndLoopsTheTrack() {
        ring(2, null, false, false, 0);

        assertEquals(mAlarm.mId, mScreen.getIntent().getLongExtra("alarmId", -1));
        assertEquals("07:00", ((TextView) mScreen.findViewById(R.id.alarm_time)).getText().toString());
        // The service runs in the foreground under notification id 500, and the notification's
        // content intent reopens the screen for the same alarm.
        assertEquals(500, shadowOf(mService).getLastForegroundNotificationId());
        Intent reopen = shadowOf(shadowOf(mService).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(AlarmTriggerActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(mAlarm.mId, reopen.getLongExtra("alarmId", -1));
        playSound();
        // Ringtone 2 is expected to play the bundled bido_bido raw track, given as an
        // android.resource URI.
        assertEquals(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + R.raw.bido_bido),
                shadowOf(mPlayer).getDataSource());
    }

    @Test
    public void ringingPlaysThePickedDeviceRingtoneOrTheDefaultOne() {
        DataSource picked = DataSource.toDataSource(mApp, Uri.parse("content://media/internal/audio/media/5"));
        // Ringtone -1 with a URI plays that device sound.
        ring(-1, "content://media/internal/audio/media/5", false, false, 0);
        playSound();
        MediaPlayer first = mPlayer;
        assertEquals(picked, shadowOf(mPlayer).getDataSource());

        // This rings again on the same TrackPlayService. The first player must be released (state
        // END), and with no URI the default alarm sound plays.
        ring(-1, null, false, false, 0);
        playSound();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(mApp, Utils.getDefaultAlarmUri()), shadowOf(mPlayer).getDataSource());

        // A picked ringtone that is gone plays the default one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(picked) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The provider now gives the picked source no media info, so that source cannot be loaded
        // and the default sound must play instead.
        ring(-1, "content://media/internal/audio/media/5", false, false, 0);
        playSound();
        assertEquals(DataSource.toDataSource(mApp, Utils.getDefaultAlarmUri()), shadowOf(mPlayer).getDataSource());
    }

    @Test
    public void dismissStopsTheSoundAndClosesTheScreen() {
        ring(0, null, true, false, 0);
        mScreen.findViewById(R.id.snooze_dismiss_btn).performClick();

        assertTrue(soundStopped());
        assertTrue(dismissed());
    }

    @Test
    public void manualSnoozeCountsDownFiveMinutesThenRingsAgain() {
        ring(0, null, true, false, 0);
        mScreen.findViewById(R.id.snooze_btn).performClick();
        // The five snooze minutes count from the click: one minute here, then four more below
        // before TrackPlayService is started again.
        idleFor(1);

        assertTrue(soundStopped());
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.snoozed_text).getVisibility());
        assertEquals(View.GONE, mScreen.findViewById(R.id.snooze_btn).getVisibility());
        // No sound is started while the alarm is snoozed.
        assertNull(mShadowApp.getNextStartedService());
        idleFor(4);
        assertEquals(TrackPlayService.class.getName(), mShadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.snooze_btn).getVisibility());
        assertEquals(View.GONE, mScreen.findViewById(R.id.snoozed_text).getVisibility());
    }

    @Test
    public void snoozeAlarmSnoozesItselfAfterAMinuteAndIsDismissedAtTheThirdSnooze() {
        // Left untouched, a snooze alarm stops after one minute and rings again five minutes
        // later: it rings at 0, snoozes at 1, rings at 6, snoozes at 7 and rings at 12. The loop
        // covers those two snoozes.
        ring(0, null, true, false, 0);
        for (int snooze = 1; snooze < 3; snooze++) {
            idleFor(1);
            assertTrue(soundStopped());
            idleFor(5);
            assertEquals(TrackPlayService.class.getName(), mShadowApp.getNextStartedService().getComponent().getClassName());
            assertFalse(dismissed());
        }
        // At minute 13 the third ring ends in dismissal instead of a third snooze.
        idleFor(1);
        assertTrue(dismissed());
    }

    @Test
    public void anAlarmRingingWhileAnotherIsSnoozedGetsItsOwnThreeSnoozes() {
        ring(0, null, true, false, 0);
        // At minute 3 the first alarm has already snoozed at minute 1 and is due to ring again at
        // 6.
        idleFor(3); // snoozed after a minute, to ring again at minute 6
        AlarmModel second = new AlarmModel(0, null, true, 7, 3, 0, null, true, false, 0, 127);
        QueryHelper.getInstance(mApp).addAlarm(second);
        // Start id 2 delivers a second alarm to the same running service while the first alarm is
        // snoozed.
        mService.onStartCommand(new Intent(mApp, AlarmTriggerService.class).putExtra("alarmId", second.mId), 0, 2);
        mShadowApp.clearStartedServices();
        // Traced from minute 3, nothing starts by minute 8, so the first alarm's minute-6 ring
        // never happens. The second alarm snoozes at 4 and rings at 9, then snoozes at 10 and
        // rings at 15.
        for (int snooze = 1; snooze < 3; snooze++) {
            idleFor(5);
            assertNull(mShadowApp.getNextStartedService());
            idleFor(1);
            assertNotNull(mShadowApp.getNextStartedService());
        }
        // At minute 16 the second alarm's third ring ends the service instead of snoozing.
        idleFor(1);
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    @Test
    public void plainAlarmDismissesItselfAfterThreeMinutesButACriticalOneRingsOn() {
        // A critical alarm with no snooze is still running after 15 minutes.
        ring(0, null, false, true, 0);
        idleFor(15);
        assertFalse(shadowOf(mService).isStoppedBySelf());

        // ring replaces mService and mScreen, so dismissed now checks this plain alarm, which must
        // end itself at minute 3 and not before.
        ring(0, null, false, false, 0);
        idleFor(2);
        assertFalse(dismissed());
        idleFor(1);
        assertTrue(dismissed());
    }

    @Test
    public void criticalAlarmIsDismissedOnlyByTheOneDifferentImage() {
        ring(0, null, false, true, 1);
        assertEquals(View.GONE, mScreen.findViewById(R.id.snooze_btn).getVisibility());
        GridLayout grid = (GridLayout) mScreen.findViewById(R.id.objects_parent);
        // Difficulty 1 is expected to lay out 16 images and, for a critical alarm, to hide the
        // snooze button.
        assertEquals(16, grid.getChildCount());

        ImageView different = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = (ImageView) grid.getChildAt(i);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.minion2) {
                // This fails if a second minion2 image turns up, so exactly one image differs. All
                // the other images are clicked before it.
                assertNull(different);
                different = image;
            } else {
                image.performClick();
            }
        }
        // Clicking every matching image does not dismiss the alarm.
        assertFalse(dismissed());
        different.performClick();
        assertTrue(dismissed());
    }

    @Test
    public void switchingTheRingingAlarmOffInTheListStopsIt() {
        ring(0, null, true, false, 0);
        // The list shows the one stored alarm, so its first row is the ringing alarm, and that
        // row's active switch is clicked.
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.alarm_list)).getChildAt(0).findViewById(R.id.alarm_active).performClick();
        idle();

        assertTrue(soundStopped());
        assertTrue(dismissed());
    }

    @Test
    public void pressBeforeBindingIsReplayedAndBroadcastsForAnotherAlarmAreIgnored() {
        ring(0, null, true, false, 0);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mApp);
        // Both broadcasts name a different alarmId, so the screen and the service must ignore
        // them, even though autoDismissed is set.
        broadcasts.sendBroadcast(new Intent("broadcastPlayerProgress").putExtra("alarmId", mAlarm.mId + 1).putExtra("autoDismissed", true));
        broadcasts.sendBroadcast(new Intent("broadcastStopAlarm").putExtra("alarmId", mAlarm.mId + 1));
        idle();
        assertFalse(mScreen.isFinishing());
        assertFalse(shadowOf(mService).isStoppedBySelf());

        // A second screen for the same alarm, only created and started, so its bind has not
        // connected yet.
        AlarmTriggerActivity reopened = Robolectric.buildActivity(AlarmTriggerActivity.class, mScreen.getIntent()).create().start().get();
        reopened.findViewById(R.id.snooze_dismiss_btn).performClick();
        // A press made before the bind connects does nothing yet.
        assertFalse(shadowOf(mService).isStoppedBySelf());
        // Idling connects the bind, and the held press is then replayed, which stops the service
        // and closes this screen.
        idle();
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(reopened.isFinishing());
    }
}
