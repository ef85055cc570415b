/*
 * Uploads recorded trainings to the fitness history as sessions with calories, heart rate, speed
 * and location data, removes history for trainings queued for removal, and fills in the user's
 * weight from the history when the stored weight is not valid. Once the API client connects, doJob
 * starts DeleteFileActionTask and, when needed, ReadUserWeightTask; on success the delete task
 * chains into CheckFilesSynchronizationTask. Each chain clears its running flag in onPostExecute
 * and calls checkJobDone, which either runs doJob again or stops the service. Progress lives in
 * default shared preferences as a set of synchronized file names, a set of files to remove and a
 * retry count per file. Failures set a wake-up alarm so the work is tried again later.
 */
package com.galtania.android.sport_gear_tracker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Started service with no binding: its whole life is one connect, then one or more job passes,
 * then stopSelf. The flags below are read and written only in AsyncTask
 * onPreExecute/onPostExecute, API callbacks and the broadcast receiver.
 */
public class FitHistoryCommunicator extends Service {

    private static final String TAG = FitHistoryCommunicator.class.getSimpleName();
    /**
     * Upper bound for the per-file retry counter kept in preferences. onConnectionFailed also
     * passes it to setRepeatJobAlarm, where it becomes a delay in minutes.
     */
    public final static int RETRY_COUNT_LIMIT = 5;
    /**
     * Broadcast sent when the connection failure has a resolution, so that another component can
     * ask the user to sign in.
     */
    public final static String ACTION_SIGN_IN_REQUIRED = "com.galtania.android.sport_gear_tracker.ACTION_SIGN_IN_REQUIRED";
    /**
     * Registered with this service's receiver; on receipt it runs doJob.
     */
    public final static String ACTION_ALARM = "com.galtania.android.sport_gear_tracker.ACTION_ALARM";
    /**
     * Stays null when Fit is not used; onDestroy relies on that to skip teardown.
     */
    private GoogleApiClient mClient;

    /**
     * True from DeleteFileActionTask.onPreExecute until
     * CheckFilesSynchronizationTask.onPostExecute, so it covers the delete step and the upload
     * step as one unit. When deletion fails, it is never cleared, because the service stops
     * instead.
     */
    private boolean deleteFileRunning = false;
    /**
     * Set when a job is requested while one is already running, so that checkJobDone starts one
     * more pass instead of stopping.
     */
    private boolean doJobAgain = false;
    private boolean weightTaskRunning = false;

    /**
     * Guards doJob against overlapping passes; checkJobDone clears it only after both task flags
     * are false.
     */
    private boolean jobRunning = false;

    /**
     * Kept as fields so that CheckFilesSynchronizationTask can cancel a retry alarm set earlier by
     * this same instance.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;


    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Without Fit, nothing is built or registered, and mClient stays null.
        if(!SportGearTracker.useFit()) {
            stopSelf();
            return;
        }

        // The connection is asynchronous: the work starts only in onConnected, through doJob.
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))

                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.d(TAG, "onConnected: " + bundle);
                        doJob();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d(TAG, "onConnectionSuspended: " + i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d(TAG, "onConnectionFailed: " + connectionResult);

                        // A resolvable failure needs the user to act, so no retry alarm is set.
                        // The preference flag keeps the sign-in need known after the broadcast is
                        // gone.
                        if (connectionResult.hasResolution()) {
                            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                    .putBoolean(getString(R.string.fitSignInRequiredKey), true)
                                    .apply();
                            sendBroadcast(new Intent(ACTION_SIGN_IN_REQUIRED));
                        } else {
                            // A failure with no resolution is retried by alarm after
                            // RETRY_COUNT_LIMIT minutes, that is 5 minutes.
                            setRepeatJobAlarm(RETRY_COUNT_LIMIT);
                        }

                        // The service stops after either kind of failure, since nothing can run
                        // without a connection.
                        stopSelf();
                    }
                })
                .build();

        // Connects only when not already connecting or connected, so that no second connect
        // attempt is started.
        if(!mClient.isConnecting() && !mClient.isConnected()) {
            mClient.connect();
        } else {
            Log.w(TAG, "Already connected || connecting to Google services");
        }



        // The receiver is registered even while the connection is still pending. Broadcasts that
        // arrive then call doJob, which stops the service if the client is not yet connected.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE");
        intentFilter.addAction(ACTION_ALARM);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Nothing was set up when Fit is not used
        if(mClient == null) return;

        // Registration happened only after mClient was built, so the null check above keeps this
        // call matched to it.
        unregisterReceiver(broadcastReceiver);

        if(mClient.isConnected() || mClient.isConnecting()) {
            mClient.disconnect();
        }
    }

    /**
     * Starts one sync pass. A call made while a pass runs is folded into a single rerun through
     * doJobAgain, so three updates during a pass still give exactly one extra pass.
     */
    private void doJob() {
        if(jobRunning) {
            doJobAgain = true;
            return;
        }

        if(mClient.isConnected()) {
            jobRunning = true;
            doJobAgain = false;

            // The delete task runs first and, when it succeeds, launches the upload task. This way
            // a file queued for removal is cleared from history and from the synchronized set
            // before uploads are checked.
            new DeleteFileActionTask().execute();

            // The weight read is independent of the file work. Both must finish before
            // checkJobDone ends the pass.
            if(!SportGearTracker.isWeightCorrect(SportGearTracker.getUserWeight())) {
                new ReadUserWeightTask().execute();
            }

        } else {
            Log.e(TAG, "Google Api Client is not connected");
            Logger.writeLog(this, "Google Api Client is not connected", Logger.TYPE_DEBUG);
            stopSelf();
        }
    }

