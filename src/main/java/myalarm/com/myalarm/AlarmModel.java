/*
 * Holds one alarm's settings in public fields, plus a table of PendingIntent request codes keyed
 * by day: 0 for Sunday through 6 for Saturday, and 7 for alarms that MyAlarmManager schedules
 * without a weekday.
 */
package myalarm.com.myalarm;

import android.net.Uri;
import android.util.SparseArray;

public class AlarmModel {
    public long mId;
    public String mName;
    public boolean mActive;
    public int mTimeHours, mTimeMinutes, mRingtone;
    public boolean mCritical, mSnooze;
    public int mRepeating;
    public Uri mRingtoneUri;
    public int mDifficulty;

    /**
     * Filled through putRequestCode. Scheduling and cancelling must read the same code for a key,
     * or the system cannot match the PendingIntent.
     */
    private SparseArray<Integer> mRequestCodes = new SparseArray<>();

    public AlarmModel() {
        mRingtone = -1;
    }

    public AlarmModel(long id, String name, boolean active, int timeHours, int timeMinutes, int ringtone, String ringtoneUri, boolean snooze, boolean critical, int difficulty, int repeating) {
        this.mId = id;
        this.mName = name;
        this.mTimeHours = timeHours;
        this.mTimeMinutes = timeMinutes;
        this.mActive = active;
        this.mRingtone = ringtone;
        // A null string stays null instead of being parsed.
        this.mRingtoneUri = ringtoneUri == null ? null : Uri.parse(ringtoneUri);
        this.mSnooze = snooze;
        this.mCritical = critical;
        this.mDifficulty = difficulty;
        this.mRepeating = repeating;
    }

    public void putRequestCode(int weekDay, int requestCode) {
        mRequestCodes.put(weekDay, requestCode);
    }

    public int getRequestCode(int weekDay) {
        // Returns -1 when no code was put for that day.
        return mRequestCodes != null ? mRequestCodes.get(weekDay, -1) : -1;
    }
}
