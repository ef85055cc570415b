/*
 * Handles uncaught exceptions by logging the throwable, stopping the Bluetooth LE service, writing
 * a plain-text crash report to default shared preferences under the key "report", then relaunching
 * the app and ending the process. The report holds the app version, device model, SDK level, the
 * exception with its stack trace, and one level of cause.
 */
package com.galtania.android.sport_gear_tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

public class SGTExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Uncaught exception";

    private final Context context;

    public SGTExceptionHandler(final Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        Logger.writeLog(this.context, TAG, e, Logger.TYPE_DEBUG);

        e.printStackTrace();

        // get stacktrace elements and thread
        StackTraceElement[] arr = e.getStackTrace();
        String thread =  t.toString();

        // report data
        final StringBuilder report = new StringBuilder();

        // Stopping the service has its own try block, so a failure here is only logged and the
        // report is still built.
        try {
            this.context.stopService(new Intent(context, BluetoothLeService.class));
        } catch (Exception ex) {
            Logger.writeLog(this.context, TAG + " - Failed to stop BluetoothLeService", ex, Logger.TYPE_DEBUG);
        }

        try {
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            String version = pinfo.versionName;
            int versionCode = pinfo.versionCode;
            report.append("\n\n--------- General info ---------\n\n");
            report.append("SGT version: ");
            report.append(version);
            report.append("\nVersion code: ");
            report.append(versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        report.append("\n");
        report.append("Device: ");
        report.append(android.os.Build.MODEL);
        report.append("\n");
        report.append("Android SDK version: ");
        report.append(Build.VERSION.SDK_INT);
        report.append("\n-------------------------------\n\n");

        report.append(e.toString());
        report.append("\n\n");
        report.append("--------- Stack trace ---------\n\n");
        // The thread description is appended directly before the first frame, without a line break
        // of its own.
        report.append(thread);
        for (StackTraceElement el :arr){
            report.append("\t");
            report.append(el.toString());
            report.append("\n");
        }
        report.append("-------------------------------\n\n");

        // cause
        report.append("--------- Cause ---------\n\n");
        // Only the direct cause is reported; causes nested deeper are not walked.
        Throwable cause = e.getCause();
        if(cause != null)
        {
            report.append(cause.toString());
            report.append("\n\n");
            arr = cause.getStackTrace();
            for (StackTraceElement el : arr) {
                report.append("\t");
                report.append(el.toString());
                report.append("\n");
            }
        }
        report.append("-------------------------------\n\n");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SGTExceptionHandler.this.context);
        // commit() writes synchronously, so the report is stored before restartApplication() calls
        // System.exit.
        preferences.edit().putString("report", report.toString()).commit();

        try {
            restartApplication();
        } catch (Exception ex) {
            Logger.writeLog(this.context, TAG + " - Failed to restart application", ex, Logger.TYPE_DEBUG);
        }
    }

    /**
     * Starts the launch activity with FLAG_ACTIVITY_CLEAR_TOP, then ends the process with status
     * 2. A null launch intent throws before System.exit is reached, and the caller catches and
     * logs that exception.
     */
    private void restartApplication() {
        final Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
        System.exit(2);
    }
}
