/*
 * Runs as an IntentService that appends timestamped lines to per-type log files under the app's
 * external files directory, while its static helpers only build intents for it. A caller's
 * writeLog sends a LoggingData extra, and onHandleIntent then writes "time;message" through a
 * writer cached per log type. endWork sends the training's calculators; the handler works out the
 * training's time span, closes the temporary detailed log and renames it to a name carrying
 * "#date=", "#time=", the types and the version. It then records the training in the serialized
 * short-story list and broadcasts the finished file name. continueTrainingLog reverses this by
 * moving the newest finished file back into place as the temporary log so a training can be
 * resumed. The writer cache, the training list and the file name marker are static and shared by
 * all these paths.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingData;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.ElementHistory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Logger extends IntentService {

    /**
     * When debugDisabled is true, TYPE_DEBUG messages still reach logcat but no intent is sent, so
     * they are never written to a file.
     */
    public static class Config {
        public static boolean debugDisabled;
    }

    /**
     * Snapshot rebuilt by continueTrainingLog from the newest finished training file, letting the
     * calculators carry on from the totals and samples they had reached.
     */
    public static class ParametersProviderStateHolder implements ParametersProvider.StateHolder {
        private long startTime;
        private long endTime;

        private int secondaryValue;

        /**
         * Seconds per zone as read from TrainingData; it is not recomputed from the file's lines.
         */
        long[] zoneTime;

        /**
         * Accumulated from each "Heart rate" line read back; for example, values 120, 140 and 130
         * give max 140, sum 390 and counter 3.
         */
        int maxHeartRate;
        long heartRateSum;
        long heartRateValuesCounter;

        /**
         * Heart rate samples as (time, value) pairs, in file order.
         */
        private List<ElementHistory> history;
        /**
         * Location points, each tagged with the most recent heart rate read before it in the file,
         * or 0 if none came earlier.
         */
        private List<LocationWithValue> locationList;

        public TrainingType type;
        public float maxSpeed;
        /**
         * Absolute path the resumed file had before it became the temporary log;
         * restoreLastTrainingLog renames the file back to this path.
         */
        public File lastFile;
        public HashMap<Integer, Long> intervalToTime;

        @Override
        public long getStartTime() {
            return startTime;
        }
        @Override
        public long getEndTime() {
            return endTime;
        }

        public int getSecondaryValue() {
            return secondaryValue;
        }
        public long[] getZoneTime() {
            return zoneTime;
        }
        public int getMaxHeartRate() {
            return maxHeartRate;
        }
        public long getHeartRateSum() {
            return heartRateSum;
        }
        public long getHeartRateValuesCounter() {
            return heartRateValuesCounter;
        }

        public List<ElementHistory> getHistory() {
            return history;
        }
        /**
         * Returns a new empty list on each call while the field is null, so callers can always
         * iterate over the result.
         */
        public List<LocationWithValue> getLocationList() {
            return locationList == null ? new ArrayList<LocationWithValue>() : locationList;
        }
    }

    private static final String LOG_TAG = Logger.class.getSimpleName();
    private static final String TAG     = Logger.class.getSimpleName();

    /**
     * The first four actions are handled in onHandleIntent; ACTION_LOG_WRITE_FINISHED and
     * UPDATED_PREF are only broadcast out to other components.
     */
    public static final String ACTION_END_WORK = "com.galtania.android.sport_gear_tracker.util.END_WORK";
    private static final String ACTION_PUT_SHORT_STORY_TRAINING = "com.galtania.android.sport_gear_tracker.util.ACTION_PUT_SHORT_STORY_TRAINING";
    private static final String ACTION_WRITE_LOG = "com.galtania.android.sport_gear_tracker.util.WRITE_LOG";
    private static final String ACTION_UPDATE_SHORT_STORY_TRAINING = "com.galtania.android.sport_gear_tracker.util.ACTION_UPDATE_SHORT_STORY_TRAINING";
    public static final String ACTION_LOG_WRITE_FINISHED = "com.galtania.android.sport_gear_tracker.ACTION_LOG_WRITE_FINISHED";
    public static final String UPDATED_PREF = "UPDATED_PREF";
    /**
     * The TYPE_ values are both the keys of the writers cache and the selectors for the
     * subdirectory in getDirByType.
     */
    public static final int TYPE_CURRENT_TR = 0;
    public static final int TYPE_ALL_TR = 1;
    public static final int TYPE_DEBUG = 2;
    public static final int TYPE_RAW_DATA = 3;

    /**
     * Ends every finished training file name as "#version=4.txt".
     */
    public static final int LOG_VERSION = 4;
    /**
     * Name of the file that is being appended to inside each type's directory.
     */
    public static final String TEMP_LOG_FILE_NAME = "templog";

    /**
     * Pattern for the date part of rollover file names made in getTempLogFile.
     */
    public  static final String mSimpleDateFormat = "yyyy-MM-dd";

    /**
     * The short-story list is serialized to <root>/tempFiles/ShortStoryTraining.
     */
    private static final String SHORT_STORY_TRAINING_FILE_NAME = "ShortStoryTraining";
    private static final String SHORT_STORY_TRAINING_FILE_PATH = "tempFiles";

    /**
     * In-memory list of finished trainings; ACTION_END_WORK appends to it, and readObjectFromFile
     * replaces it with the copy read from disk.
     */
    public static List<TrainingData> listTrainingData = new ArrayList<>();
    private static final int WRITERS_NUMBER = 4;
    /**
     * At most one open append-mode writer per log type. openLog opens it lazily and flushLog
     * closes and removes it. Because it is static, a writer stays open across intents for as long
     * as the process lives.
     */
    static SparseArray<Writer> writers = new SparseArray<>(WRITERS_NUMBER);

    /**
     * Optional extra name segment, added as "#<marker>" to each training that ends while it is
     * set.
     */
    private static String fileNameMarker = null;

    /**
     * Extra holding the absolute name of the finished training file in the
     * ACTION_LOG_WRITE_FINISHED broadcast.
     */
    public static final String EXTRA_HISTORY_FILE_NAME = "com.galtania.android.sport_gear_tracker.EXTRA_HISTORY_FILE_NAME";

    public Logger() {
        // Name of the IntentService worker thread.
        super("personal_coachLogger");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        switch (action) {
            case ACTION_WRITE_LOG: {
                // When an error is attached, its stack trace is appended to the message, so one
                // log entry can span several lines of the file.
                LoggingData data = (LoggingData) intent.getSerializableExtra("data");
                if (data.hasError()) {
                    data.setMessage(data.getMessage() + "\n" + getStackTrace(data.getErr()));
                }
                writeLog(data.getMessage(), data.getTime(), data.getType());
                break;
            }
            case ACTION_END_WORK: {
                // The calculators serialized by endWork; Location calculators add a file name
                // segment but take no part in the time span.
                @SuppressWarnings("unchecked")
                Collection<ParametersProvider> calculatorList = (Collection) intent.getSerializableExtra(ParametersProvider.TAG);
                // Starting at Long.MAX_VALUE lets the first positive start time win; starts of 0
                // are ignored. For example, starts of 1000, 0 and 800 with last updates of 5000
                // and 5200 give a span from 800 to 5200.
                long timeStart = Long.MAX_VALUE;
                long timeEnd = 0;
                boolean isTrainingStarted = false;

                for (ParametersProvider calculator : calculatorList) {
                    if (calculator.getType() == TrainingType.Location)
                        continue;

                    long calculatorStartTime = calculator.getStartTime();
                    if (calculatorStartTime > 0 && calculatorStartTime < timeStart) {
                        timeStart = calculator.getStartTime();
                    }
                    long calculatorEndTime = calculator.getLastUpdateTime();
                    if (calculatorEndTime > timeEnd) {
                        timeEnd = calculatorEndTime;
                    }
                    // The training counts as started if at least one non-location calculator
                    // reports enough data.
                    isTrainingStarted = isTrainingStarted || calculator.hasEnoughData();
                }
                File fileCurrentTr = getTempLogFile(getBaseContext(), TYPE_CURRENT_TR);
                // With no usable span or no calculator holding enough data, the temporary file is
                // closed and deleted and nothing is recorded or broadcast.
                if (timeStart == 0 || timeStart == Long.MAX_VALUE || timeEnd == 0 || !isTrainingStarted) {
                    Log.e(LOG_TAG, "timeStart == 0 ? " + (timeStart == 0) + "; endTime == 0 ? " + (timeEnd == 0));
                    flushLog(TYPE_CURRENT_TR);
                    fileCurrentTr.delete();
                    Log.d(TAG, "fileCurrentTr.delete()");
                    break;
                }
                // The name is built next to the temporary file. For example, a start of 1000 and
                // an end of 61000 give "#date=1000#time=60000", then each calculator's addition
                // and type, the marker, and "#version=4.txt". dateFile later reads 1000 back from
                // the "date=" segment.
                StringBuilder builder = new StringBuilder(fileCurrentTr.getParent())
                        .append(File.separator)
                        .append("#date=").append(timeStart)
                        .append("#time=").append(timeEnd - timeStart);

                for (ParametersProvider calculator : calculatorList) {
                    // Zone footers are written into the temporary file before it is closed and
                    // renamed, so they end up in the finished file.
                    if (calculator.hasZones()) {
                        writeLog(calculator.getFooter(), System.currentTimeMillis(), TYPE_CURRENT_TR);
                    }
                    builder.append(calculator.getFileNameAddition());
                    if (calculator.getType() != TrainingType.Location) {
                        builder.append("#type=").append(calculator.getType());
                    }
                }

                if (fileNameMarker != null) {
                    builder.append("#").append(fileNameMarker);
                }
                builder.append("#version=").append(LOG_VERSION).append(".txt");
                String fileName = builder.toString();

                // The whole updated list is handed to a separate ACTION_PUT_SHORT_STORY_TRAINING
                // intent, which runs after this one finishes.
                listTrainingData.add(new TrainingData(fileName));
                putShortStoryTraining(getBaseContext(), listTrainingData);

                // Flushing and closing must come before renameTo so buffered lines reach the file
                // and the cached writer no longer points at it; the next writeLog opens a new
                // temporary file.
                flushLog(TYPE_CURRENT_TR);
                Log.d(TAG, "flushLog");
                Log.d(LOG_TAG, "training file exists : " + fileCurrentTr.exists());
                boolean isRenameSuccess = fileCurrentTr.renameTo(new File(fileName));
                // If this exact path had been queued in the preference set of files to remove, it
                // is taken out of that set.
                clearRemoveSet(fileName);
                // The broadcast is sent whatever renameTo returned.
                Intent intent1 = new Intent(ACTION_LOG_WRITE_FINISHED);
                intent1.putExtra(EXTRA_HISTORY_FILE_NAME, fileName);
                sendBroadcast(intent1);

                Log.d(LOG_TAG, "training file rename result : " + isRenameSuccess
                        + "; name: " + fileName
                        + "; training file exists : " + fileCurrentTr.exists());
                break;
            }
            case ACTION_PUT_SHORT_STORY_TRAINING:
                // Serializes the list carried in the intent, replacing the file's previous
                // contents.
                writeObjectToFile(getBaseContext(), intent.getSerializableExtra("data"));
                break;
            case ACTION_UPDATE_SHORT_STORY_TRAINING: {
                // Reloads listTrainingData from disk, then tells listeners through UPDATED_PREF.
                readObjectFromFile(getBaseContext());
                Intent intent1 = new Intent(UPDATED_PREF);
                Logger.this.sendBroadcast(intent1);
                break;
            }
        }
    }

    /**
     * Affects only trainings that end after this call; passing null removes the segment from later
     * names.
     */
    public static void setFileNameMarker(String newMarker) {
        fileNameMarker = newMarker;
    }

    /**
     * The set from getStringSet is copied before removing the name, because SharedPreferences
     * expects callers not to modify the instance it returns.
     */
    public void clearRemoveSet(String absoluteFileName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> removeFileSet =
                prefs.getStringSet(getString(R.string.removeFileSetKey), new HashSet<String>());
        if (removeFileSet.contains(absoluteFileName)) {
            Set<String> rfs = new HashSet<>(removeFileSet);
            rfs.remove(absoluteFileName);
            prefs.edit().putStringSet(getString(R.string.removeFileSetKey), rfs).apply();
        }
    }

    /**
     * The overloads fill in the current time and a null error, and all of them end in the private
     * five-argument version.
     */
    public static void writeLog(Context context, String msg, Throwable err, int logType) {
        writeLog(context, msg, err, logType, System.currentTimeMillis());
    }

    public static void writeLog(Context context, String msg, int logType) {
        writeLog(context, msg, logType, System.currentTimeMillis());
    }

    public static void writeLog(Context context, String msg, int logType, long time) {
        writeLog(context, msg, null, logType, time);
    }

    /**
     * Logs to logcat first, tagged with the caller's class name, and only then queues the file
     * write. The timestamp is taken here, at the call, not when the service thread writes.
     */
    private static void writeLog(Context context, String msg, Throwable err, int logType, long time) {
        Log.d(context.getClass().getSimpleName(), msg, err);
        if (logType == TYPE_DEBUG && Config.debugDisabled) return;

        Intent intent = new Intent(context, Logger.class);
        intent.setAction(ACTION_WRITE_LOG);
        intent.putExtra("data", new LoggingData(logType, msg, time, err));
        context.startService(intent);
    }

    /**
     * Closing and removing the entry makes the next openLog create a fresh FileWriter; if flush or
     * close throws, the entry is left in the cache.
     */
    private void flushLog(int fileType) {
        Writer writer = writers.get(fileType);
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
                writers.remove(fileType);
            } catch (Exception e) {
                Log.e(LOG_TAG, "FAILED TO FLUSH LOG", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures printStackTrace output in memory by appending each byte written as one char; if
     * this fails, an empty string is returned.
     */
    private static String getStackTrace(Throwable e) {
        String trace = "";
        try {
            OutputStream out = new OutputStream() {
                StringBuffer    msg = new StringBuffer();
                @Override
                public void write(int oneByte) throws IOException {
                    msg.append((char) oneByte);
                }
                @Override
                public String toString() {
                    return msg.toString();
                }
            };
            PrintStream err = new PrintStream(out);
            e.printStackTrace(err);
            trace = out.toString();
            err.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            e.printStackTrace();
        }
        return trace;
    }

    /**
     * Today's date formatted with mSimpleDateFormat in the US locale, so the digits stay ASCII
     * whatever the device locale is.
     */
    public static String getFormatedDate() {
        Date now = Calendar.getInstance().getTime();
        Date stamp = new Timestamp(now.getTime());
        return getFormatedDate(stamp);
    }

    public static String getFormatedDate(Date stamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(mSimpleDateFormat, Locale.US);
        return sdf.format(stamp);
    }

    /**
     * Opens an append-mode writer only when none is cached. If opening throws, no writer is
     * stored, and the write that follows in writeLog fails inside its catch, so that message is
     * dropped.
     */
    private void openLog(int fileType) {
        try {
            if (writers.get(fileType) == null) {
                writers.put(fileType, new FileWriter(getTempLogFile(this, fileType), true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the type's directory if it is absent, so listFiles below works on an existing
     * directory.
     */
    private static File getDirFileByType(Context context, int fileType) {
        String dir = getDirByType(fileType);
        File logFile = new File(getRootDirFullName(context) + dir);
        if (!logFile.exists()) { logFile.mkdirs(); }

        return logFile;
    }

    /**
     * Returns <root><dir>templog. For types other than the current training, once templog passes
     * 500 KB it returns a dated "(1).txt" file instead; with integer division, 512999 bytes gives
     * 500 and no rollover, while 513024 bytes gives 501 and a rollover.
     */
    public static File getTempLogFile(Context context, int fileType) {
        String dir = getDirByType(fileType);

        File logFile = new File(getRootDirFullName(context) + dir);
        if (!logFile.exists()) { logFile.mkdirs(); }
        logFile = new File(getRootDirFullName(context) + dir + TEMP_LOG_FILE_NAME);

        if (fileType != TYPE_CURRENT_TR && logFile.length() / 1024 > 500) {
            logFile = new File(getRootDirFullName(context) + dir + getFormatedDate() + "(" + 1 + ").txt");
        }

        return logFile;
    }

    /**
     * An unknown type gives an empty string, so its files would sit directly in the root
     * directory.
     */
    private static String getDirByType(int fileType) {
        String dir = "";
        switch (fileType) {
            case TYPE_CURRENT_TR:
                dir =  "/user/detailed/";
                break;
            case TYPE_DEBUG:
                dir =  "/dev/debug/";
                break;
            case TYPE_ALL_TR:
                dir =  "/user/general/";
                break;
            case TYPE_RAW_DATA:
                dir =  "/dev/raw/";
                break;
        }
        return dir;
    }

    @Nullable
    public static List<File> getAllFilesSortByDate(Context context, int fileType) {
        File logFile = getDirFileByType(context, fileType);
        File[] logFileList = logFile.listFiles();
        List<File> fileList = null;
        if (logFileList != null) {
            Arrays.sort(logFileList, new Comparator<File>() {
                @Override
                public int compare(File fileA, File fileB) {
                    long timeA = dateFile(fileA.getName());
                    long timeB = dateFile(fileB.getName());
                    if (timeA > timeB) {
                        return -1;
                    } else if (timeA < timeB) {
                        return 1;
                    }
                    return 0;
                }
            });
            fileList = Arrays.asList(logFileList);
        }
        return fileList;
    }

    @Nullable
    public static File getLastModifiedFile(Context context, int fileType) {
        File logFile = getDirFileByType(context, fileType);
        File[] logFileList = logFile.listFiles();
        File result = null;
        if (logFileList != null && logFileList.length > 0) {
            Arrays.sort(logFileList, new Comparator<File>() {
                @Override
                public int compare(File fileA, File fileB) {
                    long timeA = fileA.lastModified();
                    long timeB = fileB.lastModified();
                    if (timeA > timeB) {
                        return -1;
                    } else if (timeA < timeB) {
                        return 1;
                    }
                    return 0;
                }
            });
            result = logFileList[0];
        }
        return result;
    }

    /**
     * The file with the largest "#date=" value, or null when the directory has no files.
     */
    public static File getLastFileByType(Context context, int fileType) {
        List<File> files = getAllFilesSortByDate(context, fileType);
        return (files != null && files.size() > 0) ? files.get(0) : null;
    }

    /**
     * Takes the second "#" segment and the value after its "="; for example,
     * "#date=1000#time=60000#version=4.txt" gives 1000 and "templog" gives 0. A parse error is
     * logged and also gives 0.
     */
    private static long dateFile(String str) {
        long lngDate = 0;
        try {
            String fileParams[] = str.split("#");
            lngDate = fileParams.length > 1 ? Long.parseLong(fileParams[1].split("=")[1]) : 0;
        } catch (Exception e) {
            Log.e(TAG, "Date split error for file: " + str, e);
        }
    
        return lngDate;
    }

    private static String getRootDirFullName(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName()+"/files";
    }

    public static void endWork(Context context, ParametersProvider calculator) {
        List<ParametersProvider> calculatorList = new ArrayList<>(1);
        calculatorList.add(calculator);
        endWork(context, calculatorList);
    }

    /**
     * Uses the application context. The collection is cast to Serializable, so callers must pass a
     * serializable implementation such as ArrayList.
     */
    public static void endWork(Context context, Collection<ParametersProvider> calculatorList) {
        Intent intent = new Intent(context.getApplicationContext(), Logger.class);
        intent.setAction(ACTION_END_WORK);
        intent.putExtra(ParametersProvider.TAG, (Serializable) calculatorList);
        context.startService(intent);
    }

    /**
     * Removes the cached writer without closing it, then deletes the temporary file, so the next
     * write starts a fresh file.
     */
    public static void clearCurrentTraining(Context context) {
        writers.remove(TYPE_CURRENT_TR);
        File f = getTempLogFile(context, TYPE_CURRENT_TR);
        f.delete();
        Log.d(TAG, "f.delete()");
    }

    /**
     * Reads the timestamp before the first ";" on the file's first line; returns -1 when the file
     * is absent or the number cannot be parsed.
     */
    private static long getTimeStart(Context context, int fileType) {
        String filePath = getRootDirFullName(context) + getDirByType(fileType) + TEMP_LOG_FILE_NAME;
        File f = new File(filePath);
        FileReader fr;
        BufferedReader br;
        long timeStart = -1;
        if(f.exists()){
            try {
                fr = new FileReader(f);
                br = new BufferedReader(fr);

                timeStart = Long.parseLong(br.readLine().split(";")[0]);
                br.close();
                fr.close();
            } catch (NumberFormatException | IOException e) {
                e.printStackTrace();
            }
        }
        return timeStart;
    }

    /**
     * Each entry is "time;msg" followed by a newline, with a time of 0 replaced by now. Flushing
     * after every write keeps the file current even if the process is killed while the writer
     * stays open.
     */
    private void writeLog(String msg, long time, int logType) {
        Writer currentWriter = null;
        try {
            openLog(logType);

            time = time == 0 ? System.currentTimeMillis() : time;

            currentWriter = writers.get(logType);
            currentWriter.write(time + ";" + msg + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (currentWriter != null) {
                try {
                    currentWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the newest finished training by "#date=" value and returns the timestamp of its last
     * line; reading stops at the first empty line. It returns 0 when there is no file or the line
     * cannot be parsed.
     */
    public static long getLastTrainingEndTime(Context context) {
        long timeEnd = 0;
        List<File> allFails = getAllFilesSortByDate(context, TYPE_CURRENT_TR);
        if (allFails == null || allFails.size() <= 0) { return timeEnd; }

        File lastFile = allFails.get(0);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(lastFile));

            String line, lastLine = "";
            while ((line = br.readLine()) != null && !line.isEmpty()) {
                lastLine = line;
            }
            String timeStr = lastLine.split(";")[0];
            if (!timeStr.isEmpty()) {
                timeEnd = Long.parseLong(timeStr);
            }
        } catch (IOException | NumberFormatException e) {
            writeLog(context, "Exception in getLastTrainingEndTime", e, Logger.TYPE_DEBUG);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return timeEnd;
    }

    /**
     * Expects lines of the form "time;x;label;values…". It rebuilds the heart rate and location
     * data, then closes the cached writer, deletes the temporary file and renames the newest
     * finished file to take its place. It then opens an append writer on it, so new entries extend
     * the resumed training. It expects at least one file to be present.
     */
    public static ParametersProviderStateHolder continueTrainingLog(Context context) {
        List<File> allFails = getAllFilesSortByDate(context, TYPE_CURRENT_TR);
        File lastFile = allFails.get(0);

        ParametersProviderStateHolder stateHolder = new ParametersProviderStateHolder();
        TrainingData data = new TrainingData(lastFile);
        stateHolder.intervalToTime = data.getIntervalToTime();
        List<ElementHistory> history = new ArrayList<>();
        List<LocationWithValue> locationList = new ArrayList<>();

        int maxHeartRate = 0;
        long heartRateSum = 0, heartRateValuesCounter = 0;
        stateHolder.maxSpeed = data.getMaxSpeed();

        BufferedReader br = null;
        FileReader fr = null;
        try {
            fr = new FileReader(lastFile);
            br = new BufferedReader(fr);

            String line;
            // last heart rate read so far, attached to following location points
            int heartRate = 0;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(";");
                if (split.length <= 2) continue;
                // The third field is the record label; lines with other labels, or with too few
                // fields, are skipped.
                switch (split[2]) {
                    case "Heart rate":
                        if (split.length <= 3) break;
                        stateHolder.type = TrainingType.HeartRate;
                        long time = Long.parseLong(split[0]);
                        heartRate = Integer.parseInt(split[3]);
                        if (heartRate > maxHeartRate) {
                            maxHeartRate = heartRate;
                        }
                        heartRateSum += heartRate;
                        heartRateValuesCounter ++;
                        history.add(new ElementHistory(time, heartRate));
                        break;
                    case "Location":
                        if (split.length <= 4) break;
                        double lat = Double.parseDouble(split[3]);
                        double lon = Double.parseDouble(split[4]);
                        // The altitude field is optional and defaults to 0.0.
                        double altitude = split.length > 5 ? Double.parseDouble(split[5]) : 0.0;
                        locationList.add(new LocationWithValue(lat, lon, altitude, heartRate));
                        break;
                }
            }
            // The old writer is closed before the temporary file is deleted; the put below then
            // replaces its cache entry.
            Writer fileWriter = writers.get(TYPE_CURRENT_TR);
            if (fileWriter != null) {
                fileWriter.close();
            }

            File tempFile = getTempLogFile(context, TYPE_CURRENT_TR);
            tempFile.delete();
            Log.d(TAG, "tempFile.delete()");

            // The original path is kept so restoreLastTrainingLog can move the file back, and it
            // is also passed to SportGearTracker.removeFile.
            stateHolder.lastFile = lastFile.getAbsoluteFile();
            File oldFile = lastFile.getAbsoluteFile();
            lastFile.renameTo(tempFile);
            writers.put(TYPE_CURRENT_TR, new FileWriter(tempFile, true));

            SportGearTracker.removeFile(oldFile);
            Log.d(TAG, "SportGearTracker.removeFile()");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't continue log file", e);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // These totals come from TrainingData, built from the file, and are set even if reading
        // the lines failed partway.
        stateHolder.startTime = data.getStartTime();
        stateHolder.endTime = data.getEndTime();
        stateHolder.secondaryValue = data.getSecondaryValue();
        stateHolder.maxHeartRate = maxHeartRate;
        stateHolder.heartRateSum = heartRateSum;
        stateHolder.heartRateValuesCounter = heartRateValuesCounter;
        stateHolder.history = history;
        stateHolder.zoneTime = data.getZoneTime();
        stateHolder.locationList = locationList;
        return stateHolder;
    }

    /**
     * Undoes continueTrainingLog by renaming the temporary file back to its recorded path, but
     * only when both exist, and then refreshes the training collection.
     */
    public static void restoreLastTrainingLog(Context context, ParametersProviderStateHolder stateHolder) {
        File tempFile = getTempLogFile(context, TYPE_CURRENT_TR);
        if (tempFile.exists() && stateHolder.lastFile != null) {
            tempFile.renameTo(stateHolder.lastFile);
            SportGearTracker.updateTrainingCollection();
        }
    }

    /**
     * Queues the list for serialization on this service's own worker thread instead of writing it
     * directly.
     */
    private void putShortStoryTraining(Context context, List<TrainingData> params) {
        Intent intent = new Intent(context, Logger.class);
        intent.setAction(ACTION_PUT_SHORT_STORY_TRAINING);
        intent.putExtra("data", (Serializable) params);
        context.startService(intent);
    }

    public static void updateShortStoryTraining(Context context) {
        Intent intent = new Intent(context, Logger.class);
        intent.setAction(ACTION_UPDATE_SHORT_STORY_TRAINING);
        context.startService(intent);
    }

    /**
     * Creates the tempFiles directory if needed, so the stream opened on this path has a parent
     * directory.
     */
    private String getShortStoryTrainingFileName(Context context) {
        String tempFilesDir = getRootDirFullName(context) + "/" + SHORT_STORY_TRAINING_FILE_PATH;
        File file = new File(tempFilesDir);
        if (!file.exists()) file.mkdirs();
        return tempFilesDir + "/" + SHORT_STORY_TRAINING_FILE_NAME;
    }

    /**
     * FileOutputStream without append overwrites the file, so the file always holds only the
     * latest serialized list.
     */
    private void writeObjectToFile(Context context, Object object) {
        ObjectOutputStream objectOut = null;
        try {
            String filename = getShortStoryTrainingFileName(context);
            FileOutputStream fileOut = new FileOutputStream(filename);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            objectOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readObjectFromFile(Context context) {
        ObjectInputStream objectIn = null;
        Object object = null;
        try {
            String filename = getShortStoryTrainingFileName(context);
            File file = new File(filename);
            if (!file.exists()) {
                listTrainingData = new ArrayList<>();
                return;
            }
            FileInputStream fileIn = new FileInputStream(filename);
            objectIn = new ObjectInputStream(fileIn);
            object = objectIn.readObject();

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listTrainingData = (ArrayList<TrainingData>) object;
        if (listTrainingData == null) listTrainingData = new ArrayList<>();
    }

    /**
     * Writes to <raw dir>/<relativePath>; only the raw directory itself is created, and errors are
     * only printed.
     */
    public static void writeSerializable(Context context, Serializable object, String relativePath) {
        String fileName = getDirFileByType(context, TYPE_RAW_DATA).getAbsolutePath() + File.separator + relativePath;
        ObjectOutput output = null;

        try {
            output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            output.writeObject(object);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is absent or cannot be read or deserialized, so callers must
     * check for null.
     */
    public static Object readSerializable(Context context, String relativePath) {
        File file = new File(getDirFileByType(context, TYPE_RAW_DATA).getAbsolutePath() + File.separator + relativePath);
        if (!file.exists()) {
            Log.e(TAG, "File not exists " + file.getAbsolutePath());
            return null;
        }

        ObjectInput input = null;
        Object result = null;
        try {
            input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            result = input.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    
}
