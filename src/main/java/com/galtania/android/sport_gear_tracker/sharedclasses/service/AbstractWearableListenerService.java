/*
 * Shared base for a Wearable Data Layer listener service that links a handheld and a wearable
 * running the same training app; subclasses supply the send and receive paths for their side.
 * onCreate connects a GoogleApiClient, registers the service for data, message and node events,
 * and listens for local app broadcasts. Empty-payload messages carry a master/slave handshake: one
 * side offers, the other agrees when it has no training of its own, and the offering side then
 * attaches a listener to its running Training. That side streams the Training and every value
 * update as Java-serialized assets, which the receiving side deserializes on pool threads and
 * forwards through broadcasts and notifications. Files move through a list, request and content
 * exchange of the same kind, and the fields training, valueUpdateListener and wakeLock hold the
 * handshake state shared by all these paths.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TypeValueContainer;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.NotificationsPlayer;
import com.galtania.chartbuilder.ElementHistory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must implement the path getters, the notification hooks and the file-list handling;
 * everything else runs from the callbacks defined here.
 */
public abstract class AbstractWearableListenerService extends WearableListenerService {

    private static final String TAG = AbstractWearableListenerService.class.getSimpleName();

    /**
     * Paths sent from one side start with one prefix and are matched against the other prefix on
     * receipt; the abstract getters decide which constant each side uses.
     */
    protected static final String MAIN_PATH_PREFIX = "/main";
    protected static final String WEAR_PATH_PREFIX = "/wear";

    protected static final String MAIN_TRAINING_PATH = MAIN_PATH_PREFIX + "/training";
    protected static final String WEAR_TRAINING_PATH = WEAR_PATH_PREFIX + "/training";

    protected static final String WEAR_ELEMENT_HISTORY_PATH = WEAR_PATH_PREFIX + "/valueWithType";
    protected static final String MAIN_ELEMENT_HISTORY_PATH = MAIN_PATH_PREFIX + "/valueWithType";

    protected static final String MAIN_SLAVERY_OFFER_PATH = MAIN_PATH_PREFIX + "/beMySlave";
    protected static final String MAIN_SLAVERY_AGREEMENT_PATH = MAIN_PATH_PREFIX + "/iAmYourSlave";
    protected static final String MAIN_SLAVE_RELEASE_PATH = MAIN_PATH_PREFIX + "/slaveIsFree";
    protected static final String WEAR_SLAVERY_OFFER_PATH = WEAR_PATH_PREFIX + "/beMySlave";
    protected static final String WEAR_SLAVERY_AGREEMENT_PATH = WEAR_PATH_PREFIX + "/iAmYourSlave";
    protected static final String WEAR_SLAVE_RELEASE_PATH = WEAR_PATH_PREFIX + "/slaveIsFree";
    protected static final String WEAR_FILES_REQUEST_PATH = WEAR_PATH_PREFIX + "/fileRequest";
    protected static final String MAIN_FILES_REQUEST_PATH = MAIN_PATH_PREFIX + "/fileRequest";
    protected static final String WEAR_FILES_PATH = WEAR_PATH_PREFIX + "/files";
    protected static final String MAIN_FILES_PATH = MAIN_PATH_PREFIX + "/files";
    protected static final String USER_DETAILS_PATH = MAIN_PATH_PREFIX + "/userDetails";
    protected static final String WEAR_FILE_LIST_PATH = WEAR_PATH_PREFIX + "/fileList";
    protected static final String MAIN_FILE_LIST_PATH = MAIN_PATH_PREFIX + "/fileList";
    /**
     * Same value as MAIN_PATH_PREFIX plus "/wearableDetails"; onDataChanged reads it through
     * getWearableDetailsPathString, so a subclass can override the path it matches.
     */
    protected static final String WEARABLE_DETAILS_PATH = "/main/wearableDetails";

    /**
     * Matched directly in onMessageReceived, not through an abstract getter, so both sides react
     * to it the same way.
     */
    protected static final String FILES_REMOVED_PATH = WEAR_PATH_PREFIX + "/filesRemoved";

