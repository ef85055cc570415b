package com.galtania.android.sport_gear_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.galtania.android.sport_gear_tracker.gui.HelloActivity;
import com.galtania.android.sport_gear_tracker.gui.GoogleFitAccountConnector;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.service.FitBleReader;
import com.galtania.android.sport_gear_tracker.service.FitHistoryCommunicator;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.google.android.gms.common.AccountChooserActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.DefaultAccount;
import com.google.android.gms.fitness.FitnessStore;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.service.FitnessSensorServiceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Google Fit: connecting the account, uploading the history, live heart rate, a strap read through Fit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {Strap.CLOCK, Strap.WATCH_CLOCK})
public class GoogleFitTest {

    // One hour in milliseconds.
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final Strap strap = new Strap();
    private SharedPreferences preferences;
    private Activity hello;

    @Before
    public void setUp() {
        // AsyncTasks run their background part at once, so each step ends when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        preferences = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // The music banner was answered, so the main screen offers Google Fit.
        preferences.edit().putBoolean("BANNER_FITNESS_DJ_APPEARED_KEY", true).apply();
        // A com.google account on the phone, which is the one the account chooser offers.
        AccountManager.get(Phone.app()).addAccountExplicitly(new Account("me@gmail.com", "com.google"), null, null);
        // The phone can play its alarm sounds (the settings screen shows their titles).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The user is registered and has chosen the strap; Bluetooth is on, location off.
        strap.choose();
        // A birth date about 30 years back and a weight of 70 kg, as a registered user has.
        preferences.edit().putBoolean(key(R.string.useLocationKey), false)
                .putLong(key(R.string.birthDateKey), System.currentTimeMillis() - 30 * 365 * DAY)
                .putFloat(key(R.string.weightKey), 70f).apply();
        Strap.adapter().enable();
        // Each test starts a new training instead of resuming the last log.
        BluetoothLeService.setContinueLastWorkout(false);
    }

