/*
 * Shows the ringing alarm over the lock screen. It loads the alarm by its "alarmId" extra through
 * QueryHelper and binds to AlarmTriggerService for as long as the activity is started.
 * Non-critical alarms offer dismiss and optional snooze buttons. Critical alarms can only be
 * dismissed by tapping the one different image in a grid. Presses made before the service connects
 * are kept in flags and replayed in onServiceConnected. The service's local
 * "broadcastPlayerProgress" broadcasts close the screen on auto-dismiss and drive the snooze
 * countdown text.
 */
package myalarm.com.myalarm.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.services.AlarmTriggerService;
import myalarm.com.myalarm.utils.Constants;
import myalarm.com.myalarm.utils.Utils;

public class AlarmTriggerActivity extends AppCompatActivity {

    private boolean mBound = false;
    private AlarmTriggerService mAlarmTriggerService;
    private AlarmModel mAlarm;
    private Button mDismissBtn, mSnoozeBtn;
    private TextView mSnoozedText;
    private boolean mSnoozeEnabled;
    private boolean mDismissPressed;
    private boolean mSnoozePressed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window appear above the keyguard and wake the screen when the alarm fires.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Intent intent = getIntent();
        long alarmId = intent.getLongExtra("alarmId", -1);
        if (alarmId != -1) {
            mAlarm = QueryHelper.getInstance(getApplicationContext()).getAlarm(alarmId);

            // A one-shot alarm is marked inactive in storage as soon as it rings. Repeating alarms
            // stay active.
            if (Utils.noDaysSet(mAlarm.mRepeating)) {
                QueryHelper.getInstance(getApplicationContext()).activateAlarm(alarmId, false);
            }

            setContentView(R.layout.activity_alarm_triger);

            // Snooze is offered only when the alarm is not critical and has snooze on.
            // setSnoozeTextView checks this flag before touching the snooze views.
            mSnoozeEnabled = !mAlarm.mCritical && mAlarm.mSnooze;
            mSnoozedText = (TextView) findViewById(R.id.snoozed_text);

            if (mAlarm.mName != null && mAlarm.mName.length() > 0) {
                TextView title = (TextView) findViewById(R.id.alarm_title);
                title.setVisibility(View.VISIBLE);
                title.setText(mAlarm.mName);
            }

            TextView time = (TextView) findViewById(R.id.alarm_time);
            time.setText(Utils.formatTime(mAlarm.mTimeHours, mAlarm.mTimeMinutes));

            Button bDismiss = (Button) findViewById(R.id.dismiss_0);
            View rlDismiss = findViewById(R.id.dismiss_1);
            mDismissBtn = (Button) findViewById(R.id.snooze_dismiss_btn);
            mSnoozeBtn = (Button) findViewById(R.id.snooze_btn);

            // Critical alarms hide both buttons and show the grid container instead.
            if (mAlarm.mCritical) {
                mDismissBtn.setVisibility(View.GONE);
                mSnoozeBtn.setVisibility(View.GONE);

                bDismiss.setVisibility(View.GONE);
                rlDismiss.setVisibility(View.VISIBLE);

                // critical alarms are dismissed by tapping the one different image in the grid
                int objCnt = Constants.DIFFICULTY_OPTIONS_MIN_CNT[mAlarm.mDifficulty];

                Random randomGenerator = new Random();
                // Picks the one cell that gets the distinct image and the click listener.
                int differentObjIndex = randomGenerator.nextInt(objCnt);

                // The grid is square with a side of floor(sqrt(objCnt)). For objCnt 9 it is 3×3,
                // and on a 1080 px wide display each cell is (1080 − 10) / 3 = 356 px.
                int colCnt = (int) Math.sqrt(objCnt);
                GridLayout grid = (GridLayout) findViewById(R.id.objects_parent);
                grid.setColumnCount(colCnt);
                grid.setRowCount(colCnt);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int colWidth = (displaymetrics.widthPixels - 10) / colCnt;

                // Fills the grid row by row: c wraps to 0 and r advances once a row is full. With
                // colCnt 3, i = 3 lands at column 0, row 1.
                int c = 0;
                int r = 0;
                for (int i=0; i<objCnt; i++) {
                    if (c == colCnt) {
                        c = 0;
                        r += 1;
                    }
                    ImageView im = new ImageView(this);
                    im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    if (i == differentObjIndex) {
                        // Only the distinct image is clickable. stopAlarm dismisses through the
                        // service, or queues the dismissal if the service is not bound yet.
                        im.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopAlarm();
                            }
                        });
                        im.setImageResource(R.drawable.minion2);
                    } else {
                        im.setImageResource(R.drawable.minion1);
                    }

