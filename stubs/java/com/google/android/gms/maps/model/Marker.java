/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map; GoogleMap.addMarker makes it.
 */
public class Marker {

    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    private LatLng position;

    /**
     * owner is the map's list of markers, which remove() takes this marker off.
     */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
