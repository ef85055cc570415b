/*
 * Shows a training track on a Google map, drawing each point as a coloured segment from the
 * previous point plus a small circle. When the activity is opened with ACTION_RUNNING it reads the
 * live list from Training.get(), and it then draws each newest point when a location-update
 * broadcast arrives. Otherwise it draws a serializable list passed in the intent.
 * lastPolylineLatLng carries the previous point from one drawPolyline call to the next, so points
 * must be drawn in order and the field must be reset whenever the map is cleared.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galtania.android.sport_gear_tracker.R;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.chartbuilder.gui.GradientView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapActivity extends Activity implements OnMapReadyCallback {
    /**
     * Intent extra keys: the stored point list, and the maximum value used to scale the colour
     * thresholds.
     */
    public static final String EXTRA_LOCATION_LIST = "EXTRA_LOCATION_LIST";
    public static final String EXTRA_MAX_GRAPH_VALUE = "EXTRA_MAX_GRAPH_VALUE";
    /**
     * Intent action that selects live mode; any other action shows a stored track.
     */
    public static final String ACTION_RUNNING = "ACTION_RUNNING";
    public static final int LINE_WIDTH = 10;
    private GoogleMap map;
    /**
     * Previous drawn point; null means the next point starts the track with no connecting segment.
     */
    private LatLng lastPolylineLatLng = null;
    private List<LocationWithValue> locationList;
    private boolean isRunning;

    /**
     * Returns an empty list when no training exists, so callers only need to check for emptiness
     * and never for null.
     */
    private List<LocationWithValue> getLocationList() {
        Training training = Training.get();
        return training == null ? new ArrayList<LocationWithValue>() : training.getLocationList();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE":
                    // Re-reads the training list on each broadcast and draws only its last point,
                    // which joins to lastPolylineLatLng left by the earlier draws.
                    List<LocationWithValue> locationList = getLocationList();
                    if (!locationList.isEmpty()) {
                        LocationWithValue locationWithValue = locationList.get(locationList.size() - 1);
                        drawPolyline(locationWithValue);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Live or stored mode is fixed once, at creation, from the launching intent's action.
        isRunning = ACTION_RUNNING.equals(getIntent().getAction());

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later and asynchronously, so map stays null until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver is registered only in onMapReady for the live track, so a pause before
            // the map is ready or on a stored track would make unregister throw; the exception is
            // swallowed for that case.
            unregisterReceiver(receiver);
        } catch (Exception exc) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed because onPause unregisters the receiver, so a
        // live track is cleared and rebuilt in full; the map check skips the first resume, which
        // comes before the map is ready, and onMapReady registers the receiver again.
        if (isRunning && map != null) {
            map.clear();
            lastPolylineLatLng = null;
            onMapReady(map);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setMyLocationEnabled(true);
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setMyLocationButtonEnabled(true);

        if (isRunning) {
            locationList = getLocationList();
        } else {
            Serializable serializableCoordinates = getIntent().getSerializableExtra(EXTRA_LOCATION_LIST);
            if (serializableCoordinates != null) {
                locationList = (ArrayList<LocationWithValue>) serializableCoordinates;
            }
        }
        // If not running and the extra is absent, locationList stays null and nothing is drawn.
        if (locationList != null && !locationList.isEmpty()) {
            // The live view centres on the newest point and a stored track on its first point,
            // both at zoom level 14.
            LocationWithValue cameraPosition = locationList.get(isRunning ? locationList.size() - 1 : 0);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude()), 14));
            for (LocationWithValue locationWithValue : locationList) {
                drawPolyline(locationWithValue);
            }
        }
        // Only the live track follows the training's location updates.
        if (isRunning) {
            registerReceiver(receiver, new IntentFilter("com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE"));
        }
    }

    private void drawPolyline(LocationWithValue locationWithValue) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(LINE_WIDTH);
        int color = getPolylineColor(locationWithValue.getValue());

        // The first point has no predecessor, so it yields a one-point polyline with no colour
        // set; every later point draws a segment from the previous point in that point's colour.
        if (lastPolylineLatLng != null) {
            polylineOptions.add(lastPolylineLatLng);
            polylineOptions.color(color);
        }
        lastPolylineLatLng = new LatLng(locationWithValue.getLatitude(), locationWithValue.getLongitude());
        polylineOptions.add(lastPolylineLatLng);
        map.addPolyline(polylineOptions);

        // The circle marks the point itself; its radius is in metres, and zIndex 1 puts it above
        // the polylines, whose default is 0.
        CircleOptions circleOptions = new CircleOptions()
                .center(lastPolylineLatLng)
                .radius(0.5)
                .fillColor(color)
                .strokeColor(color)
                .zIndex(1);
        map.addCircle(circleOptions);
    }

    /**
     * Turns each fraction into an absolute value threshold as max minus fraction times max, so
     * with the default of 200 the fractions 0.4, 0.3, 0.2 and 0.1 become 120, 140, 160 and 180.
     */
    private void setMaxHearRate(float maxHearRate) {
        multipliedColorsPositions = new float[colorsPositions.length];
        for (int i = 0; i < colorsPositions.length; i++) {
            multipliedColorsPositions[i] = maxHearRate - colorsPositions[i] * maxHearRate;
        }
    }

    private float[] multipliedColorsPositions;

    /**
     * Fractions are paired by index with colors, grey through red.
     */
    private float[] colorsPositions = {
            0.4f,
            0.3f,
            0.2f,
            0.1f
    };

    private int[] colors = {
            0xff666666,
            0xffb3e127,
            0xffffff00,
            0xffff0000
    };

    private int getPolylineColor(int value) {
        // Thresholds are built lazily on the first colour lookup; 200 is used when the intent
        // lacks EXTRA_MAX_GRAPH_VALUE.
        if (multipliedColorsPositions == null) {
            setMaxHearRate(getIntent().getIntExtra(EXTRA_MAX_GRAPH_VALUE, 200));
        }
        return GradientView.getGradientColor(value, colors, multipliedColorsPositions, 0);
    }
}
