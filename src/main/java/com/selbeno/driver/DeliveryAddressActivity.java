/*
 * Runs the driver's in-progress delivery screen: it reads the order JSON passed in the intent,
 * shows the drop-off address, phone number and an estimated time, and draws a driving route on a
 * Google map from the pickup point toward the drop-off. Setup runs through the base class hooks
 * initComponents, prepareViews and setActionListeners. The map and the route arrive asynchronously
 * through onMapReady and the RoutingListener callbacks, which share the start, end, driverMarker
 * and polylines fields. Each location fix from onReceived uploads position and speed, moves the
 * car marker, and hands off to DropOffActivity once the distance returned by
 * SmartUtils.getDistance to the drop-off falls below 100. Buttons extend the time, finish the
 * order, send the move request or call the customer, each backed by a request queued on
 * SmartWebManager whose 200 response leads to the next screen.
 */
package com.selbeno.driver;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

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
 * Implements OnMapReadyCallback for the map, MyLocationListener for location fixes and
 * RoutingListener for the route requested by getRouteDirections; the recenter request uses its own
 * inline listener instead.
 */
public class DeliveryAddressActivity extends TrackerActivity implements OnMapReadyCallback, MyLocationListener, RoutingListener {

    private GoogleMap googleMap;

    private SmartTextView txtTitle;
    private SmartTextView txtAddress;
    private SmartTextView btnDone;
    private SmartTextView txtTime;
    private SmartTextView btnExtendTime;
    private FrameLayout btnCenterPrev;
    private FrameLayout btnMoveOrder;
    /**
     * Car marker for the driver; it stays null until a routing callback draws the route, and
     * onReceived only moves the marker and camera while it is non-null.
     */
    private Marker driverMarker = null;

    private SupportMapFragment mapFragment;

    /**
     * start begins as the pickup point and is later replaced by each location fix and by the first
     * point of a returned route; end begins as the drop-off point and becomes the last route
     * point. Both feed the next routing request and the distance check.
     */
    private LatLng start, end;

    /**
     * Latest fix, kept so addMarker can animate driverMarker toward it.
     */
    private Location mLastLocation;

    /**
     * Order parsed from the ORDER_RESPONSE intent extra in prepareViews; every request and the
     * hand-off to DropOffActivity read order_id from it.
     */
    private JSONObject ORDER_RESPONSE;

    private ProgressBar mprogressBar;

    /**
     * Value forwarded as EXTEND_TIME to DropOffActivity; set from the order duration in
     * prepareViews and replaced by the picked minutes in numberPicker.
     */
    private int extendTime = 0;

    /**
     * Held so onPause can cancel it; its callbacks only log.
     */
    private CountDownTimer countDownTimer;

    /**
     * Route lines on the map; the recenter path removes them all before drawing a fresh one, while
     * onRoutingSuccess only appends.
     */
    private List<Polyline> polylines = new ArrayList<>();

