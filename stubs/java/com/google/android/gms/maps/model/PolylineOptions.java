/*
 * Stand-in for the Google Maps SDK for Android (which needs Google Play services on a device),
 * written for this project. It keeps only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of a new line; nothing is drawn, so its look is not kept.
 */
public class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions startCap(RoundCap cap) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    /**
     * A copy of the points added so far.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
