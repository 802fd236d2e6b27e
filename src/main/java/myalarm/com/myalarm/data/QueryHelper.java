package myalarm.com.myalarm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.utils.Utils;

/**
 * Single shared access point to the alarms database. Each alarm has one row in alarm_list and one
 * or more rows in request_codes, and the row ids of those rows serve as the alarm's request codes.
 */
public class QueryHelper {

    private AlarmSQLiteHelper mDataBaseHelper;
    private static QueryHelper mInstance;
    private Context mContext;

    private QueryHelper(Context context){
        mDataBaseHelper = new AlarmSQLiteHelper(context);
        mContext = context;
    }

    private Context getContext(){
        return mContext;
    }

    /**
     * The cached helper is kept for the application context, so callers share one helper whatever
     * context they pass; another application context builds a new helper.
     */
    public static QueryHelper getInstance(Context context){
        context = context.getApplicationContext();
        if(mInstance == null || mInstance.getContext() != context){
            mInstance = new QueryHelper(context);
        }
        return mInstance;
    }

    public void close(){
        if(mDataBaseHelper != null){
            mDataBaseHelper.close();
        }
    }

    /**
     * Holds every stored column except the id, so insert lets the database assign it and update
     * never rewrites it. A missing ringtone URI is stored as NULL, otherwise as its string form.
     */
    private ContentValues setContentValues(AlarmModel alarmModel){
        ContentValues cv = new ContentValues();

        cv.put(TableData.AlarmsTable.NAME, alarmModel.mName);
        cv.put(TableData.AlarmsTable.TIME_HOUR, alarmModel.mTimeHours);
        cv.put(TableData.AlarmsTable.TIME_MINUTE, alarmModel.mTimeMinutes);
        cv.put(TableData.AlarmsTable.ACTIVE, alarmModel.mActive);
        cv.put(TableData.AlarmsTable.RINGTONE, alarmModel.mRingtone);
        cv.put(TableData.AlarmsTable.RINGTONE_URI, (alarmModel.mRingtoneUri == null) ? null : alarmModel.mRingtoneUri.toString());
        cv.put(TableData.AlarmsTable.SNOOZE, alarmModel.mSnooze);
        cv.put(TableData.AlarmsTable.CRITICAL_ALARM, alarmModel.mCritical);
        cv.put(TableData.AlarmsTable.DIFFICULTY, alarmModel.mDifficulty);
        cv.put(TableData.AlarmsTable.REPEATING, alarmModel.mRepeating);

        return cv;
    }

    /**
     * This query adds a new Alarm item to the database.
     */
    public long addAlarm(AlarmModel alarmModel){

        ContentValues cv = setContentValues(alarmModel);

        /** Get a database reference and declare them all **/
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        // insert returns the new row id, or -1 if the insert fails. Either value becomes the
        // model's id and the id_alarm of the request code rows.
        long result = sd.insert(TableData.Tables.TABLE_ALARMS, null, cv);
        alarmModel.mId = result;

        /** We defined code for this alarm which contains flags for days set on a week (0-6 represent days - 7 one time only)
         * so, we should create unique request codes (in table request_codes) to differ instances
         * belonged to one alarm from other alarms instances */
        if(alarmModel.mRepeating != 0 && !Utils.allDaysSet(alarmModel.mRepeating)){
            //Repeating set, but not every day, we should write instance for every day.
            for(int i=0;i<7;i++){
                // Days 0-6 get one request_codes row each. For example, an alarm set for two
                // weekdays gets two rows, while one with no days or all seven days gets a single
                // row for day 7.
                if(Utils.daySet(alarmModel.mRepeating, i)){
                    ContentValues cv1 = new ContentValues();
                    cv1.put(TableData.RequestCodesTable.ID_ALARM, result);
                    cv1.put(TableData.RequestCodesTable.DAY, i);
                    long requestCode = sd.insert(TableData.Tables.TABLE_REQUEST_CODES, null, cv1);
                    // The row id is narrowed to int for use as a request code, so only its low 32
                    // bits are kept.
                    alarmModel.putRequestCode(i, (int)requestCode);
                }
            }
        }
        else {
            /** Alarm with no repeating or every day on a week is scheduling by instance for one time only,
             * so we're writing only one instance (for 7d) */
            ContentValues cv1 = new ContentValues();
            // Day 7 marks the single instance shared by one-time and every-day alarms.
            cv1.put(TableData.RequestCodesTable.ID_ALARM, result);
            cv1.put(TableData.RequestCodesTable.DAY, 7);
            long requestCode = sd.insert(TableData.Tables.TABLE_REQUEST_CODES, null, cv1);
            alarmModel.putRequestCode(7, (int)requestCode); //cos we write instance for one time only we put it as 7d
        }

        return result;
    }

