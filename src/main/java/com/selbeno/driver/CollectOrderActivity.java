/*
 * Shows the driver a map route to the order's pickup point with a countdown, and passes each
 * location fix with the order id to addLiveTracking. It also lets the driver extend the time,
 * confirm pickup or cancel. prepareViews parses the ORDER_RESPONSE extra into start, end and a
 * countdown, then asks for the map; onMapReady asks for the route, whose callbacks draw the line
 * and pins and create the car marker that later fixes move. start, end, driverMarker, polylines
 * and extendTime are shared across these callbacks and the click handlers. Pickup sends a driver
 * status request and then a product status request before opening DeliveryAddressActivity; cancel
 * sends a status request and then an order request before returning to HomeActivity.
 */
package com.selbeno.driver;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.direction.AbstractRouting;
import com.direction.MarkerAnimation;
import com.direction.Route;
import com.direction.RouteException;
import com.direction.Routing;
import com.direction.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.smart.customViews.SmartTextView;
import com.smart.framework.AlertMagnatic;
import com.smart.framework.MyLocationListener;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.framework.TrackerActivity;
import com.smart.weservice.SmartWebManager;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, location and routing callbacks itself. The RoutingListener methods of this
 * class serve only the route asked for from onMapReady, while re-centering passes its own
 * listener.
 */
public class CollectOrderActivity extends TrackerActivity implements OnMapReadyCallback, MyLocationListener, RoutingListener {
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private SmartTextView btnPickUp, btnCancel, txtTime, btnExtendTime;
    /**
     * Latest fix from onReceived; addMarker with animate true moves the car marker to this value,
     * so it must be set before that call.
     */
    private Location mLastLocation;
    /**
     * Order JSON parsed from the intent extra; it is forwarded unchanged as a string to
     * DeliveryAddressActivity after pickup.
     */
    private JSONObject ORDER_RESPONSE;
    private ProgressBar mprogressBar;
    /**
     * start begins as the stored location, then becomes the route's first point and later each fix
     * once the car marker exists. end begins as the pickup point and becomes the route's last
     * point. Re-centering routes between the current pair.
     */
    private LatLng start, end;
    /**
     * Car marker; null until a routing callback creates it, and that null check is what keeps
     * onReceived from moving the camera early.
     */
    private Marker driverMarker = null;
    /**
     * Route lines drawn on the map; re-centering removes every line listed here before drawing the
     * new one.
     */
    private List<Polyline> polylines = new ArrayList<>();
    /**
     * At most one timer runs at a time, because initTimer cancels the previous one before starting
     * another.
     */
    private CountDownTimer countDownTimer;
    /**
     * Countdown length in whole minutes: set from the parsed duration, raised by each extension
     * and sent on as EXTEND_TIME. For example, 3900 s gives 65.
     */
    private int extendTime = 0;
    private FrameLayout btnCenterPrev;
    /**
     * Points of the most recently drawn route.
     */
    private List<LatLng> points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this window is shown, so the map and countdown stay visible
        // during the trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.collect_order_layout;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // The fragment is only asked for its map at the end of prepareViews, after start and end
        // are known.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        btnPickUp = findViewById(R.id.btnPickUp);
        btnCancel = findViewById(R.id.btnCancel);
        txtTime = findViewById(R.id.txtTime);
        btnExtendTime = findViewById(R.id.btnExtendTime);
        btnCenterPrev = findViewById(R.id.btnCenterPrev);
        mprogressBar = findViewById(R.id.progressBar);

