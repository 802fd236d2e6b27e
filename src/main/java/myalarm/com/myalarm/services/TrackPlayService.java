/*
 * Plays alarm sound on a background thread. onStartCommand copies the action, the track index and
 * the ringtone URI from each intent into a Bundle and posts it to ServiceHandler, whose
 * HandlerThread handles requests one at a time in arrival order. The service keeps one MediaPlayer
 * field: a play request releases the current player and builds a new looping one, and a stop
 * request halts it without releasing it. onDestroy releases the player and quits the looper, which
 * ends the thread.
 */
package myalarm.com.myalarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import myalarm.com.myalarm.utils.Constants;
import myalarm.com.myalarm.utils.Utils;

public class TrackPlayService extends Service {

    public static final String TAG = "TrackPlayService";
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private MediaPlayer mMediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent carries no command and is ignored.
        if(intent != null){
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            Bundle data = new Bundle();
            // Missing extras become -1: an action of -1 matches no case, and a track of -1 selects
            // the URI path.
            data.putInt("player_action", intent.getIntExtra("player_action", -1));
            data.putInt("track_to_play", intent.getIntExtra("track_to_play", -1));
            data.putParcelable("track_to_play_uri", intent.getParcelableExtra("track_to_play_uri"));
            msg.setData(data);
            mServiceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // The thread runs until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mMediaPlayer != null) mMediaPlayer.release();
        // quit drops any requests still queued, so a play request posted just before destruction
        // never builds a new player.
        mServiceLooper.quit();
    }
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper){
            super(looper);
        }


        @Override
        public void handleMessage(Message msg){
            /** ServiceHandler getting asynchronous requests made to the
             * TrackPlayService and play sound using itself as context.
             */
            if(msg !=null){
                Bundle data = msg.getData();
                int action = data.getInt("player_action");
                switch(action){
                    case MSG_PLAY:
                        if(mMediaPlayer != null) {
                            try {
                                // The old player is released before a new one replaces it; an
                                // IllegalStateException is only logged.
                                mMediaPlayer.release();
                            }
                            catch(IllegalStateException ex){
                                ex.printStackTrace();
                            }
                        }
                        int track = data.getInt("track_to_play");
                        if(track == -1){
                            Uri defaultRingtone = data.getParcelable("track_to_play_uri");

                            // A missing or empty URI falls back to the default alarm sound.
                            if(defaultRingtone == null || defaultRingtone.toString().length() == 0) {
                                defaultRingtone = Utils.getDefaultAlarmUri();
                            }
                            // MediaPlayer.create returns null on failure, such as a deleted file;
                            // the default alarm sound plays instead.
                            mMediaPlayer = MediaPlayer.create(TrackPlayService.this, defaultRingtone);
                            if(mMediaPlayer == null) mMediaPlayer = MediaPlayer.create(TrackPlayService.this, Utils.getDefaultAlarmUri());
                        }
                        else mMediaPlayer = MediaPlayer.create(TrackPlayService.this, Constants.TRACKS[track]);

                        // The player is still null when creation failed; then nothing plays and
                        // the volume is left unchanged.
                        if(mMediaPlayer != null) {

                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int maxVolumeMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Forces normal ringer mode and raises the music stream to its
                            // maximum; FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change
                            // itself silent.
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMusic, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                            mMediaPlayer.setLooping(true);
                            // A partial wake lock, held while the player plays, keeps the CPU
                            // running with the screen off.
                            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                            mMediaPlayer.start();
                        }

                        break;
                    // The player is stopped but kept; it is released on the next play request or
                    // in onDestroy.
                    case MSG_STOP:
                        if(mMediaPlayer != null) {
                            try {
                                mMediaPlayer.stop();
                            }
                            catch(IllegalStateException ex){
                                ex.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * These are the values of the player_action extra.
     */
    public static final int MSG_PLAY = 100;
    public static final int MSG_STOP = 101;
}
