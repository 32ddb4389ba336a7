/*
 * Shows a driver an incoming delivery order on a map and lets the driver accept or decline it.
 * prepareViews parses the order JSON from the launching intent, picks either the original pick-up
 * or the moved pick-up from the first "last_move_driver_details" element, fills the address list
 * and firstLeg, shows the summed trip time, and then asks for the map. onMapReady places markers,
 * centres the camera and starts a two-step directions chain: driver to pick-up, then pick-up to
 * drop-off, each drawn as a polyline. Accepting posts to the accept endpoint, then to the driver
 * status endpoint, then opens CollectOrderActivity. Declining, after a confirm dialog, posts the
 * decline and closes the screen on success.
 */
package com.selbeno.driver;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.direction.AbstractRouting;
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
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its hooks (initComponents, prepareViews, setActionListeners, manageAppBar, getLayoutID) override
 * MasterActivity. prepareViews reads views that initComponents finds. onMapReady reads the address
 * list and firstLeg, which prepareViews fills before it calls getMapAsync.
 */
public class OrderActivity extends MasterActivity implements OnMapReadyCallback {

    /**
     * Wired in setActionListeners: decline goes through a confirm dialog first, while accept posts
     * straight away.
     */
    private SmartTextView btnDecline, btnAccept;
    private SupportMapFragment mapFragment;

    /**
     * Filled in prepareViews; txtTime gets the formatted trip total and txtAddress gets
     * pickup_user_address.
     */
    private SmartTextView txtTitle, txtAddress, txtTime;
    /**
     * The order parsed from the "ORDER_RESPONSE" intent extra in prepareViews. Later steps read
     * values from it again each time rather than keeping them in fields: the duration parsers, the
     * route callbacks that rebuild the pick-up and drop-off points, both requests for "order_id",
     * and the extra handed to CollectOrderActivity. It stays null if the parse in prepareViews
     * throws.
     */
    private JSONObject ORDER_RESPONSE;
    /**
     * Animated in prepareViews from 0 up to the total trip seconds.
     */
    private ProgressBar mprogressBar;
    /**
     * Marker source for onMapReady, filled in prepareViews in the order drop-off, pick-up, driver.
     * Each map holds "latitude" and "longitude" as strings plus a "type" of "drop_of", "pick_up"
     * or "driver". onMapReady reads index 0, the drop-off, to decide whether to move the camera.
     */
    private ArrayList<HashMap<String, String>> address = new ArrayList<>();
    private ArrayList<ArrayList<HashMap<String, String>>> mainRootList = new ArrayList<>();
    /**
     * Each marker that onMapReady adds, mapped to the address entry it was built from.
     */
    private HashMap<Marker, HashMap<String, String>> markerHashMap = new HashMap<>();
    /**
     * Text shown in txtAddress: the composed block, street, Jadda, house, floor and city line for
     * an unmoved order, or the moved pick-up's area for a moved one.
     */
    String pickup_user_address;
    /**
     * Null until onMapReady assigns it; both route success callbacks draw on it.
     */
    private GoogleMap googleMap;
    /**
     * Start and end of the first route leg, set by prepareViews; onMapReady asks for the leg.
     */
    private LatLng[] firstLeg;

    /**
     * The keep-screen-on flag is added to the window before the base class sets up the activity,
     * and it holds while this window is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up the views by id; the map comes from the fragment manager because it is a fragment
     * in the layout. prepareViews needs mapFragment, txtTime, txtAddress and mprogressBar from
     * here.
     */
    @Override
    public void initComponents() {
        super.initComponents();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        txtTitle = findViewById(R.id.txtTitle);
        txtAddress = findViewById(R.id.txtAddress);
        btnDecline = findViewById(R.id.btnDecline);
        btnAccept = findViewById(R.id.btnAccept);
        txtTime = findViewById(R.id.txtTime);
        mprogressBar = findViewById(R.id.progressBar);
    }

