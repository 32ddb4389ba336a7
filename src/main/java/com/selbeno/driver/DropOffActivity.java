/*
 * Runs the driver's drop-off screen for one order, read as JSON from the launching intent.
 * prepareViews turns a duration string from that JSON into seconds, starts a countdown and a
 * progress animation from it, and sets the pick-up and drop-off points in the shared start and end
 * fields. Once the map is ready, a driving route between those points is requested, and the
 * routing callbacks draw it with markers. Each location update is sent to the server and, once a
 * route is drawn, moves the car marker. Two dialogs let the driver add minutes to the time or
 * finish the order; finishing chains two server requests and then returns to HomeActivity.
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
 * Acts as the map-ready callback, the location listener and the routing listener for itself, so
 * getMapAsync, getRouteDirections and the location updates all report back into this instance.
 */
public class DropOffActivity extends TrackerActivity implements OnMapReadyCallback, MyLocationListener, RoutingListener {

    private SmartTextView txtTime, txtAddress, btnExtendTime;
    private FrameLayout btnCenterPrev;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Route end points. prepareViews sets them from the order, the routing callbacks overwrite
     * them with the first and last route points, and onReceived moves start to the driver's
     * position.
     */
    private LatLng start, end;
    private ProgressBar mprogressBar;
    /**
     * Order JSON parsed once in prepareViews. Later requests read order_id and u_id from it, so it
     * must be set before any button or location callback uses it.
     */
    private JSONObject ORDER_RESPONSE;
    private SmartTextView btnDone;
    private CountDownTimer countDownTimer;
    /**
     * Stays null until a route has been drawn. onReceived uses this to skip moving the marker
     * before the map has one.
     */
    private Marker driverMarker = null;
    /**
     * Set by onReceived just before addMarker runs with animate true, because the animation reads
     * this field and not its location argument.
     */
    private Location mLastLocation;
    /**
     * Total allowed time in whole minutes. It is seeded from the countdown seconds and grows with
     * each extension the driver picks.
     */
    private int extendTime = 0;
    /**
     * Polylines currently on the map, kept so a re-center can remove them before redrawing.
     */
    private List<Polyline> polylines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake while this screen is showing, so the countdown and the map stay
        // visible during the drop-off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // prepareViews and setActionListeners use these views, so this lookup has to run before
        // them.
        btnCenterPrev = findViewById(R.id.btnCenterPrev);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        txtTime = findViewById(R.id.txtTime);
        txtAddress = findViewById(R.id.txtAddress);
        mprogressBar = findViewById(R.id.progressBar);
        btnExtendTime = findViewById(R.id.btnExtendTime);
        btnDone = findViewById(R.id.btnDone);
        // The progress bar's rotation depends on the stored "getLanguage" value; it defaults to
        // "en" when unset, so only an explicit "ar" gets the first angle.
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "en").equals("ar")) {
            mprogressBar.setRotation(450);
        } else {
            mprogressBar.setRotation(266);
        }
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.drop_off_layout;
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        try {
            ORDER_RESPONSE = new JSONObject(getIntent().getStringExtra("ORDER_RESPONSE"));
            // Chooses the duration source. With no driver moves recorded, it uses the pick-up to
            // drop-off duration; otherwise it uses the first move's new driver-to-pickup duration.
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").length()==0){
                // EXTEND_TIME is added directly to the parsed seconds and defaults to 0 when the
                // intent lacks it.
                int time= getPickUpToDropOff()+getIntent().getIntExtra("EXTEND_TIME", 0);
                // Integer division drops leftover seconds: 4830 s gives 80 minutes.
                extendTime = time/60;
                // initTimer expects milliseconds: time = 4800 s counts down 4,800,000 ms.
                initTimer(time * 1000);
                // Animates the bar's progress from 0 up to the duration in seconds over 1500 ms,
                // easing out.
                ObjectAnimator anim = ObjectAnimator.ofInt(mprogressBar, "progress", 0, time);
                anim.setDuration(1500);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
                txtAddress.setText(ORDER_RESPONSE.getString("dropOff_address"));
                String minSecondHrs = SmartUtils.getMinSecondHrs(time);

                txtTime.setText(minSecondHrs);
                // Coordinates arrive as strings. A non-numeric value makes Double.parseDouble
                // throw NumberFormatException, which the JSONException catch below does not
                // handle.
                start = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));

                // onRoutingSuccess draws on googleMap, so onMapReady asks for the route.
                mapFragment.getMapAsync(this);
            }else {
                // Same steps as the branch above, but the duration comes from
                // getDriverToPickUpMove.
                int time= getDriverToPickUpMove()+ getIntent().getIntExtra("EXTEND_TIME", 0);
                extendTime = time/60;
                initTimer(time * 1000);
                ObjectAnimator anim = ObjectAnimator.ofInt(mprogressBar, "progress", 0,  time);
                anim.setDuration(1500);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
                txtAddress.setText(ORDER_RESPONSE.getString("dropOff_address"));
                String minSecondHrs = SmartUtils.getMinSecondHrs(time);

                txtTime.setText(minSecondHrs);
                start = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));
                mapFragment.getMapAsync(this);
            }

        } catch (JSONException x) {
            x.printStackTrace();
        }
    }

    /**
     * Converts the order's "pickup_to_dropoff_duration" into seconds. "1 hour 20 mins" gives 3600
     * + 1200 = 4800, "25 mins" gives 1500, "1 min" gives 60, and a value with no "hour" or "min"
     * is read as a plain integer. The text must contain only these words around the numbers.
     * Anything else makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private int getPickUpToDropOff() {

            try {
                if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("hour")) {
                    // The regex matches both "hour" and "hours". "2 hours" splits to just ["2 "],
                    // because split drops trailing empty strings.
                    String[] hrsSplit = (ORDER_RESPONSE.getString("pickup_to_dropoff_duration")).split("hours?");
                    String mins = ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("mins") ? "mins" : "min";
                    // With no text after the hours, "0" stands in, so "2 hours" gives 7200 + 0.
                    String[] min = (hrsSplit.length > 1 ? hrsSplit[1] : "0").split(mins);
                    return (Integer.parseInt(hrsSplit[0].trim()) * 60 * 60) + (Integer.parseInt(min[0].trim()) * 60);
                }
                // "mins" is tested before "min" because every "mins" string also contains "min".
                if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("mins")) {
                    String[] mins = (ORDER_RESPONSE.getString("pickup_to_dropoff_duration")).split("mins");
                    String[] min = (mins[0]).split("mins");
                    return Integer.parseInt(min[0].trim()) * 60;
                }
                if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("min")) {
                    String[] mins = (ORDER_RESPONSE.getString("pickup_to_dropoff_duration")).split("min");
                    String[] min = (mins[0]).split("mins");
                    return Integer.parseInt(min[0].trim()) * 60;
                } else {
                    // getInt also accepts a numeric string, so "300" yields 300 seconds.
                    return  ORDER_RESPONSE.getInt("pickup_to_dropoff_duration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Reached only when a JSONException was caught; the timer then starts from EXTEND_TIME
        // alone.
        return 0;

    }
    /**
     * Same parsing as getPickUpToDropOff, but it reads "new_driver_to_pickup_duration" from the
     * first entry of "last_move_driver_details". The caller only uses it when that array is not
     * empty. If the array is empty, getJSONObject(0) throws a JSONException and the method returns
     * 0.
     */
    private int getDriverToPickUpMove() {

            try {
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("hour")) {
                    String[] hrsSplit = (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration")).split("hours?");
                    String mins = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("mins") ? "mins" : "min";
                    String[] min = (hrsSplit.length > 1 ? hrsSplit[1] : "0").split(mins);
                    return (Integer.parseInt(hrsSplit[0].trim()) * 60 * 60) + (Integer.parseInt(min[0].trim()) * 60);
                }
                // The second split on "mins" here and below never finds the token again, so min[0]
                // equals mins[0].
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("mins")) {
                    String[] mins = (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration")).split("mins");
                    String[] min = (mins[0]).split("mins");
                    return Integer.parseInt(min[0].trim()) * 60;
                }
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("min")) {
                    String[] mins = (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration")).split("min");
                    String[] min = (mins[0]).split("mins");
                    return Integer.parseInt(min[0].trim()) * 60;
                } else {
                    return ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getInt("new_driver_to_pickup_duration");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        return 0;

    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        // Re-center redraws the route from the current start, which onReceived keeps at the
        // driver's last position once the marker exists.
        btnCenterPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouteDirectionsReCenter();
            }
        });

        btnExtendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPicker();
            }
        });

        // updateStatusProduct declares Exception, since reading order_id or u_id can fail. The
        // failure is only printed, and no request is sent.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    updateStatusProduct();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });

    }

    /**
     * Requests a fresh driving route from start to end with its own listener. On success it clears
     * the old polylines and car marker before drawing, unlike the first draw in onRoutingSuccess.
     */
    public void getRouteDirectionsReCenter() {
        SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_getting_directions), false);
        Routing routing = new Routing.Builder()
                .key(getString(R.string.google_server_key))
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RoutingListener() {
                    @Override
                    public void onRoutingFailure(RouteException e) {
                        SmartUtils.hideProgressDialog();
                    }

                    @Override
                    public void onRoutingStart() {

                    }

                    @Override
                    public void onRoutingSuccess(List<Route> route, int shortestRouteIndex) {
                        SmartUtils.hideProgressDialog();
                        if (route != null) {
                            if (route.size() > 0) {
                                // Clearing the polylines list and the car marker keeps repeated
                                // re-centers from stacking routes. The pick-up and drop-off icon
                                // markers from the first draw are not in this list and stay on the
                                // map.
                                for (Polyline poly : polylines) {
                                    poly.remove();
                                }
                                if (driverMarker != null) {
                                    driverMarker.remove();
                                }
                                polylines = new ArrayList<>();
                                // Only the first returned route is drawn, even though alternative
                                // routes are requested.
                                List<LatLng> points = route.get(0).getPoints();
                                PolylineOptions polyOptions = new PolylineOptions();
                                polyOptions.color(ContextCompat.getColor(DropOffActivity.this, R.color.accent));
                                polyOptions.width(5);
                                polyOptions.startCap(new RoundCap());
                                polyOptions.addAll(points);
                                Polyline poly = googleMap.addPolyline(polyOptions);
                                polylines.add(poly);

                                // The drawn route's end points become the new start and end, so
                                // the next re-center starts from the route's first point.
                                start = points.get(0);
                                end = points.get(points.size() - 1);
                                // Adds a new car marker at start and moves the camera to it at
                                // zoom 16, replacing the marker removed above.
                                addMarker(googleMap, start, false);

                                Log.v("@@@@@DISTANCE", "" + route.get(0).getDistanceValue());
                                Log.v("@@@@@DURATION", "" + route.get(0).getDurationValue());
                            }
                        }
                    }

                    @Override
                    public void onRoutingCancelled() {

                    }
                })
                .alternativeRoutes(true)
                .waypoints(start, end)
                .build();
        // Routing runs asynchronously; the dialog shown above is hidden only in the success or
        // failure callback.
        routing.execute();
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar mToolbar, ActionBarDrawerToggle toggle) {
        super.manageAppBar(actionBar, mToolbar, toggle);
        // With the up arrow hidden, this screen offers no toolbar way back.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {

        // Back only shows the cancel-trip confirmation. super.onBackPressed is not called, and
        // neither button's handler has code, so the screen stays open.
        SmartUtils.getConfirmDialog(this, getString(R.string.canceled_product), getString(R.string.cancel_trip_message), getString(R.string.no), getString(R.string.yes), false, new AlertMagnatic() {
            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {

            }
        });
    }

    /**
     * Clearing the map drops anything drawn before the map was ready, so the route is asked for
     * after this point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.clear();
        /* Get Directions from Google */
        getRouteDirections(true);
    }

    /**
     * Asks for the driving route between start and end, with this activity as listener, so
     * onRoutingSuccess or onRoutingFailure handles the result. Passing false skips showing the
     * dialog, but both callbacks still call hideProgressDialog.
     */
    public void getRouteDirections(boolean openProgressDialog) {

        if (openProgressDialog)
            SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_getting_directions), false);
        Routing routing = new Routing.Builder()
                .key(getString(R.string.google_server_key))
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(this)
                .alternativeRoutes(true)
                .waypoints(start, end)
                .build();
        routing.execute();
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        // On failure only the dialog is closed, so no route, markers or driverMarker appear, and
        // onReceived keeps skipping marker moves.
        SmartUtils.hideProgressDialog();
    }

    @Override
    public void onRoutingStart() {

    }

    @Override
    public void onReceived(Location location) {
        // Stored first, because addMarker with animate true reads mLastLocation rather than its
        // argument.
        mLastLocation = location;
        try {
            DecimalFormat form = new DecimalFormat("##.##");
            // getSpeed is in metres per second; times 3600 over 1000 gives km/h. For example, 4.2
            // m/s becomes 15.12, formatted to at most two decimals.
            String speed = form.format(((location.getSpeed() * 3600) / 1000));
            // Any failure here, including a missing order_id, is only logged, and the marker
            // update below still runs.
            addLiveTracking(ORDER_RESPONSE.getString("order_id"), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), speed);
        } catch (Exception e) {
            Log.e("@@", e.toString());
        }

        // Until a route has been drawn, location reports are only sent to the server and the map
        // is not touched.
        if (driverMarker != null) {
            start = new LatLng(location.getLatitude(), location.getLongitude());
            addMarker(googleMap, start, true);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    start, 17));
        }
    }

    @Override
    public void onRoutingSuccess(List<Route> route, int shortestRouteIndex) {

        // Draws the first route, puts a pick-up icon at its start and a drop-off icon at its end,
        // then adds the car marker. Camera moves end at zoom 16, because addMarker moves the
        // camera after the zoom-17 move here.
        SmartUtils.hideProgressDialog();
        if (route != null) {
            if (route.size() > 0) {
                List<LatLng> points = route.get(0).getPoints();
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.color(ContextCompat.getColor(this, R.color.accent));
                polyOptions.width(5);
                polyOptions.addAll(points);
                Polyline poly = googleMap.addPolyline(polyOptions);
                polylines.add(poly);
                start = points.get(0);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(start)
                        .zoom(17)
                        .build();

                // This pick-up icon marker is held in driverMarker only until addMarker below
                // replaces that reference with the car marker, so the icon stays on the map and
                // re-centering does not remove it.
                driverMarker = googleMap.addMarker(new MarkerOptions()
                        .position(start)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                end = points.get(points.size() - 1);
                googleMap.addMarker(new MarkerOptions()
                        .position(end)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_off)));

                // Must run after the route is drawn. It sets driverMarker to the car marker, which
                // lets onReceived start moving it.
                addMarker(googleMap, start, false);

                Log.v("@@@@@DISTANCE", "" + route.get(0).getDistanceValue());
                Log.v("@@@@@DURATION", "" + route.get(0).getDurationValue());
            }
        }
    }

    /**
     * Either animates the existing driverMarker toward mLastLocation, or adds a new car-icon
     * marker at location and snaps the camera there at zoom 16. The animate path needs both
     * driverMarker and mLastLocation to be set.
     */
    public void addMarker(GoogleMap googleMap, LatLng location, boolean animate) {
        if (animate) {
            MarkerAnimation.animateMarker(mLastLocation, driverMarker);
        } else {
            driverMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.latitude, location.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
        }
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * Cancels any running countdown before starting a new one, so extensions replace the timer
     * rather than adding a second. The tick handler does nothing and finishing only logs, so the
     * timer does not update the UI.
     */
    private void initTimer(long milis) {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(milis, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.e("@@Finish", "Finish");
            }
        }.start();
    }

    /**
     * Shows a dialog for picking how many minutes to add. Set adds the choice to extendTime and
     * sends the new total to the server; Cancel only closes the dialog.
     */
    private void numberPicker() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.number_picker_dialog, null);
        dialogBuilder.setTitle(getString(R.string.extend_time));
        dialogBuilder.setView(dialogView);
        final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);
        setNumberPickerTextColor(numberPicker, ContextCompat.getColor(this, R.color.black));
        // Range 1 to 60 with no wrap-around, so one extension adds at most an hour.
        numberPicker.setMaxValue(60);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker,
                                      int oldVal, int newVal) {
            }
        });
        dialogBuilder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text and total update before the server call, so they change even if the request
                // fails. With extendTime 80 and a pick of 10, the label reads "90\nMin" and the
                // server is sent "90".
                txtTime.setText(String.valueOf(extendTime + numberPicker.getValue()) + "\nMin");
                extendTime = extendTime + numberPicker.getValue();
                try {
                    extendTime(String.valueOf(extendTime));
                } catch (Exception x) {
                    x.printStackTrace();
                }

            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Colours the picker's text field and its selector wheel paint. It returns true once the first
     * EditText child has been styled, and false if the picker has no EditText child.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = null;
                    try {
                        // getDeclaredField searches only the picker's runtime class, so a subclass
                        // of NumberPicker will not find this private field.
                        selectorWheelPaintField = numberPicker.getClass()
                                .getDeclaredField("mSelectorWheelPaint");

                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    // If the field lookup failed, selectorWheelPaintField is still null and only
                    // the text is styled.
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
                    numberPicker.invalidate();
                    return true;
                } catch (IllegalArgumentException e) {
                    Log.w("setNumber", e.toString());
                }
            }
        }
        return false;
    }

    /**
     * Posts the new total minutes for this order. Only a 200 response restarts the countdown and
     * progress animation from that total; errors just close the loading dialog.
     */
    private void extendTime(final String time) throws Exception {

        SmartUtils.showLoadingDialog(this);
        Map<String, Object> encodedParams = new HashMap<String, Object>();
        // A missing stored user or fleet id is sent as an empty string, not omitted.
        encodedParams.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        encodedParams.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        encodedParams.put("order_id", ORDER_RESPONSE.getString("order_id"));
        encodedParams.put("extend_time", time);

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> mRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.ExtendTime_url));
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performExtendTime");
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, encodedParams);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();

                if (statusCode == 200) {
                    // time, like extendTime, is already the new total in minutes; the timer takes
                    // milliseconds and the bar seconds, as in prepareViews.
                    initTimer((Integer.parseInt(time) * 60 * 1000));
                    // The bar animates to the total in seconds: 90 minutes gives 5400.
                    ObjectAnimator anim = ObjectAnimator.ofInt(mprogressBar, "progress", 0, (Integer.parseInt(time) * 60));
                    anim.setDuration(1500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();

            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(mRequestParams, false);
    }

    /**
     * Marks the order with status "2". A 200 response goes on to updateStatus; any other response
     * or an error only closes the loading dialog.
     */
    private void updateStatusProduct() throws Exception {

        SmartUtils.showLoadingDialog(this);
        Map<String, Object> encodedParams = new HashMap<String, Object>();
        encodedParams.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        encodedParams.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        encodedParams.put("order_id", ORDER_RESPONSE.getString("order_id"));
        encodedParams.put("u_id", ORDER_RESPONSE.getString("u_id"));
        encodedParams.put("status", String.valueOf(2));

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> mRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.updateroductStatus));
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, encodedParams);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {
                    // The driver status request is made only after the order update succeeds, so
                    // both requests do not run at once.
                    updateStatus();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(mRequestParams, false);
    }

    /**
     * Sets the driver's own status to "2". On a 200 response it stores "getActive" as "2" and
     * returns to HomeActivity.
     */
    private void updateStatus() {

        SmartUtils.showLoadingDialog(this);
        Map<String, Object> encodedParams = new HashMap<String, Object>();
        encodedParams.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        encodedParams.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        encodedParams.put("status", String.valueOf(2));

        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> mRequestParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.DriverStatus));
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, encodedParams);
        mRequestParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();

                if (statusCode == 200) {
                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", "2");
                    Intent i = new Intent(DropOffActivity.this, HomeActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this screen and everything below it from
                    // the back stack, so Back from HomeActivity cannot reach this order.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    supportFinishAfterTransition();
                }
            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(mRequestParams, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown when the screen leaves the foreground.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
