/*
 * Walks one order through the trip screens: collecting it, extending its time, picking it up,
 * declining it, delivering it, moving it and finishing it. Every test starts a screen with the
 * intent built by trip(), which holds the order JSON and its id, and then acts on views and
 * dialogs. It then reads the request maps the base class recorded for each server path, and the
 * map's markers and polylines. Location updates drive both the live-tracking posts and the check
 * for arrival near the end of the route. KnownPlaceGeocoder's static place must be set before the
 * screen starts, because the shadow answers every lookup from it.
 */
package com.selbeno.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.smart.framework.SmartApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collecting the order, extending the time, picking up, cancelling, delivering, arriving, moving
 * the order and finishing it.
 */
public class TripFlowTest extends AppTestBase {

    /**
     * The third and last point of the default canned route's polyline, as the first route check
     * shows. The arrival test places its location updates relative to this point.
     */
    private static final LatLng ROUTE_END = new LatLng(43.252, -126.453);

    /** The intent the previous screen gives: the order as JSON text and its id. */
    private Intent trip(Class<? extends Activity> screen, JSONObject order) throws Exception {
        // The order_id extra is read from the same JSON, so the two extras always name the same
        // order.
        return new Intent(app, screen).putExtra("ORDER_RESPONSE", order.toString()).putExtra("order_id", order.getString("order_id"));
    }

