/*
 * Runs the app's home screen: a three-page pager of training-total headers, buttons that open the
 * history or start a workout, an ad banner, and either a music banner or a Google Fit sign-in
 * button. A broadcast receiver is registered in onResume and unregistered in onPause. It reacts to
 * disconnect, collection-update and device-data events by hiding the disconnect menu item,
 * refreshing the pager fragments or asking to email raw device data. startTrainingClick runs an
 * ordered chain of checks (slave mode, existing connection, location services, user settings,
 * Bluetooth state, a recent workout) and the first match decides whether it calls
 * doProgressConnect, opens another activity or shows a dialog. Shared preferences carry flags
 * between launches: pending device data, the do-not-ask choice, a stored error report and a Fit
 * error code.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.dialog.AboutDialog;
import com.galtania.android.sport_gear_tracker.gui.preference.MusicActivity;
import com.galtania.android.sport_gear_tracker.gui.preference.SettingsActivity;
import com.galtania.android.sport_gear_tracker.service.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryFragmentFactory;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsDateFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingCollection;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingTotal;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.HearRateReader;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Style;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.List;

/**
 * Members used here but not declared in this class, such as fitAuthInProgress, doProgressConnect,
 * swapFont, getActiveFragments, processTextViewLinks and showPermissionDeniedAlert, come from
 * PrepareActivity.
 */
public class HelloActivity extends PrepareActivity {

    private static final String TAG = HelloActivity.class
            .getSimpleName();
    /**
     * Preference key that is set when the user ticks the checkbox in the device-data prompt;
     * askSendDeviceData checks it before doing anything else.
     */
    private static final String DO_NOT_ASK_SEND_DEVICE_DATA = "DO_NOT_ASK_SEND_DEVICE_DATA";
    /**
     * Request code for the Bluetooth enable prompt; onActivityResult matches it and calls
     * doProgressConnect only when the result is RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Created only once, by updateFragments, when the pager has no adapter yet.
     */
    MainScreenFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Looked up from the system service on the first startTrainingClick that reaches the Bluetooth
     * branch and reused afterwards; the adapter is read from it again on each click.
     */
    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the device-data prompt so that onPause and a repeated askSendDeviceData can dismiss
     * it.
     */
    AlertDialog sendExperimentalDialog;
    /**
     * Static, so every instance shares it; onCreate sets it true and the startActivity override
     * sets it false.
     */
    public static boolean isActive = true;
    /**
     * The collection the headers were last built from; onResume compares it with equals to skip
     * needless refreshes, while the update broadcast replaces it unconditionally.
     */
    private transient TrainingCollection lastTrainingCollection;
    private AdView adView;
    private CirclePageIndicator pageIndicator;
    /**
     * Kept only so that onPause can dismiss the dialog shown by onBackPressed.
     */
    private AlertDialog backPressedDialog;
    private ViewGroup googleFitButtonLayout;

    /**
     * Stays null until the Fit button is tapped and buildFitnessClient creates it; onStop and
     * onActivityResult both check it for null first.
     */
    private GoogleFitAccountConnector fitConnector;
    private ViewGroup fitnessDjBanner;
    /**
     * Marks the music banner as handled; both buttons of the banner's dialog write it, so the
     * banner stops appearing after either choice.
     */
    private final static String BANNER_FITNESS_DJ_APPEARED_KEY = "BANNER_FITNESS_DJ_APPEARED_KEY";

    private ViewPager viewPager;