    /**
     * Chooses the pick-up from the order JSON and feeds it into the address list, the time label,
     * the address label and firstLeg.
     */
    @Override
    public void prepareViews() {
        super.prepareViews();
        try {
            ORDER_RESPONSE = new JSONObject(getIntent().getStringExtra("ORDER_RESPONSE"));
            // An empty "last_move_driver_details" array means the pick-up was never moved, so the
            // top-level "pickUp_latitude" and "pickUp_longitude" are used. Otherwise, element 0's
            // "new_pickUp_latitude" and "new_pickUp_longitude" replace them. The drop-off comes
            // from the top level in both branches.
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").length() == 0) {
                try {
                    HashMap<String, String> hs = new HashMap<>();
                    hs.put("latitude", ORDER_RESPONSE.getString("dropOff_latitude"));
                    hs.put("longitude", ORDER_RESPONSE.getString("dropOff_longitude"));
                    hs.put("type", "drop_of");
                    address.add(hs);

                    HashMap<String, String> hs_pickup = new HashMap<>();
                    hs_pickup.put("latitude", ORDER_RESPONSE.getString("pickUp_latitude"));
                    hs_pickup.put("longitude", ORDER_RESPONSE.getString("pickUp_longitude"));
                    hs_pickup.put("type", "pick_up");
                    address.add(hs_pickup);

                    HashMap<String, String> hs_driver = new HashMap<>();
                    // The driver entry uses the latitude and longitude strings held by SmartUtils,
                    // not a field of the order.
                    hs_driver.put("latitude", SmartUtils.getLatitude());
                    hs_driver.put("longitude", SmartUtils.getLongitude());
                    hs_driver.put("type", "driver");
                    address.add(hs_driver);
                    // The map is requested only after all three entries are in the list, so
                    // onMapReady can place every marker. If any getString above throws, the map is
                    // never requested and the screen shows no markers or routes.
                    mapFragment.getMapAsync(this);
                } catch (Exception ev) {
                    // A failure here is only logged. The rest of prepareViews still runs, so the
                    // time and address labels can show while the map is never requested.
                    Log.e("@@", ev.toString());
                }

                // Total trip time in seconds is driver-to-pick-up plus pick-up-to-drop-off, each
                // parsed from text. For example, "12 mins" and "1 hour 5 mins" give 720 + 3900 =
                // 4620. A missing field adds 0 for that part.
                int totalSeconds = getPickUpToDropOff() + getDriverToPickUp();
                // The bar's progress animates from 0 to the seconds total over 1.5 seconds,
                // slowing towards the end.
                ObjectAnimator animation = ObjectAnimator.ofInt(mprogressBar, "progress", 0, totalSeconds);
                animation.setDuration(1500);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
                // The same seconds total, formatted by SmartUtils, becomes the time label.
                String time = SmartUtils.getMinSecondHrs(totalSeconds);
                txtTime.setText(time);
                // Joins six top-level pick-up fields with short prefixes. For example, block 3,
                // street 12, Jadda 4, house 7 and floor 2 give "B:3, St:12, Jd:4, H:7, F:2, "
                // followed by the city. A missing field throws and skips the rest of the branch,
                // so firstLeg stays null and no route is requested.
                pickup_user_address = "B:" + ORDER_RESPONSE.getString("pickUp_block_no") + ", St:" + ORDER_RESPONSE.getString("pickUp_street") + ", Jd:" + ORDER_RESPONSE.getString("pickup_Jadda") + ", H:" + ORDER_RESPONSE.getString("pickup_HouseNo") + ", F:" + ORDER_RESPONSE.getString("pickup_Floor") + ", " + ORDER_RESPONSE.getString("pickUp_city");
                txtAddress.setText(pickup_user_address);
                // The pick-up coordinates, parsed from their JSON strings, are handed to
                // SmartUtils.getAddressFromLatLong with this activity as context.
                SmartUtils.getAddressFromLatLong(this,
                        Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double
                                .parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")));
                // The first leg runs from the driver's SmartUtils position to the unmoved pick-up;
                // onMapReady uses it to start the route chain.
                firstLeg = new LatLng[]{new LatLng(Double.parseDouble(SmartUtils.getLatitude()), Double
                                .parseDouble(SmartUtils.getLongitude())),
                        new LatLng(Double.parseDouble(ORDER_RESPONSE.getString("pickUp_latitude")), Double
                                .parseDouble(ORDER_RESPONSE.getString("pickUp_longitude")))};
            } else {
                // In this branch the total is computed before the list is filled, from element 0's
                // moved durations "new_driver_to_pickup_duration" and
                // "new_pickup_to_dropoff_duration".
                int totalSeconds = getDriverToPickUpMove() + getPickUpToDropOffMove();
                try {
                    HashMap<String, String> hs = new HashMap<>();
                    hs.put("latitude", ORDER_RESPONSE.getString("dropOff_latitude"));
                    hs.put("longitude", ORDER_RESPONSE.getString("dropOff_longitude"));
                    hs.put("type", "drop_of");
                    address.add(hs);

                    HashMap<String, String> hs_pickup = new HashMap<>();
                    // The pick-up marker uses the moved coordinates, so the map shows where the
                    // pick-up now is rather than the order's original pick-up.
                    hs_pickup.put("latitude", ORDER_RESPONSE.getJSONArray
                            ("last_move_driver_details").getJSONObject(0)
                            .getString("new_pickUp_latitude"));
                    hs_pickup.put("longitude", ORDER_RESPONSE.getJSONArray
                            ("last_move_driver_details").getJSONObject(0)
                            .getString("new_pickUp_longitude"));
                    hs_pickup.put("type", "pick_up");
                    address.add(hs_pickup);

                    HashMap<String, String> hs_driver = new HashMap<>();
                    hs_driver.put("latitude", SmartUtils.getLatitude());
                    hs_driver.put("longitude", SmartUtils.getLongitude());
                    hs_driver.put("type", "driver");
                    address.add(hs_driver);
                    mapFragment.getMapAsync(this);
                } catch (Exception ev) {
                    Log.e("@@", ev.toString());
                }

                ObjectAnimator animation = ObjectAnimator.ofInt(mprogressBar, "progress", 0, totalSeconds);
                animation.setDuration(1500);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
                String time = SmartUtils.getMinSecondHrs(totalSeconds);
                txtTime.setText(time);
                // The label is the moved pick-up's area.
                pickup_user_address = ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0).getString("new_pickUp_arear");
                txtAddress.setText(pickup_user_address);
                SmartUtils.getAddressFromLatLong(this,
                        Double.parseDouble(ORDER_RESPONSE.getJSONArray
                                ("last_move_driver_details").getJSONObject(0)
                                .getString("new_pickUp_latitude")),
                        Double
                                .parseDouble(ORDER_RESPONSE.getJSONArray
                                        ("last_move_driver_details").getJSONObject(0)
                                        .getString("new_pickUp_longitude")));
                // The first leg ends at the moved pick-up, matching the pick-up marker placed from
                // the same element.
                firstLeg = new LatLng[]{new LatLng(Double.parseDouble(SmartUtils
                                .getLatitude()), Double
                                .parseDouble(SmartUtils.getLongitude())),
                        new LatLng(Double.parseDouble
                                (ORDER_RESPONSE.getJSONArray
                                        ("last_move_driver_details").getJSONObject(0)
                                        .getString("new_pickUp_latitude")), Double
                                .parseDouble(ORDER_RESPONSE.getJSONArray
                                        ("last_move_driver_details").getJSONObject(0)
                                        .getString("new_pickUp_longitude")))};
            }
        } catch (JSONException e) {
            // Any JSONException across prepareViews lands here. Whatever was set before the throw,
            // such as address entries, labels or a started animation, is kept.
            e.printStackTrace();
        }
    }

    /**
     * Accept and decline both go through orderAcceptOrDecline, with "0" for accept and "1" for
     * decline.
     */
    @Override
    public void setActionListeners() {
        super.setActionListeners();
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the dialog's NegativeMethod sends the decline. PositiveMethod is empty, so
                // that choice sends nothing. The labels are passed as no, then yes; which button
                // fires which method is decided inside SmartUtils.getConfirmDialog.
                SmartUtils.getConfirmDialog(OrderActivity.this, getString(R.string
                                .decline), getString(R.string.decline_message), getString(R.string.no),
                        getString(R.string.yes),
                        false, new AlertMagnatic() {
                            @Override
                            public void NegativeMethod(DialogInterface dg, int id) {
                                orderAcceptOrDecline("1");
                            }

                            @Override
                            public void PositiveMethod(DialogInterface dg, int id) {
                            }
                        });

            }
        });
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderAcceptOrDecline("0");
            }
        });
    }

    /**
     * Requests driving directions between the two points and draws the first returned route. On
     * failure, on cancel, or on success with at least one route, it then asks for the pick-up to
     * drop-off leg. In each case it rebuilds both points from ORDER_RESPONSE with the same moved
     * or unmoved rule as prepareViews. A success with an empty or null route list ends the chain.
     */
    public void getRouteDirectionsDriverToPickUp(LatLng driverPoint, LatLng pickUpPoint) {
        Routing routing = new Routing.Builder()
                .key(getString(R.string.google_server_key))
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RoutingListener() {
                    @Override
                    public void onRoutingFailure(RouteException e) {
                        try {
                            if (ORDER_RESPONSE.getJSONArray
                                    ("last_move_driver_details").length() == 0) {
                                LatLng dropOff = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("dropOff_latitude")),
                                        Double.parseDouble
                                                (ORDER_RESPONSE.getString("dropOff_longitude")));
                                LatLng pickUp = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("pickUp_latitude")), Double
                                        .parseDouble
                                                (ORDER_RESPONSE.getString("pickUp_longitude")));
                                getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                            } else {
                                LatLng dropOff = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("dropOff_latitude")),
                                        Double.parseDouble
                                                (ORDER_RESPONSE.getString("dropOff_longitude")));
                                LatLng pickUp = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getJSONArray
                                                ("last_move_driver_details").getJSONObject(0)
                                                .getString("new_pickUp_latitude")), Double
                                        .parseDouble
                                                (ORDER_RESPONSE.getJSONArray
                                                        ("last_move_driver_details")
                                                        .getJSONObject(0).getString
                                                                ("new_pickUp_longitude")));
                                getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                            }
                        } catch (Exception ev) {
                            Log.e("@@", ev.toString());
                        }
                    }

                    @Override
                    public void onRoutingStart() {
                    }

                    @Override
                    public void onRoutingSuccess(List<Route> routeList, int shortestRouteIndex) {
                        SmartUtils.hideProgressDialog();
                        if (routeList != null && routeList.size() > 0) {
                            ArrayList<Polyline> polylines = new ArrayList<>();
                            List<LatLng> driverToPickUpRoutePoints = routeList.get(0).getPoints();
                            PolylineOptions polyOptions = new PolylineOptions();
                            polyOptions.color(ContextCompat.getColor(OrderActivity.this, R.color
                                            .accent));
                            // Width is 5 screen pixels, with a round cap at the start, in the
                            // app's accent colour.
                            polyOptions.width(5);
                            polyOptions.startCap(new RoundCap());
                            polyOptions.addAll(driverToPickUpRoutePoints);
                            // This uses googleMap, which onMapReady sets before it asks for the
                            // first leg.
                            Polyline polyline = googleMap.addPolyline(polyOptions);
                            polylines.add(polyline);
                            googleMap.addPolyline(polyOptions);

                            try {
                                // Same branch as prepareViews: an empty "last_move_driver_details"
                                // uses the original pick-up, otherwise element 0's moved pick-up.
                                // The drop-off is always top-level.
                                if (ORDER_RESPONSE.getJSONArray
                                        ("last_move_driver_details").length() == 0) {
                                    LatLng dropOff = new LatLng(Double.parseDouble
                                            (ORDER_RESPONSE.getString("dropOff_latitude")),
                                            Double.parseDouble
                                                    (ORDER_RESPONSE.getString("dropOff_longitude")));
                                    LatLng pickUp = new LatLng(Double.parseDouble
                                            (ORDER_RESPONSE.getString("pickUp_latitude")), Double
                                            .parseDouble
                                                    (ORDER_RESPONSE.getString("pickUp_longitude")));
                                    getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                                } else {
                                    LatLng dropOff = new LatLng(Double.parseDouble
                                            (ORDER_RESPONSE.getString("dropOff_latitude")),
                                            Double.parseDouble
                                                    (ORDER_RESPONSE.getString("dropOff_longitude")));
                                    LatLng pickUp = new LatLng(Double.parseDouble
                                            (ORDER_RESPONSE.getJSONArray
                                                    ("last_move_driver_details").getJSONObject(0)
                                                    .getString("new_pickUp_latitude")), Double
                                            .parseDouble
                                                    (ORDER_RESPONSE.getJSONArray
                                                            ("last_move_driver_details")
                                                            .getJSONObject(0).getString
                                                                    ("new_pickUp_longitude")));
                                    getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                                }
                            } catch (Exception ev) {
                                // A parse error here is logged, and the second leg is then not
                                // requested.
                                Log.e("@@", ev.toString());
                            }
                        }
                    }

                    @Override
                    public void onRoutingCancelled() {
                        try {
                            if (ORDER_RESPONSE.getJSONArray
                                    ("last_move_driver_details").length() == 0) {
                                LatLng dropOff = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("dropOff_latitude")),
                                        Double.parseDouble
                                                (ORDER_RESPONSE.getString("dropOff_longitude")));
                                LatLng pickUp = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("pickUp_latitude")), Double
                                        .parseDouble
                                                (ORDER_RESPONSE.getString("pickUp_longitude")));
                                getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                            } else {
                                LatLng dropOff = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getString("dropOff_latitude")),
                                        Double.parseDouble
                                                (ORDER_RESPONSE.getString("dropOff_longitude")));
                                LatLng pickUp = new LatLng(Double.parseDouble
                                        (ORDER_RESPONSE.getJSONArray
                                                ("last_move_driver_details").getJSONObject(0)
                                                .getString("new_pickUp_latitude")), Double
                                        .parseDouble
                                                (ORDER_RESPONSE.getJSONArray
                                                        ("last_move_driver_details").getJSONObject(0)
                                                        .getString("new_pickUp_longitude")));
                                getRouteDirectionsPickUpToDropOff(pickUp, dropOff);
                            }
                        } catch (Exception ev) {
                            Log.e("@@", ev.toString());
                        }
                    }
                }).alternativeRoutes(true)
                .waypoints(driverPoint, pickUpPoint)
                .build();
        // execute starts the request; results arrive later through the listener above.
        routing.execute();
    }

    /**
     * Second leg of the chain. In this class it is called only from the first leg's callbacks,
     * which run after onMapReady has set googleMap.
     */
    public void getRouteDirectionsPickUpToDropOff(LatLng pickUpPoint, LatLng dropOffPoint) {
        Routing routing = new Routing.Builder()
                .key(getString(R.string.google_server_key))
                .travelMode(AbstractRouting.TravelMode.DRIVING)
                .withListener(new RoutingListener() {
                    @Override
                    public void onRoutingFailure(RouteException e) {

                    }

                    @Override
                    public void onRoutingStart() {
                    }

                    @Override
                    public void onRoutingSuccess(List<Route> routeList, int shortestRouteIndex) {
                        SmartUtils.hideProgressDialog();
                        if (routeList != null && routeList.size() > 0) {
                            ArrayList<Polyline> polylines = new ArrayList<>();
                            // As with the first leg, only the first returned route is drawn, with
                            // the same colour, width and cap.
                            List<LatLng> pickToDropRoutePoints = routeList.get(0).getPoints();
                            PolylineOptions polyOptions = new PolylineOptions();
                            polyOptions.color(ContextCompat.getColor(OrderActivity.this, R.color
                                            .accent));
                            polyOptions.width(5);
                            polyOptions.startCap(new RoundCap());
                            polyOptions.addAll(pickToDropRoutePoints);
                            Polyline polyline = googleMap.addPolyline(polyOptions);
                            polylines.add(polyline);
                            googleMap.addPolyline(polyOptions);
                        }
                    }

                    @Override
                    public void onRoutingCancelled() {
                    }
                }).alternativeRoutes(true)
                .waypoints(pickUpPoint, dropOffPoint)
                .build();
        routing.execute();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        if (address != null && address.size() > 0) {
            MarkerOptions marker;
            LatLng point;
            for (HashMap<String, String> hs : address) {
                // An entry whose latitude or longitude is null or empty gets no marker and is
                // skipped without error.
                if (!TextUtils.isEmpty(hs.get("latitude")) && !TextUtils.isEmpty(hs.get
                        ("longitude"))) {
                    point = new LatLng(Double.parseDouble(hs.get("latitude")), Double.parseDouble(hs.get("longitude")));
                    // The type strings must match those written in prepareViews. "drop_of" gets
                    // the drop-off icon and "pick_up" gets the pick-up icon. Anything else, which
                    // here is the "driver" entry, gets a black pin.
                    if (hs.get("type").equals("drop_of")) {
                        marker = new MarkerOptions().position(point).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable
                                        .ic_drop_off));
                        markerHashMap.put(googleMap.addMarker(marker), hs);
                    } else if (hs.get("type").equals("pick_up")) {
                        marker = new MarkerOptions().position(point).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_up));
                        markerHashMap.put(googleMap.addMarker(marker), hs);
                    } else {
                        marker = new MarkerOptions().position(point).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable
                                        .ic_map_pin_black));
                        markerHashMap.put(googleMap.addMarker(marker), hs);
                    }
                }
            }

            // The camera centres on the driver's SmartUtils position at zoom 12, not on a marker.
            // This runs only when address entry 0, the drop-off, has both coordinates.
            if (!TextUtils.isEmpty(address.get(0).get("latitude")) &&
                    !TextUtils.isEmpty(address.get(0).get("longitude"))) {
                LatLng sourcePosition = new LatLng(Double.parseDouble(SmartUtils
                        .getLatitude()),
                        Double.parseDouble(SmartUtils.getLongitude()));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(sourcePosition).zoom(12).build();
                // moveCamera jumps to the position without animating.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        // The route legs draw on googleMap, so the first is asked for only now, once
        // prepareViews has set it.
        if (firstLeg != null) {
            getRouteDirectionsDriverToPickUp(firstLeg[0], firstLeg[1]);
        }
    }

    /**
     * Posts the driver's answer for this order. isAccept becomes "order_accept": "0" accepts and
     * "1" declines. The move fields are sent as "0" and empty strings.
     */
    private void orderAcceptOrDecline(final String isAccept) {
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        // Driver and fleet ids come from shared preferences under "getUserId" and "getFleetId";
        // each is sent as an empty string when absent.
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString
                ("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences()
                .getString
                        ("getFleetId", ""));
        params.put("order_accept", isAccept);
        params.put("is_move", "0");
        params.put("new_pickUp_arear", "");
        params.put("new_pickUp_latitude", "");
        params.put("new_pickUp_longitude", "");
        try {
            // If the order has no "order_id", the error is printed and the request goes out
            // without that key.
            params.put("order_id", ORDER_RESPONSE.getString("order_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParameters = new HashMap<>();
        // The URL is the domain_name string resource followed by the orderAcceptOrDecline path
        // resource.
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string
                .domain_name) + getString(R.string.orderAcceptOrDecline));
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        // updateStatus uses the same "performAccept" tag for its request.
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new
                SmartWebManager
                        .OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(JSONObject jsonObject, boolean isDataFromCache, int statusCode) {
                        SmartUtils.hideLoadingDialog();
                        // On HTTP 200, an accept ("0") moves on to updateStatus, and a decline
                        // closes this screen.
                        if (statusCode == 200) {
                            try {
                                if (isAccept.equals("0")) {
                                    updateStatus(isAccept);
                                } else {
                                    supportFinishAfterTransition();
                                }
                            } catch (Exception ev) {
                                ev.printStackTrace();
                            }
                        } else {
                            try {
                                // For other codes, the body's "status" string is parsed as an
                                // integer. 412 shows the already-accepted toast and closes the
                                // screen. Any other status leaves the screen open with the dialog
                                // hidden.
                                if (Integer.parseInt(jsonObject.getString("status")) == 412) {
                                    SmartUtils.showToast(OrderActivity.this, getString(R.string
                                            .allrady_accepted));
                                    supportFinishAfterTransition();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onResponseError() {
                        // A network error only hides the dialog, leaving the driver on this screen
                        // with both buttons still active.
                        SmartUtils.hideLoadingDialog();
                    }
                }
        );
        // The request is queued on the shared SmartWebManager instance. The listener runs later,
        // so the loading dialog stays up until one of its callbacks hides it.
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(requestParameters, false);
    }

    /**
     * Second step after a successful accept. It sets the driver's status to "3". On HTTP 200, it
     * records "getActive" as "1" and opens CollectOrderActivity.
     */
    private void updateStatus(final String isAccept) {
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        params.put("status", "3");
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> requestParameters = new HashMap<>();
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.DriverStatus));
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        requestParameters.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager
                .OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean isDataFromCache, int statusCode) {
                SmartUtils.hideLoadingDialog();
                if (statusCode == 200) {
                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", "1");
                    // This is always true for the one caller in this class, which passes "0". The
                    // next screen gets the whole order JSON as a string, plus "order_id" on its
                    // own.
                    if (isAccept.equals("0")) {
                        Intent i = new Intent(OrderActivity.this, CollectOrderActivity.class);
                        i.putExtra("ORDER_RESPONSE", ORDER_RESPONSE.toString());
                        try {
                            i.putExtra("order_id", ORDER_RESPONSE.getString("order_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onResponseError() {
                // Errors, like the non-200 codes above, only hide the dialog; the driver stays
                // here even though the accept itself already returned 200.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(requestParameters, false);
    }

    /**
     * This reads "pickup_to_dropoff_duration" and returns seconds. Text forms are "H hours M
     * mins", "H hour M min", "H hours", "M mins" and "M min". Any other value is read as an
     * integer that is already in seconds. A JSONException returns 0.
     */
    private int getPickUpToDropOff() {
        try {

            // "hour" and "hours" both match, as in "1 hour 5 mins"; text with no minute part,
            // such as "2 hours", counts 0 minutes.
            if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("hour")) {
                // Splitting on the regex "hours?" removes the hour word. For example, "1 hour 5
                // mins" becomes "1 " and " 5 mins", so h is 1.
                String[] splitTime = ORDER_RESPONSE.getString("pickup_to_dropoff_duration")
                        .split
                                ("hours?");
                int h = Integer.parseInt(splitTime[0].trim());
                // The minute word decides the second split. With "mins" present, " 5 mins" splits
                // to " 5 ", so m is 5 and the result is 3600 + 300 = 3900. Without "mins", "min"
                // is used, so "1 hour 1 min" gives 3660.
                String type = "min";
                if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration")
                        .contains("mins")) {
                    type = "mins";
                }
                int m = Integer.parseInt((splitTime.length > 1 ? splitTime[1] : "0").split(type)[0].trim());
                return (h * 60 * 60) + (m * 60);
            } else if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("mins")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getString
                        ("pickup_to_dropoff_duration").split
                        ("mins")[0].split
                        ("mins")[0].trim());
                return s * 60;
            } else if (ORDER_RESPONSE.getString("pickup_to_dropoff_duration").contains("min")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getString
                        ("pickup_to_dropoff_duration").split
                        ("min")[0].split
                        ("mins")[0].trim());
                return s * 60;
            } else {
                // With no hour or min word, the value is read as a plain count of seconds: 900 or
                // "900" both give 900.
                return ORDER_RESPONSE
                        .getInt("pickup_to_dropoff_duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This has the same parsing rules as getPickUpToDropOff, but it reads
     * "new_driver_to_pickup_duration" from the first "last_move_driver_details" element. It needs
     * that array to be non-empty, or it returns 0.
     */
    private int getDriverToPickUpMove() {
        try {

            // Reads element 0 of "last_move_driver_details" for each test and split. The same text
            // rules as getPickUpToDropOff apply, so "25 mins" gives 1500.
            if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString
                    ("new_driver_to_pickup_duration").contains("hour")) {
                String[] splitTime = ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject
                                (0).getString
                                ("new_driver_to_pickup_duration")
                        .split
                                ("hours?");
                int h = Integer.parseInt(splitTime[0].trim());
                String type = "min";
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject
                        (0).getString
                        ("new_driver_to_pickup_duration")
                        .contains("mins")) {
                    type = "mins";
                }
                int m = Integer.parseInt((splitTime.length > 1 ? splitTime[1] : "0").split(type)[0].trim());
                return (h * 60 * 60) + (m * 60);
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString
                    ("new_driver_to_pickup_duration").contains("mins")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getString
                                ("new_driver_to_pickup_duration").split
                                ("mins")[0].split
                                ("mins")[0].trim());
                return s * 60;
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0).getString
                    ("new_driver_to_pickup_duration").contains("min")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getString
                                ("new_driver_to_pickup_duration").split
                                ("min")[0].split
                                ("mins")[0].trim());
                return s * 60;
            } else {
                return ORDER_RESPONSE.getJSONArray("last_move_driver_details").getJSONObject(0)
                        .getInt("new_driver_to_pickup_duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This has the same parsing rules as getPickUpToDropOff, but it reads
     * "new_pickup_to_dropoff_duration" from the first "last_move_driver_details" element.
     */
    private int getPickUpToDropOffMove() {
        try {

            // In this class it is called only from prepareViews' moved branch, where the array is
            // non-empty. For example, "1 hour" gives 3600 and "40 mins" gives 2400.
            if (ORDER_RESPONSE.getJSONArray
                    ("last_move_driver_details").getJSONObject(0).getString
                    ("new_pickup_to_dropoff_duration").contains("hour")) {
                String[] splitTime = ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject
                                (0).getString
                                ("new_pickup_to_dropoff_duration")
                        .split
                                ("hours?");
                int h = Integer.parseInt(splitTime[0].trim());
                String type = "min";
                if (ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getString
                                ("new_pickup_to_dropoff_duration")
                        .contains("mins")) {
                    type = "mins";
                }
                int m = Integer.parseInt((splitTime.length > 1 ? splitTime[1] : "0").split(type)[0].trim());
                return (h * 60 * 60) + (m * 60);
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                    .getJSONObject(0)
                    .getString
                            ("new_pickup_to_dropoff_duration").contains("mins")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getString
                                ("new_pickup_to_dropoff_duration").split
                                ("mins")[0].split
                                ("mins")[0].trim());
                return s * 60;
            } else if (ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                    .getJSONObject(0)
                    .getString
                            ("new_pickup_to_dropoff_duration").contains("min")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getString
                                ("new_pickup_to_dropoff_duration").split
                                ("min")[0].split
                                ("mins")[0].trim());
                return s * 60;
            } else {
                return ORDER_RESPONSE.getJSONArray("last_move_driver_details")
                        .getJSONObject(0)
                        .getInt
                                ("new_pickup_to_dropoff_duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This has the same parsing rules as getPickUpToDropOff, but it reads
     * "driver_to_pickup_duration". It catches every Exception, so a value that fails to parse also
     * returns 0.
     */
    private int getDriverToPickUp() {
        try {
            // In this class it is called only from prepareViews' unmoved branch, where it is added
            // to getPickUpToDropOff for the total. For example, "about 5 mins" leaves "about 5"
            // before the unit, which parseInt rejects, so the result is 0.
            if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("hour")) {
                String[] splitTime = ORDER_RESPONSE.getString("driver_to_pickup_duration").split
                        ("hours?");
                int h = Integer.parseInt(splitTime[0].trim());
                String type = "min";
                if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("mins")) {
                    type = "mins";
                }
                int m = Integer.parseInt((splitTime.length > 1 ? splitTime[1] : "0").split(type)[0].trim());
                return (h * 60 * 60) + (m * 60);
            } else if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("mins")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getString("driver_to_pickup_duration").split
                        ("mins")[0].split
                        ("mins")[0].trim());
                return s * 60;
            } else if (ORDER_RESPONSE.getString("driver_to_pickup_duration").contains("min")) {
                int s = Integer.parseInt(ORDER_RESPONSE.getString("driver_to_pickup_duration").split
                        ("min")[0].split
                        ("mins")[0].trim());
                return s * 60;
            } else
                return ORDER_RESPONSE.getInt("driver_to_pickup_duration");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void manageAppBar(ActionBar actionBar, Toolbar toolbar, ActionBarDrawerToggle toggle) {
        // Picks the navigation icon from the "getLanguage" preference. "ar" gets ic_drow_ar; any
        // other value, or no stored value (read as "en"), gets ic_drow.
        super.manageAppBar(actionBar, toolbar, toggle);
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString
                ("getLanguage", "en").equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_drow_ar);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_drow);
        }
    }

    @Override
    public int getLayoutID() {
        // The layout must hold every id looked up in initComponents, including the map fragment
        // R.id.maps.
        return R.layout.order_layout;
    }
}
