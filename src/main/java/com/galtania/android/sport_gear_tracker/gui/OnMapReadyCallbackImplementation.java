/*
 * Draws a training track onto a GoogleMap for any host Context, as a map callback that is not an
 * activity. The host passes the points through setLocationList, before or after the map is ready,
 * and the colour zones through setGradientConfig. onMapReady sets up the map, draws every point
 * through drawPolyline, and then either centres on the last point or fits the view to the track's
 * bounding box. drawPolyline shares lastPolylineLatLng and the min/max bound fields with
 * onMapReady. In running mode a receiver appends the newest Training point on each update, and the
 * host calls unregister when it is done.
 */
package com.galtania.android.sport_gear_tracker.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galtania.android.sport_gear_tracker.sharedclasses.model.LocationWithValue;
import com.galtania.android.sport_gear_tracker.sharedclasses.service.Training;
import com.galtania.chartbuilder.gui.GradientView;
import com.galtania.chartbuilder.gui.Zone;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.List;

public class OnMapReadyCallbackImplementation implements OnMapReadyCallback {
    private static final int LINE_WIDTH = 10;
    /**
     * Zoom used to centre on a single or live point, and the highest zoom allowed after fitting to
     * bounds.
     */
    private static final int INITIAL_MAX_ZOOM = 15;
    private Context context;
    private GoogleMap map;
    private LatLng lastPolylineLatLng;
    private List<LocationWithValue> locationList;
    private boolean isRunning;
    private boolean useMoveCameraBounds;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE":
                    // Receiver is registered only while running; the check also guards deliveries
                    // after a mode mismatch.
                    if (isRunning) {
                        Training training = Training.get();
                        if (training != null) {
                            List<LocationWithValue> locationList = training.getLocationList();
                            if (!locationList.isEmpty()) {
                                LocationWithValue locationWithValue = locationList.get(locationList.size() - 1);
                                drawPolyline(locationWithValue);
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Starting at plus and minus MAX_VALUE makes the first tracked point set both the min and the
     * max; Double.MIN_VALUE could not serve here because it is positive.
     */
    private double minLatitude = Double.MAX_VALUE;
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;
    private double maxLongitude = -Double.MAX_VALUE;

    public OnMapReadyCallbackImplementation(Context context, boolean isRunning) {
        this.context = context;
        this.isRunning = isRunning;
    }

    public void setLocationList(List<LocationWithValue> locationList) {
        this.locationList = locationList;
        // A list given after the map is ready replaces the drawn track and its bounds at once; the
        // same callback also runs when the map becomes ready later.
        if (map != null) {
            map.clear();
            unregister();
            lastPolylineLatLng = null;
            minLatitude = minLongitude = Double.MAX_VALUE;
            maxLatitude = maxLongitude = -Double.MAX_VALUE;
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

        float dp = context.getResources().getDisplayMetrics().density;
        // Top padding of 50 dp, for example 100 px at density 2, shifts the map's controls and
        // camera centre below whatever overlays the top edge.
        int paddingInPixels = (int) (50 * dp);
        map.setPadding(0, paddingInPixels,0, 0);

        if (locationList != null) {
            // Bounds fitting is used only for a stored track with at least two points; a live
            // track or a single point is centred on its last point instead.
            useMoveCameraBounds = !(locationList.size() <= 1 || isRunning);

            if (!locationList.isEmpty()) {
                if (!useMoveCameraBounds) {
                    LocationWithValue cameraPosition = locationList.get(locationList.size() - 1);
                    LatLng cameraLatLng = new LatLng(cameraPosition.getLatitude(), cameraPosition.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraLatLng, INITIAL_MAX_ZOOM));
                }

                for (LocationWithValue locationWithValue : locationList) {
                    drawPolyline(locationWithValue);
                }

                if (useMoveCameraBounds) {
                    // Built after the drawing loop because drawPolyline fills the min/max fields.
                    final LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
                    // The bounds move waits for the first camera change because newLatLngBounds
                    // without a size needs the map to be laid out; the listener removes itself
                    // first so its own moveCamera does not trigger it again.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            map.setOnCameraChangeListener(null);
                            // 50 px of padding keeps the track's edge points off the map border.
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                            //if zoomed too much, decrease it
                            if (map.getCameraPosition().zoom > INITIAL_MAX_ZOOM) {
                                map.moveCamera(CameraUpdateFactory.zoomTo(INITIAL_MAX_ZOOM));
                            }
                        }
                    });
                }
            }
            // Registered on each onMapReady call while running; setLocationList after the map is
            // ready unregisters it first.
            if (isRunning) {
                context.registerReceiver(receiver, new IntentFilter("com.galtania.android.sport_gear_tracker.ACTION_LOCATION_UPDATE"));
            }
        }

    }

