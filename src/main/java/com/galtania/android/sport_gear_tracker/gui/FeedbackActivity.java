/*
 * Builds a support e-mail from the user's text plus a diagnostic report and hands it to a mail app
 * chosen by the user. On submit, the body collects the app and device versions, the stored
 * Bluetooth device, a set of setting flags, details of the last used watch and versions of related
 * Google packages, all read from the default shared preferences and the package manager. If the
 * check boxes ask for it, the newest debug log and training files from Logger are attached. The
 * screen closes once the chooser is started.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class FeedbackActivity extends Activity {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private EditText comment;
    private Button submit;
    private CheckBox appendLog;
    private CheckBox appendLastTraining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        comment = (EditText) findViewById(R.id.comment);
        appendLog = (CheckBox) findViewById(R.id.appendLog);
        appendLastTraining = (CheckBox) findViewById(R.id.appendLastTraining);
        submit = (Button) findViewById(R.id.submit);

        // All the work happens on submit, so the report reflects the preferences and installed
        // packages at that moment.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SEND_MULTIPLE with the rfc822 type makes the chooser offer e-mail apps and lets
                // the intent carry more than one attachment.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.developer_email));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SGT Feedback");

                // The user's text comes first; the diagnostic sections are appended below it.
                StringBuilder commentString = new StringBuilder(comment.getText().toString());

                // If the app's own package info cannot be read, the version lines are left out and
                // the report goes on.
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String appVersion = pinfo.versionName;
                    commentString.append("\n\n--------- General info ---------\n\n")
                            .append("SGT version: ").append(appVersion)
                            .append("\nVersion code: ").append(pinfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The device make, model and SDK level come from android.os.Build and need no
                // lookup.
                commentString.append("\n")
                        .append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
                        .append("Android SDK version: ").append(Build.VERSION.SDK_INT)
                        .append("\n-------------------------------");

                // The adapter name and address use the same keys DeviceScanActivity writes when a
                // device is picked; "-" means no device was ever chosen.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                commentString.append("\n\n--------- Adapter info ---------\n")
                        .append("Bluetooth adapter: ").append(sharedPreferences.getString("DEVICE_NAME", "-"))
                        .append("\nMAC address: ").append(sharedPreferences.getString(getResources().getString(R.string.bleDeviceAddressKey), "-"));

                // Each flag is read with a fallback default, so a setting never stored is reported
                // with that default, not shown as missing.
                commentString.append("\n\n--------- Settings info ---------\n")
                        .append("Checkbox google fit: ").append(sharedPreferences.getBoolean(getString(R.string.useGoogleFitKey), false))
                        .append("\nCheckbox location: ").append(sharedPreferences.getBoolean(getString(R.string.useLocationKey), true))
                        .append("\nCheckbox Master/Slave: ").append(sharedPreferences.getBoolean(getString(R.string.masterSlaveModeKey), true))
                        .append("\nCheckbox Fitness Dj: ").append(sharedPreferences.getBoolean(getString(R.string.musicPreferenceKey), false))
                        .append("\nCheckbox reload bluetooth: ").append(sharedPreferences.getBoolean(getString(R.string.restartBTOnDisconnectKey), false))
                        .append("\nCheckbox Fit BLE API: ").append(sharedPreferences.getBoolean(getString(R.string.fitBleApiTestKey), false));

                // Watch details use "" or -1 when no watch has reported them.
                commentString.append("\n\n--------- Last used watch ---------\n")
                        .append("Watch name: ").append(sharedPreferences.getString(getString(R.string.manufacturerKey), "")).append(" ")
                        .append(sharedPreferences.getString(getString(R.string.modelKey), ""))
                        .append("\nAndroid SDK version: ").append(sharedPreferences.getInt(getString(R.string.androidVersionKey), -1))
                        .append("\nAndroid wear version: ").append(sharedPreferences.getInt(getString(R.string.androidWearVersionKey), -1))
                        .append("\nPlay services version: ").append(sharedPreferences.getInt(getString(R.string.playServicesVersionKey), -1));

                // Compares the Play services version the app was built against with the version
                // installed on the device.
                commentString.append("\n\n--------- Other info ---------\n")
                        .append("Google play services application version: ").append(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                // On lookup failure only the label is written, with no value after it.
                try {
                    commentString.append("\nGoogle play services version on device: ")
                            .append(getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                commentString.append("\nGoogle fit version on device is ");
                // The label is written first, so a missing package yields "... is not installed".
                try {
                    commentString.append(getPackageManager().getPackageInfo("com.google.android.apps.fitness", 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    commentString.append("not installed");
                }
                commentString.append("\nAndroid wear version on device is ");
                try {
                    commentString.append(getPackageManager().getPackageInfo("com.google.android.wearable.app", 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    commentString.append("not installed");
                }

                emailIntent.putExtra(Intent.EXTRA_TEXT, commentString.toString());

                // Each attachment is added only when its box is checked and Logger returns a file
                // of that type.
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                if (appendLog.isChecked()) {
                    File debugLog = Logger.getLastFileByType(getApplicationContext(), Logger.TYPE_DEBUG);
                    if (debugLog != null) {
                        Log.d(TAG, debugLog.getAbsolutePath());
                        uriList.add(Uri.fromFile(debugLog));
                        Log.d(TAG, "debug log appended");
                    }
                }
                if (appendLastTraining.isChecked()) {
                    File lastTraining = Logger.getLastFileByType(getApplicationContext(), Logger.TYPE_CURRENT_TR);
                    if (lastTraining != null) {
                        Log.d(TAG, lastTraining.getAbsolutePath());
                        uriList.add(Uri.fromFile(lastTraining));
                        Log.d(TAG, "last training appended");
                    }
                }
                // EXTRA_STREAM is set only when there is at least one file to attach.
                if (!uriList.isEmpty()) {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }

                // The chooser lets the user pick which mail app sends the message.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.selectMailAppTitle)));

                // Closing right after the chooser starts means returning from the mail app does
                // not land back on the filled-in form.
                finish();
            }
        });
    }
}
