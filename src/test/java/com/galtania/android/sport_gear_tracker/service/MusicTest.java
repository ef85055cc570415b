/*
 * Robolectric tests of music during a training. Songs are written as tagged MP3 files into the
 * public music folder, and music is switched on in the preferences. A training is then started
 * through Strap and fed heart beats. The checks find the player the app created and compare its
 * shadow state and data source with the songs. musicOn makes AsyncTasks run inline and records
 * every MediaPlayer created in the static players list; player() picks the newest one playing a
 * known song. Control comes from the training panel, the notification's expanded view, headset
 * broadcasts, call state, audio focus and the settings switch.
 */
package com.galtania.android.sport_gear_tracker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Strap;
import com.galtania.android.sport_gear_tracker.gui.preference.SettingsActivity;
import com.galtania.android.sport_gear_tracker.gui.preference.SettingsTest;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 11: music by tempo during a training. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})
public class MusicTest {
    private final Strap strap = new Strap();
    // Static so the ShadowMediaPlayer create listener can add to it; musicOn clears it at the
    // start of each test.
    private static final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no training is left running into the
        // next.
        strap.end();
    }

    @Test
    public void theSongWhoseTempoFitsTheHeartRatePlaysToItsEnd() throws Exception {
        // Five tagged songs at 80, 100, 120, 140 and 160 bpm, plus one without a tempo.
        for (int bpm = 80; bpm <= 160; bpm += 20) song("bpm" + bpm, bpm);
        song("untagged", 0);
        musicOn();
        strap.startTraining();

        // The maximum heart rate is 190, so 100 is in the first of five zones and 185 in the last.
        strap.beat(100);
        assertEquals("bpm80", playing());
        // The rate rises by 9 a beat (109, 118, …) and is capped at 185 from i = 10 on. bpm80
        // keeps playing although the zone changes.
        for (int i = 1; i < 30; i++) strap.beat(Math.min(100 + 9 * i, 185));
        assertEquals("bpm80", playing());
        // Enough further beats at 185 for the first song of 90 s to end, after which the last
        // zone's song plays.
        for (int i = 30; i < 95; i++) strap.beat(185);
        assertEquals("bpm160", playing());
    }

    @Test
    public void withFrequentSongChangeTheSongChangesWithTheZone() throws Exception {
        for (int bpm = 80; bpm <= 160; bpm += 20) song("bpm" + bpm, bpm);
        song("untagged", 0);
        musicOn();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean(Phone.app().getString(R.string.frequentSongChange), true).commit();
        strap.startTraining();
        // The song without a tempo is left out of the collection.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(Phone.app()).getInt("MUSIC_COLLECTION_SIZE_KEY", 0));

        strap.beat(100);
        assertEquals("bpm80", playing());
        // The averaged heart rate passes 60 % of the maximum (114 of 190) after ten beats.
        for (int i = 1; i < 12; i++) strap.beat(Math.min(100 + 9 * i, 185));
        assertEquals("bpm100", playing());
    }

    @Test
    public void theMusicIsControlledFromThePanelTheNotificationAndTheHeadset() throws Exception {
        // Three slow songs and one fast song, so a rate of 100 can pick among the three slow ones.
        song("calm", 80);
        song("easy", 82);
        song("mild", 84);
        song("fast", 160);
        musicOn();
        Activity training = strap.startTraining();
        strap.beat(100);
        shadowOf(training).clickMenuItem(R.id.musicMenu);
        TextView title = (TextView) training.findViewById(R.id.musicSong);
        assertEquals(playing(), title.getText().toString());

        training.findViewById(R.id.musicPlayPause).performClick();
        Phone.idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        // playing() asserts that the player is STARTED again after the resume button.
        notificationButton(R.id.resume);
        playing();
        // The headset's key is pressed and let go: the music pauses once.
        headset(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Pressing and letting go pause the music once; they do not pause and then resume it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());

        // Next plays one of the calm songs played less.
        String first = title(player());
        training.findViewById(R.id.musicNext).performClick();
        Phone.idle();
        String next = playing();
        assertNotEquals(first, next);
        headset(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNotEquals(next, playing());
        assertEquals(playing(), title.getText().toString());

        notificationButton(R.id.bigStopPlayback);
        // Stop releases the player to END, clears the panel's title and removes the notification.
        assertEquals(ShadowMediaPlayer.State.END, state());
        assertEquals(training.getString(R.string.musicNotPlaying), title.getText().toString());
        assertNull(notification());
        // After a stop, play builds the collection again and plays.
        training.findViewById(R.id.musicPlayPause).performClick();
        Phone.idle();
        // The rate is still in the first zone, so the new collection's choice is one of the slow
        // songs.
        assertTrue(Arrays.asList("calm", "easy", "mild").contains(playing()));
    }

    @Test
    public void musicTurnedOffInTheSettingsStopsDuringTheTraining() throws Exception {
        song("calm", 80);
        musicOn();
        strap.startTraining();
        strap.beat(100);
        assertEquals("calm", playing());

        ActivityController<SettingsActivity> settings = SettingsTest.openSettings();
        // Music is on at this point, so the tap turns it off. The change is checked after the
        // screen is torn down.
        SettingsTest.row(settings.get(), R.string.musicPreferenceKey).findViewById(R.id.pref_switch).performClick();
        settings.pause().stop().destroy();
        Phone.idle();
        assertEquals(ShadowMediaPlayer.State.END, state());
        assertNull(notification());
    }

    @Test
    public void theSongStartedWithTheTrainingIsNotCutOffByTheFirstHeartRate() throws Exception {
        song("calm", 80);
        song("easy", 82);
        song("fast", 160);
        musicOn();
        strap.startTraining();
        // Read before any beat, so this is the song chosen when the training started.
        String first = playing();
        strap.beat(100);
        assertEquals(first, playing());
    }

    @Test
    public void musicPausedByTheUserStaysPausedAfterACallAndMusicPausedByTheCallPlaysOn() throws Exception {
        song("calm", 80);
        musicOn();
        strap.startTraining();
        strap.beat(100);
        // Ringing and then idle: the music paused by the call plays on afterwards.
        ShadowTelephonyManager phone = shadowOf(Phone.app().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("calm", playing());

        // Paused by the user through the notification before the next call; after the call the
        // state must still be PAUSED.
        notificationButton(R.id.pause);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
    }

    @Test
    public void aShortSoundOfAnotherAppPausesTheMusicWhichPlaysOnAfterItAndTheFocusIsGivenBackAtTheEnd() throws Exception {
        song("calm", 80);
        musicOn();
        strap.startTraining();
        strap.beat(100);
        ShadowAudioManager audio = shadowOf(Phone.app().getSystemService(AudioManager.class));
        // The listener the app gave with its last focus request, called here as the system would.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("calm", playing());

        strap.end();
        // Ending the training abandons focus with the same listener object.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void anotherPlayerTakingTheFocusForGoodPausesTheMusic() throws Exception {
        song("calm", 80);
        musicOn();
        strap.startTraining();
        strap.beat(100);
        ShadowAudioManager audio = shadowOf(Phone.app().getSystemService(AudioManager.class));
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Another beat after a permanent loss must not start the music again.
        strap.beat(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state());
    }

    @Test
    public void musicTurnedOnInTheSettingsDuringTheTrainingStarts() throws Exception {
        song("calm", 80);
        musicOn();
        // Music is turned off before the training starts, so it is off until the settings switch
        // turns it on.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean(Phone.app().getString(R.string.musicPreferenceKey), false).commit();
        strap.startTraining();
        strap.beat(100);

        ActivityController<SettingsActivity> settings = SettingsTest.openSettings();
        SettingsTest.row(settings.get(), R.string.musicPreferenceKey).findViewById(R.id.pref_switch).performClick();
        settings.pause().stop().destroy();
        Phone.idle();
        assertNotNull(player());
        assertEquals("calm", playing());
    }

    static Notification notification() {
        // Returns the notification posted under this id, or null when none is showing.
        return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4578422);
    }

    /** Taps a button of the music notification's expanded view. */
    static void notificationButton(int id) {
        // The expanded RemoteViews are inflated into real views so that their buttons can be
        // clicked.
        View view = notification().bigContentView.apply(Phone.app(), new FrameLayout(Phone.app()));
        view.findViewById(id).performClick();
        Phone.idle();
    }

    /** The headset's button is pressed and let go; the system hands both events to the receiver the player registered. */
    static void headset(int key) {
        // Sends both the down and the up event, as a headset does. The app has to act once for the
        // pair.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The explicit component makes the broadcast reach MediaButtonReceiver directly.
            Phone.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(Phone.app(), MediaButtonReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            Phone.idle();
        }
    }

    static void musicOn() {
        // AsyncTasks now run on the calling thread, so background work such as building the
        // collection is finished before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        players.clear();
        // Records every MediaPlayer created, whoever creates it; player() later filters them.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean(Phone.app().getString(R.string.musicPreferenceKey), true).commit();
    }

    /** The app's music player: the last player made that was given a song. */
    static MediaPlayer player() {
        // Scans newest first and skips players whose data source matches no file in the music
        // folder.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (title(players.get(i)) != null) return players.get(i);
        }
        return null;
    }

    static ShadowMediaPlayer.State state() {
        return shadowOf(player()).getState();
    }

    /** The name of the song the app's player plays. */
    static String playing() {
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        return title(player());
    }

    static String title(MediaPlayer player) {
        // Matches the player's data source against each file's path and returns the file name
        // without ".mp3". music() creates the folder, so listFiles does not return null.
        for (File song : music().listFiles()) {
            if (DataSource.toDataSource(song.getAbsolutePath()).equals(shadowOf(player).getDataSource())) return song.getName().replace(".mp3", "");
        }
        return null;
    }

    static File music() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        return music;
    }

    /**
     * Writes a song into the phone's music folder: a few MPEG frames with an ID3v2 tag holding its
     * title and, if above 0, its tempo. The media player knows it as 90 s long.
     */
    static File song(String title, int bpm) throws Exception {
        // Ten identical 417-byte frames with a fixed header and zero padding go into a temporary
        // file, which mp3agic can parse and then save with a tag.
        File frames = File.createTempFile("frames", ".mp3");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(frames)) {
            for (int i = 0; i < 10; i++) out.write(frame);
        }
        Mp3File mp3 = new Mp3File(frames.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist("Band");
        // With a bpm of 0 no tempo frame is written, which makes an "untagged" song.
        if (bpm > 0) tag.setBPM(bpm);
        mp3.setId3v2Tag(tag);
        File song = new File(music(), title + ".mp3");
        mp3.save(song.getPath());
        // Registering the path with a 90000 ms duration lets the shadow player prepare the song
        // and end it after 90 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        return song;
    }
}
