package com.galtania.android.sport_gear_tracker.service;

import static com.galtania.android.sport_gear_tracker.Watch.put;
import static com.galtania.android.sport_gear_tracker.Watch.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.galtania.android.sport_gear_tracker.Phone;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.Watch;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.UserDetails;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.WearableDetails;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearablePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The phone's side of the watch sync, from the service the app starts at its start. */
@RunWith(RobolectricTestRunner.class)
public class WearableSynchronizationServiceTest {
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void syncsTrainingsDetailsAndRemovalsWithTheWatch() throws Exception {
        // The watch's log is made and its bytes kept, then deleted, so only the watch has it until
        // it sends it.
        File watchLog = Watch.trainingLog(System.currentTimeMillis() - 2 * DAY, 90, 95);
        byte[] watchBytes = Files.readAllBytes(watchLog.toPath());
        watchLog.delete(); // the watch's, not the phone's
        File phoneLog = Watch.trainingLog(System.currentTimeMillis() - DAY, 100, 110);
        Activity main = Phone.start();
        Watch.startSync();
        Watch.connect();
        // On connecting, the phone publishes its file list and user details unasked.
        assertEquals(list(phoneLog), read("/main/fileList", "FILE_LIST_ASSET"));
        assertTrue(read("/main/userDetails", "USER_DETAILS_ASSET") instanceof UserDetails);

        // The watch's list: the phone asks for the file it lacks and sends the one the watch lacks.
        put("/wear/fileList", "FILE_LIST_ASSET", list(watchLog));
        assertEquals(list(watchLog), read("/main/fileRequest", "FILE_LIST_ASSET"));
        assertEquals(list(phoneLog), read("/main/files", "FILE_LIST_ASSET"));
        DataMap sent = WearablePeer.getDataMap(Phone.app(), "/main/files");
        // Each file's asset is keyed by its absolute path.
        assertArrayEquals(Files.readAllBytes(phoneLog.toPath()), sent.getAsset(phoneLog.getAbsolutePath()).getData());

        // The files the watch sends are saved and show in the open history.
        main.findViewById(R.id.history_button).performClick();
        // The history is opened before the watch's files arrive, so the count must grow while it
        // is shown.
        RecyclerView history = (RecyclerView) Phone.next().findViewById(R.id.historyList);
        int shown = history.getAdapter().getItemCount();
        put("/wear/files", watchLog.getAbsolutePath(), watchBytes, "FILE_LIST_ASSET", list(watchLog));
        assertArrayEquals(watchBytes, Files.readAllBytes(watchLog.toPath()));
        assertTrue(history.getAdapter().getItemCount() > shown);

        // The files the watch asks for are sent.
        put("/wear/fileRequest", "FILE_LIST_ASSET", list(phoneLog));
        // A new DataMap, not the same object, shows the files were published again.
        assertNotSame(sent, WearablePeer.getDataMap(Phone.app(), "/main/files"));

        // The watch's details are kept: the watch has the Wear app.
        PackageInfo wearApp = new PackageInfo();
        wearApp.packageName = "com.google.android.wearable.app";
        wearApp.versionCode = 700;
        shadowOf(Phone.app().getPackageManager()).installPackage(wearApp);
        // Made after the Wear app is installed, so the details report it.
        put("/main/wearableDetails", "WEARABLE_DETAILS_ASSET", new WearableDetails(Phone.app()));
        assertTrue(SportGearTracker.hasAndroidWearableApp());

        // A training the phone drops (as when it continues it) is listed for the watch until the watch confirms.
        SportGearTracker.removeFile(phoneLog);
        Phone.idle();
        // The removal is listed under REMOVE_FILE_SET_ASSET on the file list.
        assertEquals(Collections.singleton(phoneLog.getAbsolutePath()), read("/main/fileList", "REMOVE_FILE_SET_ASSET"));
        Watch.send("/wear/filesRemoved");
        // Pending removals live in preferences, and the watch's confirmation drops the key
        // entirely.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains(Phone.app().getString(R.string.removeFileSetKey)));
    }

    @Test
    public void aTrainingRemovedOnThePhoneIsNotTakenBackFromTheWatch() throws Exception {
        File log = Watch.trainingLog(System.currentTimeMillis() - DAY, 100, 110);
        byte[] bytes = Files.readAllBytes(log.toPath());
        Phone.start();
        Watch.startSync();
        Watch.connect();
        SportGearTracker.removeFile(log);
        Phone.idle();
        // The watch sends it before it has heard of the removal.
        put("/wear/files", log.getAbsolutePath(), bytes, "FILE_LIST_ASSET", list(log));
        // Not written back: the pending removal wins over the watch's copy.
        assertFalse(log.exists());
    }

    @Test
    public void theFileListIsSentAgainWhenTheAppAsks() throws Exception {
        Phone.start();
        Watch.startSync();
        Watch.connect();
        DataMap sent = WearablePeer.getDataMap(Phone.app(), "/main/fileList");
        Phone.app().sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_USER_FILES_SYNC"));
        Phone.idle();
        // A new DataMap shows the list was published again.
        assertNotSame(sent, WearablePeer.getDataMap(Phone.app(), "/main/fileList"));
    }

    /** The file lists the watch sends are ArrayLists, as its training collection makes them. */
    private static ArrayList<File> list(File... files) {
        // Arrays.asList gives a fixed-size list of another class, and the copy is a real
        // ArrayList.
        return new ArrayList<>(Arrays.asList(files));
    }
}
