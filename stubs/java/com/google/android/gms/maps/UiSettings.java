/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps;

/**
 * Remembers the map's gesture and compass settings.
 */
public class UiSettings {

    private boolean zoomGesturesEnabled = true;
    private boolean compassEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