    private LinearLayout lineEn;
    private TextView txtphone;
    private ImageView btnPhone;
    String Dropoff_user_address;
    private LinearLayout lineOrder;
    /**
     * Request code sent with the CALL_PHONE permission request from the phone button.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_CALL_PHONE = 1;
    String phone_number;


    @Override
    public int getLayoutID() {
        return R.layout.delivery_address_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate so the screen stays on while this activity's window is
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        btnCenterPrev = findViewById(R.id.btnCenterPrev);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.maps);
        btnExtendTime = findViewById(R.id.btnExtendTime);
        btnDone = findViewById(R.id.btnDone);
        txtAddress = findViewById(R.id.txtAddress);
        txtTitle = findViewById(R.id.txtTitle);
        txtphone = findViewById(R.id.txtphone);

        lineEn = findViewById(R.id.lineEn);
        lineOrder = findViewById(R.id.lineOrder);
        btnMoveOrder = findViewById(R.id.btnMoveOrder);
        btnPhone = findViewById(R.id.btnPhone);
        txtTime = findViewById(R.id.txtTime);
        mprogressBar = findViewById(R.id.progressBar);
        // The stored getLanguage key falls back to en; only ar gets the 450 degree rotation, every
        // other value gets 266.
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "en").equals("ar")) {
            mprogressBar.setRotation(450);
        } else {
            mprogressBar.setRotation(266);
        }

    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        try {
            // Throws, and skips the rest of the setup through the catch below, if the extra is
            // missing or is not valid JSON.
            ORDER_RESPONSE = new JSONObject(getIntent().getStringExtra("ORDER_RESPONSE"));
            // An empty last_move_driver_details array selects the first branch, which times the
            // trip with pickup_to_dropoff_duration; a non-empty one takes the time from the first
            // entry's new_driver_to_pickup_duration via getDriverToPickUpMove. A missing array
            // throws JSONException and ends the setup.
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").length() == 0) {
                // getPickUpToDropOff returns seconds, so dividing by 60 gives whole minutes: for 1
                // hours 20 mins it returns 4800 and extendTime becomes 80.
                int progress_time_out = getPickUpToDropOff();
                extendTime = progress_time_out / 60;

                initTimer(1000 * progress_time_out);

                // Animates the bar from 0 up to the computed value over 1.5 seconds, slowing
                // toward the end.
                ObjectAnimator anim = ObjectAnimator.ofInt(mprogressBar, "progress", 0, progress_time_out);
                anim.setDuration(1500);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();

                // Each part carries a short label, so block 3, street 10, Jadda 2, house 7 and
                // apartment 1 read B:3, St:10, Jd:2, H:7, F:1, followed by the city.
                Dropoff_user_address = "B:" + ORDER_RESPONSE.getString("dropOff_block_no") + ", "
                        + "St:" + ORDER_RESPONSE.getString("dropOff_street") + ", "
                        + "Jd:" + ORDER_RESPONSE.getString("dropoff_Jadda") + ", "
                        + "H:" + ORDER_RESPONSE.getString("dropoff_HouseNo") + ", "
                        + "F:" + ORDER_RESPONSE.getString("dropoff_Apartment") + ", "
                        + ORDER_RESPONSE.getString("dropOff_city");

                txtAddress.setText(Dropoff_user_address);
                // The stored number gets the +965 prefix before it is shown and dialled.
                phone_number = "+965" + ORDER_RESPONSE.getString("dropoff_phone_no");
                txtphone.setText(phone_number);

                // ACTION_CALL places the call directly, so the CALL_PHONE permission is checked on
                // each tap; without it the tap only asks for the permission and does not dial.
                btnPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone_number));
                        if (ActivityCompat.checkSelfPermission(DeliveryAddressActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(DeliveryAddressActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_ACCESS_CALL_PHONE);
                        } else {
                            startActivity(callIntent);
                        }
                    }
                });
                // Formatted from the same value that drives the timer and the bar.
                String time = SmartUtils.getMinSecondHrs(progress_time_out);
                txtTime.setText(time);

                SmartUtils.getAddressFromLatLong(this, Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));
                // start and end hold the pickup and drop-off points for the first route request,
                // which onMapReady sends once the map can draw it.
                start = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));
                mapFragment.getMapAsync(this);

            } else {
                int progress_time_out = getDriverToPickUpMove();
                extendTime = progress_time_out / 60;

                initTimer(1000 * progress_time_out);
                ObjectAnimator anim = ObjectAnimator.ofInt(mprogressBar, "progress", 0, progress_time_out);
                anim.setDuration(1500);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();

                // The drop-off does not move, so the address and phone are those of the order.
                Dropoff_user_address = "B:" + ORDER_RESPONSE.getString("dropOff_block_no") + ", "
                        + "St:" + ORDER_RESPONSE.getString("dropOff_street") + ", "
                        + "Jd:" + ORDER_RESPONSE.getString("dropoff_Jadda") + ", "
                        + "H:" + ORDER_RESPONSE.getString("dropoff_HouseNo") + ", "
                        + "F:" + ORDER_RESPONSE.getString("dropoff_Apartment") + ", "
                        + ORDER_RESPONSE.getString("dropOff_city");
                phone_number = "+965" + ORDER_RESPONSE.getString("dropoff_phone_no");
                txtAddress.setText(Dropoff_user_address);
                txtphone.setText(phone_number);

                btnPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone_number));
                        if (ActivityCompat.checkSelfPermission(DeliveryAddressActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(DeliveryAddressActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_ACCESS_CALL_PHONE);
                        } else {
                            startActivity(callIntent);
                        }
                    }
                });

                String time = SmartUtils.getMinSecondHrs(progress_time_out);
                txtTime.setText(time);

                SmartUtils.getAddressFromLatLong(this, Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));
                // Same pickup to drop-off request as the first branch; start is replaced later by
                // location fixes.
                start = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
                end = new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("dropOff_latitude")), Double.parseDouble(ORDER_RESPONSE.getString("dropOff_longitude")));
                mapFragment.getMapAsync(this);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setActionListeners() {
        super.setActionListeners();
        // Requests a fresh route from the current start to end and redraws it through its own
        // listener.
        btnCenterPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouteDirectionsReCenter();
            }
        });
        // Opens the minute picker; confirming sends the new time to the server.
        btnExtendTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPicker();

            }
        });
        // Exceptions while building the request, such as a missing order_id or u_id, are printed
        // and no request is sent.
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    updateStatusProduct();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Toggles the address panel: hideAddress animates it out and the listener sets it GONE at
        // the end, while showAddress makes it visible first so its entry animation can be seen.
        lineOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lineEn.getVisibility() == View.VISIBLE) {
                    hideAddress();
                } else {
                    showAddress();

                }
            }
        });
        // The move request is only sent from the confirm dialog's positive button; cancel does
        // nothing.
        btnMoveOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                SmartUtils.getConfirmDialog(DeliveryAddressActivity.this, getString(R.string.move_order), getString(R.string.move_message), getString(R.string.ok), getString(R.string.cancel), false, new AlertMagnatic() {

                    @Override
                    public void PositiveMethod(DialogInterface dialog, int id) {
                        orderAcceptOrDecline();
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {
                    }
                });

            }
        });


    }


    //############ GoogleMaps - Methods ############
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The routing callbacks that draw the route and markers use this field, so the route is
        // requested only now.
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.clear();
        // true shows the loading dialog that onRoutingSuccess or onRoutingFailure hides.
        getRouteDirections(true);
    }

    /**
     * Builds a driving request between start and end with alternatives allowed and this activity
     * as listener, so results come back in onRoutingSuccess or onRoutingFailure.
     * openProgressDialog only controls the loading dialog.
     */
    public void getRouteDirections(boolean openProgressDialog) {
        if (openProgressDialog) {
            // Shown only when openProgressDialog is true, but both listener callbacks hide it
            // either way.
            SmartUtils.showProgressDialog(this, getString(R.string.dialog_loading_getting_directions), false);
        }
        Routing routing = new Routing.Builder()
                .key(getString(R.string.google_server_key))
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(this)
                .alternativeRoutes(true)
                .waypoints(start, end)
                .build();
        routing.execute();
    }

