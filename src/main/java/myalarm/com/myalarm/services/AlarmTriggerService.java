/*
 * Runs one triggered alarm at a time: onStartCommand loads the alarm by id, opens the trigger
 * activity, goes foreground with a notification and starts the ringtone through TrackPlayService.
 * For non-critical alarms it also posts a delayed auto-dismiss or auto-snooze message to
 * mProgressHandler. The handler, the snooze countdowns and the public dismissAlarm, snooze and
 * snoozeManually methods move mCurrentState among active, snoozed and dismissed. They report each
 * step as a local "broadcastPlayerProgress" broadcast tagged with the alarm id. Bound clients
 * reach the instance through LocalBinder, and a local "broadcastStopAlarm" broadcast for the
 * current alarm also dismisses it.
 */
package myalarm.com.myalarm.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.activities.AlarmTriggerActivity;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.receivers.MyAlarmReceiver;
import myalarm.com.myalarm.utils.Constants;
import myalarm.com.myalarm.utils.Utils;

public class AlarmTriggerService extends Service {
    /**
     * This service sets an alarm trigger screen and plays sound
     * on two conditions:
     * 1. Critical mode of the alarm - which disables both possibilities of turning alarm
     * in a snooze mode and dismissing it automatically, so user should switch alarm off manually.
     * 2. Non-critical - is used by default and allows snooze functionality as well as automatically
     * dismissing alarm whenever alarm was not processed manually or snoozed. Alarm is snoozed automatically
     * after 1 minute of triggering and comes back to play sound after 5 minutes of snoozing, and at the third time
     * of snoozing it will be dismissed automatically. And also alarm dismisses itself automatically after
     * 3 minutes of triggering without snooze.
     */

    public static final int MESSAGE_AUTO_DISMISS = 1;
    public static final int MESSAGE_AUTO_SNOOZE = 2;
    public static final int MESSAGE_RESUME_AFTER_SNOOZE = 3;
    /**
     * These are the codes that getCurrentState returns; mCurrentState stays -1 until the first
     * alarm starts.
     */
    public static final int STATE_SNOOZED = 2;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DISMISSED = 3;
    private LocalBinder mBinder;
    private AlarmModel mAlarm;
    private int mCurrentState = -1;
    /**
     * Counts snooze() calls for the current alarm only. onStartCommand resets it, and
     * snoozeManually leaves it unchanged, so only automatic snoozes lead toward dismissal.
     */
    private int mSnoozeTimes = 0;
    private CountDownTimer mSnoozeTimer;
    /**
     * Kept so that dismissAlarm can hand it to completeWakefulIntent and release the wake lock
     * that MyAlarmReceiver took with startWakefulService.
     */
    private Intent mWakefulIntent;
    public AlarmTriggerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder{
        public AlarmTriggerService getService(){
            return AlarmTriggerService.this;
        }
    }

