/*
 * Drives the wearable training screen: a ViewPager whose first pages show live training values and
 * whose last three pages show history statistics, plus an overlay menu for history, settings and
 * starting or stopping a heart rate session. The inner pager adapter builds and caches page
 * fragments from the parameter providers of the current Training, and rebuilds every page whenever
 * its running flag flips. Broadcasts received between onResume and onPause drive state changes: a
 * heart rate reading switches the pager into running mode, and log completion switches it back. A
 * one-second scheduler, a wake lock and the receiver are all created in onResume and torn down in
 * onPause, so these two must stay paired. Bluetooth LE is used only when enabled in settings with
 * a stored device address, and a short scan marks that device as paired in shared preferences.
 */
package com.galtania.android.sport_gear_tracker.gui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.gui.HistoryListActivity;
import com.galtania.android.sport_gear_tracker.gui.UIParentActivity;
import com.galtania.android.sport_gear_tracker.gui.fragments.WearableHistoryStatsDateFragment;
import com.galtania.android.sport_gear_tracker.gui.fragments.WearableTrainingValuesFragment;
import com.galtania.android.sport_gear_tracker.gui.preference.SettingsActivity;
import com.galtania.android.sport_gear_tracker.gui.views.contextmenu.ContextMenuOverlayView;
import com.galtania.android.sport_gear_tracker.gui.views.contextmenu.MenuItemView;
import com.galtania.android.sport_gear_tracker.services.BluetoothLeService;
import com.galtania.android.sport_gear_tracker.services.HeartRateReadingService;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.AbstractFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.HistoryStatsDateFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.RoundIndicatorFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.gui.fragments.TrainingValuesFragment;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingTotal;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.TrainingType;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.AbstractBluetoothLeService;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.HearRateReader;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.GradientConfigProvider;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.calculators.ParametersProvider;
import com.galtania.chartbuilder.util.GradientConfig;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrainingActivity extends UIParentActivity  {
    public static final String TAG = TrainingActivity.class.getSimpleName();

    /**
     * Recreated in every onResume and shut down in every onPause; it ticks the elapsed-time
     * display once per second.
     */
    private ScheduledExecutorService indicatorRepeatSchedule;
    private ViewPager viewPager;

    private ContextMenuOverlayView overlayView;
    private CirclePageIndicator pageIndicator;

    /**
     * Set in onCreate from the sensor service; decides whether a stopped session shows the
     * no-sensor image and whether the start button is offered.
     */
    private boolean hasHeartRateSensor = false;
    private UniversalFragmentPagerAdapter adapter;
    private GradientConfig gradientConfig;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Acquired in onResume and released in onPause; a fresh lock object is made on each resume.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Pager adapter mapping positions to fragments: position 0 is the round indicator, positions 1
     * to n show one fragment per parameter provider, and the remaining three positions show
     * history statistics. Because getItemPosition always returns POSITION_NONE, every
     * notifyDataSetChanged makes the pager ask getItem again for its pages.
     */
    private class UniversalFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private final String TAG = UniversalFragmentPagerAdapter.class.getSimpleName();

        /**
         * Number of pages when no provider is listed: the indicator page plus three history pages.
         */
        public static final int INITIAL_COUNT = 4;

        private boolean isRunning;
        /**
         * Cache of live-value fragments by pager position, dropped whenever the running state
         * flips so stale pages are not reused.
         */
        private Map<Integer, TrainingValuesFragment> trainingFragments;
        /**
         * History fragments keyed by history type, held softly so the runtime may reclaim them
         * under memory pressure; getItem rebuilds a cleared one.
         */
        private Map<Integer, SoftReference<HistoryStatsDateFragment>> statsFragments;
        /**
         * Page count reported to the pager; equals provider count plus INITIAL_COUNT while
         * running, INITIAL_COUNT otherwise.
         */
        private int count;
        /**
         * Providers of the running training in page order; empty while stopped, and replaced by an
         * empty list in setRunning when the training supplies none.
         */
        private List<ParametersProvider> parameterProvidersList;

        public UniversalFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            trainingFragments = new HashMap<>();
            statsFragments = new HashMap<>();
            count = INITIAL_COUNT;
            parameterProvidersList = new ArrayList<>();
        }

        /**
         * Reuses the TrainingTotal cached in HistoryStatsDateFragment for this type, or builds
         * one, stores it back under its own history type, and wraps it in a new wearable history
         * fragment.
         */
        protected HistoryStatsDateFragment getHistoryFragment(int type) {
            TrainingTotal trainingTotal = HistoryStatsDateFragment.getTrainingTotal(type);
            if(trainingTotal == null){
                trainingTotal = new TrainingTotal(TrainingActivity.this, type);
            }

            HistoryStatsDateFragment.setTrainingTotal(trainingTotal.getHistoryType(), trainingTotal);
            HistoryStatsDateFragment currentFragment = new WearableHistoryStatsDateFragment();
            currentFragment.setTrainingData(trainingTotal);

            return currentFragment;
        }

        /**
         * Live pages come from the trainingFragments cache and are created only when missing;
         * history pages come from the soft cache. Entries put into the caches here are the ones
         * the update methods later refresh.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem " + position);
            AbstractFragment fragment;

            // Position 0 up to the provider count are live pages; with an empty list only position
            // 0 qualifies.
            if(position <= parameterProvidersList.size()) {
                fragment = trainingFragments.get(position);
                // The indicator page is reconfigured on every call, even when cached, so its type,
                // visibility and autofill match the current running flag; its status image is set
                // only on creation.
                if(position == 0) {
                    RoundIndicatorFragment roundIndicatorFragment = (RoundIndicatorFragment) fragment;
                    if(fragment == null) {
                        roundIndicatorFragment = new RoundIndicatorFragment();

                        roundIndicatorFragment.setStatusImage(isRunning ? runningIndicatorStatusImage : stoppedIndicatorStatusImage);
                    }

                    // With no providers the indicator falls back to heart rate; otherwise it
                    // follows the first provider, which also backs page 1.
                    roundIndicatorFragment.setType(parameterProvidersList.isEmpty() ? TrainingType.HeartRate : parameterProvidersList.get(0).getType());
                    Training training = Training.get();
                    // The status image stays visible until a running training has at least one
                    // history entry, so the user sees the initializing icon rather than an empty
                    // gauge.
                    roundIndicatorFragment.setStatusImageVisible(!isRunning || training == null || training.isHistoryEmpty());
                    roundIndicatorFragment.setAutoFillHistory(isRunning);

                    fragment = roundIndicatorFragment;
                } else if(fragment == null) {
                    WearableTrainingValuesFragment trainingValuesFragment = new WearableTrainingValuesFragment();

                        // Page p uses provider p-1 because page 0 is the indicator; for example
                        // page 1 shows provider 0.
                        ParametersProvider parametersProvider = parameterProvidersList.get(position - 1);
                        trainingValuesFragment.setType(parametersProvider.getType());
                        trainingValuesFragment.setGradientConfig(parametersProvider.getGradientConfig());
                        // Only pages from position 2 onward show the primary value.
                        trainingValuesFragment.setShowPrimaryValue(position > 1);

                    fragment = trainingValuesFragment;
                }

                trainingFragments.put(position, (TrainingValuesFragment) fragment);
            } else {
                // Maps the last three positions to history types 0, 1 and 2. For example with two
                // providers count is 6: position 3 gives 2 - (6-3-1) = 0, position 4 gives 1,
                // position 5 gives 2; while stopped, count 4 maps positions 1, 2 and 3 the same
                // way.
                int type =  INITIAL_COUNT /2 - (count - position - 1);

                SoftReference<HistoryStatsDateFragment> historyFragment = statsFragments.get(type);
                HistoryStatsDateFragment currentFragment = historyFragment == null ? null : historyFragment.get();

                if( currentFragment == null) {
                    currentFragment = getHistoryFragment(type);

                    // A new soft reference replaces any cleared one for this type.
                    statsFragments.put(type, new SoftReference<>(currentFragment));
                }

                fragment = currentFragment;
            }

            return fragment;
        }

        /**
         * Returning POSITION_NONE tells the pager that no existing page keeps its place, so
         * changes in count or running state rebuild every page instead of reusing stale fragments.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

        @Nullable
        private AbstractFragment getTrainingFragment(int position) {
            return trainingFragments.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Does nothing when the flag is unchanged, so repeated heart rate broadcasts do not
         * rebuild the pager. On a change both caches are discarded, the provider list and count
         * are recomputed, and notifyDataSetChanged rebuilds the pages.
         */
        public void setRunning(boolean running) {
            if(isRunning != running){
                isRunning = running;
                trainingFragments = new HashMap<>();
                statsFragments = new HashMap<>();

                if(running) {
                    Training training = Training.get();
                    if(training != null) {
                        // A null list from the training is replaced by an empty one below, which
                        // gives count INITIAL_COUNT.
                        parameterProvidersList = training.getParametersProviderList();
                    }
                    if(parameterProvidersList == null) {
                        parameterProvidersList = new ArrayList<>();
                    }
                    count = parameterProvidersList.size() + INITIAL_COUNT;
                } else {
                    parameterProvidersList = new ArrayList<>();
                    count = INITIAL_COUNT;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Pushes current provider values into every cached live page; does nothing without a
         * current training.
         */
        public void updateTrainingFragments() {
            Training training = Training.get();
            if(training != null) {
                Map<TrainingType, ParametersProvider> providers = training.getParametersProviderMap();
                for(TrainingValuesFragment fragment : trainingFragments.values()) {
                    if(fragment != null) {
                        updateFragment(fragment, providers);
                    }
                }
            }
        }

        /**
         * Matches the fragment to a provider by its training type; a missing map or missing
         * provider clears the fragment. When the provider has more than one zone, the zone values
         * are filled after the main values.
         */
        public void updateFragment(TrainingValuesFragment trainingFragment, Map<TrainingType, ParametersProvider> providers) {
            ParametersProvider parametersProvider = providers == null ? null : providers.get(trainingFragment.getType());
            if(parametersProvider == null) {
                trainingFragment.clear();
            } else {
                trainingFragment.fillValues(parametersProvider);
                if(parametersProvider.getZoneCount() > 1) {
                    trainingFragment.fillValues(parametersProvider.getZoneFloat());
                }
            }
        }

        /**
         * Dropping the soft cache forces getItem to build fresh history fragments, which look up
         * their TrainingTotal again, on the next rebuild.
         */
        public void updateStatsFragments() {
            statsFragments =  new HashMap<>();
            notifyDataSetChanged();
        }
    }

    /**
     * Image shown by the indicator while no session runs; onCreate switches it to the no-sensor
     * icon on devices without a heart rate sensor.
     */
    private int stoppedIndicatorStatusImage = R.drawable.ico_stopped;
    /**
     * Image shown on the indicator after start until readings arrive.
     */
    private int runningIndicatorStatusImage = R.drawable.ico_initializing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_training);

        initGradientConfig();

        pageIndicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);

        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without a heart rate sensor the stopped icon becomes the no-sensor icon and, unless
        // Bluetooth LE is configured, no start button is added to the overlay.
        hasHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE) != null;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on devices without Bluetooth; later code checks it before use.
        bluetoothAdapter = bluetoothManager.getAdapter();

        if(!hasHeartRateSensor){
            stoppedIndicatorStatusImage = R.drawable.ico_no_sensor;
        } else if(!Training.isRunning()) {
            stoppedIndicatorStatusImage = R.drawable.ico_stopped;
        }

        viewPager = (ViewPager)findViewById(R.id.stoppedViewPager);
        // The touch listener opens the overlay menu on taps on the first page.
        viewPager.setOnTouchListener(new ViewPagerTouchListener(viewPager));

        adapter = new UniversalFragmentPagerAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);

        overlayView = (ContextMenuOverlayView) findViewById(R.id.overlayView);
        // Relies on hasHeartRateSensor and bluetoothAdapter being set above, since the start
        // button depends on them.
        initOverlayButtons();
    }

    /**
     * Registers the overlay menu items: history at the bottom, settings on the right, and the
     * start or stop button on top only when a phone sensor or a configured Bluetooth LE device can
     * supply readings.
     */
    private void initOverlayButtons() {
        overlayView.addItem(new Runnable() {
            @Override
            public void run() {
                menuStartHistory();
            }
        }, R.drawable.ico_history_w, R.string.hist, MenuItemView.MENU_BOTTOM);

        overlayView.addItem(new Runnable() {
            @Override
            public void run() {
                menuStartPref();
            }
        }, R.drawable.ico_settings_w, R.string.pref, MenuItemView.MENU_RIGHT);

        if(hasHeartRateSensor || bluetoothAdapter != null && canUseBluetooth()){
            addTopIconToOverlay(Training.isRunning() ? R.drawable.ico_stop_w : R.drawable.ico_start_w);
        }
    }

    /**
     * Prefers the gradient of the running heart rate provider so the indicator matches live data,
     * and falls back to the configured heart rate gradient otherwise.
     */
    private void initGradientConfig() {
        ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
        if(parametersProvider == null) {
            gradientConfig = GradientConfigProvider.getGradientConfig(TrainingActivity.this, TrainingType.HeartRate);
        } else {
            gradientConfig = parametersProvider.getGradientConfig();
        }
    }

    /**
     * Adds the top start/stop item with the given icon; callers pass the stop icon while running
     * and the start icon otherwise.
     */
    private void addTopIconToOverlay(int itemImage) {
        overlayView.addItem(new Runnable() {
            @Override
            public void run() {
                menuStartStopSwitcher();
            }
        }, itemImage, R.string.start, MenuItemView.MENU_TOP);
    }

    /**
     * Toggles the session. Stopping disconnects the heart rate reader and resets the UI to
     * stopped. Starting shows the stop icon, starts the Bluetooth LE service when BLE is enabled
     * with a device address or the phone heart rate service otherwise, and resets the indicator
     * page if it exists; the pager itself switches to running only through setRunning, from a
     * heart rate broadcast or onResume.
     */
    private void menuStartStopSwitcher() {
        if(Training.isRunning()){
            HearRateReader.doDisconnectStatic("Stop button click");

            switchToStoppedState();
        } else {
            addTopIconToOverlay(R.drawable.ico_stop_w);

            if(SportGearTracker.isUseBLEOnWearable() && !SportGearTracker.getBleDeviceAddress().isEmpty()) {
                connectToBLE();
            } else {
                startService(new Intent(getBaseContext(), HeartRateReadingService.class));
            }

            RoundIndicatorFragment roundIndicatorFragment = (RoundIndicatorFragment) adapter.getTrainingFragment(0);
            if(roundIndicatorFragment != null){
                roundIndicatorFragment.clearValues();
                roundIndicatorFragment.setStatusImage(runningIndicatorStatusImage);
                roundIndicatorFragment.setGradientConfig(gradientConfig);
            }


        }
    }

    /**
     * Resets the UI to stopped: start icon, page change listener removed, stopped indicator image,
     * then setRunning(false), which rebuilds the pages with INITIAL_COUNT.
     */
    private void switchToStoppedState() {
        addTopIconToOverlay(R.drawable.ico_start_w);

        setupFragments(false);

        stoppedIndicatorStatusImage = R.drawable.ico_stopped;
        RoundIndicatorFragment roundIndicatorFragment = (RoundIndicatorFragment) adapter.getTrainingFragment(0);
        if(roundIndicatorFragment != null){
            roundIndicatorFragment.setStatusImage(stoppedIndicatorStatusImage);
        }

        adapter.setRunning(false);
    }

    private void menuStartHistory() {
        Intent intent = new Intent(this, HistoryListActivity.class);
        startActivity(intent);
    }

    private void menuStartPref() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Training training = Training.get();
        // A training with recorded history counts as running, so returning to the screen during a
        // session restores the live pages.
        adapter.setRunning(training != null && !training.isHistoryEmpty());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE");
        intentFilter.addAction("UPDATED_PREF");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE");
        intentFilter.addAction("com.galtania.android.sport_gear_tracker.ACTION_LOG_WRITE_FINISHED");

        intentFilter.addAction("ACTION_CHANGED_SLAVERY_STATE");

        // Registered here and unregistered in onPause, so broadcasts sent while paused are not
        // seen by this screen.
        registerReceiver(mHearRateUpdateReceiver, intentFilter);

        setupFragments(Training.isRunning());

        indicatorRepeatSchedule = Executors.newSingleThreadScheduledExecutor();
        // Runs on a background thread every second starting now, but posts to the UI thread since
        // fragment views may only be touched there; page 1, the first provider's page, receives
        // the time elapsed since the heart rate provider started.
        indicatorRepeatSchedule.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TrainingValuesFragment currentFragment = (TrainingValuesFragment) adapter.getTrainingFragment(1);
                        if(currentFragment != null) {
                            ParametersProvider parametersProvider = Training.getHeartRateParametersProvider();
                            if(parametersProvider != null) {
                                long elapsed = System.currentTimeMillis() - parametersProvider.getStartTime();
                                currentFragment.updateTimeView(elapsed);
                            }
                        }
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);

        showPageIndicator(pageIndicator, PAGE_INDICATOR_SHOW_TIME);

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        // Without reference counting a single release in onPause frees the lock however many times
        // it was acquired.
        wakeLock.setReferenceCounted(false);
        if(!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        //check support of bluetooth LE
        boolean hasSystemFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        Log.d(TAG, "BLE supported ? " + hasSystemFeature);
    }

    /**
     * Runs after the activity and its fragments have resumed, so overlay buttons and slave mode
     * are updated against a live view.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateBLEDeviceStatus();
    }

    /**
     * If BLE is usable and the stored device is not yet marked paired, starts a pairing scan. The
     * top start/stop button is shown only when this device is not a slave and has a sensor or BLE;
     * a slave has it removed and enters slave mode.
     */
    private void updateBLEDeviceStatus() {
        String bleDeviceAddress = SportGearTracker.getBleDeviceAddress();
        boolean useBle = bluetoothAdapter != null && canUseBluetooth();
        SharedPreferences devicesPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isPaired = devicesPreferences.getBoolean(bleDeviceAddress, false);
        //scan devices nearby to check whether the device is paired
        if(useBle) {
            if(!isPaired) {
                scanBLEDevicesForPairing(true);
            }
        }

        // initSlaveMode calls back into this method only when not slave, and this method calls it
        // only when slave, so the two do not recurse for a fixed slave state.
        boolean isSlave = Training.isSlave();
        //start/stop bluetooth le or phone sensor
        if(!isSlave && (useBle || hasHeartRateSensor)) {
            addTopIconToOverlay(Training.isRunning() ? R.drawable.ico_stop_w : R.drawable.ico_start_w);
        } else {
            overlayView.removeItem(MenuItemView.MENU_TOP);
        }

        if(isSlave) {
            initSlaveMode();
        }
    }

    /**
     * BLE is used only when enabled for the wearable and a device address is stored.
     */
    private boolean canUseBluetooth() {
        return SportGearTracker.isUseBLEOnWearable() && !SportGearTracker.getBleDeviceAddress().isEmpty();
    }

    private Handler bleStopScanHandler = new Handler();
    /**
     * Starting schedules a stop after 10000 ms, so the scan ends after ten seconds at the latest;
     * the callback stops it sooner when it finds the stored device.
     */
    private void scanBLEDevicesForPairing(final boolean enable) {
        if (enable) {
            bleStopScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(pairBLEDeviceCallback);
                }
            }, 10000);

            bluetoothAdapter.startLeScan(pairBLEDeviceCallback);
        } else {
            bluetoothAdapter.stopLeScan(pairBLEDeviceCallback);
        }
        invalidateOptionsMenu();
    }

    /**
     * Detects taps on the first page to open the overlay menu while leaving swipes to the pager; X
     * and Y hold the raw touch-down point.
     */
    private class ViewPagerTouchListener implements View.OnTouchListener {
        int X;
        int Y;
        boolean tapCandidate;

        private ViewPager viewPager;

        private ViewPagerTouchListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            // Any touch reshows the page indicator, on every page.
            showPageIndicator(pageIndicator);

            if(viewPager.getCurrentItem() == 0) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        X = (int) event.getRawX();
                        Y = (int) event.getRawY();

                        tapCandidate = true;
                        // Consuming the down event keeps it from the pager until movement shows
                        // the touch is not a tap.
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move of 5 pixels or more on either axis cancels the tap and returns
                        // false, so the pager gets the move and can swipe.
                        if ((Math.abs(X - (int) event.getRawX()) >= 5) || (Math.abs(Y - (int) event.getRawY()) >= 5)) {
                            tapCandidate = false;
                        } else {
                            result = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a touch that stayed within 5 pixels opens the overlay menu.
                        if (tapCandidate) {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            return result;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Exceptions from unregistering are only printed, so pausing still shuts down the
        // scheduler and releases the lock.
        try {
            unregisterReceiver(mHearRateUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shutdown stops further ticks; onResume creates a new executor because a shut-down one
        // cannot be reused.
        indicatorRepeatSchedule.shutdown();

        if(wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Discards cached history pages so the pager rebuilds them with fresh totals.
     */
    private void updateHistoryFragments() {
        adapter.updateStatsFragments();
    }

    private void connectToBLE() {
        // start the service only while no connection is established or pending
        if(BluetoothLeService.getConnectionState() < BluetoothLeService.STATE_CONNECTING_BT) {
            startService(new Intent(getApplicationContext(), BluetoothLeService.class));
        }
    }

    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) viewPager.getRootView();
    }

    /**
     * A slave loses the start/stop button; otherwise the screen is reset to stopped, the overlay
     * items are registered again and the BLE status is rechecked.
     */
    private void initSlaveMode() {
        if(Training.isSlave()) {
            overlayView.removeItem(MenuItemView.MENU_TOP);
        } else {
            switchToStoppedState();
            initOverlayButtons();

            updateBLEDeviceStatus();
        }
    }

    /**
     * Refreshes unit labels on every active AbstractFragment after preferences change.
     */
    private void updateFragmentsUnits() {
        List<Fragment> fragmentList = getActiveFragments();
        for(Fragment fragment : fragmentList){
            if(fragment instanceof AbstractFragment){
                ((AbstractFragment) fragment).updateUnitsName();
            }
        }
    }

    /**
     * While running, a page change listener refreshes the live pages whenever a live position is
     * selected; while stopped the listener is removed by passing null.
     */
    private void setupFragments(boolean isRunning) {
        pageIndicator.setOnPageChangeListener(isRunning ?
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if(position <= adapter.parameterProvidersList.size()) {
                            adapter.updateTrainingFragments();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                } : null
        );
    }

    /**
     * Handles the broadcasts registered in onResume; onReceive runs on the main thread, so it may
     * touch the adapter and fragments directly.
     */
    private final BroadcastReceiver mHearRateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.galtania.android.sport_gear_tracker.ACTION_HEAR_RATE": {
                    Log.d(TAG,"ACTION_HEAR_RATE");
                    // The first reading switches the pager to running and builds pages for the
                    // training's providers; later readings only refresh values because setRunning
                    // ignores an unchanged flag.
                    adapter.setRunning(true);
                    adapter.updateTrainingFragments();
                } break;
                case "com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE": {
                    // Preferences may change gradient, units, totals and BLE settings, so each
                    // dependent part is refreshed in turn.
                    initGradientConfig();
                    SportGearTracker.updateTrainingTotalFragments();
                    updateHistoryFragments();
                    updateFragmentsUnits();
                    updateBLEDeviceStatus();
                } break;
                case "ACTION_CHANGED_SLAVERY_STATE": {
                    initSlaveMode();
                }break;
                case "com.galtania.android.sport_gear_tracker.ACTION_FINISH_WORK": {
                    // Work finished: the indicator shows the stopped image while the pages stay in
                    // running mode until the log is written.
                    RoundIndicatorFragment fragment = (RoundIndicatorFragment) adapter.getTrainingFragment(0);
                    if(fragment != null) {
                        fragment.setStatusImage(stoppedIndicatorStatusImage);
                    }
                } break;
                case "com.galtania.android.sport_gear_tracker.ACTION_LOG_WRITE_FINISHED": {
                    // Once the log is written the pager returns to stopped mode and rebuilds its
                    // pages.
                    adapter.setRunning(false);
                }break;
                case "com.galtania.android.sport_gear_tracker.ACTION_COLLECTION_UPDATE": {
                    Log.d(TAG, "Collection was updated");
                    updateHistoryFragments();
                }break;
                case "UPDATED_PREF":
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page.
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    Log.w(TAG, "Unused action " + action);
                    break;
            }
        }
    };

    /**
     * Handling of each scan result is posted to the UI thread. When the scanned address equals the
     * stored device address the device is paired, the address is recorded as paired in default
     * shared preferences, which updateBLEDeviceStatus reads, and the scan stops.
     */
    private BluetoothAdapter.LeScanCallback pairBLEDeviceCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Device name: " + device.getName() + " address: " + device.getAddress());
                    if (device.getAddress().equals(SportGearTracker.getBleDeviceAddress())) {
                        AbstractBluetoothLeService.pairDevice(device);

                        SharedPreferences devicesPreferences = PreferenceManager.getDefaultSharedPreferences(TrainingActivity.this);
                        devicesPreferences.edit().putBoolean(device.getAddress(), true).apply();

                        scanBLEDevicesForPairing(false);
                    }
                }
            });
        }
    };
}
