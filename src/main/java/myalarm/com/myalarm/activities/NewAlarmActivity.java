/*
 * Screen that creates a new alarm or edits a stored one, chosen by whether an "alarmId" extra is
 * passed. onCreate loads or builds an AlarmModel, fills the widgets from it and wires the
 * listeners. The name, ringtone and difficulty dialogs write their choices straight into
 * mAlarmModel on Save. The time picker, day buttons and the two switches are read only in
 * setAlarm. Pressing Done runs setAlarm, which cancels any old schedule, copies the screen state
 * into the model, stores it through QueryHelper and schedules it with MyAlarmManager. The activity
 * then finishes at once, or after the interstitial ad closes if one was loaded.
 */
package myalarm.com.myalarm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmManager;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.utils.Constants;
import myalarm.com.myalarm.utils.Utils;

public class NewAlarmActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognize the result of the system ringtone
     * picker.
     */
    private static final int REQUEST_CODE_RINGTONE_PICK = 10;

    private TimePicker mTimePicker;
    private Button mCancelBtn;
    private Button mDoneBtn;

    private TextView mAlarmNameSubtitle;
    private TextView mDifficultySubtitle;
    private TextView mRingtoneSubtitle;
    private InterstitialAd mInterstitialAd;

    //0-Sunday
    //6-Saturday
    private boolean[] mSelectedDays = new boolean[7];
    /**
     * Row view for the difficulty setting; it is both a click target and toggled by enableItem
     * through its id.
     */
    private View mDifficulty;

    /**
     * Set in onCreate when an alarm id arrives; setAlarm uses it to cancel the old schedule first
     * and to choose editAlarm over addAlarm.
     */
    private boolean mEditMode = false;
    private AlarmModel mAlarmModel;
    /**
     * Scratch choice while the difficulty dialog is open; it reaches the model only on Save, so
     * Cancel leaves the stored difficulty untouched.
     */
    private int mSelectedDifficultyOption = 0;
    /**
     * Scratch choice for the built-in ringtone list, copied to mAlarmModel.mRingtone only on Save.
     */
    private int mSelectedMinionRingtoneOption = 0;

    /**
     * Preview player, replaced on every list tap and stopped and released by
     * stopMinionMediaPlayer.
     */
    MediaPlayer mMediaPlayer;
    Switch mSnoozeSwitch;
    Switch mCriticalSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm);

        mAlarmNameSubtitle = (TextView) findViewById(R.id.name_subtitle);
        mDifficultySubtitle = (TextView) findViewById(R.id.difficulty_subtitle);
        mRingtoneSubtitle = (TextView) findViewById(R.id.ringtone_subtitle);
        mDifficulty = findViewById(R.id.difficulty);

        Intent intent = getIntent();
        // -1 if this is action to create new alarm
        long alarmId = intent.getLongExtra("alarmId", -1);

        // An id of -1 means a new alarm, which starts from whatever defaults the AlarmModel
        // constructor sets; any other id loads the stored alarm.
        if (alarmId != -1) {
            mEditMode = true;
            mAlarmModel = QueryHelper.getInstance(getApplicationContext()).getAlarm(alarmId);
        } else {
            mAlarmModel = new AlarmModel();
        }

        mTimePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
        // 24-hour view makes the picker report hours 0 to 23, which setAlarm stores as
        // HOUR_OF_DAY.
        mTimePicker.setIs24HourView(true);

        Utils.setTimePickerTextColor(this, mTimePicker);

        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mDoneBtn = (Button) findViewById(R.id.btn_done);

        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setAlarm saves and schedules before setResult; when an ad is ready, finish is left to
        // the ad's onAdClosed callback instead of happening here.
        mDoneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setAlarm();
                setResult(RESULT_OK);
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.name).setOnClickListener(this);
        findViewById(R.id.ringtone).setOnClickListener(this);
        mDifficulty.setOnClickListener(this);

        // Without a stored name the subtitle keeps the layout's own text.
        if (mAlarmModel.mName != null) {
            mAlarmNameSubtitle.setText(mAlarmModel.mName);
        }
        // mRingtone of -1 marks a device ringtone whose title comes from mRingtoneUri; any other
        // value indexes the built-in list, e.g. 2 shows MINION_RINGTONE_OPTIONS[2].
        if (mAlarmModel.mRingtone == -1) {
            mRingtoneSubtitle.setText(Utils.getDeviceRingtoneTitle(this, mAlarmModel.mRingtoneUri));
        } else {
            mRingtoneSubtitle.setText(Constants.MINION_RINGTONE_OPTIONS[mAlarmModel.mRingtone]);
        }

        mSnoozeSwitch = (Switch) findViewById(R.id.snooze_toggle);
        mSnoozeSwitch.setChecked(mAlarmModel.mSnooze);
        // Snooze on disables the critical and difficulty rows. enableItem unchecks any switch
        // inside a row it disables, which can in turn fire that switch's own listener.
        mSnoozeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableItem(R.id.critical_alarm, !isChecked);
                enableItem(R.id.difficulty, !isChecked);
            }
        });

        mCriticalSwitch = (Switch) findViewById(R.id.critical_alarm_toggle);
        mCriticalSwitch.setChecked(mAlarmModel.mCritical);


        // Initial state mirrors the critical listener: critical disables the snooze row and
        // enables difficulty. The snooze listener is already attached, so unchecking snooze here
        // can run it; the difficulty call after it has the final say.
        enableItem(R.id.snooze, !mAlarmModel.mCritical);
        enableItem(R.id.difficulty, mAlarmModel.mCritical);

        // Attached after the setup above, so setChecked from the model did not trigger it.
        mCriticalSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableItem(R.id.snooze, !isChecked);
                enableItem(R.id.difficulty, isChecked);
            }
        });


        // mDifficulty is used directly as an index, so it must lie within DIFFICULTY_OPTIONS.
        mDifficultySubtitle.setText(Constants.DIFFICULTY_OPTIONS[mAlarmModel.mDifficulty]);

        // When every day is set, each button is marked selected without checking the days one by
        // one.
        boolean allDaysSet = Utils.allDaysSet(mAlarmModel.mRepeating);

        DaySelectListener listener = new DaySelectListener();
        LinearLayout daysLayout = (LinearLayout) findViewById(R.id.days_layout);
        // Labels and mSelectedDays use the child position, while DaySelectListener uses the view
        // id, so child order must run Sunday (0) to Saturday (6) for both to agree.
        for (int i = 0; i < daysLayout.getChildCount(); i++) {
            daysLayout.getChildAt(i).setOnClickListener(listener);
            // Every child of days_layout must be a TextView or this cast throws.
            TextView day = (TextView) daysLayout.getChildAt(i);
            day.setText(Utils.getDayNameByIndex(i));
            if (allDaysSet || Utils.daySet(mAlarmModel.mRepeating, i)) {
                mSelectedDays[i] = true;
                day.setBackgroundResource(R.color.buttonBgColorSelected);
            }
        }

        // A new alarm keeps the picker's own initial time.
        if (mEditMode) {
            mTimePicker.setCurrentHour(mAlarmModel.mTimeHours);
            mTimePicker.setCurrentMinute(mAlarmModel.mTimeMinutes);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        // Closing the ad loads a fresh one and finishes; after Done, this is the path that ends
        // the screen whenever an ad was shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                finish();
            }
        });

        requestNewInterstitial();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The emulator is registered as a test device for the banner request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(adRequest);

    }

    /**
     * Builds a request with the emulator as test device and loads it into mInterstitialAd; called
     * once in onCreate and again after each ad closes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Handles the name, ringtone and difficulty rows; changes land in mAlarmModel but are stored
     * only when Done runs setAlarm.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.name: {
                // A fresh EditText each time, so the dialog opens empty rather than holding the
                // current name.
                final EditText input = new EditText(NewAlarmActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);

                AlertDialog.Builder builder = new AlertDialog.Builder(NewAlarmActivity.this);
                builder.setMessage(R.string.enter_alarm_name_lbl)
                        .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is stored as typed, an empty string included.
                                mAlarmModel.mName = input.getText().toString();
                                mAlarmNameSubtitle.setText(mAlarmModel.mName);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setView(input, (int) getResources().getDimension(R.dimen.enter_name_margin_left_right), 0, (int) getResources().getDimension(R.dimen.enter_name_margin_left_right), 0);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            break;

            case R.id.ringtone: {

                AlertDialog.Builder builderRingtoneType = new AlertDialog.Builder(NewAlarmActivity.this);

                builderRingtoneType.setTitle(R.string.ringtone_lbl)
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).setView(R.layout.ringtone_dialog);

                // The two buttons are looked up on the dialog after show(), once its
                // ringtone_dialog layout is in place.
                final AlertDialog dialogRingtoneType = builderRingtoneType.create();
                dialogRingtoneType.show();

                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        switch (v.getId()) {
                            case R.id.btn_default_ringtone:
                                // System picker limited to alarm sounds, with the silent entry
                                // hidden and the default entry shown; its answer comes back
                                // through onActivityResult.
                                intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.default_ringtone_set_lbl));
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                                startActivityForResult(intent, REQUEST_CODE_RINGTONE_PICK);
                                break;

                            case R.id.btn_minion_ringtone:
                                showMinionRingtonePicker();
                                break;
                        }
                        // The type dialog closes whichever button was pressed.
                        dialogRingtoneType.dismiss();
                    }
                };
                dialogRingtoneType.findViewById(R.id.btn_default_ringtone).setOnClickListener(listener);
                dialogRingtoneType.findViewById(R.id.btn_minion_ringtone).setOnClickListener(listener);

            }
            break;

            case R.id.difficulty: {
                // Seeding the scratch value with the current difficulty means Save without a tap
                // keeps it unchanged.
                mSelectedDifficultyOption = mAlarmModel.mDifficulty;
                AlertDialog.Builder builderDifficulty = new AlertDialog.Builder(NewAlarmActivity.this);

                // DIFFICULTY_OPTIONS holds string resource ids, turned into text here for the
                // single-choice list.
                String[] items = new String[Constants.DIFFICULTY_OPTIONS.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = getResources().getString(Constants.DIFFICULTY_OPTIONS[i]);
                }

                builderDifficulty.setTitle(R.string.difficulty_lbl)
                        .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mAlarmModel.mDifficulty = mSelectedDifficultyOption;
                                mDifficultySubtitle.setText(Constants.DIFFICULTY_OPTIONS[mSelectedDifficultyOption]);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel pressed, do nothing
                            }
                        })
                        .setSingleChoiceItems(items, mAlarmModel.mDifficulty, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mSelectedDifficultyOption = i;
                            }
                        });

                AlertDialog dialog = builderDifficulty.create();
                dialog.show();
            }
            break;
        }
    }

    /**
     * The row with resId must be a ViewGroup. Text children are recolored, and switch children are
     * enabled or disabled and unchecked when disabled. Switch is itself a TextView subclass, hence
     * the exclusion in the first branch.
     */
    private void enableItem(int resId, boolean enable) {
        ViewGroup v = (ViewGroup) findViewById(resId);
        v.setEnabled(enable);
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child != null && child instanceof TextView && !(child instanceof Switch)) {
                ((TextView) child).setTextColor(enable ? getResources().getColor(R.color.alarm_setting_active) : getResources().getColor(R.color.alarm_setting_inactive));
            } else if (child != null && child instanceof Switch) {
                child.setEnabled(enable);
                if (!enable) {
                    ((Switch) child).setChecked(false);
                }
            }
        }
    }

    private void showMinionRingtonePicker() {
        // Math.max turns -1 (device ringtone) into 0, so Save without a tap picks the first entry
        // even though the list below, given -1, starts with nothing checked.
        mSelectedMinionRingtoneOption = Math.max(mAlarmModel.mRingtone, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(NewAlarmActivity.this);

        builder.setTitle(R.string.minion_ringtone_lbl)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        mAlarmModel.mRingtone = mSelectedMinionRingtoneOption;
                        mRingtoneSubtitle.setText(Constants.MINION_RINGTONE_OPTIONS[mSelectedMinionRingtoneOption]);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel pressed, do nothing
                    }
                })
                .setSingleChoiceItems(Constants.MINION_RINGTONE_OPTIONS, mAlarmModel.mRingtone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mSelectedMinionRingtoneOption = i;
                        stopMinionMediaPlayer();
                        // Each tap stops and releases the previous preview before playing
                        // TRACKS[i], so TRACKS must run parallel to MINION_RINGTONE_OPTIONS.
                        mMediaPlayer = MediaPlayer.create(NewAlarmActivity.this, Constants.TRACKS[i]);
                        mMediaPlayer.start();
                    }
                });

        final AlertDialog dialog = builder.create();
        // Any way the dialog closes, whether Save, Cancel or back, stops the preview.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopMinionMediaPlayer();
            }
        });
        dialog.show();
    }

    /**
     * Stops only a playing player, then releases it; exceptions from the player are caught and
     * printed rather than thrown.
     */
    private void stopMinionMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only on RESULT_OK for the ringtone request; missing data or a null URI leaves the model
     * as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case RESULT_OK:

                switch (requestCode) {
                    case REQUEST_CODE_RINGTONE_PICK:
                        if (data != null) {
                            Uri alarmUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            if (alarmUri != null) {
                                mAlarmModel.mRingtoneUri = alarmUri;
                                // -1 switches the model to the device-ringtone case read in
                                // onCreate.
                                mAlarmModel.mRingtone = -1;
                                mRingtoneSubtitle.setText(Utils.getDeviceRingtoneTitle(this, alarmUri));
                            }
                        }
                        break;
                }
        }
    }

    public void setAlarm() {
        // Edits cancel the existing schedule first, while the model still holds the stored days.
        // New alarms have nothing to cancel.
        if (mEditMode) {
            MyAlarmManager.cancelAlarm(getApplicationContext(), mAlarmModel);
        }
        int hour = mTimePicker.getCurrentHour();
        int minute = mTimePicker.getCurrentMinute();

        // Passing the picked values through Calendar returns them unchanged, e.g. 7 and 30 come
        // back as 7 and 30, with seconds cleared.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        mAlarmModel.mTimeHours = calendar.get(Calendar.HOUR_OF_DAY);
        mAlarmModel.mTimeMinutes = calendar.get(Calendar.MINUTE);
        // Saving always marks the alarm active, even when editing one that was switched off.
        mAlarmModel.mActive = true;
        // Day toggles are encoded by Utils.encodeRepeating; with no day selected the encoding is
        // whatever that method gives for an all-false array.
        mAlarmModel.mRepeating = Utils.encodeRepeating(mSelectedDays);
        mAlarmModel.mCritical = mCriticalSwitch.isChecked();
        // Critical wins over the snooze switch, e.g. critical on and snooze on is stored as snooze
        // false.
        mAlarmModel.mSnooze = mAlarmModel.mCritical ? false : mSnoozeSwitch.isChecked();

        // persist
        if (mEditMode) {
            // The model is stored before MyAlarmManager.setAlarm schedules it.
            QueryHelper.getInstance(getApplicationContext()).editAlarm(mAlarmModel);
        } else {
            QueryHelper.getInstance(getApplicationContext()).addAlarm(mAlarmModel);
        }

        MyAlarmManager.setAlarm(getApplicationContext(), mAlarmModel);
    }

    /**
     * Maps each day button id to Calendar's constant minus one, e.g. SUNDAY 1 gives 0 and SATURDAY
     * 7 gives 6, matching mSelectedDays. Any other view id leaves index at -1, and the array
     * access throws.
     */
    private class DaySelectListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int index = -1;
            switch (view.getId()) {
                case R.id.btn_sun:
                    index = Calendar.SUNDAY - 1;
                    break;
                case R.id.btn_mon:
                    index = Calendar.MONDAY - 1;
                    break;
                case R.id.btn_tue:
                    index = Calendar.TUESDAY - 1;
                    break;
                case R.id.btn_wed:
                    index = Calendar.WEDNESDAY - 1;
                    break;
                case R.id.btn_thu:
                    index = Calendar.THURSDAY - 1;
                    break;
                case R.id.btn_fri:
                    index = Calendar.FRIDAY - 1;
                    break;
                case R.id.btn_sat:
                    index = Calendar.SATURDAY - 1;
                    break;
            }
            mSelectedDays[index] = !mSelectedDays[index];

            // The background follows the new state so the button shows whether its day is
            // selected.
            view.setBackgroundResource(mSelectedDays[index] ? R.color.buttonBgColorSelected : R.color.day_bg_color);
        }

    }

}