    /**
     * Called from the onPostExecute of ReadUserWeightTask and CheckFilesSynchronizationTask. It
     * only acts once neither of them is still marked running.
     */
    private void checkJobDone() {
        if(deleteFileRunning || weightTaskRunning) return;
        Log.d(TAG, "Everything done");

        jobRunning = false;

        if(doJobAgain) {
            doJob();
        } else {
            stopSelf();
        }
    }


    /**
     * Runs on the main thread, so calls to doJob from here never overlap with the task callbacks.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE":
                    Log.d(TAG, "ACTION_COLLECTION_UPDATE");
                    doJob();
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE":
                    // A preference change only matters here when the stored weight is still
                    // invalid. ReadUserWeightTask itself sends this action after saving, and with
                    // a valid weight that broadcast starts no new read.
                    if (!SportGearTracker.isWeightCorrect(SportGearTracker.getUserWeight())) {
                        new ReadUserWeightTask().execute();
                    }
                    break;
                case ACTION_ALARM:
                    doJob();
                    break;
                default:
                    Log.w(TAG, "Unused action " + action);
                    break;
            }
        }
    };


    /**
     * Default retry delay of 2 minutes, used after delete or upload failures.
     */
    private void setRepeatJobAlarm() {
        setRepeatJobAlarm(2);
    }

