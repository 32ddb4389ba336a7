/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps;

/**
 * The map's gesture and compass settings; nothing is drawn, so they change nothing.
 */
public class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
