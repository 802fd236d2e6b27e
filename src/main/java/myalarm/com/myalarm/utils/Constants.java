/*
 * Holds the alarm's shared constant values: timing limits in milliseconds, string keys, player
 * action and notification codes, and paired arrays of difficulty labels, sound resources and their
 * display names.
 */
package myalarm.com.myalarm.utils;

import myalarm.com.myalarm.R;

public interface Constants {
    int AUTO_SNOOZE_COUNT = 3;
    /**
     * Milliseconds: 5 * 60 * 1000 = 300000.
     */
    long AUTO_SNOOZE_INTERVAL = 5 * 60 * 1000; // every 5 minutes
    /**
     * The product is computed as an int, giving 60000 milliseconds.
     */
    int AUTO_SNOOZE_RING_DURATION = 1 * 60 *1000; // 1 minute
    int AUTO_DISMISS_RING_DURATION = 3 * 60 * 1000; // 3 minutes

    /**
     * String keys used to name individual values by the code that reads and writes them.
     */
    String ALARM_ID = "alarmId";
    String ALARM_SNOOZE_RESUMED = "resumed";
    String ALARM_SNOOZE_REMAINED_TIME = "remainedTime";
    String ALARM_AUTO_SNOOZED = "autoSnoozed";
    String ALARM_AUTO_DISMISSED = "autoDismissed";



    // For Player
    String TRACK_TO_PLAY = "track_to_play";
    String FROM_SERVICE = "from_service";
    String PLAYER_ACTION = "player_action";
    String TRACK_TO_PLAY_URI = "track_to_play_uri";
    String BROADCAST_PLAYER_PROGRESS = "broadcastPlayerProgress";
    String BROADCAST_STOP_ALARM = "broadcastStopAlarm";

    /**
     * The two player action codes must stay distinct from each other.
     */
    int ACTION_START_PLAY = 100;
    int ACTION_STOP_PLAY = 101;
    int NOTIFICATION_PLAYER = 500;


    // Difficulty options and their minimum counts
    int[] DIFFICULTY_OPTIONS = { R.string.difficulty_subtitle_easy, R.string.difficulty_subtitle_medium, R.string.difficulty_subtitle_hard};
    /**
     * Index-aligned with DIFFICULTY_OPTIONS, three entries each, so entry i here is the minimum
     * count for label i.
     */
    int[] DIFFICULTY_OPTIONS_MIN_CNT  = { 9, 16, 25};

    int[] TRACKS = {R.raw.bananaaaa, R.raw.papoyyy, R.raw.bido_bido, R.raw.underwear, R.raw.ring_ring,
            R.raw.rrrrring_minion, R.raw.minion_fart, R.raw.nowel, R.raw.minion_iphone, R.raw.mixtape, R.raw.bass, R.raw.laugh,
            R.raw.film_intro, R.raw.soccer, R.raw.happy_birthday, R.raw.minion_disco};

    /**
     * Lines up one-to-one with TRACKS by index, sixteen entries each, so a change to one array
     * needs the matching change at the same position in the other.
     */
    CharSequence[] MINION_RINGTONE_OPTIONS = { "Bananaaaaa", "papoyyyy", "Bi do Bi do",
            "underwear", "Ring Ring", "RRRRRinG", "Fart", "Nowel", "bana iphone", "Mixtape", "Bass", "Laugh", "Film intro", "Soccer",
            "Happy birthday", "Disco" };






}