    /**
     * The delay is converted to milliseconds on the elapsed-realtime clock. For example, 2 minutes
     * gives 60 * 2 * 1000 = 120000 ms from now, and the device wakes up for it. The same request
     * code and intent are used each time, so setting it again replaces the pending alarm instead
     * of adding another.
     */
    private void setRepeatJobAlarm(int minutes) {
        Log.d(TAG, "Scheduling synchronization repeat.");
        Logger.writeLog(this, "Scheduling synchronization repeat.", Logger.TYPE_DEBUG);

        alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, FitHistoryAlarmReceiver.class), 0);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 60 * minutes * 1000, alarmIntent);
    }


    /**
     * Records a file as done by its short name. It is also called with result false once retries
     * are exhausted, and that too adds the name, so the file is not tried again; only the log text
     * differs.
     */
    private void setFileSynchronized(String fileName, boolean result) {
        String logMsg;
        if(result) {
            logMsg = "File " + fileName + " synchronized.";
        } else {
            logMsg = "File " + fileName + " was not synchronized. Retry limit reached";
        }
        Log.d(TAG, logMsg);
        Logger.writeLog(this, logMsg, Logger.TYPE_DEBUG);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String fitSynchronizedFilesSetKey = getString(R.string.fitSynchronizedFilesSetKey);

        Set<String> fitFilesSet = preferences.getStringSet(fitSynchronizedFilesSetKey, new HashSet<String>());
        // The stored set is copied before adding to it. Because it is a set, adding a name that is
        // already present changes nothing.
        Set<String> synchronizedFilesSet = new HashSet<>();
        synchronizedFilesSet.addAll(fitFilesSet);
        synchronizedFilesSet.add(fileName);

        preferences.edit().putStringSet(fitSynchronizedFilesSetKey, synchronizedFilesSet).apply();
    }


    /**
     * Blocks up to one minute per data set, so it must run off the main thread. A failure does not
     * stop the loop: every set is attempted, and false is returned if any failed. An empty list
     * returns true.
     */
    private boolean insertData(List<DataSet> dataSets) {
        boolean result = true;
        // Iterate over the DataSets and insert them one by one
        for (DataSet dataSet : dataSets) {
            Log.i(TAG, "Inserting the dataset in the History API");
            Logger.writeLog(this, "Inserting the dataset in the History API", Logger.TYPE_DEBUG);
            com.google.android.gms.common.api.Status insertStatus =
                    Fitness.HistoryApi.insertData(mClient, dataSet)
                            .await(1, TimeUnit.MINUTES);
            String dataTypeName = dataSet.getDataType().getName();
            if (!insertStatus.isSuccess()) {
                Log.e(TAG, "There was a problem inserting the dataset for " + dataTypeName);
                Logger.writeLog(this, "There was a problem inserting the dataset for " + dataTypeName +
                        " status code: " + insertStatus.getStatusCode(), Logger.TYPE_DEBUG);
                result = false;
                continue;
            }

            Log.d(TAG, dataTypeName + " data insert was successful!");
            Logger.writeLog(this, dataTypeName + " data insert was successful!", Logger.TYPE_DEBUG);
        }
        return result;
    }

    /**
     * Blocking insert with a one-minute wait. Success or failure comes only from the returned
     * status.
     */
    private boolean insertSession(SessionInsertRequest insertRequest) {
        Log.i(TAG, "Inserting the session in the History API");
        Logger.writeLog(this, "Inserting the session in the History API", Logger.TYPE_DEBUG);

        // Invoke the Sessions API to insert the session
        com.google.android.gms.common.api.Status insertStatus =
                Fitness.SessionsApi.insertSession(mClient, insertRequest)
                        .await(1, TimeUnit.MINUTES);

        boolean result;
        if (!insertStatus.isSuccess()) {
            Logger.writeLog(this, "There was a problem inserting the session: ", Logger.TYPE_DEBUG);
            Logger.writeLog(this, insertStatus.getStatusMessage(), Logger.TYPE_DEBUG);

            Logger.writeLog(this, "Status code: " + insertStatus.getStatusCode(), Logger.TYPE_DEBUG);

            result = false;
        } else {
            Log.d(TAG, "Session insert was successful!");
            Logger.writeLog(this, "Session insert was successful!", Logger.TYPE_DEBUG);
            result = true;
        }
        return result;
    }

    /**
     * Builds a session for one training, or for two merged trainings, with a single calories point
     * spanning the whole interval. The identifier joins the two times as text; for example, start
     * 1000 and end 2000 give "sgt10002000".
     */
    private SessionInsertRequest createSessionInsertRequest(long startTime, long endTime, float calories, String fitnessActivity) {
        Log.i(TAG, "Creating a new session");

        // This builds the same kind of raw calories source as createDataSource, but inline from
        // the package name.
        DataSource dataSource =
                new DataSource.Builder()
                        .setAppPackageName(getPackageName())
                        .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                        .setType(DataSource.TYPE_RAW)
                        .build();

        DataSet caloriesDataSet = DataSet.create(dataSource);
        DataPoint caloriesDataPoint = caloriesDataSet.createDataPoint()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
        caloriesDataPoint.getValue(Field.FIELD_CALORIES).setFloat(calories);
        caloriesDataSet.add(caloriesDataPoint);

        Session session = new Session.Builder()
                .setName("SGT Activity")
                .setDescription("Sport Gear Tracker training")
                .setIdentifier("sgt"+startTime+endTime)
                .setActivity(fitnessActivity)
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build();

        return new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(caloriesDataSet)
                .build();
    }

    /**
     * One calories point that covers the interval from start to end, rather than a single
     * timestamp.
     */
    private DataSet createCaloriesDataSet(long startTime, long endTime, float calories) {
        Log.d(TAG, "createCaloriesDataSet");
        final DataSource dataSource = createDataSource(DataType.TYPE_CALORIES_EXPENDED, this);

        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .setFloatValues(calories);
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * Creates the set with its first sample. The upload listener appends later samples to the same
     * set.
     */
    private DataSet createSpeedDataSet(long time, float speed) {
        Log.d(TAG, "createSpeedDataSet");
        final DataSource dataSource = createDataSource(DataType.TYPE_SPEED, this);

        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimestamp(time, TimeUnit.MILLISECONDS)
                .setFloatValues(speed);
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * The heart-rate value is stored as a float, as the data type's single field expects.
     */
    private DataSet createHeartRateDataSet(long time, int heartRateValue) {
        Log.d(TAG, "createHeartRateDataSet");
        final DataSource dataSource = createDataSource(DataType.TYPE_HEART_RATE_BPM, this);

        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimestamp(time, TimeUnit.MILLISECONDS)
                .setFloatValues(heartRateValue);
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * Values must be in the order latitude, longitude, accuracy, altitude. The caller reorders its
     * callback's arguments to match.
     */
    private DataSet createLocationDataSet(long time, float latitude, float longitude, float accuracy, float altitude) {
        Log.d(TAG, "createLocationDataSet");
        final DataSource dataSource = createDataSource(DataType.TYPE_LOCATION_SAMPLE, this);

        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimestamp(time, TimeUnit.MILLISECONDS)
                .setFloatValues(latitude, longitude, accuracy, altitude);
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * A raw source tied to this app's package. Each create*DataSet method uses it, so all uploads
     * share the same source identity.
     */
    public static DataSource createDataSource(DataType dataType, Context context) {
        return new DataSource.Builder().setAppPackageName(context)
                .setDataType(dataType)
                .setType(DataSource.TYPE_RAW)
                .build();
    }

    /**
     * Fire-and-forget variant: the result only reaches the log, and the caller gets no success
     * value.
     */
    private void deleteCaloriesData(long startTime, long endTime) {
        Log.i(TAG, "Deleting calories data");
        Logger.writeLog(this, "Deleting calories data", Logger.TYPE_DEBUG);
        DataDeleteRequest request = createCaloriesDataDeleteRequest(startTime, endTime);

        // The callback fires when the delete finishes or after the one-minute timeout.
        Fitness.HistoryApi.deleteData(mClient, request)
                .setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                        if (status.isSuccess()) {
                            Log.i(TAG, "Successfully deleted calories expended data");
                            Logger.writeLog(FitHistoryCommunicator.this, "Successfully deleted calories expended data", Logger.TYPE_DEBUG);
                        } else {
                            Log.e(TAG, "Failed to delete calories expended data");
                            Logger.writeLog(FitHistoryCommunicator.this, "Failed to delete calories expended data", Logger.TYPE_DEBUG);
                        }
                    }
                }, 1, TimeUnit.MINUTES);
    }

    /**
     * Blocking delete of calories and sessions in the interval, returning whether the status was
     * success. Callers combine these results to decide whether to retry.
     */
    private boolean deleteCaloriesDataSynchronously(long startTime, long endTime) {
        Log.i(TAG, "Deleting calories data synchronously");
        Logger.writeLog(this, "Deleting calories data synchronously", Logger.TYPE_DEBUG);
        DataDeleteRequest request = createCaloriesDataDeleteRequest(startTime, endTime);

        com.google.android.gms.common.api.Status deleteStatus =
                Fitness.HistoryApi.deleteData(mClient, request)
                        .await(1, TimeUnit.MINUTES);

        boolean result;
        if (!deleteStatus.isSuccess()) {
            Log.e(TAG, "Failed to delete calories data");
            Logger.writeLog(this, "Failed to delete calories data startTime: " + startTime + " endTime: " + endTime +
                    " status code: " + deleteStatus.getStatusCode(), Logger.TYPE_DEBUG);

            result = false;
        } else {
            Log.d(TAG, "Calories delete successful");
            Logger.writeLog(this, "Calories delete successful", Logger.TYPE_DEBUG);
            result = true;
        }
        return result;
    }

    /**
     * Removes both the calories data type and every session in the interval, not only calories.
     */
    private DataDeleteRequest createCaloriesDataDeleteRequest(long startTime, long endTime) {
        return new DataDeleteRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED)
                .deleteAllSessions()
                .build();
    }

    /**
     * Sends the same request as createCaloriesDataDeleteRequest, built inline, with its own log
     * text.
     */
    private boolean deleteSessionSynchronously(long startTime, long endTime) {
        Log.i(TAG, "Deleting session data");
        Logger.writeLog(this, "Deleting session data", Logger.TYPE_DEBUG);

        DataDeleteRequest request = new DataDeleteRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED)
                .deleteAllSessions()
                .build();

        com.google.android.gms.common.api.Status deleteStatus =
                Fitness.HistoryApi.deleteData(mClient, request)
                        .await(1, TimeUnit.MINUTES);

        boolean result;
        if (!deleteStatus.isSuccess()) {
            Log.e(TAG, "Failed to delete sessions");
            Logger.writeLog(this, "Failed to delete sessions startTime: " + startTime + " endTime: " + endTime +
                    " status code: " + deleteStatus.getStatusCode(), Logger.TYPE_DEBUG);
            result = false;
        } else {
            Log.d(TAG, "Sessions deleted successfully");
            Logger.writeLog(this, "Sessions deleted successfully",
                    Logger.TYPE_DEBUG);
            result = true;
        }
        return result;
    }

    private DataReadRequest createReadWeightRequest() {
        // Covers the last 14 days: 14 * 24 * 3600 * 1000 = 1209600000 ms, which still fits in an
        // int before widening to long.
        long endTime = System.currentTimeMillis();
        long startTime = endTime - 14*24*3600*1000;

        // Gives one aggregated weight bucket per day, so each day contributes at most a summary
        // point.
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
        return readRequest;
    }

    /**
     * Fetches the most recent weight from history and stores it in the user's display unit. Its
     * running flag lets checkJobDone wait for it.
     */
    private class ReadUserWeightTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            weightTaskRunning = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "ReadUserWeightTask");
            DataReadRequest readRequest = createReadWeightRequest();
            DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

            // Starting at 0 lets the first data point always win. Afterwards, a point replaces the
            // current one only if it starts strictly later, so the newest day's average is the one
            // kept.
            long startTime = 0;
            float weight = 0;

            if(!dataReadResult.getBuckets().isEmpty()) {
                List<Bucket> buckets = dataReadResult.getBuckets();
                Log.i(TAG, "Number of returned buckets of DataSets is: "
                        + buckets.size());
                for (Bucket bucket : buckets) {
                    List<DataSet> dataSets = bucket.getDataSets();
                    for (DataSet dataSet : dataSets) {
                        List<DataPoint> dataPoints = dataSet.getDataPoints();
                        for (DataPoint dataPoint : dataPoints) {
                            long timeStart = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                            if (timeStart > startTime) {
                                startTime = timeStart;
                                weight = dataPoint.getValue(Field.FIELD_AVERAGE).asFloat();
                                Log.d(TAG, "weight: " + weight + " startTime: " + startTime);
                            }
                        }
                    }
                }
            }

            Log.d(TAG, "weight = " + weight);

            // A weight of 0 means that no point was found in the 14 days, and then nothing is
            // written.
            if(weight > 0) {
                // The history stores kilograms. Dividing by the pound-to-kilogram constant turns
                // the value into pounds for imperial users before it is saved.
                if(SportGearTracker.isImperial()) {
                    weight /= SportGearTracker.CONST_POUND_TO_KG;
                }

                PreferenceManager.getDefaultSharedPreferences(FitHistoryCommunicator.this).edit()
                    .putFloat(getString(R.string.weightKey), weight).apply();

                // Lets other components, and this service's own receiver, pick up the new weight.
                sendBroadcast(new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE"));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the flag change and checkJobDone do not race with doJob.
            weightTaskRunning = false;
            checkJobDone();
        }
    }

    /**
     * Handles trainings queued for removal: it clears their history and drops them from the
     * synchronized set. Only when every delete succeeds does it start the upload pass.
     */
    private class DeleteFileActionTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in the background and read in onPostExecute. It starts true and becomes false on
         * the first failed delete.
         */
        private boolean deleteResult;

        @Override
        protected void onPreExecute() {
            deleteFileRunning = true;
        }

        @Override
        protected Void doInBackground(String... strings) {
            Log.d(TAG, "DeleteFileActionTask");
            Logger.writeLog(FitHistoryCommunicator.this, "DeleteFileActionTask", Logger.TYPE_DEBUG);

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            final String fitRemoveFileListKey = "FIT_REMOVE_FILE_SET_KEY";
            // Holds full file paths, while the synchronized set holds only short names. This is
            // why getName is used before removing.
            Set<String> fitRemoveFileSet = preferences.getStringSet(fitRemoveFileListKey, new HashSet<String>());

            final String fitSynchronizedFilesSetKey = getString(R.string.fitSynchronizedFilesSetKey);
            // A copy: the set returned by getStringSet must not be modified.
            Set<String> synchronizedFilesList = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(FitHistoryCommunicator.this)
                    .getStringSet(fitSynchronizedFilesSetKey, new HashSet<String>()));

            deleteResult = true;
            for(String fileName : fitRemoveFileSet) {
                // Start and end times are taken from the training file itself, so the file must
                // still be readable at this point.
                TrainingData trainingData = new TrainingData(fileName);
                long startTime = trainingData.getStartTime();
                long endTime = trainingData.getEndTime();
                // Dropping the name means that, if the training is still in the collection, the
                // upload pass will treat it as new.
                synchronizedFilesList.remove(new File(fileName).getName());

                // Both deletes are attempted for every file even after an earlier failure. The
                // outcome is only remembered in deleteResult.
                if(!deleteCaloriesDataSynchronously(startTime, endTime)) {
                    deleteResult = false;
                }
                if(!deleteSessionSynchronously(startTime, endTime)) {
                    deleteResult = false;
                }
            }

            // The reduced synchronized set is saved in every case. The removal set is cleared only
            // after full success, so any failure makes every queued file go through deletion again
            // on the next run.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(fitSynchronizedFilesSetKey, synchronizedFilesList);
            if(deleteResult) {
                editor.remove(fitRemoveFileListKey);
            }
            editor.apply();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "DeleteFileActionTask done");
            Logger.writeLog(FitHistoryCommunicator.this, "DeleteFileActionTask done", Logger.TYPE_DEBUG);

            // On failure the upload pass is skipped and the service stops. deleteFileRunning stays
            // true, but the service instance ends with it.
            if(deleteResult) {
                new CheckFilesSynchronizationTask().execute();
            } else {
                setRepeatJobAlarm();
                stopSelf();
            }
        }
    }

    /**
     * Uploads each training not yet in the synchronized set. It stops at the first failure that
     * still has retries left and waits for the alarm.
     */
    private class CheckFilesSynchronizationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Results of the last session insert and data insert. They are fields so the listener
         * callback can set insertDataResult.
         */
        private boolean insertSessionResult;
        private boolean insertDataResult;

        @Override
        protected void onPreExecute() {
            // This pass covers any update that arrived during the delete step, so no rerun is
            // needed for it. A pending retry alarm is also cancelled, since a sync is starting
            // now.
            doJobAgain = false;

            if(alarmMgr != null && alarmIntent != null) {
                alarmMgr.cancel(alarmIntent);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "checkFilesSynchronizationTask");
            TrainingCollection trainingCollection = SportGearTracker.getTrainingCollection();
            // With no collection nothing is uploaded, but onPostExecute still runs and ends the
            // pass.
            if(trainingCollection == null) return null;

            final String fitSynchronizedFilesSetKey = getString(R.string.fitSynchronizedFilesSetKey);
            // Only read with contains here, so the stored set is used without a copy.
            // setFileSynchronized writes a new set for each file.
            Set<String> synchronizedFilesList = PreferenceManager.getDefaultSharedPreferences(FitHistoryCommunicator.this)
                    .getStringSet(fitSynchronizedFilesSetKey, new HashSet<String>());

            // Set when the next training overlaps this one and its calories are merged into this session
            boolean skipNextCaloriesData = false;
            List<TrainingData> trainingDataList = trainingCollection.getAllTrainingsList();
            for(int n = 0; n < trainingDataList.size(); n++) {
                TrainingData trainingData = trainingDataList.get(n);


                final File file = trainingData.getFile();
                String fileName = file.getName();

                if(!synchronizedFilesList.contains(fileName)) {
                    final List<DataSet> dataSetList = new ArrayList<>();

                    long startTime = trainingData.getStartTime();
                    long endTime = trainingData.getEndTime();
                    long timeFromEnd = System.currentTimeMillis() - endTime;

                    // Trainings that ended more than 7 days ago are never uploaded: 7 * 24 * 3600
                    // * 1000 = 604800000 ms. They are left unmarked, so they are checked again on
                    // each pass.
                    if(timeFromEnd > 7*24*3600*1000) {
                        Logger.writeLog(FitHistoryCommunicator.this, "Log file " + file.getName() + " is old. "
                                + timeFromEnd + " ms", Logger.TYPE_DEBUG);
                        // A skip meant for this training ends with it.
                        skipNextCaloriesData = false;
                        continue;
                    }

                    // The previous training's merged session already included this one's calories
                    // and time span, so no session is inserted for it. insertSessionResult keeps
                    // its value from that earlier insert.
                    if(skipNextCaloriesData) {
                        skipNextCaloriesData = false;
                    } else {
                        int calories = trainingData.getSecondaryValue();

                        if(trainingDataList.size() > n+1) {
                            TrainingData otherTrainingData = trainingDataList.get(n+1);

                            // Checks the next training first: an overlap exists when the next one
                            // ends at or after this one starts. Setting the skip flag makes the
                            // next iteration leave out its session.
                            long timeOffset = otherTrainingData.getEndTime() - trainingData.getStartTime();
                            if(timeOffset >= 0) {
                                skipNextCaloriesData = true;
                            } else if(timeOffset < 0 && n -1 >= 0) {
                                otherTrainingData = trainingDataList.get(n-1);
                                Log.d(TAG, "Crossing this start: " + trainingData.getStartTime() + " end: " + trainingData.getEndTime());
                                Log.d(TAG, "Crossing other start: " + otherTrainingData.getStartTime() + " end: " + otherTrainingData.getEndTime());
                                Logger.writeLog(FitHistoryCommunicator.this, "Crossing this start: " + trainingData.getStartTime() + " end: " + trainingData.getEndTime(), Logger.TYPE_DEBUG);
                                Logger.writeLog(FitHistoryCommunicator.this, "Crossing other start: " + otherTrainingData.getStartTime() + " end: " + otherTrainingData.getEndTime(), Logger.TYPE_DEBUG);
                                timeOffset = trainingData.getEndTime() - otherTrainingData.getStartTime();
                            }

                            if(timeOffset >= 0) {
                                Log.w(TAG, "Found crossing. Time: " + timeOffset);

                                // Removes the other training's calories and sessions from history
                                // before the combined session replaces them.
                                deleteCaloriesDataSynchronously(otherTrainingData.getStartTime(), otherTrainingData.getEndTime());

                                int comparePriorityResult = trainingData.comparePriority(otherTrainingData);
                                // A positive comparePriority result makes the other training the
                                // higher-priority one. The lower-priority training contributes
                                // only its calories outside the overlap.
                                TrainingData trainingDataBigger = comparePriorityResult > 0 ? otherTrainingData : trainingData;
                                TrainingData trainingDataSmaller = comparePriorityResult > 0 ? trainingData : otherTrainingData;

                                // Scales the lower-priority calories by the part of its time that
                                // is not overlapped, then adds all of the higher-priority
                                // calories. For example, 300 kcal over 3600000 with an overlap of
                                // 1800000 gives 300 * 1800000 / 3600000 = 150, and with 400 from
                                // the other training the total is 550. The larger of this and the
                                // current training's own calories is kept.
                                int caloriesAppropriate = (int) ((double) trainingDataSmaller.getSecondaryValue() *
                                        (trainingDataSmaller.getTime() - timeOffset) / trainingDataSmaller.getTime()
                                        + trainingDataBigger.getSecondaryValue());

                                calories = Math.max(caloriesAppropriate, calories);
                                // The merged session spans from the earlier start to the later end
                                // of the two trainings.
                                startTime = Math.min(otherTrainingData.getStartTime(), trainingData.getStartTime());
                                endTime = Math.max(otherTrainingData.getEndTime(), trainingData.getEndTime());

                                Log.w(TAG, "session duration: " + (endTime - startTime) + " calories: " + calories);
                            }
                        }

                        insertSessionResult = insertSession(createSessionInsertRequest(startTime, endTime, calories, SportGearTracker.getFitnessPreference()));
                    }

                    // Detail data is uploaded only after a successful session insert. Otherwise
                    // insertDataResult keeps its earlier value, and the retry check below relies
                    // on insertSessionResult alone being false.
                    if(insertSessionResult) {

                        // The callbacks fill dataSetList as samples arrive. Each data type gets
                        // one set, created on its first sample, and later samples are appended to
                        // it.
                        trainingData.readAllDataSynchronously(new TrainingData.ReadDataStateListener() {
                            private DataSet heartRateDataSet = null;
                            private DataSet speedDataSet = null;
                            private DataSet locationDataSet = null;

                            @Override
                            public void onPreExecute() {}

                            @Override
                            public void onValueRead(long time, int value) {
                                if(heartRateDataSet == null) {
                                    heartRateDataSet = createHeartRateDataSet(time, value);
                                    dataSetList.add(heartRateDataSet);
                                } else {
                                    heartRateDataSet.add(heartRateDataSet.createDataPoint()
                                            .setTimestamp(time, TimeUnit.MILLISECONDS)
                                            .setFloatValues(value));
                                }
                            }
                            @Override
                            public void onLocationRead(long time, double lat, double lon, double alt, float accuracy) {
                                if(locationDataSet == null) {
                                    locationDataSet = createLocationDataSet(time, (float)lat, (float)lon, accuracy, (float)alt);
                                    dataSetList.add(locationDataSet);
                                } else {
                                    locationDataSet.add(locationDataSet.createDataPoint()
                                            .setTimestamp(time, TimeUnit.MILLISECONDS)
                                            .setFloatValues((float) lat, (float) lon, accuracy, (float) alt));
                                }
                                Log.d(TAG, "onLocationRead Called");
                                Log.d(TAG, locationDataSet.getDataPoints().toString());
                            }
                            @Override
                            public void onSpeedRead(long time, float value) {
                                // Dividing by 3.6 converts km/h to m/s; for example, 36 becomes
                                // 10.
                                float speedMetersPerSecond = value / 3.6f;
                                if(speedDataSet == null) {
                                    speedDataSet = createSpeedDataSet(time, speedMetersPerSecond);
                                    dataSetList.add(speedDataSet);
                                } else {
                                    speedDataSet.add(speedDataSet.createDataPoint()
                                            .setTimestamp(time, TimeUnit.MILLISECONDS)
                                            .setFloatValues(speedMetersPerSecond));
                                }
                            }
                            @Override
                            public void onPostExecute() {
                                // The upload happens inside this callback because only here are
                                // all samples collected. The result is kept in a field for the
                                // retry check that follows.
                                trainingData.removeAdditionalData();
                                insertDataResult = insertData(dataSetList);
                            }


                        });
                    }

                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FitHistoryCommunicator.this);
                    // The retry counter is stored per file under the file name with a suffix, so
                    // each training has its own limit.
                    String fileRetryCount = fileName + "retryCount";
                    int retryCount = preferences.getInt(fileRetryCount, 0);
                    Logger.writeLog(FitHistoryCommunicator.this, fileName + " retry count = " + retryCount, Logger.TYPE_DEBUG);
                    // While the count is at most 5, a failure raises it by one, sets a 2-minute
                    // alarm and ends the pass, leaving the later files for the retry. Counts 0 to
                    // 5 allow six retries. On a seventh failure, at count 6, the file is marked
                    // done with result false.
                    if(!(insertSessionResult && insertDataResult) && retryCount <= RETRY_COUNT_LIMIT) {
                        retryCount++;
                        preferences.edit().putInt(fileRetryCount, retryCount).apply();

                        setRepeatJobAlarm();
                        return null;
                    } else {
                        // Reached on success, or when retries are exhausted. In both cases the
                        // file is added to the synchronized set.
                        setFileSynchronized(fileName, retryCount <= RETRY_COUNT_LIMIT);
                    }
                } else {
                    // A skip meant for this training ends with it.
                    skipNextCaloriesData = false;
                }
            }
            Log.d(TAG, "Everything synchronized");
            Logger.writeLog(FitHistoryCommunicator.this, "Everything synchronized", Logger.TYPE_DEBUG);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clears the flag that DeleteFileActionTask set, which ends the delete-and-upload
            // unit, then lets checkJobDone decide whether to rerun or stop.
            deleteFileRunning = false;
            checkJobDone();
        }
    }


}