    /**
     * Registered in onResume for exactly the four actions handled below, so the headers and menu
     * only change from broadcasts while the activity is resumed.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "ACTION_GATT_DISCONNECTED":
                case "com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK":
                    // A lost GATT connection and a finished workout are handled the same way; the
                    // menu item reappears through updateDisconnectMenuItem() on the next resume or
                    // menu creation.
                    updateDisconnectMenuItem(false);
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE":
                    // Takes the shared collection and refreshes the header fragments in place; no
                    // equality check is made here, unlike in onResume.
                    lastTrainingCollection = SportGearTracker.getTrainingCollection();
                    updateFragments();
                    break;
                case "com.galtania.android.sport_gear_tracker.ACTION_DEVICE_DATA_COLLECTED":
                    // Prompts right away; if the event arrives while paused, the preference flag
                    // read in onResume shows the prompt later.
                    askSendDeviceData();
                    break;
            }
        }
    };

    // Creates the header pager or refreshes the fragments it already shows
    private void updateFragments() {
        // A null adapter means the pager has never been filled, which happens on the first call
        // from onCreate, onResume or the receiver.
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) {
            // FragmentPagerAdapter attaches its fragments through the fragment manager, so the
            // page indicator must be linked only after the adapter is set.
            fragmentPagerAdapter = new MainScreenFragmentPagerAdapter(getFragmentManager());
            viewPager.setAdapter(fragmentPagerAdapter);
            pageIndicator.setViewPager(viewPager);
        } else {
            // Once created, FragmentPagerAdapter keeps its fragments and does not call getItem for
            // them again, so each visible stats fragment is handed a fresh TrainingTotal for its
            // own type.
            List<Fragment> activeFragments = getActiveFragments();
            for (Fragment fragment : activeFragments) {
                if (fragment instanceof HistoryStatsDateFragment) {
                    int type = ((HistoryStatsDateFragment) fragment).getTrainingTotalType();
                    TrainingTotal trainingTotal = HistoryStatsDateFragment.getTrainingTotal(type);
                    ((HistoryStatsDateFragment) fragment).setTrainingData(trainingTotal);
                }
            }
        }

        // Runs on both paths so that newly created and refreshed pages get the same fonts.
        swapFont(viewPager);
    }

    /**
     * Supplies three header pages; the page position 0, 1 or 2 is passed directly as the
     * TrainingTotal type.
     */
    private class MainScreenFragmentPagerAdapter extends FragmentPagerAdapter {

        private final String TAG = MainScreenFragmentPagerAdapter.class
                .getSimpleName();

        public MainScreenFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Log.d(TAG, "getItem " + position);
            // For example, page 1 builds new TrainingTotal(this, 1) and the factory returns the
            // header fragment for that total.
            return HistoryFragmentFactory.getHeader(new TrainingTotal(HelloActivity.this, position));
        }

