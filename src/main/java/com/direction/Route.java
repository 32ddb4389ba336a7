package com.direction;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One route of a Directions answer: its decoded overview line and the totals over its legs.
 */
public class Route {

    private final List<LatLng> points;
    private final int distanceValue;
    private final int durationValue;

    public Route(List<LatLng> points, int distanceValue, int durationValue) {
        this.points = points;
        this.distanceValue = distanceValue;
        this.durationValue = durationValue;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Total distance in metres.
     */
    public int getDistanceValue() {
        return distanceValue;
    }

    /**
     * Total duration in seconds.
     */
    public int getDurationValue() {
        return durationValue;
    }
}
