/*
 * Stand-in for the Google Maps SDK's map (the renderer is not available here): it keeps the
 * camera it was last moved to, and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM_LEVEL = 2.0f;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM_LEVEL);

    GoogleMap() {
    }

    public void setMapType(int mapType) {
        // Nothing is drawn, so the map type changes nothing.
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public void moveCamera(CameraUpdate update) {
        // Stored as given, whereas a real map keeps zoom within its limits.
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
