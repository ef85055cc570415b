/*
 * Robolectric tests that drive the settings screen, the zone editor and the music settings the way
 * a user does. Each test checks what ends up in the default shared preferences, what the
 * preference rows show, and which activities and services get started. openSettings launches the
 * main screen and follows its settings menu item into a SettingsActivity. click, type and row find
 * a preference's row through indexOf, so a preference that the list does not show makes them fail.
 * pixel and drag read and touch a ZoneSelectView at fractions of its width. openSettings and row
 * are public and MusicTest reuses them, so changing their behaviour affects both classes.
 */
package com.galtania.android.sport_gear_tracker.gui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Strap;
import com.galtania.android.sport_gear_tracker.gui.DeviceScanActivity;
import com.galtania.android.sport_gear_tracker.gui.views.ZoneSelectView;
import com.galtania.android.sport_gear_tracker.service.FitHistoryCommunicator;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.chartbuilder.util.GradientConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

/** Issues 10 and 11: the settings, the zone editor and the music settings, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Captured when each test instance is built, before any screen is opened, so tearDown can put
     * back the handler that was there before the test.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Without this the crash reporter installed by one test's settings screen would stay as the
     * default handler for every later test in the same JVM.
     */
    @After
    public void tearDown() {
        // The settings screen installs the app's crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Checks that each expected preference is listed with the expected type, that the device entry
     * starts the scan, that the upper limit depends on the sound alert, and that leaving the
     * screen leads to the Fit history service being started.
     */
    @Test
    public void settingsFromTheMainMenuShowEveryPreferenceAndBroadcastTheUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        // commit writes synchronously, so both flags are stored before openSettings creates the
        // screen that reads them.
        prefs.edit().putBoolean(Phone.app().getString(R.string.useGoogleFitKey), true)
                .putBoolean(Phone.app().getString(R.string.fitSignInRequiredKey), false).commit();
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();

        // Each row pairs a key string resource with the class the preference under that key must
        // be an instance of. isInstance also accepts subclasses, so Preference.class matches any
        // preference type.
        Object[][] expected = {
                {R.string.fitnessActivitiesKey, CustomListPreference.class}, {R.string.btSettings, Preference.class},
                {R.string.measurementSystemKey, ListPreference.class}, {R.string.genderKey, ListPreference.class},
                {R.string.birthDateKey, DatePreference.class}, {R.string.weightKey, CustomEditTextPreference.class},
                {R.string.zonePreferenceKey, Preference.class}, {R.string.useGoogleFitKey, CheckBoxPreference.class},
                {R.string.musicDirectoryPreferenceKey, Preference.class}, {R.string.musicPreferenceKey, ClickableSwitchPreference.class},
                {R.string.playHRLimitSoundKey, CheckBoxPreference.class}, {R.string.playHRVibrationKey, CheckBoxPreference.class},
                {R.string.upperHRLimitKeySound, RingtonePreference.class}, {R.string.lowerHRLimitKeySound, RingtonePreference.class},
                {R.string.upperHRLimitKey, CustomEditTextPreference.class}, {R.string.lowerHRLimitKey, CustomEditTextPreference.class},
                {R.string.everyXXSecondsSoundKey, ListPreference.class}, {R.string.deviceToPlayKey, CustomListPreference.class},
                {R.string.zeroNumberKey, CustomEditTextPreference.class}, {R.string.connectTimeoutKey, CustomEditTextPreference.class},
                {R.string.fitBleApiTestKey, CheckBoxPreference.class}};
        for (Object[] e : expected) {
            // findPreference returns null for an unknown key, and isInstance(null) is false, so a
            // missing key fails the assertion with the key's text as its message.
            Preference p = settings.findPreference(settings.getString((Integer) e[0]));
            // Besides the type, the preference must appear in the list's adapter, so a preference
            // that exists but is not shown still fails.
            assertTrue(settings.getString((Integer) e[0]), ((Class<?>) e[1]).isInstance(p) && indexOf(settings, p) >= 0);
        }

        // The device entry leads to the device scan, once the location permission it asks for is given.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The coarse location permission is granted just before this, so the click goes straight
        // on to the scan without stopping to ask for it.
        click(settings, R.string.btSettings);
        // openSettings drained the started-activity queue, so the next entry is the one this click
        // started.
        Intent scan = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scan.getComponent().getClassName());
        // The default is false, so an intent that lacks the "settings" extra fails this check.
        assertTrue(scan.getBooleanExtra("settings", false));

        // The upper limit starts disabled; turning the sound alert on lets it be edited.
        type(settings, R.string.upperHRLimitKey, "170");
        // The first type call above returns without typing because the disabled preference opens
        // no dialog, which is why nothing is stored yet.
        assertFalse(prefs.contains(settings.getString(R.string.upperHRLimitKey)));
        click(settings, R.string.playHRLimitSoundKey);
        type(settings, R.string.upperHRLimitKey, "170");
        // getInt throws ClassCastException if the value was stored as a String, so this also
        // checks that the limit is kept as an int.
        assertEquals(170, prefs.getInt(settings.getString(R.string.upperHRLimitKey), 0));
        assertEquals("170", settings.findPreference(settings.getString(R.string.upperHRLimitKey)).getSummary());

        // Leaving the settings tells the app; the receiver then starts the Google Fit history sync.
        while (shadowOf(Phone.app()).getNextStartedService() != null) ;
        // The loop above emptied the started-service queue, so any service read after the screen
        // is torn down was started by leaving it.
        controller.pause().stop().destroy();
        Phone.idle();
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(FitHistoryCommunicator.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Checks the types and units in which weight, timeout, measurement system, birth date and
     * alert device are stored and summarised.
     */
    @Test
    public void userDetailsAreStoredAsTheAppReadsThem() {
        SettingsActivity settings = openSettings().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Kept in a variable so its summary can be read again after the switch to imperial units.
        Preference weight = settings.findPreference(settings.getString(R.string.weightKey));

        // The weight is a float, with a comma accepted; a number past int's range is not stored.
        type(settings, R.string.weightKey, "70,5");
        // "70,5" is stored as the float 70.5; the delta of 0 demands an exact match.
        assertEquals(70.5f, prefs.getFloat(settings.getString(R.string.weightKey), 0), 0);
        assertEquals("70.5 kg", weight.getSummary());
        // 5000000000 is larger than Integer.MAX_VALUE (2147483647), so it cannot be stored as an
        // int.
        type(settings, R.string.connectTimeoutKey, "5000000000");
        assertFalse(prefs.contains(settings.getString(R.string.connectTimeoutKey)));
        // The summary stays at 120 and does not show the rejected number.
        assertEquals("120", settings.findPreference(settings.getString(R.string.connectTimeoutKey)).getSummary());

        // Switching to imperial units converts the stored weight into pounds.
        click(settings, R.string.measurementSystemKey);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item position 1 of the list dialog is the entry that the next assertion expects to store
        // the imperial key.
        Phone.idle();
        assertEquals(settings.getString(R.string.imperialKey), prefs.getString(settings.getString(R.string.measurementSystemKey), ""));
        // 70.5 kg at about 2.2046 lb per kg is 155.43 lb, shown with one decimal.
        assertEquals("155.4 lb", weight.getSummary());

        // The birth date is kept as milliseconds and shown as a date.
        click(settings, R.string.birthDateKey);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (1990, 4, 5) is 5 May 1990.
        picker.getDatePicker().updateDate(1990, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(prefs.getLong(settings.getString(R.string.birthDateKey), 0));
        // Packs year, zero-based month and day into one number so that a single assert compares
        // all three: 1990*10000 + 4*100 + 5 = 19900405. Both sides use the default time zone.
        assertEquals(1990 * 10000 + 4 * 100 + 5, born.get(Calendar.YEAR) * 10000 + born.get(Calendar.MONTH) * 100 + born.get(Calendar.DATE));
        // The summary shows day, one-based month and year: month 4 becomes "05".
        assertEquals("05 05 1990", settings.findPreference(settings.getString(R.string.birthDateKey)).getSummary());

        // The device to play alerts on is chosen from radio buttons once an alert is on.
        click(settings, R.string.playHRVibrationKey);
        // The vibration alert was switched on just before, so this preference is enabled and opens
        // its dialog.
        click(settings, R.string.deviceToPlayKey);
        // Finds the radio button by its visible label inside the dialog's view tree and taps it.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.wear));
        // The stored value is the key string, while the summary shows the label.
        assertEquals(settings.getString(R.string.wearKey), prefs.getString(settings.getString(R.string.deviceToPlayKey), ""));
        assertEquals(settings.getString(R.string.wear), settings.findPreference(settings.getString(R.string.deviceToPlayKey)).getSummary());
    }

    /**
     * Drags a zone bound in the editor and checks that the preferences, the gradient provider and
     * a newly started training all use the edited zones.
     */
    @Test
    public void zonesDraggedInTheEditorBecomeTheCustomPreset() {
        SettingsActivity settings = openSettings().get();
        click(settings, R.string.zonePreferenceKey);
        ZoneActivity editor = (ZoneActivity) Phone.next();
        ZoneSelectView zones = (ZoneSelectView) editor.findViewById(R.id.zoneSelectView);
        // The view shows the preset in use: below its first bound, 60 %, the first zone's colour.
        int blue = 0xff2196f3;
        // At 55 % of the view's width the bar is still below the first bound of 60 %.
        assertEquals(blue, pixel(zones, 0.55f));

        // The three-zone preset is chosen, and its first bound dragged from 65 % to 50 % of the maximum.
        clickText(editor.getWindow().getDecorView(), editor.getString(R.string.zonePreset1));
        // Under the three-zone preset the first bound is at 65 %, so 62 % still shows the first
        // zone's colour.
        assertEquals(blue, pixel(zones, 0.62f));
        drag(zones, 0.65f, 0.5f);
        assertEquals(blue, pixel(zones, 0.45f));
        // After the drag, 45 % is still in the first zone, while 55 % has moved into the second.
        assertNotEquals(blue, pixel(zones, 0.55f));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        assertEquals(3, prefs.getInt(editor.getString(R.string.heartRatePresetNumberKey), 0));
        GradientConfig custom = GradientConfigProvider.getGradientConfig(editor, TrainingType.HeartRate);
        // The drag turns the config into a custom one.
        assertTrue(custom.isCustom);
        assertEquals(3, custom.getZoneCount());
        assertEquals(0.5f, custom.zoneList.get(0).getPercent(), 0.01f);
        // The second bound is checked with a tighter delta than the first: it was not dragged and
        // keeps its preset value, while the first is only as exact as the touch position.
        assertEquals(0.85f, custom.zoneList.get(1).getPercent(), 0.001f);

        // A training started now shows its heart rate over these zones.
        Strap strap = new Strap();
        // The finally block ends the training even when an assertion fails, so it never runs on
        // into the next test.
        try {
            View bar = strap.startTraining().findViewById(R.id.meterIndicator);
            // The meter keeps one colour per zone in a private "colors" array, read here by
            // reflection: three zones give length 3.
            assertEquals(3, ((int[]) ReflectionHelpers.getField(bar, "colors")).length);
            assertEquals(0.5f, Training.getHeartRateParametersProvider().getGradientConfig().zoneList.get(0).getPercent(), 0.01f);
        } finally {
            strap.end();
        }
    }

    /**
     * Checks a ZoneSelectView outside an activity that has its zones set before it is measured,
     * while its parent has left padding.
     */
    @Test
    public void aZoneViewGivenItsZonesBeforeLayoutDrawsThemAndDragsThemInsideAPaddedParent() {
        View page = LayoutInflater.from(Phone.app()).inflate(R.layout.zone_activity, null);
        ZoneSelectView zones = (ZoneSelectView) page.findViewById(R.id.zoneSelectView);
        // The config is set before measure and layout, so the view has to apply it once it learns
        // its size.
        zones.setGradientConfig(GradientConfigProvider.getGradientConfig(Phone.app(), 1, TrainingType.HeartRate));
        zones.setTouchEnabled(true);
        // 120 px of left padding shifts the view inside its parent. pixel and drag use coordinates
        // relative to the view itself, so they must still hit the same zones.
        page.setPadding(120, 0, 0, 0);
        // There is no window, so measure and layout are run by hand at 480 by 800.
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 480, 800);

        // The three-zone preset: the first zone's colour up to 65 %; its first bound is dragged to 50 %.
        int blue = 0xff2196f3;
        assertEquals(blue, pixel(zones, 0.62f));
        drag(zones, 0.65f, 0.5f);
        assertEquals(blue, pixel(zones, 0.45f));
        assertNotEquals(blue, pixel(zones, 0.55f));
    }

    /**
     * Picks a folder in the directory chooser and checks the stored path, the summary and that the
     * old song count is removed.
     */
    @Test
    public void theMusicFolderIsChosenWithTheDirectoryChooser() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File running = new File(music, "Running");
        // mkdirs returns true only when it creates the directory, so both folders must be new for
        // the test to go on.
        assertTrue(running.mkdirs() && new File(music, "Calm").mkdirs());
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // A song count is stored first so the test can check that choosing a folder removes it.
        prefs.edit().putInt("MUSIC_COLLECTION_SIZE_KEY", 12).commit();

        click(settings, R.string.musicDirectoryPreferenceKey);
        // peek leaves the request in the queue, so Phone.next() can still open the chooser it
        // describes. The intent is kept for delivering the result.
        Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        ListActivity chooser = (ListActivity) Phone.next();
        ListView folders = chooser.getListView();
        // Position 1 is the entry that the assertions below expect to be the "Running" folder.
        folders.performItemClick(null, 1, 1);
        controller.pause();
        // The chooser's result is delivered between pause and resume, in the same order Android
        // uses for onActivityResult.
        shadowOf(settings).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.resume();

        assertEquals(running.getAbsolutePath(), prefs.getString(settings.getString(R.string.musicDirectoryPreferenceKey), ""));
        assertEquals(running.getAbsolutePath(), settings.findPreference(settings.getString(R.string.musicDirectoryPreferenceKey)).getSummary());
        // The songs counted in the old folder are forgotten.
        assertFalse(prefs.contains("MUSIC_COLLECTION_SIZE_KEY"));
    }

    /**
     * Checks two ways into the music settings: from the main screen's banner dialog, and from the
     * settings screen's music switch and row.
     */
    @Test
    public void turningMusicOnOpensTheMusicSettings() {
        // From the main screen's banner.
        View banner = Phone.start().findViewById(R.id.fitnessDJBanner);
        banner.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Accepting the banner's dialog hides the banner.
        assertEquals(View.GONE, banner.getVisibility());
        MusicActivity music = (MusicActivity) Phone.next();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(music);
        // Accepting also turns the music preference on.
        assertTrue(prefs.getBoolean(music.getString(R.string.musicPreferenceKey), false));

        click(music, R.string.frequentSongChange);
        assertTrue(prefs.getBoolean(music.getString(R.string.frequentSongChange), false));
        click(music, R.string.deviceToPlayKey);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), music.getString(R.string.both));
        assertEquals(music.getString(R.string.bothKey), prefs.getString(music.getString(R.string.deviceToPlayKey), ""));
        assertEquals(music.getString(R.string.both), music.findPreference(music.getString(R.string.deviceToPlayKey)).getSummary());
        click(music, R.string.musicDirectoryPreferenceKey);
        Intent chooser = shadowOf(music).getNextStartedActivityForResult().intent;
        // With no folder chosen yet, the chooser is asked to start in the public music directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                chooser.getStringExtra("initial_directory"));

        // From the settings: the first turn of the music switch opens them, and so does a tap on its row.
        prefs.edit().clear().commit();
        SettingsActivity settings = openSettings().get();
        View row = row(settings, R.string.musicPreferenceKey);
        // The tap goes to the switch widget inside the row, not to the row, which is a separate
        // path tested further down.
        row.findViewById(R.id.pref_switch).performClick();
        assertTrue(prefs.getBoolean(settings.getString(R.string.musicPreferenceKey), false));
        assertEquals(MusicActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        // The list binds the row again before the music screen has been seen; turning music off opens nothing.
        row = row(settings, R.string.musicPreferenceKey);
        row.findViewById(R.id.pref_switch).performClick();
        assertFalse(prefs.getBoolean(settings.getString(R.string.musicPreferenceKey), true));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        // A tap on the row opens the music screen even though music is now off.
        row.performClick();
        assertEquals(MusicActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Draws the view into a bitmap of its own size and reads one pixel at y = 2, near the top
     * edge. For example, a width of 480 at 0.55 reads x = 264. x must stay below 1.0, or getPixel
     * is asked for a column outside the bitmap.
     */
    static int pixel(View view, float x) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * view.getWidth()), 2);
    }

    /**
     * Sends down, one move halfway, then up, at 0, 100 and 200 ms, all at y = 10. With a width of
     * 480, a drag from 0.65 to 0.5 touches x = 312, 276 and 240. The events go directly to the
     * view, so the coordinates are its own.
     */
    static void drag(View view, float from, float to) {
        int w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from * w, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, (from + to) / 2 * w, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, to * w, 10, 0));
        Phone.idle();
    }

    /** Taps the view of the tree that shows the text. */
    static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
        }
        Phone.idle();
    }

    public static ActivityController<SettingsActivity> openSettings() {
        // The phone's default alarm sound, which the alert preferences name when none was chosen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Phone.app(), Uri.parse("default ringtone")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity main = Phone.start();
        while (shadowOf(Phone.app()).getNextStartedActivity() != null) ;
        shadowOf(main).clickMenuItem(R.id.settins);
        // setup() moves the activity built from the menu's intent through create, start and
        // resume, so its preference list exists before it is returned.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(Phone.app()).getNextStartedActivity()).setup();
        Phone.idle();
        return controller;
    }

    /**
     * Compares by identity and scans linearly; returns -1 when the adapter does not hold the
     * preference.
     */
    static int indexOf(PreferenceActivity activity, Preference preference) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) return i;
        }
        return -1;
    }

    /** The preference's row, as the list shows it. */
    public static View row(PreferenceActivity activity, int key) {
        ListView list = activity.getListView();
        // A null convertView makes the adapter build a fresh row bound to the preference's current
        // state.
        return list.getAdapter().getView(indexOf(activity, activity.findPreference(activity.getString(key))), null, list);
    }

    /** Taps the preference's row in the list, as the user does. */
    static void click(PreferenceActivity activity, int key) {
        ListView list = activity.getListView();
        int i = indexOf(activity, activity.findPreference(activity.getString(key)));
        // Passes the row, its position and its id, the same arguments the list gives when the user
        // taps the item.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        Phone.idle();
    }

    /** Opens an edit-text preference, types the text and presses OK, if the preference opens. */
    static void type(PreferenceActivity activity, int key, String text) {
        EditTextPreference preference = (EditTextPreference) activity.findPreference(activity.getString(key));
        click(activity, key);
        // Read after the click, because the dialog is created only when the preference opens.
        Dialog dialog = preference.getDialog();
        if (dialog == null || !dialog.isShowing()) return;
        preference.getEditText().setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }
}
