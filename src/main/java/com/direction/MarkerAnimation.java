/*
 * Moves a map marker to a new fix by driving a one-second linear ValueAnimator from 0 to 1 and
 * placing the marker at that fraction of the way between its current position and the target. Each
 * call works alone: nothing is kept between calls and nothing stops an earlier animation.
 */
package com.direction;

import android.animation.ValueAnimator;
import android.location.Location;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Slides a marker to a new location.
 */
public class MarkerAnimation {

    /**
     * Moves the marker from where it is to the location over one second, in a straight line.
     */
    public static void animateMarker(Location destination, final Marker marker) {
        // The start point is read once, here, so a move begun while an earlier one still runs
        // starts from wherever that one had put the marker.
        final LatLng from = marker.getPosition();
        final LatLng to = new LatLng(destination.getLatitude(), destination.getLongitude());
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Plain linear blend in degrees: at fraction 0.5, a latitude going from 10.0 to
                // 10.2 gives 10.1.
                double lat = from.latitude + (to.latitude - from.latitude) * fraction;
                double lng = from.longitude + (to.longitude - from.longitude) * fraction;
                marker.setPosition(new LatLng(lat, lng));
            }
        });
        animator.start();
    }
}
