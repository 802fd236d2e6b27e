/*
 * Groups static helpers for the alarm app. It reschedules stored alarms by cancelling and then
 * setting them through MyAlarmManager. It encodes and tests repeat days as a seven-bit mask, and
 * gives short weekday names. It keeps a wake lock and a keyguard lock in shared static fields:
 * acquireWakeLock sets them and releaseWakeLock undoes them. It also recolours a TimePicker
 * through reflection, finds a fallback ringtone and its title, and formats a time as text.
 */
package myalarm.com.myalarm.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmManager;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.data.QueryHelper;

public class Utils {

    /**
     * Holds the most recent lock from acquireWakeLock so that a later releaseWakeLock can undo it;
     * only one pair of locks is tracked at a time.
     */
    private static PowerManager.WakeLock mWakeLock;
    private static KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Lazily built cache of upper-cased short weekday names, filled on the first getDayNameByIndex
     * call using the default locale at that moment.
     */
    private static String mDayNames[];
    // one bit per day, in the order of the repeating days array
    private static int[] mSelectedDaysCodes  = new int[]{ 1, 2, 4, 8, 16, 32, 64 };


    /**
     * Cancelling before setting schedules each active alarm afresh, and inactive alarms are left
     * untouched.
     */
    public static void rescheduleAllAlarms(Context context) {
        ArrayList<AlarmModel> alarms = QueryHelper.getInstance(context).getAlarmsList();
        for (AlarmModel alarm : alarms) {
            if (alarm.mActive) {
                MyAlarmManager.cancelAlarm(context, alarm);
                MyAlarmManager.setAlarm(context, alarm);
            }
        }
    }


    /**
     * Per-weekday form of the reschedule; a null or inactive alarm is ignored.
     */
    public static void rescheduleAlarm(Context context, AlarmModel alarm, int weekDay) {
        if (alarm != null && alarm.mActive) {
            MyAlarmManager.cancelAlarm(context, alarm, weekDay);
            MyAlarmManager.setAlarm(context, alarm, weekDay);
        }
    }


    /**
     * Adds the bit for each true entry, e.g. {true,false,true,false,false,false,false} gives 1 + 4
     * = 5, and all seven true gives 127. An array longer than seven throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int encodeRepeating(boolean [] repeatingDays) {
        int retVal = 0;
        for(int i = 0; i< repeatingDays.length ; i++) {
            retVal +=  repeatingDays[i] ? mSelectedDaysCodes[i] : 0;
        }
        return retVal;
    }

    /**
     * dayCode is an index 0 to 6, not a bit value. For example, with daysOfWeek 5, dayCode 2 tests
     * 4 & 5 = 4 and returns true, while dayCode 1 tests 2 & 5 = 0 and returns false.
     */
    public static boolean daySet(int daysOfWeek, int dayCode) {
        return (mSelectedDaysCodes[dayCode] & daysOfWeek) > 0;
    }

    /**
     * 127 is 1+2+4+8+16+32+64, so any extra bit above the seven day bits also makes this false.
     */
    public static boolean allDaysSet(int dayOfWeek) {
        // will return true if all days corresponding to day encoding are set
        return dayOfWeek == 127;

    }

    public static boolean noDaysSet(int dayOfWeek) {
        return dayOfWeek == 0;
    }

    /**
     * getShortWeekdays is indexed by Calendar day constants, SUNDAY = 1 through SATURDAY = 7, with
     * slot 0 unused. The +1 therefore maps index 0 to Sunday and 6 to Saturday.
     */
    public static String getDayNameByIndex(int index) {
        if (mDayNames == null) {
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
            mDayNames = dateFormatSymbols.getShortWeekdays();
            for(int i = 0; i< mDayNames.length; i++) {
                mDayNames[i] = mDayNames[i].toUpperCase();
            }
        }
       //  0 dayname for 1, 1 dayname for 2, etc.
        return mDayNames[index + 1];
    }

    /**
     * The new keyguard lock is disabled before releaseWakeLock re-enables the previous one. The
     * wake lock flags turn the screen on at acquire and keep it on briefly after release.
     * acquire() has no timeout, so the lock stays held until releaseWakeLock runs.
     */
    public static void acquireWakeLock(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock mLock = mKeyguardManager.newKeyguardLock("MyKeyguardLock");
        mLock.disableKeyguard();
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        releaseWakeLock(); // if any
        mKeyguardLock = mLock;
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
       mWakeLock.acquire();
    }

    /**
     * Can be called before any acquire. The isHeld check avoids releasing a wake lock that is no
     * longer held, which Android rejects with an exception.
     */
    public static void releaseWakeLock() {
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }

    }

    /**
     * Finds the hour, minute and AM/PM pickers inside the TimePicker by looking up the platform's
     * internal view ids by name.
     */
    public static void setTimePickerTextColor(Context context, TimePicker timePicker) {
        Resources system = Resources.getSystem();
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int ampm_numberpicker_id = system.getIdentifier("amPm", "id", "android");


        NumberPicker hourNumberPicker = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minuteNumberPicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
        NumberPicker ampmNumberPicker = (NumberPicker) timePicker.findViewById(ampm_numberpicker_id);
        setNumberPickerTextColour(context, hourNumberPicker );
        setNumberPickerTextColour(context,minuteNumberPicker);
        setNumberPickerTextColour(context, ampmNumberPicker);

    }



    /**
     * Reflection reaches NumberPicker's private selector-wheel paint, which draws the values above
     * and below the selected one. The paint colour is set before the EditText cast, so a child of
     * another type still gets the paint change. Its ClassCastException is then logged and the loop
     * goes on.
     */
    private static void setNumberPickerTextColour(Context context, NumberPicker numberPicker) {
        final int count = numberPicker.getChildCount();

        final int color = context.getResources().getColor(R.color.date_picker_text);

        for (int i = 0; i < count; i++) {
            final View child = numberPicker.getChildAt(i);

            try {
                final Field selectorwheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorwheelPaintField.setAccessible(true);
                ((Paint) selectorwheelPaintField.get(numberPicker)).setColor(color);
                ((EditText) child).setTextColor(color);
                // Redraws so that the new paint colour shows at once.
                numberPicker.invalidate();
            }
            catch(Throwable t){
                Log.e("myalarm", "unable to change timepicker color", t);
            }
        }
    }


    /**
     * Returns null when no alarm, notification or ringtone default is set.
     */
    public static Uri getDefaultAlarmUri() {
        // Check for alarm first, if not alarms then notifications, if not notifications then ringtones

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        return uri;

    }


    /**
     * A null or empty URI falls back to getDefaultAlarmUri before the lookup.
     */
    public static String getDeviceRingtoneTitle(Context context, Uri deviceAlarmUri) {

        if ((deviceAlarmUri == null ) || (deviceAlarmUri.toString().length() == 0)) {
            deviceAlarmUri = getDefaultAlarmUri();
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, deviceAlarmUri);
        // A ringtone that no longer resolves, such as a deleted file, has no title.
        String title = (ringtone != null) ? ringtone.getTitle(context) : null;
        return title;
    }


    /**
     * Starts from the current date and time and sets only the hour and minute, then prints them
     * zero-padded in 24-hour form: (7, 5) gives "07:05". Calendar is lenient, so (25, 0) rolls
     * into the next day and gives "01:00".
     */
    public static String formatTime(int hours, int minutes) {
        DateFormat df = new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        String formattedTime = df.format(cal.getTimeInMillis());
        return formattedTime;
    }


}