    private void drawPolyline(LocationWithValue locationWithValue) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(LINE_WIDTH);
        int color = getPolylineColor(locationWithValue.getValue());

        if (lastPolylineLatLng != null) {
            polylineOptions.add(lastPolylineLatLng);
            polylineOptions.color(color);
        }
        double latitude = locationWithValue.getLatitude();
        double longitude = locationWithValue.getLongitude();

        // Bounds are gathered only when they will be used to fit the camera.
        if (useMoveCameraBounds) {
            if (latitude < minLatitude) {
                minLatitude = latitude;
            }
            if (latitude > maxLatitude) {
                maxLatitude = latitude;
            }
            if (longitude < minLongitude) {
                minLongitude = longitude;
            }
            if (longitude > maxLongitude) {
                maxLongitude = longitude;
            }
        }
        lastPolylineLatLng = new LatLng(latitude, longitude);
        polylineOptions.add(lastPolylineLatLng);
        map.addPolyline(polylineOptions);

        CircleOptions circleOptions = new CircleOptions()
                .center(lastPolylineLatLng)
                .radius(0.5)
                .fillColor(color)
                .strokeColor(color)
                .zIndex(1);
        map.addCircle(circleOptions);
    }

    /**
     * Scales each zone fraction by the maximum value, so 0.6, 0.7, 0.8 and 0.9 with a maximum of
     * 200 give the thresholds 120, 140, 160 and 180.
     */
    private void setMaxHearRate(float maxHearRate) {
        multipliedColorsPositions = new float[colorsPositions.length];
        for (int i = 0; i < colorsPositions.length; i++) {
            multipliedColorsPositions[i] = colorsPositions[i] * maxHearRate;
        }
    }

    /**
     * Filled only by setMaxHearRate, which runs from setGradientConfig.
     */
    private float[] multipliedColorsPositions;

    /**
     * Default zone fractions and colours; setZones replaces both, paired by index.
     */
    private float[] colorsPositions = {
            0.6f,
            0.7f,
            0.8f,
            0.9f
    };

    private int[] colors = {
            0xff666666,
            0xffb3e127,
            0xffffff00,
            0xffff0000
    };

    /**
     * setZones must run first so that setMaxHearRate scales the new fractions, sized to the new
     * zone count.
     */
    public void setGradientConfig(GradientConfig gradientConfig) {
        setZones(gradientConfig.zoneList);
        setMaxHearRate(gradientConfig.maxValue);
    }

    /**
     * Reallocates both arrays only when the zone count differs; otherwise it overwrites them in
     * place. Each index pairs a zone's colour with its percent.
     */
    public void setZones(List<Zone> zones) {
        int size = zones.size();
        if (colors.length != size) {
            colors = new int[size];
            colorsPositions = new float[size];
        }
        for (int i = 0; i < size; i++) {
            Zone zone = zones.get(i);
            colors[i] = zone.getColor();
            colorsPositions[i] = zone.getPercent();
        }
    }

    private int getPolylineColor(int value) {
        return GradientView.getGradientColor(value, colors, multipliedColorsPositions, 0);
    }

    /**
     * Only running mode ever registers the receiver; an unregister without a matching register
     * throws, and the exception is printed and ignored.
     */
    public void unregister() {
        try {
            if (isRunning) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
