/*
 * Single callback handed each Location its caller delivers.
 */
package com.smart.framework;

import android.location.Location;

public interface MyLocationListener {
    void onReceived(Location location);
}