                    GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                    param.width = colWidth;
                    param.height = colWidth;
                    param.rightMargin = 5;
                    param.topMargin = 5;
                    param.setGravity(Gravity.CENTER);
                    param.columnSpec = GridLayout.spec(c);
                    param.rowSpec = GridLayout.spec(r);
                    im.setLayoutParams (param);
                    grid.addView(im);
                    c += 1;
                }

            } else {
                mDismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While unbound the press is only recorded, and onServiceConnected replays
                        // it.
                        if (mBound) {
                            stopAlarm();
                        } else {
                            mDismissPressed = true;
                        }
                    }
                });
                if (mAlarm.mSnooze) {
                    mSnoozeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mBound) {
                                snoozeManually();
                            } else {
                                mSnoozePressed = true;
                            }
                        }
                    });
                } else  {
                    mSnoozeBtn.setVisibility(View.GONE);
                }
                bDismiss.setVisibility(View.GONE);
                rlDismiss.setVisibility(View.GONE);
            }

            // Registered here and unregistered in onDestroy, so countdown updates keep arriving
            // between onStop and onStart.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mProgressReceiver, new IntentFilter("broadcastPlayerProgress"));
        }
    }

    private void snoozeManually() {
        // Needs a bound service. It is called only when mBound is true or from onServiceConnected.
        mAlarmTriggerService.snoozeManually();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent bindIntent = new Intent(this, AlarmTriggerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The flags are cleared next;
        // the connection callback arrives later on the main thread, so presses made between now
        // and then are still replayed.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

       mDismissPressed = false;
        mSnoozePressed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A binding still pending is unbound too. mBound is reset so that clicks while unbound are
        // queued rather than sent to the service.
        unbindService(mConnection);
        mBound = false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AlarmTriggerService; handle button presses made before binding
            AlarmTriggerService.LocalBinder binder = (AlarmTriggerService.LocalBinder) service;
            mAlarmTriggerService = binder.getService();
            mBound = true;
            // A queued dismissal takes precedence over a queued snooze and closes the screen at
            // once.
            if (mDismissPressed) {
                mAlarmTriggerService.dismissAlarm();
                finish();
            } else {
                if (mSnoozePressed) {
                    snoozeManually();
                }
                // If the service is now handling a different alarm, this screen is out of date and
                // closes.
                if (mAlarm.mId != mAlarmTriggerService.getCurrentAlarmId()) {
                    finish();
                }
                setSnoozeTextView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mAlarmTriggerService = null;
        }
    };


    private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other alarm ids are ignored. The extras are tested in order, so
            // autoDismissed wins over autoSnoozed, and autoSnoozed wins over resumed.
            long alarmId = intent.getLongExtra("alarmId", -1);
            if (alarmId == mAlarm.mId) {
                boolean autoDismissed = intent.hasExtra("autoDismissed");
                boolean snoozed = intent.hasExtra("autoSnoozed");
                if (autoDismissed) {
                    finish();
                } else if (snoozed) {
                    setSnoozeTextView();
                    long millis = intent.getLongExtra("remainedTime", -1);
                    // Splits the remaining time into minutes and leftover seconds. For example,
                    // 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02 min, 05
                    // sec".
                    int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);
                    String time = String.format("%02d min, %02d sec",
                            minutes,
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(minutes)
                    );
                    mSnoozedText.setText(getResources().getString(R.string.snoozed_text, time));
                } else if (intent.hasExtra("resumed")) {
                    setSnoozeTextView();
                }
            }
        }
    };

    private void setSnoozeTextView() {
        // Views are left unchanged unless snooze is enabled and the bound service is currently
        // handling this alarm.
        if (mSnoozeEnabled && mAlarmTriggerService != null && mAlarmTriggerService.getCurrentAlarmId() == mAlarm.mId) {
            // While the service reports STATE_SNOOZED, the countdown text replaces the snooze
            // button. Any other state shows the button.
            if (mAlarmTriggerService.getCurrentState() == AlarmTriggerService.STATE_SNOOZED) {
                mSnoozedText.setVisibility(View.VISIBLE);
                mSnoozeBtn.setVisibility(View.GONE);
            } else {
                mSnoozedText.setVisibility(View.GONE);
                mSnoozeBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopAlarm() {

        // Same queue-or-dismiss rule as the dismiss button. The dismissal is replayed on
        // connection if the service is not bound yet.
        if (mBound) {
            mAlarmTriggerService.dismissAlarm();
            finish();
        } else {
            mDismissPressed = true;
        }
    }
}
