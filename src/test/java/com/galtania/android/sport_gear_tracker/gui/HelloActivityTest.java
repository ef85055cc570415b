/*
 * Checks the main screen and what leads to and from it. This covers recovery of a training log
 * left as templog by an interrupted run, the main screen's header totals and their restore from
 * saved state, and the menu. It also covers the about dialog, first-run registration, and the
 * crash handler's save, restart and report offer. The default uncaught-exception handler is saved
 * before each test and restored after, because the crash test calls whatever default handler is
 * set at that point. trainingLogs gives the folder where the tests write and list training files.
 */
package com.galtania.android.sport_gear_tracker.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.dialog.AboutDialog;
import com.galtania.android.sport_gear_tracker.service.WearableSynchronizationService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsDateFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The program's start, the main screen, the first-run registration, the about dialog and the crash report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelloActivityTest {

    /**
     * The handler in place before the test, put back in tearDown.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A static field, set before each test so that a connection state left by another test
        // does not change what the screens show.
        AbstractBluetoothLeService.mConnectionState = -1;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Returns the trainings folder on external storage, creating it if needed, so tests can write
     * templog into it and list its files.
     */
    private static File trainingLogs() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.galtania.android.sport_gear_tracker/files/user/detailed");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void startFinishesAnInterruptedLogAndTheMainScreenShowsItsTotals() throws IOException {
        TrainingLogs.awaitStartUp();
        // A training log that a crash left unfinished: ten minutes at 140 bpm, an hour ago but within today.
        long start = Math.max(System.currentTimeMillis() - 3600000, TrainingLogs.startOfToday());
        try (FileWriter writer = new FileWriter(new File(trainingLogs(), "templog"))) {
            // Writes 600 lines one second apart, so the first and last lines are 599 s apart, the
            // 599000 expected in the finished file's name.
            for (int i = 0; i < 600; i++) writer.write((start + i * 1000L) + ";;Heart rate;140\n");
        }
        Phone.boot();

        String[] names = trainingLogs().list();
        // templog is replaced by one finished file, named from the log's start and span.
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].startsWith("#date=" + start + "#time=599000#calories="));
        // The calories part of the name, between #calories= and the next #, compared below with
        // the header totals.
        String calories = names[0].split("#calories=")[1].split("#")[0];
        List<String> started = new ArrayList<>();
        // Drains every started service, so the check does not depend on the order they were
        // started in.
        for (Intent intent; (intent = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(WearableSynchronizationService.class.getName()));

        Activity hello = Phone.start();
        List<String> headers = new ArrayList<>();
        // Only header fragments whose views have been built are read: the page shown and the one
        // beside it.
        for (Fragment fragment : hello.getFragmentManager().getFragments()) {
            View page = fragment.getView();
            if (fragment instanceof HistoryStatsDateFragment && page != null) {
                headers.add(text(page, com.galtania.android.sport_gear_tracker.sharedclasses.R.id.date) + " / "
                        + text(page, com.galtania.android.sport_gear_tracker.sharedclasses.R.id.secondaryValue) + " / "
                        + text(page, com.galtania.android.sport_gear_tracker.sharedclasses.R.id.lastTimeMin));
            }
        }
        // The last training and this week (the pager builds the page beside the one shown).
        assertTrue(headers.toString(), headers.get(0).startsWith("Last training "));
        // 599000 ms is 9 min 59 s, which the header shows as 09 minutes.
        assertTrue(headers.toString(), headers.get(0).endsWith(" / " + calories + " / 09"));
        // This week's header counts the recovered training as one workout with the same calories.
        assertEquals("Week " + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + " (1 workout) / " + calories + " / 09", headers.get(1));
        assertEquals(View.VISIBLE, hello.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void startFinishesAnInterruptedLogWhoseLastLineWasCutOff() throws IOException {
        TrainingLogs.awaitStartUp();
        long start = 1700000000000L;
        try (FileWriter writer = new FileWriter(new File(trainingLogs(), "templog"))) {
            for (int i = 0; i < 600; i++) writer.write((start + i * 1000L) + ";;Heart rate;140\n");
            // The last record has no value and no newline, as if writing stopped midway. The name
            // must still end the span at 599000, so the partial line is not counted.
            writer.write((start + 600000L) + ";;Heart rate");
        }
        Phone.boot();

        String[] names = trainingLogs().list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].startsWith("#date=" + start + "#time=599000#calories="));
    }

    @Test
    public void aHeaderRecreatedInANewProcessShowsTheTotalItSaved() {
        // Records one training, then saves the state of a fully set-up main screen into saved.
        TrainingLogs.record(1700000000000L, 10, 140, null);
        Bundle saved = new Bundle();
        Robolectric.buildActivity(HelloActivity.class).setup().saveInstanceState(saved);
        // The new process has not read the trainings yet.
        SportGearTracker.isCollectionCreated = false;
        // Clears the cached totals for types 0 to 2, so a header can show a total only through the
        // saved state.
        for (int type = 0; type < 3; type++) HistoryStatsDateFragment.setTrainingTotal(type, null);

        Activity hello = Robolectric.buildActivity(HelloActivity.class).setup(saved).get();
        Phone.idle();
        List<String> titles = new ArrayList<>();
        for (Fragment fragment : hello.getFragmentManager().getFragments()) {
            if (fragment instanceof HistoryStatsDateFragment && fragment.getView() != null) {
                titles.add(text(fragment.getView(), com.galtania.android.sport_gear_tracker.sharedclasses.R.id.date));
            }
        }
        // Both header fragments have views, and the first still names the last training.
        assertEquals(2, titles.size());
        assertTrue(titles.toString(), titles.get(0).startsWith("Last training "));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Activity hello = Phone.start();
        // items and screens are paired by index: each menu item must start the class at the same
        // position. R.id.settins is the menu item's id as declared.
        int[] items = {R.id.calendar, R.id.settins, R.id.feedback};
        Class<?>[] screens = {CalendarActivity.class, com.galtania.android.sport_gear_tracker.gui.preference.SettingsActivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true when the item was handled.
            assertTrue(shadowOf(hello).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        }
        // No training runs, so there is nothing to disconnect.
        assertTrue(!shadowOf(hello).getOptionsMenu().findItem(R.id.disconnectDevice).isVisible());
    }

    @Test
    public void aboutDialogShowsTheAboutPageWithVersionAndYear() {
        Activity hello = Phone.start();
        shadowOf(hello).clickMenuItem(R.id.about);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // Reads the about page's HTML as the data last loaded into its WebView.
        String page = shadowOf((android.webkit.WebView) about.findViewById(R.id.aboutdialog_webview)).getLastLoadData().data;
        assertTrue(page, page.contains("Sport Gear Tracker 1.0"));
        // The current year is used, so the test holds in any year.
        assertTrue(page, page.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
        about.findViewById(R.id.aboutdialog_ok).performClick();
        assertTrue(!about.isShowing());
    }

    @Test
    public void firstRunLeadsThroughRegistrationToTheDeviceScan() {
        // A phone with location on and the app allowed to use it.
        Settings.Secure.putInt(Phone.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(Phone.app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity hello = Phone.start();
        hello.findViewById(R.id.training_button).performClick();
        Activity registration = Phone.next();
        // On a first run the training button opens registration.
        assertTrue(registration instanceof RegistrUser);

        // Without a birth date the details are refused.
        ((TextView) registration.findViewById(R.id.weight)).setText("80");
        registration.findViewById(R.id.commit_params).performClick();
        assertEquals("incorrect date of birth", ShadowToast.getTextOfLatestToast());

        registration.findViewById(R.id.agePicker).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Zero-based month, so 4 is the fifth month.
        picker.updateDate(1990, 4, 17);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // 10 kg is below what a person weighs: the field turns red and the details are refused.
        ((TextView) registration.findViewById(R.id.weight)).setText("10");
        registration.findViewById(R.id.commit_params).performClick();
        assertEquals("incorrect WEIGHT", ShadowToast.getTextOfLatestToast());

        registration.findViewById(R.id.metric).performClick();
        ((TextView) registration.findViewById(R.id.weight)).setText("72.5");
        registration.findViewById(R.id.commit_params).performClick();
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(registration.isFinishing());
        // The weight is stored as a float under weightKey and compared with a 0.01 tolerance.
        assertEquals(72.5f, PreferenceManager.getDefaultSharedPreferences(Phone.app()).getFloat("weightKey", 0), 0.01f);
    }

    @Test
    public void registrationKeepsTheBirthDatePickedOrStoredAcrossRotationAndBefore1970() {
        Phone.start().findViewById(R.id.training_button).performClick();
        // Reuses the intent the main screen started to build registration directly. recreate
        // rebuilds it the way a rotation does, and with no date chosen yet, none may appear
        // afterwards.
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        // Rotated before a birth date is picked: there is still none, and the details are refused.
        ActivityController<RegistrUser> controller = Robolectric.buildActivity(RegistrUser.class, intent).setup().recreate();
        ((TextView) controller.get().findViewById(R.id.weight)).setText("80");
        controller.get().findViewById(R.id.commit_params).performClick();
        assertEquals("incorrect date of birth", ShadowToast.getTextOfLatestToast());

        // A date before 1970 picked, then rotated: it is the one stored.
        controller.get().findViewById(R.id.agePicker).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date before 1970 is a negative number of milliseconds.
        picker.updateDate(1965, 4, 17);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Rotates after picking; the date must survive, and it must be the date that commit
        // stores.
        controller.recreate();
        controller.get().findViewById(R.id.commit_params).performClick();
        Calendar born = Calendar.getInstance();
        // getLong defaults to 0, which reads as 1970, so a year of 1965 shows that the picked date
        // was stored.
        born.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getLong("birthDateKey", 0));
        assertEquals(1965, born.get(Calendar.YEAR));

        // The stored date shows when the screen opens again.
        Activity again = Robolectric.buildActivity(RegistrUser.class, intent).setup().get();
        // Month index 4 from the picker is shown as 05.
        assertEquals("17 05 1965", ((TextView) again.findViewById(R.id.agePicker)).getText().toString());
    }

    @Test
    public void aCrashIsSavedTheAppRestartsAndTheNextStartOffersToSendTheReport() {
        Phone.start();
        // checkExit throws, so an exit asked for by the handler ends as an exception instead of
        // ending the test process. The empty checkPermission allows everything else while this
        // manager is installed.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test keeps the process");
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        };
        System.setSecurityManager(noExit);
        try {
            // Calls the current default handler directly with an exception, as if a thread had
            // died from it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("strap went away"));
        } finally {
            // Removed in finally, so it never outlasts this call.
            System.setSecurityManager(null);
        }
        // The handler is expected to start the main screen again.
        Intent restart = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), restart.getComponent().getClassName());

        // Opening that restart intent shows the offer to send the saved report.
        Phone.open(restart);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send error log to developers?", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The started intent wraps the mail in EXTRA_INTENT.
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: strap went away"));
        assertEquals("developers@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The report is offered once.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("report", "").isEmpty());
    }

    /**
     * Returns the text of a view found inside a fragment's page.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
