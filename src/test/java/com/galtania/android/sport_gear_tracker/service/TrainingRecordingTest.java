/*
 * Drives the phone app end to end under Robolectric: each test sets preferences or shadowed system
 * services, starts a training with startTraining, feeds heart-rate or sensor data through the
 * strap field, and then checks the service state, alerts, notifications and the log that
 * disconnect writes. startTraining must run first, because it sets hello, which disconnect and
 * continueLastWorkout click on. endService ends the strap after every test. The TaskStack shadow
 * turns a task stack into plain activity starts, and the helpers at the end build locations and
 * read notification and screen text for the assertions.
 */
package com.galtania.android.sport_gear_tracker.service;

import static com.galtania.android.sport_gear_tracker.sharedclasses.SampleGattAttributes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Strap;
import com.galtania.android.sport_gear_tracker.gui.HelloActivity;
import com.galtania.android.sport_gear_tracker.gui.TrainingActivity;
import com.galtania.android.sport_gear_tracker.gui.TrainingLogs;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.LocationParametersProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Issue 6: the Bluetooth service records a training from the strap, from the main screen's Training button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})
public class TrainingRecordingTest {
    // JUnit makes a new instance for each test, so each test gets its own Strap. The cadence tests
    // replace it before startTraining, and endService then ends the replacement.
    private Strap strap = new Strap();
    // Set only by startTraining; disconnect and continueLastWorkout use it, so calling them first
    // would fail on null.
    private Activity hello;

    @After
    public void endService() {
        // Runs after every test, including failed ones, so a test never ends with the strap still
        // running.
        strap.end();
    }

    /** The user taps Training; the strap chosen before (offering services besides its own) connects and the service runs. */
    private void startTraining(boolean useLocation, BluetoothGattService... alsoOffered) {
        Strap.user(useLocation);
        strap.choose();
        hello = Phone.start();
        hello.findViewById(R.id.training_button).performClick();
        strap.run();
        // The gatts are read only after strap.run(), and the extra services are added to the
        // newest one before strap.connect(), so they are already offered when the connection is
        // made.
        List<BluetoothGatt> gatts = shadowOf(strap.device).getBluetoothGatts();
        for (BluetoothGattService service : alsoOffered) {
            shadowOf(gatts.get(gatts.size() - 1)).addDiscoverableService(service);
        }
        strap.connect();
    }

    /** The user ends the training from the main screen's menu; the log is written. */
    private void disconnect() {
        shadowOf(hello).clickMenuItem(R.id.disconnectDevice);
        // The order matters: the menu stops the training first, then the strap is marked stopped,
        // and only then is the logger run, which writes the file the tests read through
        // Strap.logs().
        strap.stopped();
        Phone.runLogger();
    }

    @Test
    public void aTrainingFromTheStrapIsSavedAndShowsInTheHistoryAndTheTotals() throws Exception {
        startTraining(false);
        // Heart-rate notifications are switched on, then the battery is read; the strap is ready.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                strap.measurement.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)).getValue());
        assertTrue(ShadowLog.getLogsForTag("AbstractBluetoothLeService").stream().anyMatch(l -> l.msg.equals("Battery level: 87%")));
        assertEquals(AbstractBluetoothLeService.STATE_READY_TO_USE, AbstractBluetoothLeService.getConnectionState());

        strap.train(180);
        ParametersProvider calories = Training.getHeartRateParametersProvider();
        // The provider is the heart-rate one: its primary value is the last 180 bpm, and its
        // secondary value of 1 matches the calories=1 in the log name checked below.
        assertEquals(180, calories.getPrimaryValue(), 0);
        assertEquals(1, calories.getSecondaryValue(), 0);
        assertEquals(2, new ArrayList<>(shadowOf(Phone.app()).getBroadcastIntents()).stream()
                .filter(i -> "com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE".equals(i.getAction())).count());

        disconnect();
        File[] logs = Strap.logs();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName().matches("#date=\\d+#time=\\d{4}#calories=1#type=HeartRate#version=4\\.txt"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains(";Heart rate;180\n"));
        assertEquals(1, SportGearTracker.getTrainingCollection().getAllTrainingsList().size());
        String screen = String.join("|", texts(hello.getWindow().getDecorView(), new ArrayList<>()));
        // texts collects the screen's text views in tree order and joins them with "|", so the
        // pattern needs the label, the value 1 and kcal in adjacent views.
        assertTrue(screen, screen.matches(".*\\|Last training [^|]+\\|1\\|kcal\\|.*"));
    }

