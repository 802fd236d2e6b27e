package myalarm.com.myalarm.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the alarms database. alarm_list's columns keep the order in which QueryHelper reads them
 * by position (the AlarmModel constructor's order). Row ids are never reused, so request codes stay
 * distinct after an alarm is edited or deleted.
 */
public class AlarmSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "myalarm.db";
    private static final int DATABASE_VERSION = 1;

    public AlarmSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TableData.Tables.TABLE_ALARMS + " ("
                + TableData.AlarmsTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TableData.AlarmsTable.NAME + " TEXT, "
                + TableData.AlarmsTable.ACTIVE + " INTEGER, "
                + TableData.AlarmsTable.TIME_HOUR + " INTEGER, "
                + TableData.AlarmsTable.TIME_MINUTE + " INTEGER, "
                + TableData.AlarmsTable.RINGTONE + " INTEGER, "
                + TableData.AlarmsTable.RINGTONE_URI + " TEXT, "
                + TableData.AlarmsTable.SNOOZE + " INTEGER, "
                + TableData.AlarmsTable.CRITICAL_ALARM + " INTEGER, "
                + TableData.AlarmsTable.DIFFICULTY + " INTEGER, "
                + TableData.AlarmsTable.REPEATING + " INTEGER)");
        db.execSQL("CREATE TABLE " + TableData.Tables.TABLE_REQUEST_CODES + " ("
                + TableData.RequestCodesTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TableData.RequestCodesTable.ID_ALARM + " INTEGER, "
                + TableData.RequestCodesTable.DAY + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