    /**
     * Keys under which a serialized object is stored in a DataMap; the sender's putAsset and the
     * receiver's getAsset must use the same key or the receiver gets a null asset.
     */
    protected static final String TRAINING_ASSET = "TRAINING_ASSET";
    protected static final String TYPE_VALUE_ASSET = "TYPE_VALUE_ASSET";

    protected static final String FILE_LIST_ASSET = "FILE_LIST_ASSET";
    protected static final String REMOVE_FILE_SET_ASSET = "REMOVE_FILE_SET_ASSET";
    protected static final String USER_DETAILS_ASSET = "USER_DETAILS_ASSET";
    protected static final String WEARABLE_DETAILS_ASSET = "WEARABLE_DETAILS_ASSET";

    /**
     * Built in onCreate and disconnected in onDestroy; every message send, data item put and asset
     * read in this class goes through this client.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * On the master side this is the running Training the value listener is attached to; on the
     * slave side it is the deserialized copy that incoming values are added to. Both onBeUnslaved
     * and the training-stopped broadcast set it to null.
     */
    private Training training;
    /**
     * Holds the request id of the last handled message, so a second delivery with the same id is
     * skipped by onMessageReceived.
     */
    private int lastMessageRequestId;

    /**
     * A non-null listener is the only marker that this side currently streams to a slave; hasSlave
     * reads it and removeListenerForSlaveData clears it.
     */
    private Training.ValueUpdateListener valueUpdateListener;
    /**
     * Partial wake lock kept while streaming to a slave or after a training arrives from the
     * master; acquireWakeLock and releaseWakeLock are the only code that touches it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created on the first playNotification call and re-initialised on later ones;
     * destroyNotificationSound stops it.
     */
    private NotificationsPlayer notificationsPlayer;

    /**
     * Turns local app broadcasts into sync actions; registered in onCreate with the matching
     * IntentFilter and unregistered in onDestroy.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync " + action, Logger.TYPE_DEBUG);
            switch (action) {
                // Both collection changes and a user file sync lead to resending the file list, on
                // a pool thread so sendFileList can block.
                case "com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE":
                    new SendFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_USER_FILES_SYNC":
                    new SendFileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE":
                    onPreferencesUpdate();
                    break;
                // Once the sensor connection is ready, this side offers to be master only when
                // master-slave mode is enabled.
                case "ACTION_GATT_READY_TO_USE":
                    if (SportGearTracker.isMasterSlaveMode()) {
                        offerSlavery();
                    }
                    break;
                // onFreeSlave runs before the field is cleared because removeListenerForSlaveData
                // needs the training reference to detach its listener from it.
                case "ACTION_TRAINING_STOPPED":
                    onFreeSlave();
                    training = null;
                    break;
                default:
                    break;
            }
        }
    };

    private boolean hasSlave() {
        return valueUpdateListener != null;
    }

    /**
     * Restarts the handshake when a training is running in master-slave mode. An existing slave is
     * detached first because onMessageReceived ignores an agreement while hasSlave is true, so
     * without this step the new agreement would only be logged.
     */
    protected void sendTypicalData() {
        if (SportGearTracker.isMasterSlaveMode() && Training.isRunning()) {
            if (hasSlave()) {
                removeListenerForSlaveData();
            }
            offerSlavery();
        }
    }