    @Test
    public void leavingTheZoneAlertsWithTheSoundAndVibrationThePreferencesAllow() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean("playHRLimitSoundKey", true).putBoolean("playHRVibrationKey", true)
                .putInt("lowerHRLimitKey", 150).putInt("upperHRLimitKey", 165).apply();
        List<MediaPlayer> players = defaultAlarm();
        Vibrator vibrator = Phone.app().getSystemService(Vibrator.class);
        startTraining(false);

        strap.beat(170);
        // Above the 165 limit the pattern is three 300 ms pulses with no gaps between them, and
        // the first player made, for the default alarm, is playing.
        assertArrayEquals(new long[]{0, 300, 0, 300, 0, 300}, shadowOf(vibrator).getPattern());
        assertTrue(players.get(0).isPlaying());

        strap.beat(160);
        // 160 is back inside 150–165, so the vibration is cancelled and the alarm player is
        // released, which puts it in the END state.
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("playHRLimitSoundKey", false).apply();
        strap.beat(148);
        // With sound now turned off, 148 (below 150) gives one 2000 ms pulse and creates no second
        // player.
        assertArrayEquals(new long[]{0, 2000, 0}, shadowOf(vibrator).getPattern());
        assertEquals(1, players.size());
    }

    @Test
    public void belowTheZoneTheDefaultAlarmSoundsWhenNoSoundWasChosen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean("playHRLimitSoundKey", true).putInt("lowerHRLimitKey", 150).putInt("upperHRLimitKey", 165).apply();
        List<MediaPlayer> players = defaultAlarm();
        startTraining(false);
        strap.beat(140);
        assertTrue(players.get(0).isPlaying());
    }

    /** The phone's default alarm sound, which the alerts play when no sound was chosen; the players made from now on. */
    private static List<MediaPlayer> defaultAlarm() {
        // Robolectric's shadow player rejects a data source that has no media info, so the default
        // alarm URI is registered: 500 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The listener adds every player built after this call, so players.get(0) is the first
        // player an alert creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    @Config(shadows = TaskStack.class)
    public void theOngoingNotificationShowsTheHeartRateAndOpensTheTrainingScreenOverTheMainScreen() throws Exception {
        startTraining(false);
        strap.beat(72);
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("72 bpm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification is marked ongoing, so the user can't swipe it away while the training
        // runs.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

        notification.contentIntent.send();
        Phone.next();
        // The last screen started is on top.
        assertEquals(TrainingActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HelloActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());

        disconnect();
        // Ending the training removes every notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The user taps Training again and agrees to continue the last workout; the strap connects. */
    private void continueLastWorkout() {
        hello.findViewById(R.id.training_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        strap.run();
        strap.connect();
    }

    @Test
    public void theLastWorkoutIsContinuedWhenTheUserAsks() throws Exception {
        startTraining(false);
        strap.train(180);
        disconnect();
        // Splitting "#date=123#time=..." on # and = gives "", "date", "123", ..., so index 2 is
        // the date value, 123.
        long start = Long.parseLong(Strap.logs()[0].getName().split("[#=]")[2]);

        continueLastWorkout();
        // The continued training has reloaded the earlier readings from the log, so its average is
        // already 180 before any new beat.
        assertEquals(2, Training.get().getHistoryList().size());
        assertEquals(180, Training.getHeartRateParametersProvider().getPrimaryAverage(), 0);
        strap.beat(180);
        disconnect();

        File[] logs = Strap.logs();
        assertEquals(1, logs.length);
        // The continued log keeps the first training's date, and the log is replaced rather than
        // added to, since there is still only one.
        assertTrue(logs[0].getName(), logs[0].getName().startsWith("#date=" + start + "#time="));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // split with limit -1 keeps a trailing empty piece, so the pieces minus one count every
        // match, even one at the very end: here 3.
        assertEquals(3, log.split(";Heart rate;180\n", -1).length - 1);
        assertEquals(1, SportGearTracker.getTrainingCollection().getAllTrainingsList().size());
    }

    /** The phone ends the service in the middle of a training: the strap's connection is let go. */
    @Test
    public void theStrapIsLetGoWhenThePhoneEndsTheService() throws Exception {
        startTraining(false);
        strap.beat(72);
        strap.end();
        assertTrue(shadowOf(strap.gatt).isClosed());
    }

    @Test
    public void aWorkoutWhoseLogHasLinesCutShortIsContinued() throws Exception {
        startTraining(false);
        strap.train(180);
        disconnect();
        File log = Strap.logs()[0];
        String lines = new String(Files.readAllBytes(log.toPath()));
        // Keeps the first heart-rate line ($0) and adds two lines with the same leading number
        // ($1): a Location with only one value and a Heart rate with none. For example, "7;;Heart
        // rate;180\n" becomes that line followed by "7;;Location;55.0\n7;;Heart rate\n".
        Files.write(log.toPath(), lines.replaceFirst("(\\d+);;Heart rate;180\n", "$0$1;;Location;55.0\n$1;;Heart rate\n").getBytes());

        continueLastWorkout();
        // Continuing still loads the history, so the two odd lines do not stop the workout from
        // being continued.
        assertEquals(2, Training.get().getHistoryList().size());
    }

    @Test
    public void aLostConnectionIsReportedAndRetriedAndTheTrainingGoesOn() throws Exception {
        startTraining(false);
        strap.beat(100);
        Training training = Training.get();

        shadowOf(strap.gatt).notifyDisconnection(Strap.ADDRESS);
        // A second gatt on the device shows that the service tried to connect again after the
        // drop.
        assertEquals(2, shadowOf(strap.device).getBluetoothGatts().size());
        NotificationManager notifications = Phone.app().getSystemService(NotificationManager.class);
        // The service reports its state once a second, by the wall clock.
        TrainingLogs.waitFor(() -> "Connection lost".equals(text(shadowOf(notifications).getAllNotifications().get(0))));
        assertEquals("Connection lost", text(shadowOf(notifications).getAllNotifications().get(0)));

        strap.connect();
        assertEquals(AbstractBluetoothLeService.STATE_READY_TO_USE, AbstractBluetoothLeService.getConnectionState());
        strap.beat(100);
        // After reconnecting, the training is the same object: its two readings are kept, and no
        // second provider was added.
        assertSame(training, Training.get());
        assertEquals(2, training.getHistoryList().size());
        assertEquals(1, training.getParametersProviderList().size());
    }

    @Test
    public void withLocationOnTheRouteAndSpeedAreRecorded() throws Exception {
        // The permission is granted and the location service turned on before startTraining(true),
        // so the training can ask for location updates.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = Phone.app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        startTraining(true);
        strap.beat(180);
        // 0.009 degrees of latitude further north: about 1 km, at 6.25 m/s.
        shadowOf(locationManager).simulateLocation(fix(55.0, 0, 1));
        shadowOf(locationManager).simulateLocation(fix(55.009, 6.25f, 2));
        strap.beat(Duration.ofMillis(3300), 180);

        LocationParametersProvider route = Training.getLocationParametersProvider();
        assertEquals(2, Training.get().getLocationList().size());
        // The secondary value is the distance in km: 0.009 × about 111 km per degree gives about
        // 1.0.
        assertEquals(1.0, route.getSecondaryValue(), 0.01);
        // 6.25 m/s × 3.6 = 22.5 km/h, the reported speed of the second location.
        assertEquals(22.5, route.getPrimaryValue(), 0.01);

        disconnect();
        File[] logs = Strap.logs();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName().endsWith("#type=HeartRate#spmax=22.50#version=4.txt"));
        // The history reads the max speed back from the name, decimals and all.
        assertEquals(22.5, new TrainingData(logs[0]).getMaxSpeed(), 0);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The location line holds latitude, the fixed longitude 37.0 and altitude 150 set by fix;
        // speed is written in km/h.
        assertTrue(log, log.contains(";Location;55.009;37.0;150.0\n") && log.contains(";Speed;22.5\n"));
    }

    /**
     * A speed and cadence sensor's crank data (flags 02, revolutions, last crank event in 1/1024 s):
     * two turns in a second are 120 rpm; a ride of more than 15 s is kept.
     */
    @Test
    public void aCadenceSensorsCrankTurnsGiveTheCadence() throws Exception {
        strap = new Strap(CRC_SERVICE, CRC_MEASUREMENT);
        startTraining(false);
        // Revolutions 10, and event time bytes 00 04 read little-endian as 0x0400 = 1024, which is
        // 1 s.
        strap.measure((byte) 0x02, (byte) 10, (byte) 0, (byte) 0x00, (byte) 0x04);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 12 revolutions at 0x0800 = 2048, which is 2 s: 2 turns in 1 s × 60 = 120 rpm.
        strap.measure((byte) 0x02, (byte) 12, (byte) 0, (byte) 0x00, (byte) 0x08);
        ParametersProvider cadence = Training.get().getParametersProviderMap().get(TrainingType.Cadence);
        assertEquals(120, cadence.getPrimaryValue(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        strap.measure((byte) 0x02, (byte) 42, (byte) 0, (byte) 0x00, (byte) 0x44);

        // The ride is named as the history reads it.
        disconnect();
        Intent finished = new ArrayList<>(shadowOf(Phone.app()).getBroadcastIntents()).stream()
                .filter(i -> Logger.ACTION_LOG_WRITE_FINISHED.equals(i.getAction())).findFirst().get();
        // 1 s + 15 s of looper time gives 16000 ms, read back from the name in the log-finished
        // broadcast.
        assertEquals(16000, new TrainingData(finished.getStringExtra(Logger.EXTRA_HISTORY_FILE_NAME)).getTime());
    }

    /** A sensor sending wheel data (flags 01: revolutions in 4 bytes, last wheel event) before its crank data. */
    @Test
    public void aSpeedAndCadenceSensorsCrankTurnsGiveTheCadence() throws Exception {
        strap = new Strap(CRC_SERVICE, CRC_MEASUREMENT);
        startTraining(false);
        // Flags 03 set both wheel and crank data. The four wheel revolution bytes and the two
        // wheel-event bytes come before the crank data, so the cadence has to be read past them.
        strap.measure((byte) 0x03, (byte) 100, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00, (byte) 0x04, (byte) 10, (byte) 0, (byte) 0x00, (byte) 0x04);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        strap.measure((byte) 0x03, (byte) 102, (byte) 0, (byte) 0, (byte) 0, (byte) 0x00, (byte) 0x08, (byte) 12, (byte) 0, (byte) 0x00, (byte) 0x08);
        // Same crank values as the crank-only test, so the same 120 rpm shows that the wheel bytes
        // were skipped.
        assertEquals(120, Training.get().getParametersProviderMap().get(TrainingType.Cadence).getPrimaryValue(), 0);
    }

    /** The Armour sensor is told to end the connection, by 123 written to its connect state. */
    @Test
    public void anArmourSensorIsToldToEndTheConnection() {
        BluetoothGattService armour = new BluetoothGattService(ARMOUR_SENSOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic connectState = new BluetoothGattCharacteristic(ARMOUR_SENSOR_CONNECT_STATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        armour.addCharacteristic(connectState);
        startTraining(false, armour);
        disconnect();
        assertArrayEquals(new byte[]{123}, connectState.getValue());
        // The service stopped itself once the training ended, after writing to the Armour sensor.
        assertTrue(shadowOf(strap.controller.get()).isStoppedBySelf());
    }

    /** Robolectric does not record a task stack's activities; the phone starts them in order. */
    @Implements(TaskStackBuilder.class)
    public static class TaskStack {
        /**
         * The real builder, whose intents are read in the order they were added.
         */
        @RealObject
        private TaskStackBuilder builder;

        @Implementation
        protected void startActivities(Bundle options) {
            for (Intent intent : builder.getIntents()) {
                // Each intent is copied before its flag is added, so the builder's own intents
                // stay unchanged. Android requires FLAG_ACTIVITY_NEW_TASK when an activity is
                // started from the application context.
                Phone.app().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    private static Location fix(double latitude, float speed, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.0);
        location.setAltitude(150);
        location.setTime(System.currentTimeMillis());
        // Elapsed time is set in whole seconds, so the fixes at 1 and 2 are 1 s apart whatever the
        // wall clock reads.
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        // A speed of 0 means none is set, so the first location has no speed at all.
        if (speed > 0) {
            location.setSpeed(speed);
        }
        return location;
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of failing, so waitFor can keep
        // polling.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // Depth-first walk that adds each TextView's text to the given list and returns that same
    // list; any other views that are not groups are skipped.
    static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
