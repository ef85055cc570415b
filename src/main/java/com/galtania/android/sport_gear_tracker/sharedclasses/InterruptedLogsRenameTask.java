/*
 * Finishes training logs that were left without a final name. It reads each file's
 * semicolon-separated lines and feeds heart-rate samples plus the user's age, weight and gender
 * into a CaloriesCalculator. It then either appends a footer and renames the file with its start
 * time, duration, calculator data and log version, or deletes the file. When given no files, it
 * scans the detailed logs folder itself, and afterwards the training collection is refreshed on
 * the main thread.
 */
package com.galtania.android.sport_gear_tracker.sharedclasses;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.CaloriesCalculator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;

public class InterruptedLogsRenameTask extends AsyncTask<File, Void, Void> {

    private static final String TAG = InterruptedLogsRenameTask.class.getSimpleName();

    /**
     * Each pattern must match the whole description field. For example, "Weight: 72.5" matches
     * WEIGHT_REGEX, and the text after the space, 72.5, is parsed.
     */
    public static final String AGE_REGEX = "Age: \\d*";
    public static final String WEIGHT_REGEX = "Weight: \\d.*";
    public static final String GENDER_REGEX = "Gender: \\w*";

    private Context context;
    /**
     * Static, so all instances share it: false from onPreExecute until the end of doInBackground,
     * then true, which lets other code poll whether a run has finished.
     */
    public static boolean isExecuted;

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "preExecute");
        isExecuted = false;
    }

    @Override
    protected Void doInBackground(final File... files) {
        Log.d(TAG, "doInBackground ");
        // The context is fetched here because both the folder path and the gender key need it.
        context = SportGearTracker.getContext();

        if (files == null || files.length == 0) {
            Log.d(TAG, "files == null");
            renameInterruptedLogs();
        } else {
            Log.d(TAG, "files != null");
            Log.d(TAG, "files length =" + files.length);
            rename(files);
        }
        isExecuted = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.d(TAG, "postExecute");
        SportGearTracker.updateTrainingCollection();
    }

    private void renameInterruptedLogs() {
        File logsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/" + context.getPackageName() + "/files/user/detailed/");

        if (logsDir.exists()) {
            Log.d(TAG, "logsDir exists");
            File[] interruptedFiles = logsDir.listFiles(new FilenameFilter() {
                private static final String VERSION_CONTAINS = "#version";
                private static final String CORRECT_NAME_REGEX = ".*\\.txt";

                @Override
                public boolean accept(File dir, String filename) {
                    // A name counts as interrupted unless it both ends in .txt and contains
                    // "#version", the two marks that rename gives a finished log.
                    return  !(filename.matches(CORRECT_NAME_REGEX) && hasVersion(filename));
                }

                private boolean hasVersion(String filename) {
                    return filename.contains(VERSION_CONTAINS);
                }
            });

            Log.d(TAG, interruptedFiles.length + " interrupted files found");
            rename(interruptedFiles);
        } else {
            Log.w(TAG, "Logs directory does not exist");
        }
    }

    private void rename(File[] interruptedFiles) {
        for (File f : interruptedFiles) {
            rename(f);
        }
    }

    private void rename(File f) {
        FileReader fileReader = null;
        BufferedReader buffer = null;
        try {
            fileReader = new FileReader(f);
            buffer = new BufferedReader(fileReader);

            String line;
            long startTime = 0;
            long lastTime = 0;
            CaloriesCalculator calculator = new CaloriesCalculator();

            while ((line = buffer.readLine()) != null) {
                String[] lineSplit = line.split(";");
                // A line needs at least three fields, with the time first and the description
                // third; heart-rate lines also need a fourth field holding the bpm value.
                if (lineSplit.length > 2) {
                    String curentDesc = lineSplit[2];

                    if (curentDesc.equals("Heart rate") && lineSplit.length > 3) {
                        long time = Long.parseLong(lineSplit[0]);
                        // The first heart-rate time becomes the start, with zero meaning unset;
                        // lastTime keeps the latest time read.
                        if (startTime == 0) {
                            startTime = time;
                        }

                        int heartRate = Integer.parseInt(lineSplit[3]);
                        calculator.calculate(time, heartRate);
                        lastTime = time;
                    } else if (curentDesc.matches(AGE_REGEX)) {
                        int age = Integer.parseInt(curentDesc.split(" ")[1]);
                        calculator.setAge(age);
                    } else if (curentDesc.matches(WEIGHT_REGEX)) {
                        float weight = Float.parseFloat(curentDesc.split(" ")[1]);
                        calculator.setWeight(weight);
                    } else if (curentDesc.matches(GENDER_REGEX)) {
                        String gender = curentDesc.split(" ")[1];
                        boolean isMale = gender.equals(context.getString(R.string.maleKey));
                        calculator.setMale(isMale);
                    }
                }
            }

            int calories = (int) calculator.getSecondaryValue();

            // A file is kept only if it had heart-rate samples and a positive calorie result;
            // otherwise it is deleted.
            if (startTime > 0 && lastTime > 0 && calories > 0) {
                Writer writer = new FileWriter(f, true);
                // The footer line is stamped with the current time and appended before the rename.
                writer.write(System.currentTimeMillis() + ";" + calculator.getFooter() + "\n");
                writer.close();

                // Example: samples at 1000 and 61000 give "#date=1000#time=60000", followed by the
                // calculator's addition, then "#version=" with the log version and ".txt".
                String filePart = "#date=" + startTime +
                        "#time=" + (lastTime - startTime) +
                        calculator.getFileNameAddition() +
                        "#version=" + Logger.LOG_VERSION +
                        ".txt";

                File newFile = new File(f.getParent() + File.separator + filePart);
                Log.d(TAG, "Renaming " + f.getName() + " to " + newFile.getName());
                f.renameTo(newFile);
            } else {
                f.delete();
                Log.d(TAG, "Deleting file " + f.getName());
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (NumberFormatException e) {
            // A bad number stops work on this file: it is neither renamed nor deleted, so it still
            // matches the filter on the next scan.
            Log.e(TAG, "NumberFormatException", e);
        } finally {
            // Both readers are closed separately, so a failure closing one is logged and does not
            // stop the other from being closed.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close buffer", ex);
                }
            }

            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Can't close filereader", ex);
                }
            }
        }
    }
}
