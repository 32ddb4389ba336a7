/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A line on a map; GoogleMap.addPolyline makes it.
 */
public class Polyline {

    private final List<Polyline> owner;
    private final List<LatLng> points;

    /**
     * owner is the map's list of lines, which remove() takes this line off.
     */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = options.getPoints();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
    }
}
