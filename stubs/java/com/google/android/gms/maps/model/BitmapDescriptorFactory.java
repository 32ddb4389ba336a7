/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
