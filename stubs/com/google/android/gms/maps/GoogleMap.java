package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the map renderer's GoogleMap: draws nothing, but records the polylines and circles
 * put on it and the camera (readable through the get methods), its moves fitted to the padding.
 * Each camera move, and each padding change (it moves the visible centre), reports the camera to
 * the camera-change listener on the main thread's next turn.
 */
public final class GoogleMap {

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /** Removes the polylines and circles. */
    public void clear() {
        polylines.clear();
        circles.clear();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        cameraChanged();
    }

    /**
     * Bounds are fitted into the map's view less its padding; a view not laid out yet counts as
     * the whole screen.
     */
    public void moveCamera(CameraUpdate update) {
        View view = fragment.getView();
        DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
        // A view of size 0 falls back to the screen size here, while the Maps SDK throws
        // IllegalStateException for a bounds move before layout.
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        int width = laidOut ? view.getWidth() : metrics.widthPixels;
        int height = laidOut ? view.getHeight() : metrics.heightPixels;
        cameraPosition = update.apply(cameraPosition, width - padding[0] - padding[2],
                height - padding[1] - padding[3], metrics.density);
        cameraChanged();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    private void cameraChanged() {
        final CameraPosition position = cameraPosition;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(position);
            }
        });
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<CircleOptions> getCircles() {
        return Collections.unmodifiableList(circles);
    }
}
