/*
 * Names the SQLite tables and columns that the data layer shares: one table of alarms and one
 * table of request codes that point back to an alarm.
 */
package myalarm.com.myalarm.data;

public interface TableData {
    interface Tables {
        String TABLE_ALARMS = "alarm_list";
        String TABLE_REQUEST_CODES = "request_codes";
    }
    interface AlarmsTable {
        String ID = "_id";
        String NAME = "name";
        String TIME_HOUR = "time_hour";
        String TIME_MINUTE = "time_minute";
        String ACTIVE = "active";
        String RINGTONE = "ringtone";
        String RINGTONE_URI = "ringtone_uri";
        String SNOOZE = "snooze";
        String CRITICAL_ALARM = "critical_alarm";
        String DIFFICULTY = "difficulty";
        String REPEATING = "repeating";
    }

    interface RequestCodesTable {
        String ID = "_id";
        /**
         * Holds the alarm's _id. QueryHelper writes one row per set weekday with day 0 to 6, or a
         * single row with day 7.
         */
        String ID_ALARM = "id_alarm";
        String DAY = "day";
    }
}
