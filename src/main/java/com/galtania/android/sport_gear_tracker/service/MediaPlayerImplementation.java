/*
 * Plays music during a training session, picking each track from the zone of a smoothed heart rate
 * and switching tracks when that zone changes. Heart rate readings reach processMusic, which
 * smooths them with a MovingAverage, maps the average to a zone through the training's
 * ParametersProvider, and asks a BpmFileProvider, built in the background by
 * CreateBpmCollectionTask, for a track, falling back to lower zones. Notification buttons, headset
 * plugs, phone calls and audio focus changes all lead into the same pause, resume, stop and
 * next-track methods. These methods share the player, lastZone and a PlayBackState that other code
 * reads through a static weak reference. The constructor registers the listeners, init starts the
 * first collection build, and onServiceDestroy unregisters them.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.TrainingActivity;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.android.sport_gear_tracker.util.BpmFileProvider;
import com.galtania.chartbuilder.MovingAverage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Reacts to changes in heart rate
 * and runs playback in service till it is stopped
 * <p/>
 * Song changes according to heart rate
 */
@SuppressWarnings("deprecation")
public class MediaPlayerImplementation {

    /**
     * Broadcast actions handled by receiver; the notification buttons send PAUSE, RESUME, STOP and
     * NEXT_TRACK, while STATE_CHANGED is only sent out by onPlayBackStateChanged, with no extras.
     */
    public static final String ACTION_MUSIC_PAUSE = "ACTION_MUSIC_PAUSE";
    public static final String ACTION_MUSIC_RESUME = "ACTION_MUSIC_RESUME";
    public static final String ACTION_MUSIC_STATE_CHANGED = "ACTION_MUSIC_STATE_CHANGED";
    public static final String ACTION_MUSIC_PLAY_PAUSE = "ACTION_MUSIC_PLAY_PAUSE";
    public static final String ACTION_MUSIC_STOP = "ACTION_MUSIC_STOP";
    public static final String ACTION_NEXT_TRACK = "ACTION_NEXT_TRACK";
    private static final int MOVING_AVERAGE_WEIGHT = 30;
    /**
     * One id is used for posting, re-posting and cancelling, so each new track's notification
     * replaces the previous one.
     */
    private static final int MUSIC_NOTIFICATION_ID = 4578422;
    private static final String TAG = MediaPlayerImplementation.class.getSimpleName();
    /**
     * Lets the static getPlayBackState reach the latest instance without keeping it alive; each
     * constructor call overwrites it.
     */
    private static WeakReference<MediaPlayerImplementation> instanceReference;
    private final Context context;
    private final ComponentName mediaButtonEventReceiver;
    /**
     * -1 means no song is picked; otherwise it is the zone of the track now chosen, compared with
     * each new reading's zone.
     */
    private int lastZone = -1;
    /**
     * Filled lazily by getParametersProvider and kept once non-null.
     */
    private ParametersProvider parametersProvider;
    /**
     * Null until a CreateBpmCollectionTask finishes, and null again after a stop or after music is
     * turned off; receiver and processMusic test it before using it.
     */
    private BpmFileProvider bpmFileProvider;
    private MediaPlayer musicPlayer;
    private AudioManager audioManager;
    private MovingAverage movingAverage;
    private boolean playSongTillEnd;
    private boolean playMusic;
    private PlayBackState playBackState = new PlayBackState();
    /**
     * Non-null only while a collection build is running, so receiver does not start a second
     * build.
     */
    private CreateBpmCollectionTask createBpmCollectionTask;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    /**
     * Kept so that setPaused can swap the pause and resume buttons and re-post the same
     * notification.
     */
    private RemoteViews expandedView;
    private Notification notification;
    /**
     * Album art of the posted notification, recycled when the next track replaces it or on stop.
     */
    private Bitmap previousAlbumBitmap;
    /**
     * Holds the outer instance's monitor, the same lock the synchronized methods use, so call
     * handling never runs in the middle of a track change.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Set when a call paused playback, so that only those pauses are undone when the call
        // ends.
        private boolean wasPausedOnCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (musicPlayer != null) {
                synchronized (MediaPlayerImplementation.this) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        musicPlayer.pause();
                        wasPausedOnCall = true;

                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // Ringing, then off-hook, then idle leaves the flag true until idle, so
                        // playback resumes once, and not at all if the user paused meanwhile.
                        if (wasPausedOnCall && !playBackState.paused) {
                            musicPlayer.start();
                        }
                        wasPausedOnCall = false;

                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        musicPlayer.pause();
                        wasPausedOnCall = true;

                    }
                }
            }
        }
    };
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Until a collection exists, only RESUME or NEXT_TRACK start a build, and only when
            // none is running; every other action is dropped. The build's onPostExecute calls
            // playNextTrack, so the request is carried out once the collection is ready.
            if (bpmFileProvider == null) {
                if (createBpmCollectionTask != null
                        || !action.equals(ACTION_MUSIC_RESUME) && !action.equals(ACTION_NEXT_TRACK)) {
                    return;
                }

                new CreateBpmCollectionTask().execute();
                return;
            }
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    // The headset plug broadcast gives 0 for unplugged and 1 for plugged; a
                    // missing extra reads as -1 and changes nothing.
                    int extra = intent.getIntExtra("state", -1);
                    if (extra == 0) {
                        onPausePressed();
                    } else if (extra == 1) {
                        onResumePressed();
                    }
                    break;
                case ACTION_MUSIC_PAUSE:
                    onPausePressed();
                    break;
                case ACTION_MUSIC_PLAY_PAUSE:
                    if (playBackState.paused) {
                        onResumePressed();
                    } else {
                        onPausePressed();
                    }
                    break;
                case ACTION_MUSIC_STOP:
                    onStopPressed();
                    break;
                case ACTION_MUSIC_RESUME:
                    onResumePressed();
                    break;
                case ACTION_NEXT_TRACK:
                    // Cleared first so that a next-track request made while paused counts as a
                    // resume, even when no file is found.
                    playBackState.paused = false;
                    playNextTrack();
                    break;
            }
        }
    };

    /**
     * Registers the call listener, media buttons, audio focus and the broadcast receiver;
     * stopMusic drops the first two, and onServiceDestroy drops the rest.
     */
    MediaPlayerImplementation(Context context) {
        instanceReference = new WeakReference<>(this);
        this.context = context;

        // Frequent song change turned off means a track is not cut off when the zone changes.
        playSongTillEnd = !SportGearTracker.isFrequentSongChange();
        playMusic = SportGearTracker.isPlayMusic();
        movingAverage = new MovingAverage(MOVING_AVERAGE_WEIGHT);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        mediaButtonEventReceiver = new ComponentName(context, MediaButtonReceiver.class);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mediaButtonEventReceiver);

        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case (AudioManager.AUDIOFOCUS_GAIN):
                        if (musicPlayer != null) {
                            // Full volume is restored here after ducking lowered it to 0.2 for a
                            // transient loss, and playback paused by a transient loss goes on
                            // unless the user paused it.
                            musicPlayer.setVolume(1f, 1f);
                            if (!playBackState.paused) {
                                musicPlayer.start();
                            }
                        }
                        break;
                    // Only the player is paused, and playBackState.paused is left as it is, so the
                    // GAIN branch can tell this pause from a user pause.
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                        if (musicPlayer != null) {
                            musicPlayer.pause();
                        }
                        break;
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                        if (musicPlayer != null) {
                            musicPlayer.setVolume(0.2f, 0.2f);
                        }
                        break;
                    case (AudioManager.AUDIOFOCUS_LOSS):
                        // On a permanent loss the media buttons and the focus request are given
                        // up, and the player pauses as if the user paused it.
                        onPausePressed();
                        audioManager.unregisterMediaButtonEventReceiver(mediaButtonEventReceiver);
                        audioManager.abandonAudioFocus(focusChangeListener);
                        break;
                }
            }
        };
        // Focus is requested once, when the object is built; a later stop does not request or
        // abandon it, the service's destroy abandons it.
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Covers every action the receiver handles, including the headset plug broadcast sent by
        // the system.
        IntentFilter filter = new IntentFilter(ACTION_NEXT_TRACK);
        filter.addAction(ACTION_MUSIC_PAUSE);
        filter.addAction(ACTION_MUSIC_STOP);
        filter.addAction(ACTION_MUSIC_RESUME);
        filter.addAction(ACTION_MUSIC_PLAY_PAUSE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        context.registerReceiver(receiver, filter);
    }

    /**
     * Builds an ongoing notification with collapsed and expanded layouts: tapping it opens
     * TrainingActivity as single top, and its buttons broadcast this class's actions back to
     * receiver. Called from playMusicFile under the same lock.
     */
    private synchronized void createMusicNotification(BpmFileProvider.BpmMp3 bpmMp3) {
        Notification.Builder builder = new Notification.Builder(context);
        Intent intent = new Intent(context, TrainingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        String artist = bpmMp3.getArtist();
        String album = bpmMp3.getAlbum();
        String songTitle = bpmMp3.getTitle();
        String artistAndSongString = artist + " - " + songTitle;

        builder.setTicker(artistAndSongString);
        builder.setSmallIcon(R.drawable.ic_action_image_audiotrack);

        notification = builder.build();

        Bitmap albumBitmap = bpmMp3.getAlbumBitmap(context);


        Intent stop = new Intent(ACTION_MUSIC_STOP);
        // All four broadcasts use request code 0 but differ by action, so they stay separate
        // PendingIntents; FLAG_CANCEL_CURRENT replaces the ones made for the previous track.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stop, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent next = new Intent(ACTION_NEXT_TRACK);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent pause = new Intent(ACTION_MUSIC_PAUSE);
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 0, pause, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent resume = new Intent(ACTION_MUSIC_RESUME);
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(context, 0, resume, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);

        remoteViews.setTextViewText(R.id.song, songTitle);
        remoteViews.setTextViewText(R.id.artist, artist + " - " + album);

        remoteViews.setImageViewBitmap(R.id.albumArt, albumBitmap);
        remoteViews.setOnClickPendingIntent(R.id.stopPlayback, stopPendingIntent);

        // The deprecated contentView and bigContentView fields carry the custom layouts, hence the
        // class-wide deprecation suppression.
        notification.contentView = remoteViews;

        expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);

        expandedView.setTextViewText(R.id.artist, artist + " - " + album);
        expandedView.setTextViewText(R.id.song, songTitle);
        expandedView.setImageViewBitmap(R.id.albumArt, albumBitmap);
        expandedView.setImageViewBitmap(R.id.bigAlbumArt, albumBitmap);
        expandedView.setOnClickPendingIntent(R.id.bigStopPlayback, stopPendingIntent);
        expandedView.setOnClickPendingIntent(R.id.musicMenu, nextPendingIntent);
        expandedView.setOnClickPendingIntent(R.id.pause, pausePendingIntent);
        expandedView.setOnClickPendingIntent(R.id.resume, resumePendingIntent);

        notification.bigContentView = expandedView;
        // Ongoing, so the user cannot swipe it away; only stopMusic cancels it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(MUSIC_NOTIFICATION_ID, notification);

        // The old art is recycled only after the notification has been re-posted with the new art,
        // and the new bitmap is kept for the next swap.
        recycleNotificationBitmap();
        previousAlbumBitmap = albumBitmap;

        onPlayBackStateChanged();
    }

    /**
     * Frees the stored album bitmap and clears the field, so a second call does nothing.
     */
    private void recycleNotificationBitmap() {
        if (previousAlbumBitmap != null) {
            previousAlbumBitmap.recycle();
            previousAlbumBitmap = null;
        }
    }

    void onPreferencesUpdate() {
        playSongTillEnd = !SportGearTracker.isFrequentSongChange();

        boolean playMusicNewValue = SportGearTracker.isPlayMusic();
        // Turning music off in the preferences stops playback and drops the collection; turning it
        // on builds one and starts playback; with music still on, the collection is rebuilt and
        // playback restarts with the new settings.
        if (bpmFileProvider != null && !playMusicNewValue) {
            stopMusic();
            bpmFileProvider = null;
        } else if (bpmFileProvider != null || playMusicNewValue && !playMusic) {
            new CreateBpmCollectionTask().execute();
        }
        playMusic = playMusicNewValue;
    }

    /**
     * The average is updated for every reading, even while paused or stopped, so playNextTrack
     * later works from recent values. Example: lastZone 2 and an average mapping to zone 3 switch
     * tracks at once; an average mapping to 2 changes nothing.
     */
    void processMusic(float bpm) {
        float averageValue = movingAverage.getMovingAverage(bpm);
        // lastZone is -1 until a song is first picked and after every stop, so while none is
        // picked the next reading picks one even when songs are set to play till the end.
        boolean doNotPlayTillEnd = !playSongTillEnd || lastZone == -1;
        ParametersProvider parametersProvider = getParametersProvider();
        if (doNotPlayTillEnd && !playBackState.paused && !playBackState.stopped && parametersProvider != null) {
            int zoneNumber = parametersProvider.getZoneNumber(averageValue);
            boolean switchSong = bpmFileProvider != null && lastZone != zoneNumber;
            if (switchSong) {
                Logger.writeLog(context, "switchSong", Logger.TYPE_DEBUG);
                // Set before the lookup, so when no file is found the toast is not repeated for
                // every reading of the same zone.
                lastZone = zoneNumber;
                BpmFileProvider.BpmMp3 bpmMp3 = getMp3File(zoneNumber);
                if (bpmMp3 == null) {
                    onMp3NotSelected();
                } else {
                    playMusicFile(bpmMp3);
                }
            } else {
                Log.d(TAG, "Zone is the same" + " || " + "no collection" + " || " + "parameters provider = null");
            }
        }
    }

    @Nullable
    private ParametersProvider getParametersProvider() {
        if (parametersProvider == null) {
            parametersProvider = Training.getHeartRateParametersProvider();
        }
        return parametersProvider;
    }

    /**
     * The toast goes through a Handler on the main looper, so it is shown on the main thread from
     * whichever thread arrives here.
     */
    private void onMp3NotSelected() {
        Logger.writeLog(context, "File not selected", Logger.TYPE_DEBUG);
        Log.w(TAG, "File not selected");

        Runnable myRunnable = new Runnable() {
            public void run() {
                Toast.makeText(context, "Audio collection is empty", Toast.LENGTH_LONG).show();
            }
        };

        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(myRunnable);
    }

    @Nullable
    private BpmFileProvider.BpmMp3 getMp3File(int zoneNumber) {
        Logger.writeLog(context, "getMp3File", Logger.TYPE_DEBUG);
        BpmFileProvider.BpmMp3 bpmMp3;
        int tryNumber = 1;
        // Falls back to lower zones until a file is found
        do {
            if (tryNumber > 1) {
                Logger.writeLog(context, "Try " + tryNumber + ". Zone number: " + zoneNumber, Logger.TYPE_DEBUG);
                Log.w(TAG, "Try " + tryNumber + ". Zone number: " + zoneNumber);
            } else {
                Logger.writeLog(context, "Zone number: " + zoneNumber, Logger.TYPE_DEBUG);
                Log.d(TAG, "Zone number: " + zoneNumber);
            }
            bpmMp3 = bpmFileProvider.getFile(zoneNumber);
            zoneNumber--;
            tryNumber++;
        } while (bpmMp3 == null && zoneNumber > -1);

        // Undoes the decrement made after the last lookup, so the log names the zone last tried (1
        // or 0 in the example above).
        zoneNumber++;

        Logger.writeLog(context,
                "Zone " + zoneNumber + "; " + (bpmMp3 == null ? "null" : (bpmMp3.getArtist() + " - " + bpmMp3.getTitle() + "; " + bpmMp3.getBpm() + " bpm")),
                Logger.TYPE_DEBUG);
        return bpmMp3;
    }

    /**
     * The state and notification are set before the file is opened; an IOException is only logged,
     * and the state and notification stay as set.
     */
    private synchronized void playMusicFile(BpmFileProvider.BpmMp3 bpmMp3) {
        Logger.writeLog(context, "playMusicFile", Logger.TYPE_DEBUG);
        playBackState.stopped = false;
        playBackState.paused = false;
        playBackState.bpmMp3 = bpmMp3;
        createMusicNotification(bpmMp3);

        File file = bpmMp3.getFile();
        try {
            // The player is created after every stop, since stopMusic releases it. The completion
            // listener chains to playNextTrack, so tracks keep following the heart rate until a
            // stop.
            if (musicPlayer == null) {
                musicPlayer = new MediaPlayer();
                musicPlayer.setLooping(false);
                musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playNextTrack();
                    }
                });
            } else {
                // paused was cleared above, so the existing player is always reset here before it
                // gets a new data source.
                if (!playBackState.paused) {
                    musicPlayer.reset();
                }
            }
            musicPlayer.setDataSource(file.getAbsolutePath());
            // prepare reads the file synchronously, on the calling thread and while the lock is
            // held.
            musicPlayer.prepare();
            musicPlayer.start();
        } catch (IOException e) {
            Logger.writeLog(context, "playMusicFile", e, Logger.TYPE_DEBUG);
        }
    }

    /**
     * Picks the zone from movingAverage's last value, not from a new reading; with no parameters
     * provider it falls through to the no-file toast.
     */
    private void playNextTrack() {
        Logger.writeLog(context, "playNextTrack", Logger.TYPE_DEBUG);
        BpmFileProvider.BpmMp3 bpmMp3 = null;
        ParametersProvider parametersProvider = getParametersProvider();
        if (parametersProvider != null) {
            int zoneNumber = parametersProvider.getZoneNumber(movingAverage.getLastValue());
            // Kept as the zone in use, so the next reading does not cut off the track started here.
            lastZone = zoneNumber;
            bpmMp3 = getMp3File(zoneNumber);
        }
        if (bpmMp3 == null) {
            onMp3NotSelected();
        } else {
            playMusicFile(bpmMp3);
        }
    }

    /**
     * Releases the player, cancels the notification, stops listening for calls and unregisters
     * media buttons; the broadcast receiver and audio focus are kept until onServiceDestroy.
     */
    synchronized void stopMusic() {
        // Resetting lastZone marks that no song is picked until playback resumes.
        lastZone = -1;
        playBackState.paused = false;
        playBackState.stopped = true;
        playBackState.bpmMp3 = null;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MUSIC_NOTIFICATION_ID);
        recycleNotificationBitmap();
        notification = null;
        // Listeners are told of the stop before the player is released.
        onPlayBackStateChanged();

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonEventReceiver);
    }

    /**
     * Only the expanded layout's pause and resume buttons are switched; the same notification
     * object is re-posted, and listeners are notified even when no notification exists.
     */
    private void setPaused(boolean paused) {
        playBackState.paused = paused;
        if (expandedView != null && notification != null) {
            expandedView.setViewVisibility(R.id.pause, paused ? View.GONE : View.VISIBLE);
            expandedView.setViewVisibility(R.id.resume, paused ? View.VISIBLE : View.GONE);

            notification.bigContentView = expandedView;
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(MUSIC_NOTIFICATION_ID, notification);
        }
        onPlayBackStateChanged();
    }

    /**
     * Dropping the collection means the next RESUME or NEXT_TRACK rebuilds it through receiver
     * before anything plays.
     */
    private synchronized void onStopPressed() {
        stopMusic();
        bpmFileProvider = null;
    }

    /**
     * With no player nothing happens, and the paused flag is left unchanged.
     */
    private synchronized void onPausePressed() {
        if (musicPlayer != null) {
            musicPlayer.pause();
            setPaused(true);
        }
    }

    /**
     * After a stop a fresh track is chosen, because the player was released; otherwise the
     * existing player continues. setPaused(false) runs in both cases to update the buttons and
     * listeners.
     */
    private void onResumePressed() {
        if (playBackState.stopped) {
            playNextTrack();
        } else {
            if (musicPlayer != null) {
                synchronized (this) {
                    musicPlayer.start();
                }
            }
        }
        setPaused(false);
    }

    private void onPlayBackStateChanged() {
        Intent intent = new Intent(ACTION_MUSIC_STATE_CHANGED);
        context.sendBroadcast(intent);
    }

    /**
     * Unregistering a receiver that is not registered throws, which is caught and logged so that
     * destroy can still finish.
     */
    public void onServiceDestroy() {
        stopMusic();
        audioManager.abandonAudioFocus(focusChangeListener);
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w(TAG, "Receiver is not registered");
        }
    }

    /**
     * Starts a collection build only when music is on; its onPostExecute starts the first track.
     */
    public void init() {
        boolean playMusic = SportGearTracker.isPlayMusic();
        if (playMusic) {
            new CreateBpmCollectionTask().execute();
        }
    }

    /**
     * Returns the live state object, not a copy; null before any instance exists or after the
     * instance is collected.
     */
    @Nullable
    public static PlayBackState getPlayBackState() {
        if (instanceReference != null) {
            MediaPlayerImplementation implementation = instanceReference.get();
            if (implementation != null) {
                return implementation.playBackState;
            }
        }
        return null;
    }

    /**
     * paused marks a user or focus-loss pause, stopped is true after stopMusic until the next
     * playMusicFile, and bpmMp3 is the current track, null after a stop.
     */
    public class PlayBackState implements Serializable {
        public boolean paused;
        public boolean stopped;
        public BpmFileProvider.BpmMp3 bpmMp3;
    }

    /**
     * Builds the collection off the main thread, sized by the gradient's zone count, and hands it
     * to the outer instance in onPostExecute on the main thread, where playback then starts.
     */
    private class CreateBpmCollectionTask extends AsyncTask<Void, Void, Void> {

        private BpmFileProvider bpmFileProvider;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread during execute, before the background work, so receiver sees
            // at once that a build is running.
            createBpmCollectionTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
            if (parametersProvider != null) {
                // With no parameters provider the field stays null, and onPostExecute publishes
                // that null.
                bpmFileProvider = new BpmFileProvider(context, parametersProvider.getGradientConfig().getZoneCount());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Replaces any collection already in use, so a rebuild from onPreferencesUpdate
            // restarts playback with the new collection.
            MediaPlayerImplementation.this.bpmFileProvider = bpmFileProvider;
            MediaPlayerImplementation.this.createBpmCollectionTask = null;
            MediaPlayerImplementation.this.playNextTrack();
        }
    }
}