    /**
     * We do almost same updating our alarm item in database.
     */
    public void editAlarm(AlarmModel alarmModel){

        // Updates the alarm row by id, then replaces all of its request_codes rows. New row ids
        // are assigned, so the request codes after an edit differ from those before it.
        ContentValues cv = setContentValues(alarmModel);
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        String whereA = TableData.AlarmsTable.ID + " = ?";

        sd.update(TableData.Tables.TABLE_ALARMS, cv, whereA, new String[]{String.valueOf(alarmModel.mId)});

        /** We delete all previous instances rows and recreate them later */
        sd.delete(TableData.Tables.TABLE_REQUEST_CODES, TableData.RequestCodesTable.ID_ALARM + "=?", new String[]{String.valueOf(alarmModel.mId)});

        if(alarmModel.mRepeating != 0 && !Utils.allDaysSet(alarmModel.mRepeating)){
            //Repeating set, but not every day, we should write instance for every day.
            for(int i=0;i<7;i++){
                if(Utils.daySet(alarmModel.mRepeating, i)){
                    ContentValues cv1 = new ContentValues();
                    cv1.put(TableData.RequestCodesTable.ID_ALARM, alarmModel.mId);
                    cv1.put(TableData.RequestCodesTable.DAY, i);
                    long requestCode = sd.insert(TableData.Tables.TABLE_REQUEST_CODES,null, cv1);
                    alarmModel.putRequestCode(i, (int)requestCode);
                }
            }
        }
        else {
            /** Alarm with no repeating or every day on a week is scheduling by instance for one time only,
             * so we're writing only one instance (for 7d) */
            ContentValues cv1 = new ContentValues();
            cv1.put(TableData.RequestCodesTable.ID_ALARM, alarmModel.mId);
            cv1.put(TableData.RequestCodesTable.DAY, 7);
            long requestCode = sd.insert(TableData.Tables.TABLE_REQUEST_CODES, null, cv1);
            alarmModel.putRequestCode(7, (int)requestCode); //cos we write instance for one time only we put it as 7d
        }
    }

    /**
     * Removes the alarm row and all request_codes rows that carry its id.
     */
    public void deleteAlarm(AlarmModel alarmModel) {
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        sd.delete(TableData.Tables.TABLE_ALARMS, TableData.AlarmsTable.ID + "=?", new String[]{String.valueOf(alarmModel.mId)});
        sd.delete(TableData.Tables.TABLE_REQUEST_CODES, TableData.RequestCodesTable.ID_ALARM + "=?", new String[]{String.valueOf(alarmModel.mId)});
    }

    public AlarmModel getAlarm(long alarmId){
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        // Columns are read by position below. The table's column order must match the AlarmModel
        // constructor order, and the int columns read as booleans count as true only when they
        // equal 1.
        Cursor cursor = sd.query(TableData.Tables.TABLE_ALARMS, null, TableData.AlarmsTable.ID + " = ?" , new String[]{String.valueOf(alarmId)}, null, null, null);
        AlarmModel alarm=null;
        if(cursor == null) return null;

        if(cursor.moveToFirst()){
            alarm = new AlarmModel(cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2) == 1,
                    cursor.getInt(3),
                    cursor.getInt(4),
                    cursor.getInt(5),
                    cursor.getString(6),
                    cursor.getInt(7) == 1,
                    cursor.getInt(8) == 1,
                    cursor.getInt(9),
                    cursor.getInt(10)
            );
        }
        cursor.close();
        // With no matching alarm, null is returned before request codes are looked up.
        if(alarm == null) return null;
        // Each row yields a (day, request code) pair: day 0-6 for weekly instances, 7 for the
        // single instance.
        cursor = sd.query(TableData.Tables.TABLE_REQUEST_CODES, new String[]{TableData.RequestCodesTable.ID,
                        TableData.RequestCodesTable.DAY},
                TableData.RequestCodesTable.ID_ALARM + " = ?", new String[]{String.valueOf(alarm.mId)},
                null, null, null);
        if(cursor == null) return alarm;

        if(cursor.moveToFirst()){
            do {
                int requestCode = cursor.getInt(0);
                int day = cursor.getInt(1);
                alarm.putRequestCode(day, requestCode);
            } while(cursor.moveToNext());
        }

        cursor.close();
        return alarm;
    }


    /**
     * Returns all alarms from the database including the instances and writes them to arraylist of alarm model
     */
    public ArrayList<AlarmModel> getAlarmsList(){
        AlarmModel alarm;
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        // Reads every alarm. Without ORDER BY, the list follows the database's natural row order.
        Cursor cursor = sd.query(TableData.Tables.TABLE_ALARMS, null, null, null, null, null, null);
        ArrayList<AlarmModel> alarms = new ArrayList<>();

        if(cursor == null) return alarms;

        if(cursor.moveToFirst()){
            do {
                alarm = new AlarmModel(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2) == 1,
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8) == 1,
                        cursor.getInt(9),
                        cursor.getInt(10)
                );
                alarms.add(alarm);

                /** To build an alarm's model object we also need all alarm's instances */
                Cursor cursorReqCodes = sd.query(TableData.Tables.TABLE_REQUEST_CODES, new String[]{TableData.RequestCodesTable.ID,
                                TableData.RequestCodesTable.DAY},
                        TableData.RequestCodesTable.ID_ALARM + "=?", new String[]{String.valueOf(alarm.mId)},
                        null, null, null);

                // Runs one request_codes query per alarm. If the cursor is null, the alarm stays
                // in the list (it was added above) but has no request codes.
                if(cursorReqCodes == null) continue;

                if(cursorReqCodes.moveToFirst()){
                    do {
                        int requestCode = cursorReqCodes.getInt(0);
                        int day = cursorReqCodes.getInt(1);
                        alarm.putRequestCode(day, requestCode);
                    } while(cursorReqCodes.moveToNext());
                }
                cursorReqCodes.close();

            }while (cursor.moveToNext());
        }

        cursor.close();

        return alarms;
    }

    /**
     * Changes only the active flag. The boolean is stored as 1 or 0, which matches the "== 1"
     * reads in getAlarm and getAlarmsList.
     */
    public void activateAlarm(long alarmId, boolean active){
        SQLiteDatabase sd = mDataBaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TableData.AlarmsTable.ACTIVE, active);
        sd.update(TableData.Tables.TABLE_ALARMS, cv, TableData.AlarmsTable.ID + " = ?", new String[]{String.valueOf(alarmId)});
    }
}
