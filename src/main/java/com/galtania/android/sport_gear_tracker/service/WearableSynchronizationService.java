/*
 * Phone side of the watch sync. Each path getter sends under "/main" and listens under "/wear",
 * and the hooks say what to do with each kind of incoming data. A received file list is compared
 * with the local latest training files, so missing files are requested and extra ones are pushed.
 * Received files are written unless their path is in the removed-file set kept in default shared
 * preferences. User details go out on start, on a preference change and after each received file
 * list, each in its own AsyncTask on the thread pool.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TypeValueContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.UserDetails;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.WearableDetails;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractWearableListenerService;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.util.NotificationController;
import com.galtania.chartbuilder.ElementHistory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WearableSynchronizationService extends AbstractWearableListenerService {

    private static final String TAG = WearableSynchronizationService.class.getSimpleName();

    /**
     * Set by createNotification and used by updateNotification and destroyNotification; until the
     * first createNotification it is null, and updateNotification then only logs.
     */
    private NotificationController notificationController;

    /**
     * Built in createNotification only while null, and released and nulled in destroyNotification,
     * so the next createNotification builds a new player; every use checks for null first.
     */
    private MediaPlayerImplementation playerImplementation;

    @Override
    public void onDestroy() {
        // Stops the notification sound before the base service is torn down.
        destroyNotificationSound();
        super.onDestroy();
    }

    /**
     * The path getters come in pairs, with this side sending on "/main/..." and receiving on
     * "/wear/...", so the other device has to use the mirrored strings for the same message.
     */
    @Override
    protected String getSendFileListPath() {
        return "/main/fileList";
    }

    @Override
    protected String getReceivedFileListPath() {
        return "/wear/fileList";
    }

    @Override
    protected String getSendFilesPath() {
        return "/main/files";
    }

    @Override
    protected String getReceivedFilesPath() {
        return "/wear/files";
    }

    @Override
    protected String getSendFilesRequestPath() {
        return "/main/fileRequest";
    }

    @Override
    protected String getReceivedFilesRequestPath() {
        return "/wear/fileRequest";
    }

    @Override
    protected void sendTypicalData() {
        super.sendTypicalData();
        Logger.writeLog(this,"Wearable sync sendTypicalData",Logger.TYPE_DEBUG);
        // Both tasks run on the shared thread pool rather than the default serial executor, so the
        // file list and the user details go out concurrently with no set order between them.
        new SendFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new SendUserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String getSendReleaseSlaveString() {
        return "/main/slaveIsFree";
    }

    @Override
    protected String getReceivedReleaseSlaveString() {
        return "/wear/slaveIsFree";
    }

    @Override
    protected String getSendSlaveryOfferString() {
        return "/main/beMySlave";
    }

    @Override
    protected String getReceivedSlaveryOfferString() {
        return "/wear/beMySlave";
    }

    @Override
    protected String getSendSlaveryAgreementString() {
        return "/main/iAmYourSlave";
    }

    @Override
    protected String getReceivedSlaveryAgreementString() {
        return "/wear/iAmYourSlave";
    }

    @Override
    protected String getReceivedValueString() {
        return "/wear/valueWithType";
    }

    @Override
    protected String getSendValueString() {
        return "/main/valueWithType";
    }

    @Override
    protected String getSendTrainingString() {
        return "/main/training";
    }

    @Override
    protected String getReceivedTrainingString() {
        return "/wear/training";
    }

    @Override
    protected void onPreferencesUpdate() {
        // Sends the changed user details to the watch, then lets the player react to the new
        // settings if one exists.
        new SendUserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (playerImplementation != null) {
            playerImplementation.onPreferencesUpdate();
        }
    }

    @Override
    protected void destroyNotification() {
        // Sound, notification and player are all torn down here; nulling the player makes
        // createNotification build a fresh one next time.
        destroyNotificationSound();
        if (notificationController != null) {
            notificationController.destroyNotification(this);
        }
        if (playerImplementation != null) {
            playerImplementation.onServiceDestroy();
            playerImplementation = null;
        }
    }


    @Override
    protected void updateNotification(final TypeValueContainer typeValue) {
        // The phone-notification setting is checked on every incoming value: when enabled the
        // sound plays, and when disabled any sound already playing is stopped.
        if (SportGearTracker.isPhoneNotificationsEnabled()) {
            playNotification(typeValue);
        } else {
            destroyNotificationSound();
        }

        // The value is expected to be an ElementHistory; its integer value feeds both the
        // notification and the music handling below.
        ElementHistory elementHistory = (ElementHistory) typeValue.getValue();
        int value = elementHistory.getValue();
        if (notificationController == null) {
            Logger.writeLog(this,"notificationController is null",Logger.TYPE_DEBUG);
        } else {
            notificationController.updateNotification(this, value);
        }

        if (playerImplementation != null) {
            playerImplementation.processMusic(value);
        }

    }

    @Override
    protected void createNotification() {
        // Every call replaces any earlier controller, while the player is only built when none
        // exists yet.
        notificationController = new NotificationController();
        if (playerImplementation == null) {
            playerImplementation = new MediaPlayerImplementation(this);
        }
    }




    @Override
    protected void onFileListReceived(final DataMap dataItem) {
        // The received list is compared off the main thread, and user details are sent again after
        // each file-list exchange.
        new ProcessFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataItem);
        new SendUserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onWearableDetailsPathReceived(final DataMap dataItem) {
        new SaveWearableDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataItem);
    }

    @Override
    protected void onFilesRemovedMessage() {
        // The watch has confirmed the removal, so the pending removed-file set is dropped from
        // preferences; apply writes it in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(getString(R.string.removeFileSetKey)).apply();
        Log.d(TAG, "Files removed successfully from wearable");
    }

    @Override
    protected void processFileList(final DataMap... fileListDataMap) {
        // Only the first DataMap is read; its asset holds the serialized list of files the other
        // device knows.
        Asset fileListAsset = fileListDataMap[0].getAsset("FILE_LIST_ASSET");
        try {
            TrainingCollection trainingCollection = SportGearTracker.getTrainingCollection();
            if (trainingCollection != null) {
                // FILES KNOWN ON THE OTHER DEVICE
                List<File> receivedFileList = (List<File>) (createObject(mGoogleApiClient, fileListAsset));

                // LATEST LOCAL FILES
                List<File> latestLocalFile = trainingCollection.getLatestTrainingFiles();

                // Without a readable list nothing is requested or sent.
                if (receivedFileList == null) {
                    return;
                }
                // This is a difference by File equality, which compares paths. With received {a,
                // b, c} and local {b, c, d}, this leaves {a} to request, and the block below
                // leaves {d} to send.
                List<File> fileListToBeRequested = new ArrayList<>(receivedFileList);
                fileListToBeRequested.removeAll(latestLocalFile);
                if (fileListToBeRequested.isEmpty()) {
                    Log.d(TAG, "No missing files in requestFileListCollection");
                    Logger.writeLog(this,"Wearable sync ProcessFileListTask No missing files in collection",Logger.TYPE_DEBUG);
                } else {
                    // REQUESTING MISSING FILES
                    fileListToBeRequested.remove(null);
                    // The null entry was removed just before this; List.remove drops only the
                    // first occurrence.
                    sendFilesRequest(fileListToBeRequested);
                }
                // FILES MISSING ON THE OTHER DEVICE
                List<File> fileListToBeSent = new ArrayList<>(latestLocalFile);
                // Files the phone has but the other device did not list are pushed to it.
                fileListToBeSent.removeAll(receivedFileList);
                if (fileListToBeSent.isEmpty()) {
                    Log.d(TAG, "No missing files in received collection");
                    Logger.writeLog(this,"Wearable sync ProcessFileListTask No missing files in received collection",Logger.TYPE_DEBUG);
                } else {
                    // SENDING MISSING FILES
                    fileListToBeSent.remove(null);

                    sendFiles(fileListToBeSent);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // Read or class errors while restoring the list are only logged, and nothing is
            // requested or sent.
            Logger.writeLog(this,"Wearable sync ProcessFileListTask",e,Logger.TYPE_DEBUG);
        }
    }

    @Override
    protected void saveFiles(final DataMap... filesDataMap) {
        DataMap dataMap = filesDataMap[0];
        Asset fileListAsset = dataMap.getAsset("FILE_LIST_ASSET");
        try {
            // Files whose absolute path is still in the removed-file set are skipped, so anything
            // listed there is not written again by the sync.
            Set<String> removeFileSet  = getRemovedFileSet();
            List<File> fileList = (List<File>) (createObject(mGoogleApiClient, fileListAsset));
            boolean needCollectionUpdate = false;
            if (fileList != null) {
                for (File f : fileList) {
                    if (!removeFileSet.contains(f.getAbsolutePath())) {
                        // Each file's content travels in the same DataMap, keyed by that file's
                        // absolute path.
                        Asset fileAsset = dataMap.getAsset(f.getAbsolutePath());
                        // saveFile comes first so the || never skips it; the flag turns true once
                        // any save reports true and stays true.
                        needCollectionUpdate = saveFile(f, mGoogleApiClient, fileAsset) || needCollectionUpdate;
                    }
                }
                // The shared training collection is rebuilt once after the loop, not once per
                // file.
                if (needCollectionUpdate) {
                    SportGearTracker.updateTrainingCollection();
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Read errors and a wrong list type are caught together; files saved before the
            // failure stay saved, but the collection is not rebuilt.
            e.printStackTrace();
            Logger.writeLog(this,"Wearable sync SaveFilesTask",e,Logger.TYPE_DEBUG);
        }
    }

    @Override
    protected void sendFileList() {
        Log.d(TAG, "sendFileList");
        Logger.writeLog(this,"Wearable sync sendFileList",Logger.TYPE_DEBUG);
        // Nothing is sent until the training collection exists; in that case the call only logs.
        if (SportGearTracker.isCollectionCreated) {
            try {
                PutDataMapRequest putFileListRequest = PutDataMapRequest.create(getSendFileListPath());
                Asset fileListAsset = createObjectAsset(SportGearTracker.getTrainingCollection().getLatestTrainingFiles());
                putFileListRequest.getDataMap().putAsset("FILE_LIST_ASSET", fileListAsset);

                // The removed-file set travels in the same request as the file list, so the watch
                // gets both together.
                Set<String> set = getRemovedFileSet();
                Asset removedFileListAsset = createObjectAsset(set);
                putFileListRequest.getDataMap().putAsset("REMOVE_FILE_SET_ASSET", removedFileListAsset);

                sendDataMap(putFileListRequest);
            } catch (IOException e) {
                Log.e(TAG, "Can't create file list asset", e);
                Logger.writeLog(this,"Wearable sync sendFileList",e,Logger.TYPE_DEBUG);
            }
        } else {
            Log.e(TAG, "Collection is not created yet");
            Logger.writeLog(this,"Wearable sync Collection is not created",Logger.TYPE_DEBUG);
        }
    }

    private Set<String> getRemovedFileSet() {
        // Returns the stored set, or a new empty set when the key is absent; the callers here only
        // read it.
        return PreferenceManager.getDefaultSharedPreferences(this).
                getStringSet(getString(R.string.removeFileSetKey), new HashSet<String>());
    }

    /**
     * Builds UserDetails from the application context and sends it as one serialized asset on
     * "/main/userDetails". If the asset cannot be built, the error is logged and nothing is sent.
     */
    private class SendUserDetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... voids) {
            Log.d(TAG, "SendPreferencesTask");
            Logger.writeLog(WearableSynchronizationService.this,"Wearable sync SendPreferencesTask",Logger.TYPE_DEBUG);
            try {
                PutDataMapRequest putPreferencesRequest = PutDataMapRequest.create("/main/userDetails");
                UserDetails userSettings = new UserDetails(getApplicationContext());
                // TODO remove before release
                Log.d(TAG, "Sending UserDetails: " + userSettings.toString());
                Asset preferencesAsset = createObjectAsset(userSettings);
                putPreferencesRequest.getDataMap().putAsset("USER_DETAILS_ASSET", preferencesAsset);
                sendDataMap(putPreferencesRequest);
            } catch (IOException e) {
                Log.e(TAG, "Can't create preferences asset", e);
                Logger.writeLog(WearableSynchronizationService.this,"Wearable sync SendPreferencesTask",e,Logger.TYPE_DEBUG);
            }
            return null;
        }
    }

    /**
     * Reads the watch's WearableDetails from the first DataMap and applies them to the app's
     * preferences. A null result or a read failure is logged and changes nothing.
     */
    private class SaveWearableDetailsTask extends AsyncTask<DataMap, Void, Void> {

        @Override
        protected Void doInBackground(final DataMap... dataMaps) {
            Log.d(TAG, "Saving wearable details");
            DataMap dataMap = dataMaps[0];
            Asset asset = dataMap.getAsset("WEARABLE_DETAILS_ASSET");
            try {
                WearableDetails details = (WearableDetails) createObject(mGoogleApiClient, asset);
                if (details == null) {
                    Log.e(TAG, "Received null Wearable details");
                    Logger.writeLog(WearableSynchronizationService.this,"Received null Wearable details",Logger.TYPE_DEBUG);
                } else {
                    Log.d(TAG, "Wearable Details received: " + details);
                    details.applyPreferences(getApplicationContext());
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                Logger.writeLog(WearableSynchronizationService.this,"Wearable sync SaveWearableDetailsTask",e,Logger.TYPE_DEBUG);
            }
            return null;
        }
    }
}
