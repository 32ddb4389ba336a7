/*
 * While resumed, the screen registers a GPS listener with a 5 s minimum interval and no minimum
 * distance, and removes it on pause. Each fix is written to shared preferences as strings, which
 * SmartUtils.getLatitude and getLongitude read back. The fix is also passed on to onReceived when
 * the subclass implements MyLocationListener. The permission is requested in onCreate if missing,
 * and the answer starts updates. addLiveTracking posts a position for an order through
 * SmartWebManager and ignores the reply.
 */
package com.smart.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.selbeno.driver.MasterActivity;
import com.selbeno.driver.R;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A screen that follows the driver: while it is resumed every GPS fix is stored as
 * userLatitude / userLongitude and, when the screen is a MyLocationListener, handed to its
 * onReceived.
 */
public abstract class TrackerActivity extends MasterActivity {

    /**
     * Matched in onRequestPermissionsResult to tell this request from others.
     */
    private static final int REQUEST_LOCATION = 101;
    /**
     * With a minimum distance of 0, fixes keep arriving about every 5 s even while the driver
     * stands still.
     */
    private static final long MIN_TIME_MILLIS = 5000;
    private LocationManager locationManager;

    /**
     * Kept in a field so the same instance can be removed in onPause.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLatitude", String.valueOf(location.getLatitude()));
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLongitude", String.valueOf(location.getLongitude()));
            // Checked on each fix, so a subclass opts in just by implementing the interface.
            if (TrackerActivity.this instanceof MyLocationListener) {
                ((MyLocationListener) TrackerActivity.this).onReceived(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first onResume, which calls startLocationUpdates.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!hasLocationPermission()) {
            // The answer arrives asynchronously; until it is granted, startLocationUpdates does
            // nothing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Checks the permission again instead of reading grantResults, so a denial leaves
            // updates off.
            startLocationUpdates();
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lint cannot see the check inside hasLocationPermission, hence the suppression.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        if (hasLocationPermission()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0, locationListener);
        }
    }

    /**
     * Posts the driver's place and speed (km/h) on the given order to live tracking.
     */
    public void addLiveTracking(String orderId, String latitude, String longitude, String speed) {
        Map<String, String> params = new HashMap<>();
        // User id stored at login; "" when none is stored.
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("order_id", orderId);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("speed", speed);

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.liveTracking));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLiveTracking");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        // Both callbacks are empty: the post is sent and its outcome is not used.
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
            }

            @Override
            public void onResponseError() {
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request, false);
    }
}
