/*
 * Lets the user pick the Bluetooth LE device the tracker should use, from a list that shows
 * previously used devices above devices found by a live scan. onCreate wires the views and gets
 * the Bluetooth adapter, onResume either asks the system to enable Bluetooth or builds a fresh
 * list adapter and starts a scan, and onPause stops the scan and closes the screen. The scan
 * callback feeds found devices into the inner adapter on the UI thread. Tapping a row stores that
 * device's address and name in the default shared preferences and broadcasts a preferences-update
 * action. The screen then either closes or goes on to connect.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.SportGearTracker;
import com.galtania.android.sport_gear_tracker.sharedclasses.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceScanActivity extends PrepareActivity {
    private static final String TAG = DeviceScanActivity.class.getSimpleName();

    /**
     * Recreated on every onResume while Bluetooth is on, so it stays null until Bluetooth has been
     * enabled at least once; the null checks in scanLeDevice and onPause depend on this.
     */
    private LeDeviceListAdapter leDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;

    private SharedPreferences preferences;

    ListView deviceListView;
    private Button scanButton;

    /**
     * True between startLeScan and stopLeScan; the scan button toggles on it, and the adapter uses
     * it to decide whether the "available devices" title row is shown.
     */
    private boolean mScanning;
    /**
     * Created on the UI thread in onCreate, so the delayed auto-stop of a scan also runs on the UI
     * thread.
     */
    private Handler mHandler;

    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    /**
     * Read once in onCreate; when true the list gets a header view, which shifts list positions by
     * one (see deviceClick).
     */
    private boolean hassWearableApp;
    /**
     * Set when the starting intent carries a "settings" extra; decides whether a pick closes the
     * screen or goes on to connect.
     */
    private boolean isSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan);
        getActionBar().setTitle("  " + getString(R.string.bluetoothSearch));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With no extras, isSettings keeps its default of false.
        if (getIntent().getExtras() != null) {
            isSettings = getIntent().getExtras().containsKey("settings");
        }

        deviceListView = (ListView) findViewById(R.id.deviceList);
        hassWearableApp = SportGearTracker.hasAndroidWearableApp();

        // The header holds a radio group mirroring the stored "use BLE on wearable" choice.
        if (hassWearableApp) {// can be wearable preferences
            View wearableView = getLayoutInflater().inflate(R.layout.device_scan_wearable_header, null);
            deviceListView.addHeaderView(wearableView);
            RadioGroup wearableRadioGroup = (RadioGroup) wearableView.findViewById(R.id.wearableRadioGroup);
            wearableRadioGroup.check(SportGearTracker.isUseBLEOnWearable() ? R.id.useBle : R.id.useInternal);
            wearableRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stores true only when the BLE option is checked, then broadcasts so other
                    // components reread the preferences.
                    preferences.edit().putBoolean(getString(R.string.useBLEOnWearableKey),
                            checkedId == R.id.useBle).apply();
                    sendPreferenceChangedBroadcast();
                }
            });
        }

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                leDeviceListAdapter.deviceClick(position);
            }
        });

        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(!mScanning);
            }
        });

        // Must exist before the first scanLeDevice call in onResume, which posts the auto-stop to
        // it.
        mHandler = new Handler();

        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Android skips onStart, onResume and onPause for an activity finished inside
            // onCreate, so onResume never runs without a non-null mBluetoothAdapter.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Initializes a Bluetooth adapter. For API level 18 and above, get a
            // reference to
            // BluetoothAdapter through
            // BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Null when the device has no Bluetooth adapter; the check below finishes the screen
            // in that case.
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            boolean bleSupported = mBluetoothAdapter != null;
            if (!bleSupported) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            }

            if (!bleSupported) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is enabled on the device. If Bluetooth is not
        // currently enabled,
        // fire an intent to display a dialog asking the user to grant
        // permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            // The result comes back in onActivityResult; if the user accepts, the following
            // onResume finds Bluetooth on and starts scanning.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // A new adapter rereads the history from preferences each time the screen resumes.
            leDeviceListAdapter = new LeDeviceListAdapter();
            deviceListView.setAdapter(leDeviceListAdapter);

            scanLeDevice(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When implicitly requesting bluetooth activation, user can cancel it.
        // Finish this activity if bluetooth is still unavailable.
        if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
            // Closes the screen if the user declines to enable Bluetooth; any other result falls
            // through to the default handling.
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping first keeps the callback from adding devices to an adapter that is being
        // cleared.
        scanLeDevice(false);

        // Null when Bluetooth was off on resume and the enable dialog is now in front.
        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.clear();
        }

        // The screen closes when it leaves the foreground, so it never keeps a scan running or holds
        // a stale list in the background; while Bluetooth is off it stays for the enable result.
        if (mBluetoothAdapter.isEnabled()) {
            finish();
        }
    }

    /**
     * Saves the address under the bleDeviceAddressKey string and the name under "DEVICE_NAME";
     * FeedbackActivity reads these same two keys, and the list adapter rebuilds its history entry
     * from them.
     */
    protected void onListItemClick(String deviceAddress, String deviceName) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getResources().getString(R.string.bleDeviceAddressKey), deviceAddress);
        editor.putString("DEVICE_NAME", deviceName);
        editor.apply();

        sendPreferenceChangedBroadcast();

        // A scan still running would keep adding rows and draining power after a pick.
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }

        // From settings the pick only updates the stored device; otherwise doProgressConnect
        // carries on from the saved choice.
        if (isSettings) {
            finish();
        } else {
            doProgressConnect();
        }
    }

    /**
     * Sent after both the device pick and the wearable radio change so listeners reload the shared
     * preferences.
     */
    private void sendPreferenceChangedBroadcast() {
        Intent sendIntent = new Intent("com.galtania.android.sport_gear_tracker.ACTION_PREFERENCES_UPDATE");
        sendBroadcast(sendIntent);
    }

    /**
     * Starts or stops the LE scan and keeps the button label and the progress spinner in step with
     * it. Starting posts a stop after SCAN_PERIOD, so a scan started at 0 ms is stopped at 10000
     * ms even without a tap.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_PERIOD);

            // Set before startLeScan so getCount already reserves the scan title row when the
            // first results arrive.
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        // The button always shows the action the next tap will perform, because its click handler
        // passes !mScanning.
        scanButton.setText(enable ? getString(R.string.stopSearch) : getString(R.string.searchForDevices));

        // Skipped when no adapter exists yet, i.e. before Bluetooth was enabled.
        if (leDeviceListAdapter != null) {
            leDeviceListAdapter.setScanningProgressVisible(enable);
        }
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Scan results in discovery order; the adapter index of a scan row is its index here plus
         * the number of rows above it.
         */
        private List<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflator;
        /**
         * The spinner of the most recently inflated scan title row, or null before that row has
         * been drawn.
         */
        private ProgressBar scanningProgress;
        /**
         * Entries of the form "address;name", with the currently saved device first when one
         * exists.
         */
        private List<String> historyList;

        /**
         * Builds the history from the saved device (address and name joined by ';') and from the
         * string set under BLEDevicesStringSetKey, skipping the set entry equal to the saved
         * device so it appears only once.
         */
        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            mInflator = DeviceScanActivity.this.getLayoutInflater();

            String bleDevicesStringSetKey = getResources().getString(R.string.BLEDevicesStringSetKey);
            boolean hasAddress = preferences.contains(getResources().getString(R.string.bleDeviceAddressKey));
            Set<String> deviceSet = preferences.getStringSet(bleDevicesStringSetKey, new HashSet<String>());
            // Sized for the saved device plus every set entry, the largest size the list can
            // reach.
            historyList = new ArrayList<>((hasAddress ? 1 : 0) + deviceSet.size());

            String savedDeviceString = null;
            if (hasAddress) {
                savedDeviceString = preferences.getString(getResources().getString(R.string.bleDeviceAddressKey), "")
                        + ";" + preferences.getString("DEVICE_NAME", "");
                if (!savedDeviceString.isEmpty()) {
                    historyList.add(savedDeviceString);
                }
            }
            // For example, a saved "A;Watch" and a set {"A;Watch", "B;Band"} give history
            // ["A;Watch", "B;Band"].
            for (String deviceString : deviceSet) {
                if (!deviceString.equals(savedDeviceString)) {
                    historyList.add(deviceString);
                }
            }
        }

        /**
         * Ignores repeat scan reports of the same device, which arrive many times during one scan;
         * only a new device triggers a redraw.
         */
        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                notifyDataSetChanged();
            }
        }

        /**
         * Maps a clicked list position to a history entry or a scan result. The position is first
         * normalised to adapter index + 1: with the wearable header, list position 0 is the
         * header; without it, the increment supplies the +1. Values 0 and 1 then stand for the
         * header and the first title row and are ignored.
         */
        public void deviceClick(int position) {
            // Two rows precede the first history entry after normalising: the header (real or
            // implied) and the history title.
            int scanTitleOffset = 2;
            if (!hassWearableApp) {
                position++;
            }
            if (position > 1) {
                // With 2 history entries, positions 2 and 3 are history rows, position 4 is the
                // "available devices" title and is ignored, and positions 5 and up are scan
                // results.
                if (!historyList.isEmpty() && position < historyList.size() + scanTitleOffset) {
                    // The limit of 2 keeps any further ';' characters inside the name part.
                    String[] deviceSplit = historyList.get(position - 2).split(";", 2);
                    onListItemClick(deviceSplit[0], deviceSplit[1]);
                } else if (historyList.isEmpty() || position > historyList.size() + scanTitleOffset) {
                    // Continuing the example, position 5 gives 5 - 2 - 3 = 0, the first scan
                    // result; with no history, position 2 gives 2 - 0 - 2 = 0.
                    int listPosition = position - historyList.size() -
                            (!historyList.isEmpty() ? 3 : scanTitleOffset);// one title for each list
                    final BluetoothDevice device = mLeDevices.get(listPosition);

                    onListItemClick(device.getAddress(), device.getName());

                    Logger.writeLog(
                            getBaseContext(),
                            "Scan info. Device name: " + device.getName() + " type: " + device.getType(),
                            Logger.TYPE_RAW_DATA);
                }
            }
        }

        /**
         * Besides the spinner, redraws the list so the scan title row appears or disappears with
         * the new mScanning value.
         */
        public void setScanningProgressVisible(boolean isVisible) {
            if (scanningProgress != null) {
                scanningProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
            notifyDataSetChanged();
        }

        public void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
        }

        /**
         * Rows are history entries, scan results and up to two titles. The scan title is hidden
         * only when no device has been found and no scan is running; the history title is shown
         * whenever history exists. Example: 2 history entries and 3 devices give 2 + 3 + 1 + 1 =
         * 7.
         */
        @Override
        public int getCount() {
            return mLeDevices.size() + historyList.size() +
                    (mLeDevices.isEmpty() && !mScanning ? 0 : 1) +
                    (!historyList.isEmpty() ? 1 : 0); // two titles
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds every row from scratch without reusing the passed view. Layout by index: with
         * history, 0 is the history title, 1..size are history entries, size+1 is the scan title
         * and the rest are scan results; without history, 0 is the scan title.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Example with 2 history entries: index 0 is the history title and index 3 is the scan
            // title.
            boolean isHistoryTitle = (i == 0) && !historyList.isEmpty();
            boolean isScanTitle = (historyList.isEmpty() && (i == 0))
                    || (!historyList.isEmpty() && (i == historyList.size() + 1));
            boolean isTitle = isHistoryTitle || isScanTitle;

            if (isTitle) {
                view = mInflator.inflate(R.layout.device_scan_title, null);
                TextView titleText = (TextView) view.findViewById(R.id.titleText);
                View titleSeparator = view.findViewById(R.id.titleSeparator);
                if (isHistoryTitle) {
                    titleText.setText(getString(R.string.devicesHistory));
                } else {
                    // Kept in the field so setScanningProgressVisible can toggle the spinner of
                    // the row on screen.
                    scanningProgress = (ProgressBar) view.findViewById(R.id.scanningProgress);
                    scanningProgress.setVisibility(mScanning ? View.VISIBLE : View.INVISIBLE);
                    titleText.setText(getString(R.string.availableDevices));
                    if (!historyList.isEmpty()) {
                        titleSeparator.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    }
                }

                // Title rows are disabled and have no click handler; deviceClick also skips them
                // by position.
                view.setEnabled(false);
                view.setOnClickListener(null);
            } else {
                view = mInflator.inflate(R.layout.device_scan_device, null);

                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);

                // History rows are indices 1..size, so entry i - 1; entries without a ';' leave
                // the row's texts empty.
                if (!historyList.isEmpty() && i < historyList.size() + 1) {
                    String[] deviceSplit = historyList.get(i - 1).split(";", 2);
                    if (deviceSplit.length == 2) {
                        viewHolder.deviceAddress.setText(deviceSplit[0]);
                        viewHolder.deviceName.setText(deviceSplit[1]);
                    }
                } else {
                    // With 2 history entries, index 4 gives 4 - 2 - 2 = 0; without history, index
                    // 1 gives 1 - 0 - 1 = 0.
                    int listPosition = i - historyList.size() -
                            (historyList.isEmpty() ? 1 : 2);// one title for each list
                    final BluetoothDevice device = mLeDevices.get(listPosition);

                    final String deviceName = device.getName();
                    if ((deviceName != null) && (deviceName.length() > 0)) {
                        viewHolder.deviceName.setText(deviceName);
                    } else {
                        viewHolder.deviceName.setText(R.string.unknown_device);
                    }
                    final String deviceAddress = device.getAddress();
                    viewHolder.deviceAddress.setText(deviceAddress);
                }
            }

            return view;
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        // Called by the Bluetooth stack for every advertisement it receives, usually off the UI
        // thread.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
            // Adapter changes and notifyDataSetChanged have to happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {                    // Experiments with UUID
                    // Logs any service UUIDs already cached for the device; when none are cached
                    // it asks for them over SDP, and the result is not awaited here.
                    ParcelUuid[] parcelUuidArray = device.getUuids();
                    if (parcelUuidArray == null){
                        device.fetchUuidsWithSdp();
                    } else {
                        for (ParcelUuid parcelUuid : parcelUuidArray) {
                            Log.i(TAG, parcelUuid.getUuid().toString());
                        }
                    }

                    // Duplicates are filtered inside addDevice.
                    leDeviceListAdapter.addDevice(device);
                }
            });
        }
    };

    /**
     * Holds the two text views of a device row while getView fills them in.
     */
    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    /**
     * Exposes the root of this screen's view hierarchy through the base class contract.
     */
    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) deviceListView.getRootView();
    }
}
