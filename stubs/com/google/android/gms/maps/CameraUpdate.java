package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the map renderer's CameraUpdate: a camera move to a point and zoom, to a zoom
 * only, or to the view that fits bounds into the map (Web Mercator, 256 dp tiles).
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, from the current camera and the map's free area in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target, clamp(zoom));
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) lngSpan += 360;
        double ySouth = mercatorY(sw.latitude);
        double yNorth = mercatorY(ne.latitude);
        double tile = 256 * density;
        double zoomX = Math.log((width - 2 * padding) / (tile * lngSpan / 360)) / Math.log(2);
        double zoomY = Math.log((height - 2 * padding) / (tile * (yNorth - ySouth) / (2 * Math.PI))) / Math.log(2);
        double centerLatitude = Math.toDegrees(Math.atan(Math.sinh((ySouth + yNorth) / 2)));
        return new CameraPosition(new LatLng(centerLatitude, sw.longitude + lngSpan / 2),
                clamp((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
