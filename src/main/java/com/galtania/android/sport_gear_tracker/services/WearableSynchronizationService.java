/*
 * Wearable side of phone synchronisation. It supplies the paths on which the base listener service
 * sends and receives messages and data maps, and handles file lists, file transfers, user details
 * and notifications. Incoming objects arrive packed in assets and are unpacked with createObject,
 * and the longer work runs as AsyncTasks on the thread pool. File-list handling first deletes the
 * files the phone asked to remove, then compares file lists in both directions to request missing
 * files or send local ones. One NotificationController is created lazily and shared by the update
 * and destroy methods.
 */
package com.galtania.android.sport_gear_tracker.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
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
import java.util.List;
import java.util.Set;

/**
 * Wearable service for one-to-one communication with the phone.
 */
public class WearableSynchronizationService extends AbstractWearableListenerService {

	private static final String TAG = WearableSynchronizationService.class.getSimpleName();
	private NotificationController notificationController;

	/**
	 * Outgoing paths use the /wear prefix and incoming ones /main; each send getter below has a
	 * matching receive getter.
	 */
	@Override
	protected String getSendFileListPath() {
		return "/wear/fileList";
	}

	@Override
	public void onDestroy() {
		// The sound is stopped before the base service tears down.
		destroyNotificationSound();

		super.onDestroy();
	}

	@Override
	protected String getReceivedFileListPath() {
		return "/main/fileList";
	}

	@Override
	protected String getSendFilesPath() {
		return "/wear/files";
	}

	@Override
	protected String getReceivedFilesPath() {
		return "/main/files";
	}

	@Override
	protected String getSendFilesRequestPath() {
		return "/wear/fileRequest";
	}

	@Override
	protected String getReceivedFilesRequestPath() {
		return "/main/fileRequest";
	}