    @Test
    public void fitButtonConnectsTheChosenAccountAndStartsTheUpload() {
        hello = Phone.start();
        View fitButton = hello.findViewById(R.id.googleFitButtonLayout);
        fitButton.performClick();
        // Idling lets the connector finish its step, leaving the chooser it opened pending.
        Phone.idle();
        chooseAccount(hello);

        assertTrue(preferences.getBoolean(key(R.string.useGoogleFitKey), false));
        assertFalse(preferences.getBoolean(key(R.string.fitSignInRequiredKey), true));
        assertEquals("me@gmail.com", DefaultAccount.get(hello));
        assertEquals(key(R.string.connected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fitButton.getVisibility());
        // Connecting starts the history upload at once.
        assertNotNull(started(FitHistoryCommunicator.class));
    }

    @Test
    public void connectingSaysWhenOfflineAndShowsAFailureWithoutResolutionNowOrAtTheNextStart() {
        ConnectivityManager connectivity = Phone.app().getSystemService(ConnectivityManager.class);
        // The working network, kept so it can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network goes while connecting and the main screen is closed: the error waits for
        // the next start.
        Activity closed = Phone.start();
        closed.findViewById(R.id.googleFitButtonLayout).performClick();
        // The network is lost after the click, so the connection itself fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        closed.finish();
        Phone.idle();
        // NETWORK_ERROR is 7, the number the dialog below shows.
        assertEquals(ConnectionResult.NETWORK_ERROR, preferences.getInt(GoogleFitAccountConnector.FIT_ERROR_CODE, 0));
        hello = Phone.start();
        assertEquals("Google Play services error 7", shownError());
        // The stored code is removed once shown, so the error appears only once.
        assertFalse(preferences.contains(GoogleFitAccountConnector.FIT_ERROR_CODE));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(hello).clickMenuItem(R.id.settins);
        PreferenceActivity settings = (PreferenceActivity) Phone.next();
        Preference useFit = settings.findPreference(key(R.string.useGoogleFitKey));
        // Offline before the click, the request is refused with a toast.
        click(settings, useFit);
        assertEquals(key(R.string.message_no_internet), ShadowToast.getTextOfLatestToast());

        // Online, but the network goes while connecting: the error shows at once, the switch stays off.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(settings, useFit);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.idle();
        assertEquals("Google Play services error 7", shownError());
        assertEquals(key(R.string.failedToConnect), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) useFit).isChecked());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(settings, useFit);
        Phone.idle();
        chooseAccount(settings);
        assertTrue(((CheckBoxPreference) useFit).isChecked());
    }

    @Test
    public void communicatorUploadsTheLastWeeksTrainingsDeletesRemovedOnesAndReadsTheWeight() throws IOException {
        long now = System.currentTimeMillis();
        // Ends a day ago and began an hour before. Its four lines land at a quarter, a half, three
        // quarters and the full hour.
        File yesterday = training(now - DAY, 300,
                "Heart rate;120", "Location;55.75;37.61;150.0", "Speed;18.0", "Heart rate;130");
        File twoDaysAgo = training(now - 2 * DAY, 200, "Heart rate;110");
        // Too old for the upload, so it stays out of Fit and out of the synchronized set.
        training(now - 30 * DAY, 400, "Heart rate;140");
        preferences.edit().putBoolean(key(R.string.useGoogleFitKey), true)
                .putBoolean(key(R.string.fitSignInRequiredKey), false)
                .remove(key(R.string.weightKey)).apply();
        // A scale recorded a weight in Fit; the app has none.
        DataSet weight = DataSet.create(new DataSource.Builder().setAppPackageName("scale")
                .setDataType(DataType.TYPE_WEIGHT).build());
        weight.add(weight.createDataPoint().setTimestamp(now - 3 * DAY, TimeUnit.MILLISECONDS).setFloatValues(72.5f));
        FitnessStore fit = FitnessStore.get(Phone.app());
        fit.insertData(weight);

        SportGearTracker.updateTrainingCollection();
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);
        // Two sessions: yesterday's training and the one from two days ago.
        assertEquals(2, fit.getSessions().size());
        Session session = fit.getSessions().get(0);
        // The identifier is "sgt" followed by start and end in ms with no separator; for example,
        // start 1000 and end 3601000 give sgt10003601000.
        assertEquals("sgt" + (now - DAY - HOUR) + (now - DAY), session.getIdentifier());
        // No activity chosen in the settings: the one they show.
        assertEquals("strength_training", session.getActivity());
        // The calories come from the file name.
        assertEquals(300, value(fit, DataType.TYPE_CALORIES_EXPENDED, Field.FIELD_CALORIES), 0.001);
        assertEquals(3, fit.getDataPoints(DataType.TYPE_HEART_RATE_BPM).size());
        // Each point at its sample's time, the first ones too.
        assertEquals(now - DAY - HOUR * 3 / 4, fit.getDataPoints(DataType.TYPE_HEART_RATE_BPM).get(0).getEndTime(TimeUnit.MILLISECONDS));
        assertEquals(now - DAY - HOUR / 2, fit.getDataPoints(DataType.TYPE_LOCATION_SAMPLE).get(0).getEndTime(TimeUnit.MILLISECONDS));
        // 18 km/h in the log is 5 m/s in Fit.
        assertEquals(5, value(fit, DataType.TYPE_SPEED, Field.FIELD_SPEED), 0.001);
        assertEquals(55.75, value(fit, DataType.TYPE_LOCATION_SAMPLE, Field.FIELD_LATITUDE), 0.001);
        assertEquals(72.5, preferences.getFloat(key(R.string.weightKey), 0), 0.001);
        // Only uploaded files enter the synchronized set.
        assertEquals(new HashSet<>(Arrays.asList(yesterday.getName(), twoDaysAgo.getName())),
                preferences.getStringSet(key(R.string.fitSynchronizedFilesSetKey), null));

        // A training removed in the app goes from Fit too.
        SportGearTracker.removeFile(twoDaysAgo);
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);
        // Only yesterday's session is left.
        assertEquals(Arrays.asList(session), fit.getSessions());
        // The removal queue is gone once the removal is done.
        assertFalse(preferences.contains("FIT_REMOVE_FILE_SET_KEY"));
    }

    @Test
    public void communicatorUploadsATrainingThatFollowsOneMergedWithAnUploadedOne() throws IOException {
        long now = System.currentTimeMillis();
        training(now - DAY, 300, "Heart rate;120");
        // Uploaded before, it began half an hour before the next one began.
        File uploaded = training(now - DAY - HOUR / 2, 200, "Heart rate;110");
        training(now - 2 * DAY, 100, "Heart rate;100");
        preferences.edit().putBoolean(key(R.string.useGoogleFitKey), true)
                .putStringSet(key(R.string.fitSynchronizedFilesSetKey), Collections.singleton(uploaded.getName())).apply();

        SportGearTracker.updateTrainingCollection();
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);
        List<Session> sessions = FitnessStore.get(Phone.app()).getSessions();
        // The merged pair counts once, and the training of two days ago is the second session.
        assertEquals(2, sessions.size());
        assertEquals("sgt" + (now - 2 * DAY - HOUR) + (now - 2 * DAY), sessions.get(1).getIdentifier());
    }

    @Test
    public void communicatorRetriesByAlarmWhenOfflineAndAsksForSignInWithoutAnAccount() {
        preferences.edit().putBoolean(key(R.string.useGoogleFitKey), true)
                .putBoolean(key(R.string.fitSignInRequiredKey), false).apply();
        ConnectivityManager connectivity = Phone.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // This broadcast starts the communicator, here with no network.
        Phone.app().sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);

        // Five minutes later, online again, the alarm starts it anew and it connects.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        // 5 * 60_000 ms is five minutes after now on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000, retry.getTriggerAtMs());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        alarms.fireAlarm(retry);
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);
        // After a success, no further retry is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // Without an account a sign-in is needed, which only a screen can ask for.
        DefaultAccount.clear(Phone.app());
        SportGearTracker.updateTrainingCollection();
        Phone.idle();
        runUntilStopped(FitHistoryCommunicator.class);
        assertTrue(preferences.getBoolean(key(R.string.fitSignInRequiredKey), false));
        assertTrue(shadowOf(Phone.app()).getBroadcastIntents().stream()
                .anyMatch(intent -> FitHistoryCommunicator.ACTION_SIGN_IN_REQUIRED.equals(intent.getAction())));
    }

    @Test
    public void communicatorGoesRoundAgainWhenTheTrainingsChangeWhileItUploads() throws IOException {
        preferences.edit().putBoolean(key(R.string.useGoogleFitKey), true).apply();
        // The uploads take a while: the test lets each background step run.
        List<Runnable> background = new ArrayList<>();
        // Background parts now wait in this list until the test runs them one at a time.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SportGearTracker.updateTrainingCollection();
        Phone.idle();
        ServiceController<FitHistoryCommunicator> communicator = run(FitHistoryCommunicator.class);
        // Only the first background step runs before the new training arrives.
        background.remove(0).run();
        Phone.idle();

        // A training ends while the uploads run.
        training(System.currentTimeMillis(), 100, "Heart rate;100");
        SportGearTracker.updateTrainingCollection();
        Phone.idle();
        // Runs every step, including those queued by the second round.
        while (!background.isEmpty()) {
            background.remove(0).run();
            Phone.idle();
        }
        // The training added during the upload is in Fit.
        assertEquals(1, FitnessStore.get(Phone.app()).getSessions().size());
        assertTrue(shadowOf(communicator.get()).isStoppedBySelf());
        communicator.destroy();
    }

    @Test
    public void continuedTrainingEndedAsItWasIsKeptInTheHistoryAndInFit() throws IOException {
        preferences.edit().putBoolean(key(R.string.useGoogleFitKey), true).apply();
        // Ended five minutes ago. The dialog's positive answer below continues it.
        File log = training(System.currentTimeMillis() - 5 * 60_000, 600, "Heart rate;140", "Heart rate;150");
        hello = Phone.start();
        hello.findViewById(R.id.training_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        ServiceController<BluetoothLeService> training = run(BluetoothLeService.class);
        strap.connect();
        // While it runs again, the log is queued for removal from the watch and from Fit.
        String removeFileSetKey = key(R.string.removeFileSetKey);
        Set<String> queued = Collections.singleton(log.getAbsolutePath());
        assertEquals(queued, preferences.getStringSet(removeFileSetKey, null));
        assertEquals(queued, preferences.getStringSet("FIT_REMOVE_FILE_SET_KEY", null));

        // Ended with no new values, it is written as the same log, which leaves both queues.
        endTraining(training);
        assertTrue(preferences.getStringSet(removeFileSetKey, null).isEmpty());
        assertTrue(preferences.getStringSet("FIT_REMOVE_FILE_SET_KEY", null).isEmpty());
        // Still the newest training, under its old file.
        assertEquals(log, SportGearTracker.getTrainingCollection().getAllTrainingsList().get(0).getFile());
        assertNotNull(started(FitHistoryCommunicator.class));
    }

    @Test
    public void sensorServiceGivesFitTheLiveHeartRate() {
        ServiceController<BluetoothLeService> training = startTraining(false);
        strap.connect();
        // Fit binds the app's real sensor service.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            FitnessSensorServiceConnection fit = FitnessSensorServiceConnection.bind(Phone.app(),
                    DataType.TYPE_HEART_RATE_BPM);
            Phone.idle();
            List<DataSource> sources = fit.findDataSources(
                    Arrays.asList(DataType.TYPE_SPEED, DataType.TYPE_HEART_RATE_BPM, DataType.TYPE_CALORIES_EXPENDED));
            // Of the three types asked for, only heart rate and calories come back, in that order.
            assertEquals(2, sources.size());
            assertEquals(DataType.TYPE_HEART_RATE_BPM, sources.get(0).getDataType());
            assertEquals(DataType.TYPE_CALORIES_EXPENDED, sources.get(1).getDataType());
            assertTrue(fit.register(sources.get(0)) && fit.register(sources.get(1)));

            strap.beat(120);
            strap.beat(120);
            List<DataPoint> published = fit.getPublishedDataPoints();
            // Both beats are published, and the second holds the heart rate of the last beat.
            assertEquals(2, published.size());
            assertEquals(120, published.get(1).getValue(Field.FIELD_BPM).asInt());

            // Fit no longer wanting the heart rate ends the training.
            fit.unregister(sources.get(0));
            Phone.idle();
            assertTrue(shadowOf(training.get()).isStoppedBySelf());
            fit.unbind();
            Phone.idle();
            // Fit's sensor service ended with the binding, and its scan for the strap with it.
            assertTrue(shadowOf(Strap.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        } finally {
            // Cleared in finally, so later tests bind services as before.
            System.clearProperty("robolectric.bindRealServices");
            training.destroy();
        }
    }

    @Test
    public void strapReadThroughFitShowsItsValuesAndIsLetGoOnDisconnect() {
        // Out of reach, the strap is not found: the scan gives up after its time and the reader stops.
        ServiceController<FitBleReader> reader = startTraining(true);
        // Ten seconds of main-looper time let the scan run out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(reader.get()).isStoppedBySelf());
        reader.destroy();

        // In reach, it advertises the heart-rate service.
        ScanRecord heartRateService = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0D, 0x18});
        shadowOf(Strap.adapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(strap.device, heartRateService, -50, 0));
        // hello is the main screen that startTraining left.
        hello.findViewById(R.id.training_button).performClick();
        reader = run(FitBleReader.class);
        strap.connect();
        Activity values = Phone.next();
        strap.beat(72);
        ListView list = values.findViewById(R.id.valueView);
        assertEquals("com.google.heart_rate.bpm: bpm: 72\n", list.getAdapter().getItem(0));
        // Connecting claims the strap in Fit. The disconnect below releases it.
        assertEquals(1, FitnessStore.get(values).getClaimedBleDevices().size());

        shadowOf(values).clickMenuItem(R.id.disconnect);
        Phone.idle();
        assertTrue(shadowOf(strap.gatt).isClosed());
        assertTrue(FitnessStore.get(values).getClaimedBleDevices().isEmpty());
        assertTrue(shadowOf(reader.get()).isStoppedBySelf());
        reader.destroy();
    }

    @Test
    public void deviceDataCollectedThroughFitIsOfferedOnceAndSentByMail() {
        ScanRecord heartRateService = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0D, 0x18});
        shadowOf(Strap.adapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(strap.device, heartRateService, -50, 0));
        ServiceController<FitBleReader> reader = startTraining(true);
        strap.connect();
        strap.beat(72);
        shadowOf(Phone.next()).clickMenuItem(R.id.disconnect);
        Phone.idle();
        reader.destroy();
        // The log writer runs now, so the raw data file exists before the question.
        Phone.runLogger();

        // Back on the main screen, it asks whether to send what the strap told about itself.
        assertTrue(Phone.next() instanceof HelloActivity);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Phone.app().getString(R.string.sendDeviceInfoText), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the developers' address with the raw data file attached.
        assertEquals("developers@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File rawData = Logger.getAllFilesSortByDate(Phone.app(), Logger.TYPE_RAW_DATA).get(0);
        assertTrue(new String(readAll(rawData)).contains("bpm: 72"));
        assertEquals(rawData.getPath(), ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Answered once, it is not asked again.
        assertFalse(preferences.contains(FitBleReader.ACTION_DEVICE_DATA_COLLECTED));
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // Wrapped, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String key(int id) {
        return Phone.app().getString(id);
    }

    /** The field of the first point of the type in Fit. */
    private static float value(FitnessStore fit, DataType type, Field field) {
        return fit.getDataPoints(type).get(0).getValue(field).asFloat();
    }

    /** The message of the dialog on the screen, or null. */
    private static String shownError() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cast fails if the latest dialog is not an AlertDialog.
        return dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    /** Clicks a preference's row in the settings list. */
    private static void click(PreferenceActivity settings, Preference preference) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are compared by identity, and a click is made on every match.
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        }
    }

    /** The intent of the latest start of the service, or null; earlier ones are passed over. */
    private static Intent started(Class<?> service) {
        Intent found = null;
        // This drains the queue of started services, so a later call finds only starts made after
        // this one.
        for (Intent intent; (intent = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) found = intent;
        }
        return found;
    }

    /** Picks the device's account in the chooser the connector opened, and hands the result back. */
    private static void chooseAccount(Activity activity) {
        // The connector must have started an activity for result. Its intent goes to the chooser.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(AccountChooserActivity.class, request).setup().get();
        // The first row is the only account, the one added in setUp.
        shadowOf(((android.app.ListActivity) chooser).getListView()).performItemClick(0);
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        Phone.idle();
    }

    /**
     * Starts a training from the main screen's button with the strap chosen before, with Fit's
     * strap reading (FitBleReader) or the app's own (BluetoothLeService), and runs the service.
     */
    private <T extends Service> ServiceController<T> startTraining(boolean throughFit) {
        preferences.edit().putBoolean(key(R.string.fitBleApiTestKey), throughFit).apply();
        hello = Phone.start();
        hello.findViewById(R.id.training_button).performClick();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) (throughFit ? FitBleReader.class : BluetoothLeService.class);
        return run(type);
    }

    /**
     * Ends the training from the main screen's menu; the phone ends the service that stopped, and
     * the log writer finishes its log.
     */
    private void endTraining(ServiceController<? extends Service> training) {
        shadowOf(hello).clickMenuItem(R.id.disconnectDevice);
        Phone.idle();
        assertTrue(shadowOf(training.get()).isStoppedBySelf());
        training.destroy();
        Phone.runLogger();
    }

    /** A training log as the app leaves it: an hour long up to its end, its lines spread over it. */
    private static File training(long end, int calories, String... lines) throws IOException {
        File folder = Logger.getTempLogFile(Phone.app(), Logger.TYPE_CURRENT_TR).getParentFile();
        // The name holds the start (#date) and length (#time) in ms, plus the calories; for
        // example, end 7,200,000 gives #date=3600000#time=3600000.
        File file = new File(folder,
                "#date=" + (end - HOUR) + "#time=" + HOUR + "#calories=" + calories + "#type=HeartRate#version=4.txt");
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // Line i is stamped at start + (i+1)/n of the hour, so the last one lands at the end;
            // for example, two lines fall at the half and the full hour.
            log.append(end - HOUR + (i + 1) * HOUR / lines.length).append(";;").append(lines[i]).append("\n");
        }
        Files.write(file.toPath(), log.toString().getBytes());
        return file;
    }

    /** Creates and starts the service the app started last, as the phone would. */
    private static <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent intent = started(type);
        assertNotNull(type.getSimpleName() + " was not started", intent);
        // Flags 0 and start id 1, as a single start by the system.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Phone.idle();
        return service;
    }

    /** Runs the service the app started last until it stops itself, and ends it. */
    private static void runUntilStopped(Class<? extends Service> type) {
        ServiceController<? extends Service> service = run(type);
        // Fails if the service still runs once the looper is idle.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