        // Language comes from shared preferences with "en" as default. "ar" gives 450 degrees,
        // which is the same as a 90-degree turn; any other value uses 266 degrees.
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "en").equals("ar")) {
            mprogressBar.setRotation(180 + 270);
        } else {
            mprogressBar.setRotation(266);
        }
    }


    @Override
    public void prepareViews() {
        super.prepareViews();


        try {
            // The intent must carry ORDER_RESPONSE as a JSON string. If it is missing or
            // malformed, the catch below only logs, and neither the map nor the route is asked
            // for.
            ORDER_RESPONSE = new JSONObject(getIntent().getStringExtra("ORDER_RESPONSE"));
            // An empty last_move_driver_details selects the driver-to-pickup leg; otherwise the
            // first entry's new pickup point and duration are used.
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").length() == 0) {
                // Seconds parsed from the duration text. For example, "1 hour 5 mins" gives 3900,
                // so extendTime becomes 65 and the timer gets 3900000 ms. Integer division drops
                // leftover seconds: 3930 s also gives 65 minutes.
                int mCountdownTime = getDriverToPickUp();
                extendTime = mCountdownTime / 60;
                initTimer(mCountdownTime * 1000);
                // Fills the bar from 0 to the duration in seconds over 1.5 s, the same unit the
                // extension callback uses.
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mprogressBar, "progress", 0, mCountdownTime);
                progressAnimator.setDuration(1500);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
                // The label shows the whole duration formatted by SmartUtils.getMinSecondHrs; only
                // the extension dialog changes it afterwards.
                String time = SmartUtils.getMinSecondHrs(mCountdownTime);
                txtTime.setText(time);
                // Start comes from the location strings kept by SmartUtils. A missing or
                // non-numeric value throws into the catch below, so the map is never requested.
                start = new LatLng(Double.parseDouble(SmartUtils.getLatitude()), Double.parseDouble(SmartUtils.getLongitude()));
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
            } else {
                // Duration of the moved pickup leg. Its parser catches only JSONException, so a
                // non-numeric part throws NumberFormatException here and reaches the catch below.
                int mCountdownTime = getPickUpToDropOffMove();
                extendTime = mCountdownTime / 60;
                initTimer(mCountdownTime * 1000);
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mprogressBar, "progress", 0, mCountdownTime);
                progressAnimator.setDuration(1500);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();
                String time = SmartUtils.getMinSecondHrs(mCountdownTime);
                txtTime.setText(time);
                start = new LatLng(Double.parseDouble(SmartUtils.getLatitude()), Double.parseDouble(SmartUtils.getLongitude()));
                // Only index 0 is read; later entries of last_move_driver_details play no part.
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickUp_longitude")));
            }
            // Called last so that start and end are set before onMapReady asks for the route.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.e("@@", e.toString());
        }
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();

        btnCenterPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a fresh route from start, which follows location fixes once the car
                // marker exists, to end.
                getRouteDirectionsReCenter();
            }
        });

        btnPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status "3" with flag "0": on success, updateStatus sends the product status
                // request, which then opens DeliveryAddressActivity.
                updateStatus("3", "0");
            }
        });

        btnExtendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the extension picker; a request is sent only from its positive button.
                numberPicker();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PositiveMethod does nothing. NegativeMethod sends status "2" with flag "1",
                // which on success posts the order request and returns to HomeActivity.
                SmartUtils.getConfirmDialog(CollectOrderActivity.this, getString(R.string.canceled_product), getString(R.string.canceled_product_msg), getString(R.string.no), getString(R.string.yes), false, new AlertMagnatic() {
                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {

                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {
                        updateStatus("2", "1");
                    }
                });
            }
        });


    }

    @Override
    public void manageAppBar(ActionBar mActionBar, Toolbar mToolbar, ActionBarDrawerToggle mActionBarDrawerToggle) {
        super.manageAppBar(mActionBar, mToolbar, mActionBarDrawerToggle);
        // Hides the up arrow; the back key instead goes through the cancel dialog in
        // onBackPressed.
        mActionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        // Clearing first leaves an empty map for the first route's drawing.
        this.googleMap.clear();
        // The route is asked for only now, so its callbacks always find the map.
        getRouteDirections();
    }


    public void getRouteDirections() {
        // The progress dialog is hidden again by onRoutingSuccess, onRoutingFailure or
        // onRoutingCancelled.
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_getting_directions), false);
        // Driving route from start to end with alternatives requested; results come back to this
        // activity's own RoutingListener methods.
        Routing routing = new Routing.Builder().key(getString(R.string.google_server_key)).travelMode(AbstractRouting.TravelMode.DRIVING).withListener(this).alternativeRoutes(true).waypoints(start, end).build();
        routing.execute();
    }

    public void getRouteDirectionsReCenter() {
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_getting_directions), false);
        // Same request as getRouteDirections, but with its own listener. That listener replaces
        // the drawn line and the car marker and re-centers on the new start without adding pickup
        // pins.
        Routing routing = new Routing.Builder().key(getString(R.string.google_server_key)).travelMode(AbstractRouting.TravelMode.DRIVING).withListener(new RoutingListener() {
            @Override
            public void onRoutingFailure(RouteException e) {
                // On failure only the dialog is hidden; the previous line and car marker stay as
                // they were.
                SmartUtils.hideProgressDialog();
            }

            @Override
            public void onRoutingStart() {

            }

            @Override
            public void onRoutingSuccess(List<Route> route, int i) {
                SmartUtils.hideProgressDialog();
                if (route != null) {
                    if (route.size() > 0) {



                        // Removes the old lines and car marker first, so repeated re-centering
                        // leaves one of each. Pins from the first route stay on the map.
                        for (Polyline line : polylines) {
                            line.remove();
                        }
                        if (driverMarker != null) {
                            driverMarker.remove();
                        }
                        // A new list replaces the old one after its lines have been removed from
                        // the map.
                        polylines = new ArrayList<>();
                        points = route.get(0).getPoints();
                        PolylineOptions polyOptions = new PolylineOptions();
                        polyOptions.color(ContextCompat.getColor(CollectOrderActivity.this, R.color.accent));
                        polyOptions.width(5);
                        polyOptions.startCap(new RoundCap());
                        polyOptions.addAll(points);
                        Polyline polyline = googleMap.addPolyline(polyOptions);
                        polylines.add(polyline);
                        // start and end now follow the route's first and last points rather than
                        // the requested coordinates.
                        start = points.get(0);
                        end = points.get(points.size() - 1);

                        // New car marker at the route start; addMarker moves the camera there at
                        // zoom 16.
                        addMarker(googleMap, start, false);
                        // Distance and duration are only logged, never shown or stored.
                        Log.v("@@@@@DISTANCE", String.valueOf(route.get(0).getDistanceValue()));
                        Log.v("@@@@@DURATION", String.valueOf(route.get(0).getDurationValue()));
                    }
                }
            }

            @Override
            public void onRoutingCancelled() {

            }
        }).alternativeRoutes(true).waypoints(start, end).build();
        routing.execute();
    }

    @Override
    public void onReceived(Location location) {
        // Stored for addMarker, which animates the car marker to this fix.
        mLastLocation = location;

        try {
            DecimalFormat df = new DecimalFormat("##.##");
            // Location speed is in metres per second, and multiplying by 3600/1000 gives km/h. For
            // example, 5.5 m/s becomes 19.8, and the format keeps at most two decimals.
            float resultSpeed = location.getSpeed() * 3600 / 1000;
            String speed = df.format(resultSpeed);
            // Any failure here, such as a null ORDER_RESPONSE or a missing order_id, is only
            // logged, and the marker update below still runs.
            String order_id = ORDER_RESPONSE.getString("order_id");
            // Coordinates and speed are passed to addLiveTracking as strings.
            addLiveTracking(order_id, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), speed);
        } catch (Exception e) {
            Log.e("@@", e.toString());
        }

        // driverMarker exists only after a routing callback has called addMarker with animate
        // false. Until then, fixes never move the camera.
        if (driverMarker != null) {
            start = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            // With animate true, addMarker animates the existing marker to mLastLocation and
            // ignores the position passed in.
            addMarker(googleMap, start, true);
            // The camera follows each fix at zoom 17.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 17));
        }


    }

    private void numberPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // The inflated layout must contain dialog_number_picker, or the picker setup below fails.
        View dialoglayout = inflater.inflate(R.layout.number_picker_dialog, null);
        builder.setTitle(getString(R.string.extend_time));
        builder.setView(dialoglayout);
        final NumberPicker numberPicker = dialoglayout.findViewById(R.id.dialog_number_picker);
        // Styles the picker before it is shown. A false result, meaning no EditText child was
        // found, is ignored.
        setNumberPickerTextColor(numberPicker, ContextCompat.getColor(this, R.color.black));
        // Each extension is 1 to 60 minutes, and with wrapping off the wheel stops at both ends.
        numberPicker.setMaxValue(60);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        // The listener does nothing; the value is read only when the positive button is pressed.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The label and extendTime add the new pick to the current extendTime.
                txtTime.setText(String.valueOf(extendTime + numberPicker.getValue()) + "\nMin");
                // From here on extendTime holds the new total, whatever the request returns. The
                // request itself carries only the picked minutes, e.g. 5 when the total goes from
                // 25 to 30.
                extendTime = extendTime + numberPicker.getValue();
                try {
                    // The JSONException thrown when order_id is missing is caught here and its
                    // stack trace printed.
                    extendTime(String.valueOf(numberPicker.getValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without changes, the same as the negative button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    private void extendTime(final String extendTimeString) throws Exception {
        // The loading dialog is hidden again in both response callbacks.
        SmartUtils.showLoadingDialog(this);

        Map<String, String> mapParms = new HashMap<>();
        // Driver and fleet ids come from shared preferences and default to empty strings.
        mapParms.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        mapParms.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        mapParms.put("order_id", ORDER_RESPONSE.getString("order_id"));
        // Carries only the minutes just picked, not the total in extendTime.
        mapParms.put("extend_time", extendTimeString);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> prParms = new HashMap<>();
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.ExtendTime_url));
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, CollectOrderActivity.this);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performExtendTime");
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, mapParms);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResult, int statusCode) {

                SmartUtils.hideLoadingDialog();
                // Any other status leaves the running timer and the bar unchanged.
                if (statusCode == 200) {
                    // extendTime already holds the new total in minutes; the timer takes
                    // milliseconds and the bar seconds, as in prepareViews. For example, 25 + 5
                    // gives 1800000 ms and 1800 s.
                    initTimer(extendTime * 60000);

                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mprogressBar, "progress", 0, extendTime * 60);
                    progressAnimator.setDuration(1500);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(prParms, false);
    }

    private void updateStatusProduct() throws Exception {
        SmartUtils.showLoadingDialog(this);

        Map<String, String> mapParms = new HashMap<>();
        mapParms.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        mapParms.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        mapParms.put("order_id", ORDER_RESPONSE.getString("order_id"));
        mapParms.put("u_id", ORDER_RESPONSE.getString("u_id"));
        // Status "1" is fixed. This request goes out only after the status "3" request in
        // updateStatus succeeds.
        mapParms.put("status", "1");

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> prParms = new HashMap<>();
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.updateroductStatus));
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, CollectOrderActivity.this);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, mapParms);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResult, int statusCode) {

                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {

                    // Opens DeliveryAddressActivity with the order JSON, the total minutes and the
                    // order id; this activity is not finished.
                    Intent intent = new Intent(CollectOrderActivity.this, DeliveryAddressActivity.class);
                    intent.putExtra("ORDER_RESPONSE", ORDER_RESPONSE.toString());
                    // Put as an int, so the receiver must read it with getIntExtra.
                    intent.putExtra("EXTEND_TIME", extendTime);
                    try {
                        intent.putExtra("order_id", ORDER_RESPONSE.getString("order_id"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);

                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(prParms, false);
    }

    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Styles the first EditText child only and returns true; returns false if the picker has
        // none.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = null;
                    try {
                        // Reads the private mSelectorWheelPaint field by reflection. If it is
                        // absent, the stack trace is printed and only the EditText is styled.
                        selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    if (selectorWheelPaintField != null) {
                        selectorWheelPaintField.setAccessible(true);
                        try {
                            ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    ((EditText) child).setTextColor(color);
                    ((EditText) child).setTextSize(15);
                    ((EditText) child).setTypeface(null, Typeface.BOLD);
                    // Redraws so that the changed paint colour shows at once.
                    numberPicker.invalidate();
                    return true;
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException is logged, and the loop moves on to the next
                    // child.
                    Log.w("setNumber", e.toString());
                }
            }
        }
        return false;
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        // Without a route, the pins and the car marker go at the requested start and end and no
        // line is drawn. The camera ends at zoom 16 because addMarker moves it last.
        SmartUtils.hideProgressDialog();
        googleMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_black)));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(start).zoom(17).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
        addMarker(googleMap, start, false);
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onRoutingSuccess(List<Route> route, int i) {
        SmartUtils.hideProgressDialog();
        if (route != null) {
            if (route.size() > 0) {

                // This listener serves getRouteDirections, which only onMapReady calls, so the
                // list starts fresh without removing earlier lines.
                polylines = new ArrayList<>();
                points = route.get(0).getPoints();
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.color(ContextCompat.getColor(CollectOrderActivity.this, R.color.accent));
                polyOptions.width(5);
                polyOptions.startCap(new RoundCap());
                polyOptions.addAll(points);
                Polyline polyline = googleMap.addPolyline(polyOptions);
                polylines.add(polyline);
                start = points.get(0);

                // Pins use ic_pick_up_black at the start and ic_pick_up at the end. The zoom-17
                // camera move is followed by addMarker's zoom-16 move.
                googleMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_black)));
                CameraPosition cameraPosition = new CameraPosition.Builder().target(start).zoom(17).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                end = points.get(points.size() - 1);
                googleMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
                // Creates driverMarker; after this, onReceived moves the car and the camera on
                // each fix.
                addMarker(googleMap, start, false);


                Log.v("@@@@@DISTANCE", String.valueOf(route.get(0).getDistanceValue()));
                Log.v("@@@@@DURATION", String.valueOf(route.get(0).getDurationValue()));
            }
        }

    }

    @Override
    public void onRoutingCancelled() {
        // Draws the same fallback as onRoutingFailure: pins and car marker at the requested
        // points, no line.
        SmartUtils.hideProgressDialog();
        googleMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_black)));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(start).zoom(17).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
        addMarker(googleMap, start, false);
    }

    /**
     * animate false creates a new car marker at latLng and zooms the camera to 16. animate true
     * only animates the current driverMarker to mLastLocation, so it needs a marker made earlier.
     */
    public void addMarker(GoogleMap map, LatLng latLng, boolean animate) {
        if (animate) {
            // onReceived calls this only after checking that driverMarker is not null.
            MarkerAnimation.animateMarker(mLastLocation, driverMarker);
        } else {
            // Replaces the reference without removing any earlier marker; the re-center listener
            // removes the old one before calling this.
            driverMarker = map.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude, latLng.longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }

    }

    /**
     * Cancels the running countdown and replaces the countdownTimer reference. Ticks do nothing,
     * and finishing only logs.
     */
    private void initTimer(long time) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The time is in milliseconds, with a tick every 1000 ms.
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Log.e("@@Finish", "Finish");

            }
        }.start();
    }

    /**
     * Sends the driver status and, on status 200, stores it under getActive. Flag "1" then chains
     * to orderAcceptOrDecline, and any other flag chains to updateStatusProduct. An error only
     * hides the dialog.
     */
    private void updateStatus(final String status, final String orderAcceptOrDecline) {
        SmartUtils.showLoadingDialog(this);

        Map<String, String> mapParms = new HashMap<>();
        mapParms.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        mapParms.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        mapParms.put("status", status);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> prParms = new HashMap<>();
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.DriverStatus));
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, CollectOrderActivity.this);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, mapParms);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResult, int statusCode) {

                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {
                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", status);


                    if (orderAcceptOrDecline.equals("1")) {
                        orderAcceptOrDecline();
                    } else {

                        try {
                            updateStatusProduct();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(prParms, false);
    }

    /**
     * Sends the cancel-path order request, with order_accept "1", is_move "0" and empty new pickup
     * fields. If order_id cannot be read, the request still goes out without it.
     */
    private void orderAcceptOrDecline() {
        SmartUtils.showLoadingDialog(this);

        Map<String, String> mapParms = new HashMap<>();
        mapParms.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        mapParms.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        mapParms.put("order_accept", "1");
        mapParms.put("is_move", "0");
        mapParms.put("new_pickUp_arear", "");
        mapParms.put("new_pickUp_latitude", "");
        mapParms.put("new_pickUp_longitude", "");
        try {
            mapParms.put("order_id", ORDER_RESPONSE.getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> prParms = new HashMap<>();
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.orderAcceptOrDecline));
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, CollectOrderActivity.this);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, mapParms);
        prParms.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isCachedResult, int statusCode) {

                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {
                    Intent intent = new Intent(CollectOrderActivity.this, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears this activity and the rest of the
                    // task before HomeActivity shows.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    CollectOrderActivity.this.supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });

        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(prParms, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown when the screen leaves the foreground. In this class, only initTimer
        // starts a new one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Converts driver_to_pickup_duration to seconds. "12 mins" gives 720, "1 min" gives 60 and "1
     * hour 5 mins" gives 3900; text without a unit word is read as a number of seconds. Any
     * exception, including a non-numeric part, gives 0.
     */
    private int getDriverToPickUp() {
        int times = 0;
        try {
            // The hour test comes first because such texts can also contain "min" or "mins".
            if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("hour")) {
                String[] allDataHr = ORDER_RESPONSE.getString("driver_to_pickup_duration").split("hours?");
                String hr = allDataHr[0].trim();
                int HR = Integer.parseInt(hr);
                times = HR * 3600;
                String min_;
                if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("mins")) {
                    min_ = "mins";
                } else {
                    min_ = "min";
                }
                // "hour" and "hours" both split off the hours. A value like "2 hours" has no
                // minute part, which counts as 0.
                String[] allDataMin = (allDataHr.length > 1 ? allDataHr[1] : "0").split(min_);
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = times + (MIN * 60);


            } else if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("mins")) {
                String[] allDataMin = ORDER_RESPONSE.getString("driver_to_pickup_duration").split("mins");
                allDataMin = allDataMin[0].split("mins");
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = MIN * 60;
            } else if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("min")) {
                String[] allDataMin = ORDER_RESPONSE.getString("driver_to_pickup_duration").split("min");
                allDataMin = allDataMin[0].split("mins");
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = MIN * 60;
            } else {
                // With no unit word, the value must be an integer or a numeric string, and it is
                // taken as seconds.
                times = ORDER_RESPONSE.getInt("driver_to_pickup_duration");
            }

        } catch (Exception e) {
            e.printStackTrace();
            times = 0;
        }
        return times;
    }

    /**
     * Same parsing as getDriverToPickUp, applied to new_pickup_to_dropoff_duration of the first
     * last_move_driver_details entry. Only JSONException is caught and turned into 0, so a
     * NumberFormatException reaches the caller.
     */
    private int getPickUpToDropOffMove() {
        int times = 0;
        try {
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").contains("hour")) {
                String[] allDataHr = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").split("hours?");
                String hr = allDataHr[0].trim();
                int HR = Integer.parseInt(hr);
                times = HR * 3600;
                String min_;
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").contains("mins")) {
                    min_ = "mins";
                } else {
                    min_ = "min";
                }
                String[] allDataMin = (allDataHr.length > 1 ? allDataHr[1] : "0").split(min_);
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = times + (MIN * 60);


            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").contains("mins")) {
                String[] allDataMin = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").split("mins");
                allDataMin = allDataMin[0].split("mins");
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = MIN * 60;
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").contains("min")) {
                String[] allDataMin = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_pickup_to_dropoff_duration").split("min");
                allDataMin = allDataMin[0].split("mins");
                String min = allDataMin[0].trim();
                int MIN = Integer.parseInt(min);
                times = MIN * 60;
            } else {
                times = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getInt("new_pickup_to_dropoff_duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            times = 0;
        }
        return times;
    }

    @Override
    public void onBackPressed() {

        SmartUtils.getConfirmDialog(CollectOrderActivity.this, getString(R.string.canceled_product), getString(R.string.canceled_product_msg), getString(R.string.no), getString(R.string.yes), false, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {

            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
                updateStatus("2", "1");
            }
        });


    }
}
