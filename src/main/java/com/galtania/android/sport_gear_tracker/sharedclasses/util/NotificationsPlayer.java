/*
 * Repeats an alarm while the last heart rate stays outside a band: below the lower limit it uses
 * the lower-limit sound and one long vibration, above the upper limit the upper-limit sound and a
 * short-vibration pattern. play() posts a self-rescheduling Runnable on a main-thread Handler.
 * That Runnable rechecks the reading on each tick, re-posts itself after repeatedInterval plus the
 * last ringtone length, and calls stop() once the reading is back inside the band. Callers refresh
 * the readings through init() and call play() again. Sound and vibration are each gated by
 * app-wide settings read on every tick.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;

public class NotificationsPlayer {

    private static final String TAG = NotificationsPlayer.class.getSimpleName();
    /**
     * Initialized at class load, so the application context must be available before the class is
     * first used.
     */
    private final static Vibrator vibrator = (Vibrator) SportGearTracker.getContext().getSystemService(
            Context.VIBRATOR_SERVICE);
    private final static SharedPreferences getAlarms = PreferenceManager.getDefaultSharedPreferences(
            SportGearTracker.getContext().getApplicationContext());
    /**
     * Volatile because init() may write these values while the main-thread Runnable reads them.
     */
    protected volatile Runnable handlerRunnable;
    protected volatile int lowerHeartRateLimit;
    protected volatile int upperHeartRateLimit;
    protected volatile int repeatedInterval;
    protected volatile int lastHeartRate;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private long[] vibrationPattern;
    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared, and reset to 0 by a tick that has sound disabled; it is added to the
     * delay between ticks.
     */
    private int ringtoneDuration; //milliseconds
    private volatile boolean isStopped = true;

    public NotificationsPlayer(int lastHeartRate, int lowerHeartRateLimit, int upperHeartRateLimit,
            int repeatedInteval) {
        init(lastHeartRate, lowerHeartRateLimit, upperHeartRateLimit, repeatedInteval);
    }

    /**
     * Only updates the readings; it neither starts nor stops anything. A running loop picks up the
     * new values on its next tick.
     */
    public void init(int lastHeartRate, int lowerHeartRateLimit, int upperHeartRateLimit, int repeatedInteval) {
        this.lastHeartRate = lastHeartRate;
        this.lowerHeartRateLimit = lowerHeartRateLimit;
        this.upperHeartRateLimit = upperHeartRateLimit;
        this.repeatedInterval = repeatedInteval;
    }

    public void play() {
        Log.d(TAG, "play executed,  lastHeartRate is " + lastHeartRate);

        // Cleared before branching so that an already running loop keeps rescheduling itself.
        isStopped = false;

        if (lastHeartRate < lowerHeartRateLimit) {
            // With no sound chosen, the phone's default alarm, as the alarm ringtone pickers offer.
            String ringToneString = getAlarms.getString(SportGearTracker.getContext().getResources()
                    .getString(R.string.lowerHRLimitKeySound), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
            final Uri ringtoneUri = Uri.parse(ringToneString);
            // A new loop is built only when none exists. If a loop for the other limit is already
            // running, it is kept; it stops on its next tick, and a later play() starts the new
            // one.
            if (this.handlerRunnable == null) {
                // Vibrator patterns alternate off and on durations starting with off, so this
                // waits 0 ms and vibrates for 2000 ms. A repeat index of -1 plays the pattern
                // once.
                vibrationPattern = new long[] {0, 2000, 0};

                handlerRunnable = new Runnable() {
                    public void run() {
                        if (lastHeartRate < lowerHeartRateLimit) {
                            Log.d(TAG, "PLAYED lastHeartRate is " + lastHeartRate);
                            Log.d(TAG, "isStopped = " + isStopped);
                            if (SportGearTracker.isSoundNotificationsEnabled()) {
                                playSound(ringtoneUri);
                            } else {
                                // With sound off, the next delay is just repeatedInterval.
                                ringtoneDuration = 0;
                            }
                            if (SportGearTracker.isVibrationNotificationsEnabled()) {
                                vibrator.vibrate(vibrationPattern, -1);
                            }
                            if (!isStopped) {
                                // prepareAsync has not finished yet, so this uses the duration
                                // from the previous prepared sound, or 0 at first. For example, an
                                // interval of 5000 and a 3000 ms ringtone put the next tick 8000
                                // ms later.
                                handler.postDelayed(handlerRunnable, repeatedInterval + ringtoneDuration);
                            }
                        } else {
                            stop();
                        }
                    }
                };
                // A delay of 0 runs the first tick on the next main-loop turn, not inside play().
                handler.postDelayed(handlerRunnable, 0);
            }
        } else {
            if (lastHeartRate > upperHeartRateLimit) {
                String ringToneString = getAlarms.getString(SportGearTracker.getContext().getResources()
                        .getString(R.string.upperHRLimitKeySound), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
                final Uri ringtoneUri = Uri.parse(ringToneString);
                if (this.handlerRunnable == null) {
                    // Three 300 ms vibrations separated by zero-length pauses.
                    vibrationPattern = new long[] {0, 300, 0, 300, 0, 300};

                    handlerRunnable = new Runnable() {
                        public void run() {
                            if (lastHeartRate > upperHeartRateLimit) {
                                Log.d(TAG, "PLAYED lastHeartRate is " + lastHeartRate);
                                Log.d(TAG, "isStopped = " + isStopped);
                                if (SportGearTracker.isSoundNotificationsEnabled()) {
                                    playSound(ringtoneUri);
                                } else {
                                    ringtoneDuration = 0;
                                }
                                if (SportGearTracker.isVibrationNotificationsEnabled()) {
                                    vibrator.vibrate(vibrationPattern, -1);
                                }
                                if (!isStopped) {
                                    handler.postDelayed(handlerRunnable, repeatedInterval + ringtoneDuration);
                                }
                            } else {
                                stop();
                            }
                        }
                    };
                    handler.postDelayed(handlerRunnable, 0);
                }
            } else {
                stop();
            }
        }
    }

    /**
     * Clearing handlerRunnable lets the next play() build a fresh loop. Releasing the player makes
     * the next playSound create a new MediaPlayer.
     */
    public void stop() {
        isStopped = true;
        vibrator.cancel();
        handler.removeCallbacks(handlerRunnable);
        handlerRunnable = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.d(TAG, "Stopped");
    }

    /**
     * Reuses a single MediaPlayer: an existing one is stopped and reset so that a new data source
     * can be set. Errors are printed and swallowed, and the tick still reschedules with the
     * previous duration.
     */
    protected void playSound(Uri ringtoneUri) {
        if (SportGearTracker.isSoundNotificationsEnabled()) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            try {
                mediaPlayer.setDataSource(SportGearTracker.getContext(), ringtoneUri);
                final AudioManager audioManager = (AudioManager) SportGearTracker.getContext()
                        .getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                // Keeps a plugged-in wired headset as the output with the speaker off; otherwise
                // it forces the speakerphone on.
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setWiredHeadsetOn(true);
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setWiredHeadsetOn(false);
                    audioManager.setSpeakerphoneOn(true);
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Resets the player after playback so that it is idle for the next
                        // setDataSource.
                        mp.reset();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Records the length used to space out the following tick, then starts
                        // playback.
                        NotificationsPlayer.this.ringtoneDuration = mp.getDuration();
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