        @Override
        public int getCount() {
            // A fixed count, so the circle indicator always draws three dots.
            return 3;
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        // Every launch made through this override clears the flag, including the mail choosers.
        // startActivityForResult, which is used for the Bluetooth enable prompt, does not pass
        // through here.
        isActive = false;
        Logger.writeLog(getApplicationContext(), "HelloActivity start", Logger.TYPE_DEBUG);
        super.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ad pause and resume follow the activity lifecycle so the banner stops refreshing while
        // the activity is hidden.
        if(adView != null) {
            adView.pause();
        }
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered; the catch absorbs that case.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Open prompts are dismissed and forgotten on pause. While its preference flag is still
        // set, the device-data prompt comes back on the next resume.
        if (sendExperimentalDialog != null) {
            sendExperimentalDialog.dismiss();
            sendExperimentalDialog = null;
        }

        if (backPressedDialog != null) {
            backPressedDialog.dismiss();
            backPressedDialog = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
        // Broadcasts are missed while paused, so the disconnect item is synced with the current
        // connection state first.
        updateDisconnectMenuItem();
        // These action strings must match the cases in mGattUpdateReceiver's switch exactly.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE");
        filter.addAction("com.galtania.android.sport_gear_tracker.ACTION_DEVICE_DATA_COLLECTED");
        registerReceiver(mGattUpdateReceiver,
                filter);

        // Catches device-data events that arrived while the receiver was unregistered.
        if (isDeviceDataCollected()) {
            askSendDeviceData();
        }

        // Headers are rebuilt only when the shared collection has changed. The first resume after
        // onCreate still rebuilds once, because lastTrainingCollection starts as null.
        if (SportGearTracker.isCollectionCreated) {
            final TrainingCollection newTrainingCollection = SportGearTracker.getTrainingCollection();
            if (newTrainingCollection != null && !newTrainingCollection.equals(lastTrainingCollection)) {
                lastTrainingCollection = newTrainingCollection;
                updateFragments();
            }
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Shown only if the banner was never handled and music is still off; on a first launch
        // both reads default to false, so the banner appears.
        boolean showMusicBanner = !preferences.getBoolean(BANNER_FITNESS_DJ_APPEARED_KEY, false) &&
                !preferences.getBoolean(getString(R.string.musicPreferenceKey), false);

        // Показываем диалог ошибки, если она возникла при авторизации в Google Fit
        // show GoogleFit auth error
        if (preferences.contains("FitErrorCode")) {
            // The default of 0 is never used, because contains was checked first. The key is
            // removed straight after the error dialog is shown, so that dialog appears only once.
            final int errorCode = preferences.getInt("FitErrorCode", 0);
            GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0).show();
            preferences.edit()
                    .remove("FitErrorCode")
                    .apply();
        }

        if (fitnessDjBanner != null) {
            if (showMusicBanner) {
                fitnessDjBanner.setVisibility(View.VISIBLE);
                fitnessDjBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is built on each tap, and the preferences captured from
                        // onResume are written from its buttons.
                        AlertDialog dialog = new AlertDialog.Builder(HelloActivity.this)
                                .setTitle(getString(R.string.musicAboutTitle))
                                .setMessage(getString(R.string.musicAboutMessage))
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK only marks the banner as handled and leaves the music
                                        // preference unchanged.
                                        preferences.edit()
                                                .putBoolean(BANNER_FITNESS_DJ_APPEARED_KEY, true)
                                                .apply();
                                        fitnessDjBanner.setVisibility(View.GONE);
                                    }
                                }).setPositiveButton(getString(R.string.switch_on), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Switch-on writes both flags in one edit, so
                                        // showMusicBanner is false on the next resume, and then
                                        // opens the music settings.
                                        preferences.edit()
                                                .putBoolean(BANNER_FITNESS_DJ_APPEARED_KEY, true)
                                                .putBoolean(getString(R.string.musicPreferenceKey), true)
                                                .apply();
                                        fitnessDjBanner.setVisibility(View.GONE);
                                        startActivity(new Intent(HelloActivity.this,
                                                MusicActivity.class));
                                    }
                                }).show();
                        // Style and link processing run after show(), because the dialog's window
                        // and its message view exist only once it is shown.
                        Style.changeDialogStyle(getResources(), dialog.getWindow());
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        HelloActivity.this.processTextViewLinks(textView);
                    }
                });
            } else {
                fitnessDjBanner.setVisibility(View.GONE);
            }
        }


        if (googleFitButtonLayout != null) {
            // Visible only when no Fit auth is pending, Fit is unused or still needs sign-in
            // (default true), and the music banner is hidden. For example, with Fit in use and the
            // sign-in flag false, the button stays hidden.
            boolean showGoogleFit = !fitAuthInProgress
                    && (!SportGearTracker.useFit() || preferences.getBoolean(getString(R.string.fitSignInRequiredKey), true))
                    && !showMusicBanner;
            googleFitButtonLayout.setVisibility(showGoogleFit ? View.VISIBLE : View.GONE);

            if (showGoogleFit) {
                googleFitButtonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, only a toast appears and the button stays visible for
                        // another try.
                        if (SportGearTracker.getContext().isOnline()) {
                            buildFitnessClient();
                            // Hidden as soon as the connect attempt starts; the connector's
                            // onConnectionFailed without resolution shows it again.
                            googleFitButtonLayout.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(HelloActivity.this, R.string.message_no_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * The flag's key is the same string as the device-data broadcast action;
     * removeAskSendDeviceDataProperty clears it.
     */
    private boolean isDeviceDataCollected() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("com.galtania.android.sport_gear_tracker.ACTION_DEVICE_DATA_COLLECTED", false);

    }

    private void askSendDeviceData() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preference.getBoolean(DO_NOT_ASK_SEND_DEVICE_DATA, false)) {
            // Raw-data log files come back sorted by date, and the first in that order is the one
            // attached.
            final List<File> rawData = Logger.getAllFilesSortByDate(this, Logger.TYPE_RAW_DATA);
            // With no files the prompt is skipped but the pending flag stays set, so each resume
            // checks again.
            if (rawData != null && !rawData.isEmpty()) {
                // Inflated with no parent because the dialog adopts it as its content view.
                final CheckBox checkBoxView = (CheckBox) View.inflate(this, R.layout.dont_ask_again_checkbox, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setView(checkBoxView)
                        .setTitle(R.string.sendDeviceInfoTitle)
                        .setMessage(R.string.sendDeviceInfoText)
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both answers store the opt-out when the box is ticked and clear
                                // the pending flag, so neither answer brings the prompt back on
                                // resume.
                                if (checkBoxView.isChecked()) {
                                    saveDoNotAskSendDeviceInfoProperty();
                                }
                                removeAskSendDeviceDataProperty();
                            }
                        })
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (checkBoxView.isChecked()) {
                                    saveDoNotAskSendDeviceInfoProperty();
                                }
                                removeAskSendDeviceDataProperty();

                                // Only one file is sent, as a file URI stream on an RFC 822 mail
                                // intent.
                                Uri uri = Uri.fromFile(rawData.get(0));
                                final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                mailIntent.setType("message/rfc822");
                                // Recipients come from a resource array; the chooser lets the user
                                // pick which mail app sends it.
                                mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.developer_email));
                                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sport Gear Tracker device data");
                                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                                mailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(mailIntent, getString(R.string.selectMailAppTitle)));
                            }
                        });
                // builder.show is kept so that onPause can dismiss this dialog; a prompt still open
                // from an earlier broadcast is dismissed first, so none is left behind.
                if (sendExperimentalDialog != null) {
                    sendExperimentalDialog.dismiss();
                }
                sendExperimentalDialog = builder.show();
                // The custom style is applied to the window of the dialog that was just shown.
                Style.changeDialogStyle(getResources(), sendExperimentalDialog.getWindow());
            }
        }
    }

    /**
     * Written asynchronously with apply; askSendDeviceData reads it on its next call.
     */
    private void saveDoNotAskSendDeviceInfoProperty() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        preference.edit().putBoolean(DO_NOT_ASK_SEND_DEVICE_DATA, true).apply();
    }

    /**
     * Removing the key makes isDeviceDataCollected return false until it is set again.
     */
    private void removeAskSendDeviceDataProperty() {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        preference.edit().remove("com.galtania.android.sport_gear_tracker.ACTION_DEVICE_DATA_COLLECTED").apply();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mobile Ads is initialized before the banner below loads its first request.
        MobileAds.initialize(this, getString(R.string.app_id_release));

        // Sets a static flag for one manufacturer on API 19 and above; nothing in this class
        // resets it.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SportGearTracker.isNewSamsung = true;
        }

        // Runs before the layout is set, so a stored crash report is offered as soon as the
        // activity starts.
        checkError();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
        }

        // Set again here because returning to this screen recreates it after startActivity has
        // cleared the flag.
        isActive = true;
        setContentView(R.layout.hello);

        // The listener only logs failed loads; the banner is neither retried nor hidden.
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e("ADView", "onAdFailedToLoad");
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                //Для тестировани рекламы добавляем тестовые устройства
                .addTestDevice("A44D7D0915B8C21910A925E3A6BA42A5")
                .build();
        // The ad loads once per creation; later refreshes come from the ad view's own lifecycle
        // calls.
        adView.loadAd(adRequest);

        // Both views must be assigned before updateFragments, which uses them directly.
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Without a collection the pager stays empty until onResume or the update broadcast fills
        // it.
        if (SportGearTracker.isCollectionCreated) {
            updateFragments();
        }

        findViewById(R.id.history_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(getApplicationContext(), HistoryListActivity.class));
            }
        });
        findViewById(R.id.training_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startTrainingClick();
            }
        });

        // The two banners may be missing from the layout, which is why onResume checks each for
        // null.
        googleFitButtonLayout = (ViewGroup) findViewById(R.id.googleFitButtonLayout);
        fitnessDjBanner = (ViewGroup) findViewById(R.id.fitnessDJBanner);

        // Restores the pending-auth flag across recreation so onResume keeps the Fit button hidden
        // while the OAuth screen is still open.
        if (savedInstanceState != null) {
            fitAuthInProgress = savedInstanceState.getBoolean("FIT_AUTH_PENDING");
            if (fitConnector != null) {
                fitConnector.setFitAuthInProgress(fitAuthInProgress);
            }
        }
    }


    /**
     * The branches are tried in order and the first match wins, so a slave device or an existing
     * connection skips every check below.
     */
    @SuppressLint("ServiceCast")
    private void startTrainingClick() {
        if (SportGearTracker.isMasterSlaveMode() && Training.isSlave()) {
            startActivity(new Intent(HelloActivity.this, TrainingActivity.class));
            Log.d(TAG, "SlaveMode return");
        } else if (BluetoothLeService.mConnectionState > -1) {
            final boolean fitBLEAPITest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.getString(R.string.fitBleApiTestKey), false);
            final Class activityClass = fitBLEAPITest ? AbstractValueActivity.class : TrainingActivity.class;
            startActivity(new Intent(HelloActivity.this, activityClass));
            Log.d(TAG, "bluetoothConnectionState > -1 return");
        } else if (SportGearTracker.useLocation() && !isLocationEnabled()) {
            // Yes opens the location settings and the user has to tap start again afterwards. No
            // turns off the location preference and then retries or asks for permission.
            final AlertDialog.Builder builder = new AlertDialog.Builder(HelloActivity.this);
            builder.setMessage(this.getString(R.string.location_services_ask_enable)).setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                            // Checking resolveActivity avoids ActivityNotFoundException on devices
                            // that have no location settings screen.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    PreferenceManager.getDefaultSharedPreferences(HelloActivity.this).edit().putBoolean(HelloActivity.this.getString(R.string.useLocationKey), false).apply();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(HelloActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // On pre-M devices, or when coarse location is already granted, the chain
                        // runs again straight after the preference write.
                        startTrainingClick();
                    } else {
                        // The same request code 131313 is matched in onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 131313);
                    }
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();

            Style.changeDialogStyle(getResources(), alert.getWindow());
            Log.d(TAG, "useLocation return");
        } else if (SportGearTracker.isUserSettingsCorrect() > 0) {
            startRegisterUserActivity();
            Log.d(TAG, "userSettingsCorrect > 0 return");
        } else {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    Log.d(TAG, "bluetoothmanager = null");
                    return;
                }
            }

            // A null adapter falls into the same branch as a disabled one and fires the enable
            // request.
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                final boolean fitBLEAPITest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.getString(R.string.fitBleApiTestKey), false);
                if (fitBLEAPITest) {
                    doProgressConnect();
                    Log.d(TAG, "fitBLEAPITestKey");
                } else {
                    // The end time comes from the logs. For example, a workout that ended 600000
                    // ms (10 minutes) ago triggers the popup, while one that ended 1200000 ms ago
                    // connects directly.
                    long lastTime = Logger.getLastTrainingEndTime(getBaseContext());
                    // offer to continue a workout that ended less than 15 minutes ago
                    if (System.currentTimeMillis() - lastTime < 900000L) {
                        Log.d(TAG, "continue training popup");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(HelloActivity.this);
                        builder.setMessage(this.getString(R.string.continueLastWorkout)).setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // Yes sets the continue flag on the service before
                                        // connecting; No connects without touching it.
                                        BluetoothLeService.setContinueLastWorkout(true);
                                        doProgressConnect();
                                    }
                                });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                doProgressConnect();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        Style.changeDialogStyle(getResources(), alert.getWindow());
                    } else {
                        doProgressConnect();
                    }
                }
            } else {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                Log.d(TAG, "bluetoothconnectionstate = null second");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view's resources when the activity is destroyed.
        if(adView != null)
            adView.destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The Fit client is dropped on stop and is rebuilt only through buildFitnessClient when
        // the button is tapped.
        if (fitConnector != null) {
            fitConnector.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 131313: {
                // An empty result array counts as denied, and the denied-permission alert is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent serverIntent = new Intent(getApplicationContext(),
                            DeviceScanActivity.class);
                    // The settings extra is set to true on the device scan launch that follows a
                    // granted permission.
                    serverIntent.putExtra("settings", true);
                    startActivity(serverIntent);

                } else {
                    showPermissionDeniedAlert();
                }
            }

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // A cancelled Bluetooth prompt is ignored, and the user has to tap start again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            doProgressConnect();
        } else if (requestCode == GoogleFitAccountConnector.FIT_REQUEST_OAUTH && fitConnector != null) {
            // The pending flag is cleared for any OAuth result, but the connector reconnects only
            // on RESULT_OK.
            fitAuthInProgress = false;
            fitConnector.setFitAuthInProgress(false);
            if (resultCode == Activity.RESULT_OK) {
                if (fitConnector != null) {
                    fitConnector.connect();
                }
            }
        }
        // super runs last for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it if the activity is recreated during the OAuth
        // flow.
        outState.putBoolean("FIT_AUTH_PENDING", fitAuthInProgress);
    }

    @Override
    public ViewGroup getRootView() {
        // The training button is used only as an anchor to reach the window's root view.
        return (ViewGroup) findViewById(R.id.training_button).getRootView();
    }

    /**
     * Stays null until onCreateOptionsMenu runs, and until then updateDisconnectMenuItem does
     * nothing.
     */
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        // The menu may be created after onResume, so the disconnect item is synced here as well.
        updateDisconnectMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, @NonNull final MenuItem item) {
        // Returning false for unknown ids lets other handlers process the item.
        switch (item.getItemId()) {
            case R.id.calendar:
                startActivity(new Intent(getApplicationContext(), CalendarActivity.class));
                break;
            case R.id.settins:
                final Intent settingsIntent = new Intent(HelloActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.about: {
                AboutDialog ad = new AboutDialog(this, "");
                ad.show();
                break;
            }
            case R.id.feedback:
                startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
                break;

            case R.id.disconnectDevice:
                // Disconnects through the service's static call; the menu item is hidden later,
                // when the disconnect broadcast arrives.
                BluetoothLeService.doDisconnectStatic("Disconnect device click on hello screen");
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The confirmation appears only during a running workout. Both buttons finish the
        // activity, and only the positive one disconnects first.
        if (Training.isRunning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HelloActivity.this);
            builder.setMessage(R.string.backPressedDialogMessage).setTitle(R.string.backPressedDialogTitle)
                    .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            HearRateReader.doDisconnectStatic("BackPressed dialog click");
                            HelloActivity.this.finish();

                        }
                    });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    HelloActivity.this.finish();
                }
            });
            // Stored so that onPause can dismiss it.
            backPressedDialog = builder.show();
            Style.changeDialogStyle(getResources(), backPressedDialog.getWindow());
        } else {
            super.onBackPressed();
        }
    }

    private boolean isLocationEnabled() {
        boolean result = true;
        // Before KitKat, an empty allowed-provider list means location is off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String locationProviders = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                result = false;
            }

        } else {
            // From KitKat on, a missing LOCATION_MODE setting keeps the OFF default, so the method
            // reports location as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) result = false;

        }
        return result;
    }

    private void startRegisterUserActivity() {
        startActivity(new Intent(getApplicationContext(), RegistrUser.class));
    }

    /**
     * A non-empty report string is offered once; commit writes the removal synchronously, whether
     * or not the dialog managed to show.
     */
    private void checkError() {
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("report", "").isEmpty()) {
            showConfirmDialog(PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString("report", ""));
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(
                    "report").commit();
        }
    }

    /**
     * The user's comment and the report are joined by a newline in the mail body; the newest debug
     * log is attached only when one exists.
     */
    private void showConfirmDialog(final String report) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Send error log to developers?");

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        final EditText input = new EditText(this.getApplicationContext());
        input.setHint("your comment");
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, getResources().getStringArray(R.array
                        .developer_email));
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SGT Error");
                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, input.getText() + "\n" + report);
                File logFile = Logger.getLastModifiedFile(HelloActivity.this, Logger.TYPE_DEBUG);
                if (logFile != null)
                    mailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                startActivity(Intent.createChooser(mailIntent, "Select application"));
            }
        });
        builder.setNegativeButton(android.R.string.no, null);

        try {
            // Failures from show are logged and the dialog is skipped; checkError has already
            // removed the report, so it is not offered again.
            builder.show();
        } catch (final Exception e) {
            Log.e("11", "exc", e);
        }
    }

    private void updateDisconnectMenuItem() {
        // The item is visible while the service's connection state is above -1.
        updateDisconnectMenuItem(AbstractBluetoothLeService.mConnectionState > -1);
    }

    private void updateDisconnectMenuItem(boolean visible) {
        // A null menu means the options menu has not been created yet, so nothing is changed.
        if (menu != null) {
            MenuItem disconnectItem = menu.findItem(R.id.disconnectDevice);
            disconnectItem.setVisible(visible);
        }
    }

    private void buildFitnessClient() {
        // The connector and its listener are created once and reused. The listener hides the
        // button on connect, records pending auth when a failure is being resolved, and shows the
        // button again for any other failure.
        if (fitConnector == null) {
            fitConnector = new GoogleFitAccountConnector(new GoogleFitAccountConnector.StateListener() {
                @Override
                public void onConnect() {
                    if (googleFitButtonLayout != null) {
                        googleFitButtonLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onConnectionFailed(boolean resolving) {
                    if (resolving) {
                        // the connector is resolving the failure; remember whether auth is pending
                        fitAuthInProgress = fitConnector.isFitAuthInProgress();
                    } else {
                        if (googleFitButtonLayout != null) {
                            googleFitButtonLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onDisconnect() {

                }
            });
        }
        // The pending-auth flag is pushed in before each build so the connector knows whether an
        // OAuth screen is already open.
        fitConnector.setFitAuthInProgress(fitAuthInProgress);
        fitConnector.buildFitnessClient(this);
    }

}