    protected String getWearableDetailsPathString() {
        return WEARABLE_DETAILS_PATH;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The client registers this service as a listener on connect. A failed connection stops
        // the service, which then reaches onDestroy.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d(TAG, "onConnected: " + connectionHint);
                        Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync onConnected", Logger.TYPE_DEBUG);
                        Wearable.DataApi.addListener(mGoogleApiClient, AbstractWearableListenerService.this);
                        Wearable.MessageApi.addListener(mGoogleApiClient, AbstractWearableListenerService.this);
                        Wearable.NodeApi.addListener(mGoogleApiClient, AbstractWearableListenerService.this);
                        // Runs after the three listeners are added, so the reply to a slavery
                        // offer can be received.
                        sendTypicalData();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "onConnectionSuspended: " + cause);
                        Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync onConnectionSuspended", Logger.TYPE_DEBUG);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult result) {
                        Log.d(TAG, "onConnectionFailed: " + result);
                        Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync onConnectionFailed. result: " + result, Logger.TYPE_DEBUG);
                        stopSelf();
                    }
                })
                .build();

        // connect is asynchronous; onConnected later finishes the setup. The guard avoids a second
        // connect on a client that is already connecting or connected.
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            Log.w(TAG, "Already connected || connecting to Google services");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE");
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_USER_FILES_SYNC");
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE");
        filter.addAction("ACTION_GATT_READY_TO_USE");
        filter.addAction("ACTION_TRAINING_STOPPED");
        registerReceiver(broadcastReceiver, filter);
    }

    protected abstract void createNotification();

    protected abstract void destroyNotification();

    protected abstract void updateNotification(TypeValueContainer typeValueContainer);

    /**
     * Sends the offer to every connected node from a pool thread through sendMessage.
     */
    private void offerSlavery() {
        sendMessage(getSendSlaveryOfferString());
    }

    /**
     * A new lock is created only when none is held. Reference counting is off, so one release
     * frees it no matter how many acquire calls came first; it is acquired without a timeout and
     * held until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    /**
     * Can be called when no lock is held; nulling the field makes the next acquire create a fresh
     * lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    private void acceptSlavery() {
        sendMessage(getSendSlaveryAgreementString());
    }

    private void sendReleaseSlaveMessage() {
        sendMessage(getSendReleaseSlaveString());
    }

    /**
     * Applies a change of master-slave mode. With the mode on and a training running, this side
     * offers itself as master. With the mode off, a master detaches its slave and sends the
     * release message; otherwise this side drops any slave state it holds.
     */
    protected void onPreferencesUpdate() {
        if (SportGearTracker.isMasterSlaveMode()) {
            if (Training.isRunning()) {
                offerSlavery();
            }
        } else if (hasSlave()) {
            onFreeSlave();
        } else {
            onBeUnslaved();
        }
    }

    /**
     * Each Send and Received pair must match across the two sides: the path one subclass sends
     * must equal the path the other subclass returns as received, or the event falls through to
     * the unknown-path branch.
     */
    protected abstract String getSendFileListPath();

    protected abstract String getReceivedFileListPath();

    protected abstract String getSendFilesRequestPath();

    protected abstract String getReceivedFilesRequestPath();

    protected abstract String getSendFilesPath();

    protected abstract String getReceivedFilesPath();

    protected abstract String getSendSlaveryAgreementString();

    protected abstract String getReceivedSlaveryAgreementString();

    protected abstract String getReceivedReleaseSlaveString();

    protected abstract String getSendReleaseSlaveString();

    protected abstract String getSendSlaveryOfferString();

    protected abstract String getReceivedSlaveryOfferString();

    protected abstract String getSendTrainingString();

    protected abstract String getReceivedTrainingString();

    protected abstract String getSendValueString();

    protected abstract String getReceivedValueString();

    /**
     * Called on a pool thread by SendFileListTask.
     */
    protected abstract void sendFileList();

    /**
     * Called on a pool thread by ProcessFileListTask with the DataMaps passed to execute.
     */
    protected abstract void processFileList(DataMap[] params);

    /**
     * Called on the listener thread from onDataChanged, not on a pool thread.
     */
    protected abstract void onFileListReceived(DataMap dataMap);

    protected abstract void onWearableDetailsPathReceived(DataMap dataMap);

    /**
     * Called on a pool thread by SaveFilesTask with the received DataMap; saveFile can be used to
     * write each asset.
     */
    protected abstract void saveFiles(DataMap[] params);

    /**
     * Empty default hooks; subclasses override them only on the side that needs them.
     */
    protected void onUserDetailsReceived(DataMap dataMap) {
    }

    protected void onFilesRemovedMessage() {
    }

    /**
     * Node lookup blocks on await, so the whole send is moved to a pool thread.
     */
    protected void sendMessage(final String path) {
        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    /**
     * Blocks on getConnectedNodes, so it must run off the main thread; sends the same path to each
     * connected node.
     */
    protected void sendMessageSynchronously(final String path) {
        for (Node node : getNodes()) {
            sendMessage(node, path);
        }
    }

    /**
     * The payload is an empty byte array, so the path alone carries the meaning. A failed send is
     * only logged and is not retried.
     */
    protected void sendMessage(final Node node, final String path) {
        Log.d(TAG, "sendMessage");
        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, new byte[0])
                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                        if (!sendMessageResult.getStatus().isSuccess()) {
                            Log.e(TAG, "Failed to send message with status code: "
                                    + sendMessageResult.getStatus().getStatusCode());
                        }
                    }
                });
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Message handling runs only when the request id differs from the last handled one; the
        // stored id is updated before dispatch.
        int messageRequestId = messageEvent.getRequestId();
        if (lastMessageRequestId != messageRequestId) {
            lastMessageRequestId = messageRequestId;
            String path = messageEvent.getPath();
            Log.d(TAG, "onMessageReceived: " + path);
            if (path.equals(FILES_REMOVED_PATH)) {
                onFilesRemovedMessage();
            } else if (path.equals(getReceivedSlaveryOfferString())) {
                Log.d(TAG, "Slavery offer message");
                Training.setCanBeSlave(true);
                if (SportGearTracker.isMasterSlaveMode() && !Training.isRunning()) {
                    acceptSlavery();
                }
            } else if (path.equals(getReceivedReleaseSlaveString())) {
                Log.d(TAG, "Slave is free message");
                onBeUnslaved();
            } else if (path.equals(getReceivedSlaveryAgreementString())) {
                Log.d(TAG, "Slavery agreement message");
                if (hasSlave()) {
                    Log.w(TAG, "Already added slave");
                } else {
                    onSlaveAdded();
                }
            }
        }
    }

    /**
     * Resets slave-side state. Stopping the training, the two broadcasts and removing the
     * notification happen only when the training state is slave, while the wake lock and the
     * notification sound are released in every case.
     */
    private void onBeUnslaved() {
        Log.d(TAG, "onBeUnslaved");
        training = null;
        Training.setCanBeSlave(false);
        if (Training.isSlave()) {
            Training.setState(Training.State.STOPPED);
            sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK"));
            sendBroadcast(new Intent("ACTION_CHANGED_SLAVERY_STATE"));
            destroyNotification();
        }
        releaseWakeLock();
        destroyNotificationSound();
    }

    /**
     * Blocks until the node list is returned; callers run on pool threads.
     */
    private Collection<Node> getNodes() {
        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        return result.getNodes();
    }

    /**
     * Uses the static Training.get() to find the local training. If none runs, onFreeSlave is
     * called, but valueUpdateListener is still null at that point, so no release message is sent.
     */
    private void onSlaveAdded() {
        training = Training.get();
        if (Training.isRunning() && training != null) {
            // Each location, speed or value update is wrapped in a TypeValueContainer and sent in
            // its own pool task under TYPE_VALUE_ASSET.
            valueUpdateListener = new Training.ValueUpdateListener() {
                @Override
                public void onLocationUpdate(Location location, float distanceInMeters) {
                    LocationContainer locationContainer = new LocationContainer(location, distanceInMeters);
                    sendValue(new TypeValueContainer(TrainingType.Location, locationContainer));
                }

                @Override
                public void onSpeedUpdate(float newSpeed) {
                    sendValue(new TypeValueContainer(TrainingType.Speed, newSpeed));
                }

                @Override
                public void onValueUpdate(TrainingType type, ElementHistory elementHistory) {
                    sendValue(new TypeValueContainer(type, elementHistory));
                }

                private void sendValue(final TypeValueContainer typeValueContainer) {
                    new SendTypeValueContainerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, typeValueContainer);
                }
            };
            // The listener is attached before the Training is sent, so updates are sent from this
            // point on; the wake lock keeps the CPU running while streaming.
            training.setValueUpdateListener(valueUpdateListener);
            new SendTrainingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, training);
            acquireWakeLock();
        } else {
            onFreeSlave();
        }
    }

    /**
     * Master-side teardown: the listener is detached before the release message, so no further
     * values are sent. It does nothing when no slave is attached.
     */
    private void onFreeSlave() {
        Log.d(TAG, "onFreeSlave");
        if (hasSlave()) {
            removeListenerForSlaveData();
            sendReleaseSlaveMessage();
        }
    }

    /**
     * Detaches the listener from the training if one is held, clears hasSlave and frees the wake
     * lock.
     */
    private void removeListenerForSlaveData() {
        if (training != null) {
            training.setValueUpdateListener(null);
        }
        valueUpdateListener = null;
        releaseWakeLock();
    }

    /**
     * Serializes the object into an asset under assetKey at pathString. An IOException, for
     * example from a non-serializable object, is only logged, and nothing is sent.
     */
    protected void sendObject(String assetKey, String pathString, Object object) {
        Logger.writeLog(this, "Wearable sync send object", Logger.TYPE_DEBUG);
        try {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(pathString);
            DataMap dataMap = putDataMapRequest.getDataMap();
            dataMap.putAsset(assetKey, createObjectAsset(object));
            sendDataMap(putDataMapRequest);
        } catch (IOException e) {
            Log.e(TAG, "Can't create file list asset", e);
            Logger.writeLog(this, "Wearable sync sendFiles", e, Logger.TYPE_DEBUG);
        }
    }


    /**
     * Disconnecting the client ends the Data Layer listeners added in onConnected; the broadcast
     * receiver is unregistered here because onCreate registered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.writeLog(this, "Wearable sync onDestroy", Logger.TYPE_DEBUG);
        mGoogleApiClient.disconnect();
        unregisterReceiver(broadcastReceiver);
        releaseWakeLock();
    }

    /**
     * Only TYPE_CHANGED events are handled, so deleted items are ignored. The path is compared
     * against each known path in turn, and only the first match is handled.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged");
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if (path.equals(getReceivedFileListPath())) {
                    Log.d(TAG, "File list received");
                    onFileListReceived(dataMap);
                } else if (path.equals(getReceivedFilesRequestPath())) {
                    Log.d(TAG, "Requested file list received");
                    // File requests and file contents read assets with a blocking await, so they
                    // are processed on pool threads.
                    new SendFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
                } else if (path.equals(getReceivedFilesPath())) {
                    Log.d(TAG, "Files received");
                    new SaveFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
                } else if (path.equals(USER_DETAILS_PATH)) {
                    Log.d(TAG, "User Details received");
                    onUserDetailsReceived(dataMap);
                } else if (path.equals(getReceivedTrainingString())) {
                    onTrainingReceived(dataMap);
                } else if (path.equals(getReceivedValueString())) {
                    Log.d(TAG, "Value received");
                    onValueReceived(dataMap);
                } else if (path.equals(getWearableDetailsPathString())) {
                    onWearableDetailsPathReceived(dataMap);
                } else {
                    Log.d(TAG, "Another path: " + path);
                }

            }
        }
    }

    /**
     * Deserialization blocks, so it runs in ProcessValueTask.
     */
    private void onValueReceived(DataMap dataMap) {
        new ProcessValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
    }

    /**
     * The value is cast to ElementHistory, so this is meant only for containers carrying an
     * ElementHistory. The player is rebuilt or re-initialised each time with the current value and
     * the heart rate limits and interval from app settings, then played.
     */
    protected void playNotification(TypeValueContainer typeValueContainer) {
        ElementHistory elementHistory = (ElementHistory) typeValueContainer.getValue();
        if (notificationsPlayer == null) {
            notificationsPlayer = new NotificationsPlayer(elementHistory.getValue(),
                    SportGearTracker.getLowerHeartRateLimit(), SportGearTracker.getUpperHeartRateLimit(),
                    SportGearTracker.getRepeatedInterval());
        } else {
            notificationsPlayer.init(elementHistory.getValue(),
                    SportGearTracker.getLowerHeartRateLimit(), SportGearTracker.getUpperHeartRateLimit(),
                    SportGearTracker.getRepeatedInterval());
        }
        Log.d(TAG, typeValueContainer.toString());
        notificationsPlayer.play();
    }

    protected void destroyNotificationSound() {
        if (notificationsPlayer != null) {
            notificationsPlayer.stop();
        }
    }

    /**
     * The wake lock is taken at once, while the Training is still being deserialized on a pool
     * thread.
     */
    private void onTrainingReceived(DataMap dataMap) {
        new ProcessTrainingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataMap);
        acquireWakeLock();
    }

    /**
     * A newly connected peer restarts the handshake when this side is master with a running
     * training.
     */
    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.d(TAG, "onPeerConnected");
        Logger.writeLog(this, "Wearable sync onPeerConnected", Logger.TYPE_DEBUG);
        sendTypicalData();
    }

    /**
     * A master detaches its slave and sends the release message even though the peer may already
     * be gone; any other side tears down its slave state.
     */
    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Log.d(TAG, "onPeerDisconnected");
        Logger.writeLog(this, "Wearable sync onPeerDisconnected", Logger.TYPE_DEBUG);
        if (hasSlave()) {
            onFreeSlave();
        } else {
            onBeUnslaved();
        }
    }

    /**
     * Sends the wanted files as one serialized List<File> under FILE_LIST_ASSET; the other side's
     * SendFilesTask reads this list and replies through sendFiles.
     */
    protected void sendFilesRequest(List<File> files) {
        Log.d(TAG, "sendFilesRequest");
        Logger.writeLog(this, "Wearable sync sendFilesRequest", Logger.TYPE_DEBUG);
        try {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(getSendFilesRequestPath());
            DataMap config = putDataMapRequest.getDataMap();
            config.putAsset(FILE_LIST_ASSET, createObjectAsset(files));
            sendDataMap(putDataMapRequest);
        } catch (IOException e) {
            Log.e(TAG, "Can't create file list asset", e);
            Logger.writeLog(this, "Wearable sync sendFilesRequest", e, Logger.TYPE_DEBUG);
        }
    }

    /**
     * Each existing file becomes an asset keyed by its absolute path, and the list, filtered in
     * place, is sent under FILE_LIST_ASSET. Example: for [a, b] with b missing, the caller's list
     * becomes [a] and the map holds a's asset plus the list [a].
     */
    protected void sendFiles(List<File> files) {
        Log.d(TAG, "Sending files");
        Logger.writeLog(this, "Wearable sync sendFiles", Logger.TYPE_DEBUG);
        try {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(getSendFilesPath());
            // Missing files are dropped from the list that is sent along
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
                File file = iterator.next();
                if (file.exists()) {
                    putDataMapRequest.getDataMap().putAsset(file.getAbsolutePath(), createFileAsset(file));
                } else {
                    iterator.remove();
                }
            }
            putDataMapRequest.getDataMap().putAsset(FILE_LIST_ASSET, createObjectAsset(files));
            sendDataMap(putDataMapRequest);
        } catch (IOException e) {
            Log.e(TAG, "Can't create file list asset", e);
            Logger.writeLog(this, "Wearable sync sendFiles", e, Logger.TYPE_DEBUG);
        }
    }

    /**
     * The current time is added so each put differs from the previous item at the same path; the
     * Data API reports a change only when the content changes, so resending the same object would
     * otherwise not reach onDataChanged.
     */
    protected void sendDataMap(PutDataMapRequest putDataMapRequest) {
        DataMap dataMap = putDataMapRequest.getDataMap();
        dataMap.putLong("time", System.currentTimeMillis());
        try {
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            Logger.writeLog(this, "googleApiClient is: " + mGoogleApiClient.toString(), Logger.TYPE_DEBUG);
            Logger.writeLog(this, "request is: " + request.toString(), Logger.TYPE_DEBUG);
            PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                    .putDataItem(mGoogleApiClient, request);
            Logger.writeLog(this, "pendingResult is: " + pendingResult.toString(), Logger.TYPE_DEBUG);
            pendingResult
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                            Log.d(TAG, "Result callback. Status: " + dataItemResult.getStatus());
                            Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync sendDataMap status: "
                                    + dataItemResult.getStatus(), Logger.TYPE_DEBUG);
                        }
                    });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses Java serialization, so the object and everything it references must be Serializable;
     * otherwise writeObject throws an IOException that callers catch.
     */
    protected Asset createObjectAsset(Object object) throws IOException {

        ByteArrayOutputStream objectAsByteArrayOutputStream = null;
        ObjectOutputStream objectAsStream = null;

        try {
            objectAsByteArrayOutputStream = new ByteArrayOutputStream();
            objectAsStream = new ObjectOutputStream(objectAsByteArrayOutputStream);
            objectAsStream.writeObject(object);
            byte[] objectAsByteArray = objectAsByteArrayOutputStream.toByteArray();
            return Asset.createFromBytes(objectAsByteArray);
        } finally {
            if (objectAsByteArrayOutputStream != null) {
                objectAsByteArrayOutputStream.close();
            }
            if (objectAsStream != null) {
                objectAsStream.close();

            }
        }
    }

    /**
     * Blocks on getFdForAsset, so it must run off the main thread. It throws
     * IllegalArgumentException for a null asset, returns null when the asset cannot be opened, and
     * leaves the cast of the result to the caller.
     */
    @Nullable
    protected Object createObject(GoogleApiClient client, Asset asset) throws IOException, ClassNotFoundException {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        InputStream assetInputStream = null;
        ObjectInputStream objectAsInputStream = null;
        Object result = null;
        try {
            assetInputStream = Wearable.DataApi.getFdForAsset(client, asset).await().getInputStream();
            if (assetInputStream == null) {
                Log.w(TAG, "Requested an unknown Asset.");
                return null;
            }
            objectAsInputStream = new ObjectInputStream(assetInputStream);
            result = objectAsInputStream.readObject();
            return result;
        } finally {
            // Closing the ObjectInputStream also closes the asset stream it wraps.
            if (objectAsInputStream != null) {
                objectAsInputStream.close();
            }
        }
    }

    /**
     * Reads the whole file into one array sized by file.length(), so the file must fit in memory
     * and within int range.
     */
    private static Asset createFileAsset(File file) throws IOException {

        FileInputStream fileInputStream = null;
        byte[] fileAsByteArray;
        try {
            fileInputStream = new FileInputStream(file);
            fileAsByteArray = new byte[(int) file.length()];
            fileInputStream.read(fileAsByteArray);
            return Asset.createFromBytes(fileAsByteArray);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Never overwrites: returns false if the file exists or the asset cannot be opened, and true
     * only after the whole stream is copied. Blocks on await, so it must run off the main thread.
     */
    protected static boolean saveFile(File file, GoogleApiClient client, Asset asset) throws IOException, ClassNotFoundException {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        InputStream assetInputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean result = false;
        if (file.exists()) {
            Log.d(TAG, "File + " + file.getName() + " already exists");
        } else {
            try {
                assetInputStream = Wearable.DataApi.getFdForAsset(client, asset).await().getInputStream();
                if (assetInputStream == null) {
                    Log.w(TAG, "Requested an unknown Asset.");
                    return false;
                }
                fileOutputStream = new FileOutputStream(file);
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                byte[] inputBytes = new byte[8192];
                int len;
                while ((len = assetInputStream.read(inputBytes)) != -1) {
                    fileOutputStream.write(inputBytes, 0, len);
                }
                result = true;
                Log.d(TAG, "File + " + file.getName() + " + saved");
            } finally {
                if (assetInputStream != null) {
                    assetInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        }
        return result;
    }

    /**
     * Runs processFileList off the main thread with the DataMaps given to execute.
     */
    public class ProcessFileListTask extends AsyncTask<DataMap, Void, Void> {
        @Override
        protected Void doInBackground(DataMap... params) {
            Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync ProcessFileListTask", Logger.TYPE_DEBUG);
            processFileList(params);
            return null;
        }
    }

    public class SendFileListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sendFileList();
            return null;
        }
    }

    private class SaveFilesTask extends AsyncTask<DataMap, Void, Void> {
        @Override
        protected Void doInBackground(DataMap... params) {
            Log.d(TAG, "Saving files");
            Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync SaveFilesTask", Logger.TYPE_DEBUG);
            saveFiles(params);
            return null;
        }
    }

    /**
     * Reads the requested List<File> from the request asset and replies with sendFiles. A null
     * list sends nothing, and read errors are only logged.
     */
    private class SendFilesTask extends AsyncTask<DataMap, Void, Void> {
        @Override
        protected Void doInBackground(DataMap... params) {
            Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync SendFilesTask", Logger.TYPE_DEBUG);
            try {
                Asset filesAsset = params[0].getAsset(FILE_LIST_ASSET);
                List<File> files = (List<File>) createObject(mGoogleApiClient, filesAsset);
                if (files != null) {
                    sendFiles(files);
                }
            } catch (IOException | ClassNotFoundException e) {
                Logger.writeLog(AbstractWearableListenerService.this, "Wearable sync ProcessFileListTask", e, Logger.TYPE_DEBUG);
            }
            return null;
        }
    }

    /**
     * The exception is kept so onPostExecute, which runs on the main thread, creates the
     * notification only after the Training was read. A null result is turned into a
     * NullPointerException to follow the same failure path.
     */
    private class ProcessTrainingTask extends AsyncTask<DataMap, Void, Void> {

        private Exception e;

        @Override
        protected Void doInBackground(DataMap... params) {
            Log.d(TAG, "Processing training");
            DataMap dataMap = params[0];
            Asset trainingAsset = dataMap.getAsset(TRAINING_ASSET);
            try {
                training = (Training) createObject(mGoogleApiClient, trainingAsset);
                if (training != null) {
                    // After the training reference is set up, the state becomes SLAVE and the
                    // broadcast tells the rest of the app that the master-slave state changed.
                    training.createReference();
                    Training.setState(Training.State.SLAVE);
                    sendBroadcast(new Intent("ACTION_CHANGED_SLAVERY_STATE"));
                } else {
                    throw new NullPointerException("Training was not created from asset");
                }
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                this.e = e;
                Logger.writeLog(AbstractWearableListenerService.this, "Process training task", e, Logger.TYPE_DEBUG);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (e == null) {
                createNotification();
            }
        }

    }

    /**
     * Sends the master's Training under TRAINING_ASSET; the other side handles it in
     * ProcessTrainingTask.
     */
    private class SendTrainingTask extends AsyncTask<Training, Void, Void> {
        @Override
        protected Void doInBackground(Training... params) {
            sendObject(TRAINING_ASSET, getSendTrainingString(), params[0]);
            return null;
        }
    }

    /**
     * Values that arrive before the Training has been received find training null and are dropped
     * with a log entry.
     */
    private class ProcessValueTask extends AsyncTask<DataMap, Void, Void> {
        @Override
        protected Void doInBackground(DataMap... params) {
            Log.d(TAG, "Processing new value");
            DataMap dataMap = params[0];
            // The field is read once into a local, so a later reset of the field does not affect
            // this run.
            Training training = AbstractWearableListenerService.this.training;
            if (training == null) {
                Log.e(TAG, "Can't process value from master. Training is null");
                Logger.writeLog(AbstractWearableListenerService.this, "Can't process value from master. Training is null", Logger.TYPE_DEBUG);
            } else {
                Asset elementHistoryAsset = dataMap.getAsset(TYPE_VALUE_ASSET);
                try {
                    TypeValueContainer typeValueContainer = (TypeValueContainer) createObject(mGoogleApiClient, elementHistoryAsset);
                    if (typeValueContainer != null) {
                        training.add(typeValueContainer);
                        String action = null;
                        // Heart rate also updates the notification and location has its own
                        // action; any other type reaches sendBroadcast with action still null.
                        switch (typeValueContainer.getTrainingType()) {
                            case HeartRate:
                                action = "com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE";
                                updateNotification(typeValueContainer);
                                break;
                            case Location:
                                action = "com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE";
                                break;
                            default:
                                break;
                        }
                        sendBroadcast(new Intent(action));
                    } else {
                        throw new NullPointerException("TypeValueContainer was not created from asset");
                    }
                } catch (IOException | ClassNotFoundException | NullPointerException e) {
                    Logger.writeLog(AbstractWearableListenerService.this, "Process value task", e, Logger.TYPE_DEBUG);
                }
            }
            return null;
        }

    }

    /**
     * Sends one update under TYPE_VALUE_ASSET; the receiving side handles it in ProcessValueTask.
     */
    private class SendTypeValueContainerTask extends AsyncTask<TypeValueContainer, Void, Void> {
        @Override
        protected Void doInBackground(TypeValueContainer... params) {
            sendObject(TYPE_VALUE_ASSET, getSendValueString(), params[0]);
            return null;
        }
    }

    /**
     * Wraps sendMessageSynchronously so its blocking node lookup runs on a pool thread.
     */
    private class SendMessageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String message = params[0];
            sendMessageSynchronously(message);
            return null;
        }
    }
}