    /**
     * Built without a looper argument, so it runs on the thread that constructs the service, the
     * main thread. Every timed step of the ring cycle arrives here, and each message kind maps to
     * one state change.
     */
    private Handler mProgressHandler = new Handler(){
            @Override
        public void handleMessage(Message inputMessage){
            Intent intent = new Intent("broadcastPlayerProgress");
            intent.putExtra("alarmId", mAlarm.mId);

            switch(inputMessage.what){
                case MESSAGE_AUTO_DISMISS:
                    dismissAlarm();
                    break;
                // snooze() may itself dismiss the alarm once the count is reached, yet the
                // autoSnoozed broadcast below is still sent.
                case MESSAGE_AUTO_SNOOZE:
                    snooze();
                    intent.putExtra("autoSnoozed", true);
                    LocalBroadcastManager.getInstance(AlarmTriggerService.this).sendBroadcast(intent);
                    break;
                case MESSAGE_RESUME_AFTER_SNOOZE:
                    // dismissAlarm does not cancel mSnoozeTimer, so a running countdown can still
                    // post this message after dismissal; this check drops it instead of restarting
                    // the sound.
                    if(mCurrentState == STATE_DISMISSED) break;
                    mCurrentState = STATE_ACTIVE;
                    //start sound again after snooze timer is over
                    if(!mAlarm.mCritical && mAlarm.mSnooze) {
                        // After resuming, the alarm is auto-snoozed again 1 minute later.
                        Message msgAutoSnooze = mProgressHandler.obtainMessage(MESSAGE_AUTO_SNOOZE);
                        mProgressHandler.sendMessageDelayed(msgAutoSnooze, Constants.AUTO_SNOOZE_RING_DURATION);
                    }
                    playSound();

                    intent.putExtra("resumed", true);
                    LocalBroadcastManager.getInstance(AlarmTriggerService.this).sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Removing all three message kinds first keeps any queued step from snoozing or resuming the
     * alarm afterwards, and STATE_DISMISSED blocks a resume that a countdown posts later.
     * Listeners get autoDismissed even when a user or a stop broadcast caused the dismissal.
     */
    public void dismissAlarm(){
        mProgressHandler.removeMessages(MESSAGE_AUTO_DISMISS);
        mProgressHandler.removeMessages(MESSAGE_AUTO_SNOOZE);
        mProgressHandler.removeMessages(MESSAGE_RESUME_AFTER_SNOOZE);
        mCurrentState = STATE_DISMISSED;
        stopSound();
        Intent intent = new Intent("broadcastPlayerProgress");
        intent.putExtra("alarmId", mAlarm.mId);
        intent.putExtra("autoDismissed", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Releases the wake lock held since MyAlarmReceiver started this service with
        // startWakefulService.
        MyAlarmReceiver.completeWakefulIntent(mWakefulIntent);
        stopSelf();
    }

    /**
     * Every call counts toward Constants.AUTO_SNOOZE_COUNT. Calls 1 to AUTO_SNOOZE_COUNT-1 start
     * an AUTO_SNOOZE_INTERVAL countdown that broadcasts the remaining time each second and then
     * posts MESSAGE_RESUME_AFTER_SNOOZE. The call that reaches the count dismisses the alarm
     * instead.
     */
    public void snooze(){
        mProgressHandler.removeMessages(MESSAGE_AUTO_DISMISS);
        mProgressHandler.removeMessages(MESSAGE_AUTO_SNOOZE);
        mProgressHandler.removeMessages(MESSAGE_RESUME_AFTER_SNOOZE);
        mCurrentState = STATE_SNOOZED;
        stopSound();
        mSnoozeTimes++;
        if(mSnoozeTimes < Constants.AUTO_SNOOZE_COUNT) {
            mSnoozeTimer = new CountDownTimer(Constants.AUTO_SNOOZE_INTERVAL, 1000) {

                public void onTick(long millisUntilFinished) {
                    Intent intent = new Intent("broadcastPlayerProgress");
                    intent.putExtra("alarmId", mAlarm.mId);
                    intent.putExtra("autoSnoozed", true);
                    intent.putExtra("remainedTime", millisUntilFinished);
                    LocalBroadcastManager.getInstance(AlarmTriggerService.this).sendBroadcast(intent);
                }

                public void onFinish() {
                    Message msg = mProgressHandler.obtainMessage(MESSAGE_RESUME_AFTER_SNOOZE);
                    mProgressHandler.sendMessage(msg);
                }
            }.start();
        }
        else dismissAlarm();
    }

    /**
     * Unlike snooze(), this neither increments mSnoozeTimes nor checks the limit, so a user can
     * snoozes any number of times. The first broadcast carries the full interval and goes out
     * before the countdown starts.
     */
    public void snoozeManually(){
        mProgressHandler.removeMessages(MESSAGE_AUTO_DISMISS);
        mProgressHandler.removeMessages(MESSAGE_AUTO_SNOOZE);
        mProgressHandler.removeMessages(MESSAGE_RESUME_AFTER_SNOOZE);
        Intent intent = new Intent("broadcastPlayerProgress");
        intent.putExtra("alarmId", mAlarm.mId);
        intent.putExtra("autoSnoozed", true);
        intent.putExtra("remainedTime", Constants.AUTO_SNOOZE_INTERVAL);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        mCurrentState = STATE_SNOOZED;
        stopSound();
        mSnoozeTimer = new CountDownTimer(Constants.AUTO_SNOOZE_INTERVAL, 1000) {

            public void onTick(long millisUntilFinished) {
                Intent intent = new Intent("broadcastPlayerProgress");
                intent.putExtra("alarmId", mAlarm.mId);
                intent.putExtra("autoSnoozed", true);
                intent.putExtra("remainedTime", millisUntilFinished);
                LocalBroadcastManager.getInstance(AlarmTriggerService.this).sendBroadcast(intent);
            }

            public void onFinish() {
                Message msg = mProgressHandler.obtainMessage(MESSAGE_RESUME_AFTER_SNOOZE);
                mProgressHandler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new LocalBinder();
        // Stays registered for the service's whole life and is unregistered in onDestroy;
        // mDismissReceiver matches the alarm id.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissReceiver, new IntentFilter("broadcastStopAlarm"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A new start cancels the previous alarm's pending messages and snooze countdown, and
        // resets the snooze count, before the new alarm is loaded.
        mProgressHandler.removeMessages(MESSAGE_AUTO_DISMISS);
        mProgressHandler.removeMessages(MESSAGE_AUTO_SNOOZE);
        mProgressHandler.removeMessages(MESSAGE_RESUME_AFTER_SNOOZE);
        if(mSnoozeTimer != null) mSnoozeTimer.cancel();
        mSnoozeTimes = 0;
        mWakefulIntent = intent;
        // A missing id gives -1, which stops the service without ringing.
        long alarmId = intent.getLongExtra("alarmId", -1);

        /** In case if AlarmTriggerService called for some troubles with alarm id */
        if(alarmId == -1) stopSelf();

        else {
            Intent intentActivity = new Intent(this, AlarmTriggerActivity.class);
            intentActivity.putExtra("alarmId", alarmId);
            // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK. Adding CLEAR_TASK
            // replaces any existing task, so the trigger screen opens fresh, and it stays out of
            // the recents list.
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intentActivity);
            // This replaces the previous alarm, so getCurrentAlarmId and every later broadcast
            // refer to this one.
            mAlarm = QueryHelper.getInstance(getApplicationContext()).getAlarm(alarmId);
            /** Making this service work in foreground mode using notifications */
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.alarm_icon);
            mBuilder.setContentTitle(getResources().getString(R.string.notification_title, Utils.formatTime(mAlarm.mTimeHours, mAlarm.mTimeMinutes)));
            mBuilder.setContentText(getResources().getString(R.string.notification_content));
            Intent notificationIntent = new Intent(this, AlarmTriggerActivity.class);
            notificationIntent.putExtra("alarmId", alarmId);
            notificationIntent.putExtra("from_service", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras, so the notification opens the latest alarm's id with from_service set.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            // Foreground status keeps the service running while the alarm rings; the notification
            // goes away when stopSelf ends the service.
            startForeground(Constants.NOTIFICATION_PLAYER, mBuilder.build());

            mCurrentState = STATE_ACTIVE;
            //Schedule auto-dismiss whenever snooze mode disabled
            if(!mAlarm.mCritical && !mAlarm.mSnooze) {
                Message msg = mProgressHandler.obtainMessage(MESSAGE_AUTO_DISMISS);
                mProgressHandler.sendMessageDelayed(msg, Constants.AUTO_DISMISS_RING_DURATION);
            }
            //Schedule snooze whenever enabled snooze mode
            if(!mAlarm.mCritical && mAlarm.mSnooze) {
                Message msg = mProgressHandler.obtainMessage(MESSAGE_AUTO_SNOOZE);
                mProgressHandler.sendMessageDelayed(msg, Constants.AUTO_SNOOZE_RING_DURATION);
            }
            //Play alarm sound
            playSound();
        }
        // The service is not restarted after its process is killed, so an interrupted alarm does
        // not ring again by itself.
        return START_NOT_STICKY;
    }

    /**
     * A little inner helper methods that are useful for some communication among application's components
     * using local service
     */
    public long getCurrentAlarmId(){
        // Returns -1 before any alarm has loaded.
        return (mAlarm != null) ? mAlarm.mId : -1;
    }
    public int getCurrentState(){
        return mCurrentState;
    }

    /**
     * TrackPlayService releases any current player before starting this track.
     */
    private void playSound(){
        Intent playIntent = new Intent(this, TrackPlayService.class);
        playIntent.putExtra("player_action", TrackPlayService.MSG_PLAY);
        // TrackPlayService reads track_to_play back as an int index into Constants.TRACKS, where
        // -1 selects the URI path, and reads the URI as a Parcelable.
        playIntent.putExtra("track_to_play", mAlarm.mRingtone);
        playIntent.putExtra("track_to_play_uri", mAlarm.mRingtoneUri);
        startService(playIntent);
    }

    /**
     * Stops TrackPlayService as a whole instead of sending MSG_STOP; its onDestroy releases the
     * player and ends its handler thread.
     */
    private void stopSound(){
        Intent intent = new Intent(this, TrackPlayService.class);
        stopService(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stopping the sound here ends the ringtone together with this service, however the
        // service is destroyed.
        stopSound();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissReceiver);
    }

    private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            // Only a broadcast that carries the current alarm's id dismisses, so a stop meant for
            // an earlier alarm is ignored.
            long alarmId = intent.getLongExtra("alarmId", -1);
            if(alarmId == mAlarm.mId) dismissAlarm();
        }
    };
}