	@Override
	protected void sendTypicalData() {
		// After the base data, the file list and wearable details go out as two tasks on the
		// thread pool, so their order is not fixed.
		super.sendTypicalData();
		new SendFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new SendWearableDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected String getSendReleaseSlaveString() {
		return "/wear/slaveIsFree";
	}

	@Override
	protected String getReceivedReleaseSlaveString() {
		return "/main/slaveIsFree";
	}

	@Override
	protected String getSendSlaveryOfferString() {
		return "/wear/beMySlave";
	}

	@Override
	protected String getReceivedSlaveryOfferString() {
		return "/main/beMySlave";
	}

	@Override
	protected String getSendSlaveryAgreementString() {
		return "/wear/iAmYourSlave";
	}

	@Override
	protected String getReceivedSlaveryAgreementString() {
		return "/main/iAmYourSlave";
	}

	@Override
	protected String getReceivedValueString() {
		return "/main/valueWithType";
	}

	@Override
	protected String getSendValueString() {
		return "/wear/valueWithType";
	}

	@Override
	protected String getSendTrainingString() {
		return "/wear/training";
	}

	@Override
	protected String getReceivedTrainingString() {
		return "/main/training";
	}

	@Override
	protected void destroyNotification() {
		// Stops any alert sound, then removes the status-bar notification that createNotification
		// set up.
		destroyNotificationSound();
		notificationController.destroyNotification(this);
	}

	@Override
	protected void updateNotification(TypeValueContainer typeValue) {
		// The sound follows the wearable-notifications setting, but the status-bar notification is
		// updated either way and created on first use. The value must be an ElementHistory, and
		// its integer value is shown.
		Log.d(TAG, "wearable notifications: " + SportGearTracker.isWearableNotificationsEnabled());
		if (SportGearTracker.isWearableNotificationsEnabled()) {
			playNotification(typeValue);
		}
		else {
			destroyNotificationSound();
		}
		if (notificationController == null) {
			createNotification();
		}
		notificationController.updateNotification(this, ((ElementHistory) typeValue.getValue()).getValue());
	}

	@Override
	protected void createNotification() {
		notificationController = new NotificationController();
		notificationController.createNotification(this);
	}

	@Override
	protected void onFileListReceived(DataMap dataMap) {
		// Decoding and file work run on the thread pool, off the calling thread.
		new ProcessFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
	}

	@Override
	protected void processFileList(DataMap... params) {
		// Only the first data map is used.
		DataMap dataMap = params[0];
		final Asset fileListAsset = dataMap.getAsset("FILE_LIST_ASSET");
		final Asset removeFileSetAsset = dataMap.getAsset("REMOVE_FILE_SET_ASSET");
		try {
			@SuppressWarnings("unchecked")
			Set<String> filesToRemove = (Set<String>) createObject(mGoogleApiClient, removeFileSetAsset);

			// A missing remove set ends processing, so no acknowledgement is sent and neither list
			// comparison runs.
			if (filesToRemove == null) {
				return;
			}

			// allFilesRemoved stays true for an empty set or one naming only absent files, so the
			// acknowledgement is still sent; filesRemoved records whether anything was deleted.
			boolean filesRemoved = false;
			boolean allFilesRemoved = true;
			for (String filePath : filesToRemove) {
				File file = new File(filePath);
				if (file.exists()) {
					if (!file.delete()) {
						allFilesRemoved = false;
					}
					else {
						filesRemoved = true;
					}
				} else {
					Log.w(TAG, "File " + file.getAbsolutePath() + " does not exists");
				}
			}
			if (allFilesRemoved) {
				sendMessageSynchronously("/wear/filesRemoved");
			}
			else {
				Log.e(TAG, "Not all files was removed");
			}
			if (filesRemoved) {
				// After any deletion the collection is rebuilt and the list comparison is skipped
				// for this message.
				SportGearTracker.setTrainingCollection(new TrainingCollection(this));
				return;
			}

			TrainingCollection trainingCollection = SportGearTracker.getTrainingCollection();
			if (trainingCollection != null) {
				@SuppressWarnings("unchecked")
				List<File> receivedTrainingFiles = (List<File>) createObject(mGoogleApiClient, fileListAsset);
				// Lists are compared by File equality, which means by path. Example: the phone
				// lists A, B, C and the latest local files are B, D, so A and C are requested and
				// D is sent.
				if (receivedTrainingFiles != null) {
					List<File> trainingFiles = trainingCollection.getLatestTrainingFiles();
					List<File> files = new ArrayList<>(receivedTrainingFiles);
					files.removeAll(trainingFiles);
					if (files.isEmpty()) {
						Log.d(TAG, "No missing files in collection");
					}
					else {
						sendFilesRequest(files);
					}

					files = new ArrayList<>(trainingFiles);
					files.removeAll(receivedTrainingFiles);
					if (files.isEmpty()) {
						Log.d(TAG, "No missing files in received collection");
					}
					else {
						sendFiles(files);
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// Failures are only printed; nothing is acknowledged or retried.
			e.printStackTrace();
		}
	}

	@Override
	protected void saveFiles(DataMap... params) {
		DataMap dataMap = params[0];
		final Asset fileListAsset = dataMap.getAsset("FILE_LIST_ASSET");
		try {
			// The content of each file is read from an asset keyed by its absolute path.
			@SuppressWarnings("unchecked")
			List<File> fileList = (List<File>) createObject(mGoogleApiClient, fileListAsset);
			if (fileList != null) {
				boolean anyFileSaved = false;
				for (File file : fileList) {
					Asset asset = dataMap.getAsset(file.getAbsolutePath());
					boolean saved = saveFile(file, mGoogleApiClient, asset);
					// Once true, anyFileSaved stays true, so it holds the OR of all results.
					if (anyFileSaved || saved) {
						anyFileSaved = true;
					}
				}

				// The collection is refreshed once, and only if at least one file was saved.
				if (anyFileSaved) {
					SportGearTracker.updateTrainingCollection();
				}
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// ClassCastException is also caught, for example when list elements are not File
			// objects.
			e.printStackTrace();
		}
	}

	/**
	 * Wearable details coming from the other side are ignored on this device.
	 */
	@Override
	protected void onWearableDetailsPathReceived(DataMap dataMap) {
	}

	@Override
	protected void onUserDetailsReceived(DataMap dataMap) {
		// Base handling runs first; the preferences are then saved on the thread pool.
		super.onUserDetailsReceived(dataMap);

		// sync preferences
		new SaveUserDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
	}

	@Override
	protected void sendFileList() {
		Log.d(TAG, "sendFileList");
		// Nothing is sent until the collection exists. This sends getTrainingFiles, whereas
		// incoming lists are compared with getLatestTrainingFiles.
		if (SportGearTracker.isCollectionCreated) {
			try {
				final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(getSendFileListPath());
				final Asset fileListAsset = createObjectAsset(SportGearTracker.getTrainingCollection().getTrainingFiles());
				DataMap dataMap = putDataMapRequest.getDataMap();
				dataMap.putAsset("FILE_LIST_ASSET", fileListAsset);
				sendDataMap(putDataMapRequest);
			} catch (IOException e) {
				Log.e(TAG, "Can't create file list asset", e);
			}
		}
		else {
			Log.e(TAG, "Collection is not created yet");
		}
	}

	/**
	 * Sends this device's details as an asset to /main/wearableDetails, a path not taken from the
	 * getters above; failures go to the debug log.
	 */
	private class SendWearableDetailsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "SendWearableDetailsTask");
			Logger.writeLog(WearableSynchronizationService.this, "Wearable sync SendWearableDetailsTask", Logger.TYPE_DEBUG);
			try {
				final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/main/wearableDetails");
				WearableDetails wearableDetails = new WearableDetails(getApplicationContext());
				Log.d(TAG, "Sending Wearable Details: " + wearableDetails.toString());
				final Asset detailsAsset = createObjectAsset(wearableDetails);
				DataMap dataMap = putDataMapRequest.getDataMap();
				dataMap.putAsset("WEARABLE_DETAILS_ASSET", detailsAsset);
				sendDataMap(putDataMapRequest);
			} catch (IOException e) {
				Log.e(TAG, "Can't create preferences asset", e);
				Logger.writeLog(WearableSynchronizationService.this, "Wearable sync SendWearableDetailsTask", e, Logger.TYPE_DEBUG);
			}
			return null;
		}
	}

	/**
	 * Applies received preferences locally and broadcasts a preferences-update action. A null
	 * object is only logged, and decoding errors are printed.
	 */
	private class SaveUserDetailsTask extends AsyncTask<DataMap, Void, Void> {
		@Override
		protected Void doInBackground(DataMap... params) {
			Log.d(TAG, "Saving user details");
			UserDetails userDetails;
			DataMap dataMap = params[0];
			final Asset userDetailsAsset = dataMap.getAsset("USER_DETAILS_ASSET");
			try {
				userDetails = (UserDetails) createObject(mGoogleApiClient, userDetailsAsset);
				if (userDetails == null) {
					Log.e(TAG, "Received null User details");
					Logger.writeLog(WearableSynchronizationService.this, "Received null User details", Logger.TYPE_DEBUG);
				}
				else {
					Log.d(TAG, "UserDetails received: " + userDetails);
					userDetails.applyPreferences(getApplicationContext());
					sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
				}
			} catch (IOException | ClassNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