    /**
     * Called for each location fix; a null fix is ignored. Each fix uploads position and speed,
     * moves start to the driver, updates the car marker once it exists, and checks the distance to
     * end.
     */
    @Override
    public void onReceived(Location mLastLocation) {
        if (mLastLocation != null) {
            this.mLastLocation = mLastLocation;
            try {
                // Location speed is in metres per second; multiplying by 3600 and dividing by 1000
                // gives km/h, so 5.5 m/s gives 19800, then 19.8, formatted as 19.8 with at most
                // two decimals.
                DecimalFormat formatter = new DecimalFormat("##.##");
                String speed = formatter.format(mLastLocation.getSpeed() * 3600.0f / 1000.0f);
                addLiveTracking(ORDER_RESPONSE.getString("order_id"), String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), speed);

            } catch (Exception e) {
                // Failures in the upload, such as a missing order_id, are only logged, so the
                // marker and distance steps still run.
                Log.e("@@", e.toString());
            }


            // From here start is the driver's position rather than the pickup point, so later
            // recenter requests route from the driver.
            start = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

            // Before a routing callback has created driverMarker, only the upload and distance
            // check run; afterwards the marker is animated and the camera follows at zoom 17.
            if (driverMarker != null) {
                addMarker(googleMap, start, true);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 17));
            }

            // The value must be strictly between 0 and 100; a distance of exactly 0 does not
            // trigger the hand-off.
            double distance = SmartUtils.getDistance(start.latitude, start.longitude, end.latitude, end.longitude);

            // Close enough to the drop-off point: continue with the drop-off screen
            if (distance > 0 && distance < 100) {
                // The order JSON, extendTime and order_id travel with the intent, and the
                // clear-task flags leave DropOffActivity as the only activity in the new task.
                Intent intent = new Intent(this, DropOffActivity.class);
                intent.putExtra("ORDER_RESPONSE", ORDER_RESPONSE.toString());
                intent.putExtra("EXTEND_TIME", extendTime);
                try {
                    intent.putExtra("order_id", ORDER_RESPONSE.getString("order_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                supportFinishAfterTransition();

            }
        }
    }

    /**
     * Same request as getRouteDirections, but with an inline listener that removes the previous
     * lines and car marker before drawing, so repeated taps do not stack lines.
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
                        if (route != null && route.size() > 0) {
                            // Removing each line from the map and then replacing the list keeps
                            // polylines in step with what is drawn.
                            for (Polyline polyline : polylines) {
                                polyline.remove();
                            }
                            if (driverMarker != null) {
                                driverMarker.remove();
                            }
                            polylines = new ArrayList<>();
                            List<LatLng> latLngList = route.get(0).getPoints();
                            PolylineOptions options = new PolylineOptions();
                            options.color(ContextCompat.getColor(DeliveryAddressActivity.this, R.color.accent));
                            options.width(5);
                            options.startCap(new RoundCap());
                            options.addAll(latLngList);
                            Polyline polyline = googleMap.addPolyline(options);
                            polylines.add(polyline);
                            // start and end snap to the route's first and last points, and the new
                            // car marker is placed at start with the camera at zoom 16.
                            start = latLngList.get(0);
                            end = latLngList.get(latLngList.size() - 1);
                            addMarker(googleMap, start, false);
                            Log.v("@@@@@DISTANCE", route.get(0).getDistanceValue() + "");
                            Log.v("@@@@@DURATION", route.get(0).getDurationValue() + "");
                        }
                    }

                    @Override
                    public void onRoutingCancelled() {

                    }
                })
                .alternativeRoutes(true)
                .waypoints(start, end)
                .build();
        routing.execute();
    }

    /**
     * Without a route, draws an ic_pick_up_black marker at start and an ic_pick_up marker at end,
     * then the car marker; the car marker's zoom 16 camera move comes last and replaces the zoom
     * 17 one.
     */
    @Override
    public void onRoutingFailure(RouteException e) {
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
    public void onRoutingSuccess(List<Route> route, int shortestRouteIndex) {
        SmartUtils.hideProgressDialog();
        if (route != null && route.size() > 0) {

            // Draws the first route in the list and appends its line to polylines.
            List<LatLng> latLngList = route.get(0).getPoints();
            PolylineOptions options = new PolylineOptions();
            options.color(ContextCompat.getColor(this, R.color.accent));
            options.width(5);
            options.addAll(latLngList);
            Polyline polyline = googleMap.addPolyline(options);
            polylines.add(polyline);

            start = latLngList.get(0);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(start).zoom(17).build();
            // driverMarker first points at this ic_pick_up_black marker, then addMarker below adds
            // a car marker and reassigns driverMarker, so later updates move the car while this
            // marker stays; its zoom 16 camera move also replaces the zoom 17 one.
            driverMarker = googleMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up_black)));
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            end = latLngList.get(latLngList.size() - 1);
            googleMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up)));
            addMarker(googleMap, start, false);
            Log.v("@@@@@DISTANCE", route.get(0).getDistanceValue() + "");
            Log.v("@@@@@DURATION", route.get(0).getDurationValue() + "");
        }
    }

    @Override
    public void onRoutingCancelled() {

    }

    /**
     * animate true animates the existing driverMarker toward mLastLocation and needs both to be
     * set; false adds a new ic_car marker at currentLocation, stores it as driverMarker and moves
     * the camera there at zoom 16.
     */
    public void addMarker(GoogleMap googleMap, LatLng currentLocation, boolean animate) {
        if (animate) {
            MarkerAnimation.animateMarker(mLastLocation, driverMarker);
        } else {
            driverMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(currentLocation.latitude, currentLocation.longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16f));
        }
    }


    /**
     * Counts down time_out milliseconds with a tick each second.
     */
    private void initTimer(long time_out) {

        countDownTimer = new CountDownTimer(time_out, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.e("@@Time", "seconds remaining: " + millisUntilFinished / 1000);


            }

            public void onFinish() {
                Log.e("@@Finish", "Finish");


            }
        }.start();

    }

    /**
     * Shows a picker from 1 to 60 without wrap-around; cancel and touches outside just close the
     * dialog.
     */
    private void numberPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        builder.setTitle(getString(R.string.extend_time));
        builder.setView(dialogView);
        final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);
        setNumberPickerTextColor(numberPicker, ContextCompat.getColor(DeliveryAddressActivity.this, R.color.black));
        numberPicker.setMaxValue(60);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
            }
        });
        builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                // The label shows the old value plus the pick, then extendTime becomes only the
                // picked value, which is what is sent: with 25 stored and 10 picked the label
                // reads 35 Min and the request sends 10.
                txtTime.setText(String.valueOf(extendTime + numberPicker.getValue()) + "\nMin");
                extendTime = numberPicker.getValue();
                try {
                    // Failures while building the request, such as a missing order_id, are printed
                    // and nothing is sent.
                    extendTime(String.valueOf(extendTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Recolours the picker through its first EditText child: sets the private wheel paint's colour
     * through reflection, then the text colour, size 15 and bold, and returns true. Returns false
     * when no child is an EditText; an IllegalArgumentException is logged and the search goes on
     * to later children.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // The wheel paint is private, so it is reached through reflection
                    Field selectorWheelPaintField = null;
                    try {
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
                    // Redraws the wheel so the changed paint shows at once.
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
     * Posts driver, fleet, order and minutes to the extend-time endpoint; only a 200 response
     * leads to DropOffActivity carrying extendTime, and an error response just hides the loading
     * dialog.
     */
    private void extendTime(String minutes) throws Exception {
        SmartUtils.showLoadingDialog(this);

        Map<String, String> params = new HashMap<String, String>();
        // Driver and fleet ids come from shared preferences and fall back to an empty string when
        // not stored.
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        params.put("order_id", ORDER_RESPONSE.getString("order_id"));
        params.put("extend_time", minutes);


        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> aParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        // The endpoint is the domain string resource joined with the path resource.
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.ExtendTime_url));
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performExtendTime");
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,
                new SmartWebManager.OnResponseReceivedListener() {

                    @Override
                    public void onResponseReceived(JSONObject aResponse, boolean isCached, final int statusCode) {
                        SmartUtils.hideLoadingDialog();
                        if (statusCode == 200) {


                            Intent intent = new Intent(DeliveryAddressActivity.this, DropOffActivity.class);
                            intent.putExtra("ORDER_RESPONSE", ORDER_RESPONSE.toString());
                            intent.putExtra("EXTEND_TIME", extendTime);
                            try {
                                intent.putExtra("order_id", ORDER_RESPONSE.getString("order_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            supportFinishAfterTransition();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                }
        );
        SmartWebManager.getInstance(this.getApplicationContext()).addToRequestQueue(aParams, false);
    }

    /**
     * Stops the countdown whenever the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void manageAppBar(ActionBar ab, Toolbar tbToolbar, ActionBarDrawerToggle mDrawerToggle) {
        super.manageAppBar(ab, tbToolbar, mDrawerToggle);
        // Hides the up arrow in the app bar.
        ab.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Turns pickup_to_dropoff_duration into seconds. Text with hours splits on hours and then on
     * mins or min: 1 hours 20 mins gives 3600 plus 1200, so 4800. Text with only mins or min gives
     * minutes times 60: 25 mins gives 1500. Any other value is read as a plain JSON int and
     * returned as it is. A JSONException leaves 0 or whatever was already added; a non-numeric
     * part throws NumberFormatException to the caller.
     */
    private int getPickUpToDropOff() {
        int time = 0;
        try {
            if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("hour")) {
                String[] ho = ORDER_RESPONSE.getString("pickup_to_dropoff_duration").split("hours?");
                time += Integer.parseInt(ho[0].trim()) * 60 * 60;

                // The minute unit is picked from the whole string, so 2 hours 1 min splits on min.
                String unit = ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("mins") ? "mins" : "min";
                String[] min = (ho.length > 1 ? ho[1] : "0").split(unit);
                time += Integer.parseInt(min[0].trim()) * 60;
            } else if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("mins")) {
                String[] mins = ORDER_RESPONSE.getString("pickup_to_dropoff_duration").split("mins");
                // Splitting the first piece on mins again leaves it unchanged, since the first
                // split already removed that text.
                String[] min = mins[0].split("mins");
                time += Integer.parseInt(min[0].trim()) * 60;
            } else if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("min")) {
                String[] mins = ORDER_RESPONSE.getString("pickup_to_dropoff_duration").split("min");
                String[] min = mins[0].split("mins");
                time += Integer.parseInt(min[0].trim()) * 60;
            } else {
                time = ORDER_RESPONSE.getInt("pickup_to_dropoff_duration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Marks the order with status 2 for this driver and user; only on a 200 response does it go on
     * to updateStatus, so the driver status changes only after the order update succeeds.
     */
    private void updateStatusProduct() throws Exception {
        SmartUtils.showLoadingDialog(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        params.put("order_id", ORDER_RESPONSE.getString("order_id"));
        params.put("u_id", ORDER_RESPONSE.getString("u_id"));
        params.put("status", "2");


        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> aParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.updateroductStatus));
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,
                new SmartWebManager.OnResponseReceivedListener() {

                    @Override
                    public void onResponseReceived(JSONObject aResponse, boolean isCached, final int statusCode) {
                        SmartUtils.hideLoadingDialog();
                        if (statusCode == 200) {


                            updateStatus();


                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                }
        );
        SmartWebManager.getInstance(this.getApplicationContext()).addToRequestQueue(aParams, false);
    }

    /**
     * Sets the driver's status to 2; on a 200 response it stores getActive as 2 and returns to
     * HomeActivity in a fresh task, closing this screen.
     */
    private void updateStatus() {

        SmartUtils.showLoadingDialog(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        params.put("status", "2");


        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> aParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.DriverStatus));
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,
                new SmartWebManager.OnResponseReceivedListener() {

                    @Override
                    public void onResponseReceived(JSONObject aResponse, boolean isCached, final int statusCode) {
                        SmartUtils.hideLoadingDialog();
                        if (statusCode == 200) {


                            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", "2");
                            Intent intent = new Intent(DeliveryAddressActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            supportFinishAfterTransition();


                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                }
        );
        SmartWebManager.getInstance(this.getApplicationContext()).addToRequestQueue(aParams, false);
    }

    /**
     * Plays the downward animation; animationListener hides the panel only when it ends, so the
     * panel stays visible while it slides.
     */
    private void hideAddress() {
        Animation transition = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottem);
        transition.setAnimationListener(animationListener);
        lineEn.startAnimation(transition);
    }

    /**
     * Visibility is set before the animation starts, since a GONE view would not show it.
     */
    private void showAddress() {
        lineEn.setVisibility(View.VISIBLE);
        Animation transition = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottem_to_top);
        lineEn.startAnimation(transition);
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        // Runs only for the hide animation, as showAddress registers no listener; the visibility
        // check makes a repeated end call harmless.
        @Override
        public void onAnimationEnd(Animation arg0) {
            if (lineEn.getVisibility() == View.VISIBLE) {
                lineEn.clearAnimation();
                lineEn.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Sends the move request with the driver's current position as the new pickup point. The area
     * text joins the geocoded feature name, street, the order's pickUp_city, admin area and
     * country with commas, skipping empty parts, so 12, Main St, a city, a region and a country
     * read 12,Main St,City,Region,Country.
     */
    private void orderAcceptOrDecline() {

        SmartUtils.showLoadingDialog(this);

        String pickUp_area = "";
        // The current coordinates come from SmartUtils as strings and are parsed to doubles for
        // reverse geocoding; the same strings are sent unchanged below.
        Address address = SmartUtils.getAddressFromLatLong(this, Double.parseDouble(SmartUtils.getLatitude()), Double.parseDouble(SmartUtils.getLongitude()));
        StringBuilder addressBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(address.getFeatureName())) {
            addressBuilder.append(address.getFeatureName());
            addressBuilder.append(",");
        }
        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            addressBuilder.append(address.getThoroughfare());
            addressBuilder.append(",");
        }
        try {
            if (!TextUtils.isEmpty(ORDER_RESPONSE.getString("pickUp_city"))) {
                addressBuilder.append(ORDER_RESPONSE.getString("pickUp_city"));
                addressBuilder.append(",");
            }

        } catch (Exception e) {
            Log.e("@@", e.toString());
        }
        if (!TextUtils.isEmpty(address.getAdminArea())) {
            addressBuilder.append(address.getAdminArea());
            addressBuilder.append(",");
        }
        if (!TextUtils.isEmpty(address.getCountryName())) {
            addressBuilder.append(address.getCountryName());
            addressBuilder.append(",");
        }
        // Drops the trailing comma left by the last appended part, when any part was appended.
        if (addressBuilder.length() > 0) {
            addressBuilder.deleteCharAt(addressBuilder.length() - 1);
        }
        pickUp_area = addressBuilder.toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        // Both flags are sent as 1 together with the new pickup area and coordinates.
        params.put("order_accept", "1");
        params.put("is_move", "1");


        params.put("new_pickUp_arear", pickUp_area);
        params.put("new_pickUp_latitude", SmartUtils.getLatitude());
        params.put("new_pickUp_longitude", SmartUtils.getLongitude());
        // A missing order_id is printed and the request goes out without it.
        try {
            params.put("order_id", ORDER_RESPONSE.getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> aParams = new HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object>();
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.orderAcceptOrDecline));
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        aParams.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER,
                new SmartWebManager.OnResponseReceivedListener() {

                    @Override
                    public void onResponseReceived(JSONObject aResponse, boolean isCached, final int statusCode) {
                        SmartUtils.hideLoadingDialog();
                        // A 200 response shows a toast and then calls doLogout.
                        if (statusCode == 200) {

                            SmartUtils.showToast(DeliveryAddressActivity.this, getString(R.string.move_order_message));
                            doLogout();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        SmartUtils.hideLoadingDialog();
                    }
                }
        );
        SmartWebManager.getInstance(this.getApplicationContext()).addToRequestQueue(aParams, false);
    }

    /**
     * Same parsing as getPickUpToDropOff, applied to new_driver_to_pickup_duration of the first
     * entry of last_move_driver_details, which prepareViews has already found non-empty; 45 mins
     * gives 2700.
     */
    private int getDriverToPickUpMove() {
        int time = 0;
        try {
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("hour")) {
                String[] ho = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").split("hours?");
                time += Integer.parseInt(ho[0].trim()) * 60 * 60;

                String unit = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("mins") ? "mins" : "min";
                String[] min = (ho.length > 1 ? ho[1] : "0").split(unit);
                time += Integer.parseInt(min[0].trim()) * 60;
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("mins")) {
                String[] mins = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").split("mins");
                String[] min = mins[0].split("mins");
                time += Integer.parseInt(min[0].trim()) * 60;
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").contains("min")) {
                String[] mins = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString("new_driver_to_pickup_duration").split("min");
                String[] min = mins[0].split("mins");
                time += Integer.parseInt(min[0].trim()) * 60;
            } else {
                time = ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getInt("new_driver_to_pickup_duration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }


    /**
     * super.onBackPressed is never called, so back only shows a confirm dialog whose two handlers
     * do nothing; leaving this screen goes through the request flows above.
     */
    @Override
    public void onBackPressed() {
        SmartUtils.getConfirmDialog(this, getString(R.string.canceled_product), getString(R.string.cancel_trip_message), getString(R.string.no), getString(R.string.yes), false, new AlertMagnatic() {

            @Override
            public void PositiveMethod(DialogInterface dialog, int id) {
            }

            @Override
            public void NegativeMethod(DialogInterface dialog, int id) {
            }
        });
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }
}