    /**
     * Stored as strings in shared preferences. The collect screen reads them as its route origin,
     * for example "29.3,47.9".
     */
    private static void storeFix(String latitude, String longitude) {
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLatitude", latitude);
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLongitude", longitude);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The car marker on the map, once the route has put it there. */
    private Marker car(final GoogleMap map) throws Exception {
        // Scans every marker on the map for the car drawable. It returns null while no car is
        // present and the last match if there are several, and await retries the check.
        return await(new Callable<Marker>() {
            @Override
            public Marker call() {
                Marker car = null;
                for (Marker marker : map.getMarkers()) {
                    if (marker.getIcon().getResourceId() == R.drawable.ic_car) {
                        car = marker;
                    }
                }
                return car;
            }
        });
    }

    /** Opens the screen's extend-time picker, picks the minutes and presses Set. */
    private void extendBy(Activity screen, int minutes) throws Exception {
        screen.findViewById(R.id.btnExtendTime).performClick();
        // The picker is the dialog the button just opened. Its positive button must read Set
        // before it is pressed.
        AlertDialog picker = alertDialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_number_picker)).setValue(minutes);
        assertEquals(app.getString(R.string.set), picker.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A fix 6 s after the last one: the harness's fixes carry no elapsed-realtime stamp, so the
     * shadow LocationManager rejects a second one within TrackerActivity's 5 s minimum interval.
     */
    private void giveLaterFix(double latitude, double longitude) {
        // Idling 6 s first puts this update past the 5 s minimum interval. Stamping the current
        // elapsed realtime lets the shadow LocationManager accept it.
        idleFor(6000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Every Geocoder answers with place (Robolectric's ShadowGeocoder.setFromLocation answers for one instance only). */
    @Implements(Geocoder.class)
    public static class KnownPlaceGeocoder {
        /**
         * Static because Robolectric creates the shadow itself, so the test can only reach it
         * through this field. It keeps its value across the tests that use this shadow.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always answers with the single stored
            // place.
            return Collections.singletonList(place);
        }
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // Allows 1e-6 degrees of error, enough to absorb polyline decoding and floating-point
        // rounding.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    private void assertHomeInNewTask() throws Exception {
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void collectRoutesToThePickUpTracksFixesAndRecentres() throws Exception {
        login("7", "3");
        // The stored position becomes the route's origin. The destination 29.3759,47.9774 is the
        // order's pickup.
        storeFix("29.3", "47.9");
        CollectOrderActivity screen = start(CollectOrderActivity.class, trip(CollectOrderActivity.class, order("25 mins", "20 mins")));
        Map<String, String> directions = request(DIRECTIONS);
        assertEquals("29.3,47.9", directions.get("origin"));
        assertEquals("29.3759,47.9774", directions.get("destination"));
        final GoogleMap map = map(screen);
        Marker car = car(map);
        assertEquals(1, map.getPolylines().size());
        assertNear(ROUTE_END, map.getPolylines().get(0).getPoints().get(2));
        // driver_to_pickup_duration "25 mins" is shown as "25\nMin".
        assertEquals("25\nMin", text(screen, R.id.txtTime));

        // A speed of 10 is posted as "36", which is 10 × 3.6, the metres-per-second to km/h
        // factor.
        giveFix(29.31, 47.91, 10f);
        Map<String, String> tracked = request("liveTracking");
        assertEquals("101", tracked.get("order_id"));
        assertEquals("29.31", tracked.get("latitude"));
        assertEquals("47.91", tracked.get("longitude"));
        assertEquals("36", tracked.get("speed"));
        assertEquals("7", tracked.get("driver_id"));
        // Within 1500 ms the car marker has reached the new location.
        idleFor(1500);
        assertNear(new LatLng(29.31, 47.91), car.getPosition());

        // The new answer's polyline decodes to two points. Waiting for a two-point last polyline
        // proves that recentring asked for a fresh route, and the count of 1 shows the old line
        // was removed.
        answers.put(DIRECTIONS, route("or{qDollcH{zKgdL", 1000, 120));
        screen.findViewById(R.id.btnCenterPrev).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size() == 2;
            }
        });
        assertEquals(2, count(DIRECTIONS));
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void collectWithoutAnOrderAsksForNoRoute() throws Exception {
        // Started with no extras, the screen has no order and makes no Directions request.
        start(CollectOrderActivity.class, new Intent(app, CollectOrderActivity.class));
        settle();
        assertEquals(0, count(DIRECTIONS));
    }

    @Test
    public void extendTimePostsThePickAndShowsTheNewTime() throws Exception {
        login("7", "3");
        answer("ExtendTime_url", 200, null);
        CollectOrderActivity collect = start(CollectOrderActivity.class, trip(CollectOrderActivity.class, order("25 mins", "20 mins")));
        // Picking 5 minutes sends extend_time "5" and moves the label from 25 to "30\nMin".
        extendBy(collect, 5);
        Map<String, String> sent = request("ExtendTime_url");
        assertEquals("5", sent.get("extend_time"));
        assertEquals("101", sent.get("order_id"));
        assertEquals("30\nMin", text(collect, R.id.txtTime));

        // Clearing the recorded requests makes the next lookup return the drop-off screen's
        // request, not the collect screen's.
        requests.clear();
        DropOffActivity dropOff = start(DropOffActivity.class, trip(DropOffActivity.class, order("5 mins", "20 mins")));
        extendBy(dropOff, 5);
        // The drop-off screen sends the new total rather than the pick: its "20 mins" leg plus 5
        // gives "25". The collect screen sent only "5".
        assertEquals("25", request("ExtendTime_url").get("extend_time"));
    }

    @Test
    public void pickedUpSetsTheStatusesAndOpensDelivery() throws Exception {
        login("7", "3");
        answer("DriverStatus", 200, null);
        answer("updateroductStatus", 200, null);
        JSONObject order = order("25 mins", "20 mins");
        CollectOrderActivity screen = start(CollectOrderActivity.class, trip(CollectOrderActivity.class, order));
        screen.findViewById(R.id.btnPickUp).performClick();
        Intent next = nextStarted();
        assertEquals("3", request("DriverStatus").get("status"));
        Map<String, String> product = request("updateroductStatus");
        assertEquals("1", product.get("status"));
        assertEquals("101", product.get("order_id"));
        // u_id "21" comes from the order itself, not from the logged-in driver "7".
        assertEquals("21", product.get("u_id"));
        assertEquals(DeliveryAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.toString(), next.getStringExtra("ORDER_RESPONSE"));
    }

    @Test
    public void backAndCancelAskThenYesDeclinesAndGoesHome() throws Exception {
        login("7", "3");
        answer("DriverStatus", 200, null);
        answer("orderAcceptOrDecline", 200, null);
        CollectOrderActivity screen = start(CollectOrderActivity.class, trip(CollectOrderActivity.class, order("25 mins", "20 mins")));
        // Back and the cancel button ask the same question. Here the positive button reads No and
        // only closes the dialog, so no status request follows.
        screen.onBackPressed();
        AlertDialog dialog = alertDialog();
        assertEquals(app.getString(R.string.canceled_product_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("DriverStatus"));

        screen.findViewById(R.id.btnCancel).performClick();
        dialog = alertDialog();
        assertEquals(app.getString(R.string.canceled_product_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Yes sits on the negative button. It sets driver status "2", posts the decline and
        // reopens home in a new task.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertHomeInNewTask();
        assertEquals("2", request("DriverStatus").get("status"));
        Map<String, String> declined = request("orderAcceptOrDecline");
        // The decline is sent with order_accept "1" and is_move "0". Moving an order uses the same
        // path with is_move "1".
        assertEquals("1", declined.get("order_accept"));
        assertEquals("0", declined.get("is_move"));
        assertEquals("101", declined.get("order_id"));
    }

    @Test
    public void deliveryShowsTheCustomerCallsAndRoutesToTheDropOff() throws Exception {
        login("7", "3");
        // order("5 mins", "25 mins") makes the delivery leg 25 minutes. The route runs from the
        // pickup to the drop-off point.
        DeliveryAddressActivity screen = start(DeliveryAddressActivity.class, trip(DeliveryAddressActivity.class, order("5 mins", "25 mins")).putExtra("EXTEND_TIME", 5));
        assertEquals("B:5, St:Tunis, Jd:3, H:40, F:7, Hawalli", text(screen, R.id.txtAddress));
        assertEquals("+96555512345", text(screen, R.id.txtphone));
        assertEquals("25\nMin", text(screen, R.id.txtTime));
        Map<String, String> directions = request(DIRECTIONS);
        assertEquals("29.3759,47.9774", directions.get("origin"));
        assertEquals("29.3328,48.0286", directions.get("destination"));

        screen.findViewById(R.id.btnPhone).performClick();
        // Without CALL_PHONE granted, the first press only requests the permission and starts no
        // call.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.btnPhone).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+96555512345", call.getDataString());

        View panel = screen.findViewById(R.id.lineEn);
        screen.findViewById(R.id.lineOrder).performClick();
        // Idling 500 ms lets the panel finish collapsing before its visibility is read.
        idleFor(500);
        assertEquals(View.GONE, panel.getVisibility());
        screen.findViewById(R.id.lineOrder).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // With a refused route, the test only requires that the progress dialog shown by
        // recentring closes again.
        answers.put(DIRECTIONS, "{\"status\": \"INVALID_REQUEST\", \"routes\": []}");
        screen.findViewById(R.id.btnCenterPrev).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void arrivingNearTheRouteEndOpensDropOff() throws Exception {
        login("7", "3");
        JSONObject order = order("5 mins", "25 mins");
        DeliveryAddressActivity screen = start(DeliveryAddressActivity.class, trip(DeliveryAddressActivity.class, order).putExtra("EXTEND_TIME", 5));
        car(map(screen));
        // 43.3 lies 0.048° of latitude, about 5.3 km, north of the route's end, so nothing opens.
        // 43.25245 is 0.00045°, about 50 m, away and opens the drop-off screen.
        giveFix(43.3, -126.453, 0f);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        giveLaterFix(43.25245, -126.453);
        Intent next = nextStarted();
        assertEquals(DropOffActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.toString(), next.getStringExtra("ORDER_RESPONSE"));
        // The drop-off screen receives EXTEND_TIME 25, not the 5 this screen was started with.
        assertEquals(25, next.getIntExtra("EXTEND_TIME", -1));
    }

    @Test
    @Config(shadows = KnownPlaceGeocoder.class)
    public void movingTheOrderSendsTheDriversPlaceAndLogsOut() throws Exception {
        login("7", "3");
        // The stored position is sent as the new pickup latitude and longitude.
        storeFix("29.35", "47.96");
        Address place = new Address(Locale.US);
        place.setFeatureName("12");
        place.setThoroughfare("Main St");
        place.setAdminArea("Capital");
        place.setCountryName("Kuwait");
        KnownPlaceGeocoder.place = place;
        answer("orderAcceptOrDecline", 200, null);
        DeliveryAddressActivity screen = start(DeliveryAddressActivity.class, trip(DeliveryAddressActivity.class, order("5 mins", "25 mins")).putExtra("EXTEND_TIME", 5));
        screen.findViewById(R.id.btnMoveOrder).performClick();
        AlertDialog dialog = alertDialog();
        assertEquals(app.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        Map<String, String> moved = request("orderAcceptOrDecline");
        assertEquals("1", moved.get("order_accept"));
        assertEquals("1", moved.get("is_move"));
        // The area joins the feature name, the thoroughfare, "Sharq", the admin area and the
        // country with commas. "Sharq" is not set on the Address.
        assertEquals("12,Main St,Sharq,Capital,Kuwait", moved.get("new_pickUp_arear"));
        assertEquals("29.35", moved.get("new_pickUp_latitude"));
        assertEquals("47.96", moved.get("new_pickUp_longitude"));
        assertEquals(app.getString(R.string.move_order_message), ShadowToast.getTextOfLatestToast());
        // Moving the order logs the driver out: the login screen opens and the stored user id is
        // cleared.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
    }

    @Test
    public void doneSetsTheStatusesAndGoesHome() throws Exception {
        login("7", "3");
        answer("updateroductStatus", 200, null);
        answer("DriverStatus", 200, null);
        DropOffActivity screen = start(DropOffActivity.class, trip(DropOffActivity.class, order("5 mins", "25 mins")).putExtra("EXTEND_TIME", 25));
        screen.findViewById(R.id.btnDone).performClick();
        assertHomeInNewTask();
        Map<String, String> product = request("updateroductStatus");
        // Finishing sends product status "2" for the order's customer, sets driver status "2" and
        // stores "2" as getActive.
        assertEquals("2", product.get("status"));
        assertEquals("101", product.get("order_id"));
        assertEquals("21", product.get("u_id"));
        assertEquals("2", request("DriverStatus").get("status"));
        assertEquals("2", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getActive", ""));
    }
}
