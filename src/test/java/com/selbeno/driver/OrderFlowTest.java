/*
 * Drives the driver app's screens under Robolectric against the base class's local server. Each
 * test first sets the answers a screen will ask for, then starts the screen or clicks a view. It
 * then waits, through await, request, nextStarted or alertDialog, for the worker-thread requests
 * and their main-thread callbacks. Only then does it check the fields sent, the activity started,
 * stored preferences and on-screen text. orderScreen logs in as driver 7 of fleet 3 with a stored
 * position and opens the order screen on a fixed order.
 */
package com.selbeno.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartInternetStateReceiver;
import com.smart.framework.SmartUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waiting for an order, reviewing, accepting and declining it, the profile, logging out and the
 * network state.
 */
public class OrderFlowTest extends AppTestBase {

    /**
     * Reads a stored preference, or null when the key is absent.
     */
    private static String pref(String key) {
        return SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString(key, null);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the Directions request at a zero-based arrival index. Index 1 waits until at least
     * two have come, then skips the first and returns the second.
     */
    private Map<String, String> directions(int index) throws Exception {
        await(() -> count(DIRECTIONS) > index);
        int seen = 0;
        for (Map<String, String> sent : requests) {
            if (sent.get("path").equals(DIRECTIONS) && seen++ == index) {
                return sent;
            }
        }
        return null;
    }

    private OrderActivity orderScreen() throws Exception {
        login("7", "3");
        // This stored position becomes the first Directions origin and the third marker.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLatitude", "29.37");
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLongitude", "47.98");
        // "12 mins" plus "1 hours 5 mins" makes the 77 minutes that
        // orderScreenShowsMarkersRoutesTimeAndLabel checks.
        return start(OrderActivity.class, orderIntent(order("12 mins", "1 hours 5 mins")));
    }

    @Test
    public void waitingOrderOpensTheOrderScreen() throws Exception {
        login("7", "3");
        JSONObject order = order("12 mins", "20 mins");
        // The answer is set before the screen starts, so the first getOrder request already finds
        // it.
        answer("getOrder", 200, order);
        start(HomeActivity.class, new Intent(app, HomeActivity.class));
        Intent next = nextStarted();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.toString(), next.getStringExtra("ORDER_RESPONSE"));
        Map<String, String> sent = request("getOrder");
        assertEquals("7", sent.get("driver_id"));
        assertEquals("3", sent.get("fleetCompanyId"));
    }

    @Test
    public void noOrderIsShownAndAskedAgainEvery30sOnlyWhileResumed() throws Exception {
        login("7", "3");
        // A JSON status of 404 inside an HTTP 200 reply: the app gets a normal response, and the
        // screen must show it as no order.
        answer("getOrder", 404, null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        final String noOrder = app.getString(R.string.no_order);
        await(() -> noOrder.equals(text(home.get(), R.id.txtOrderState)));
        assertEquals(1, count("getOrder"));
        // Moving the clock 30 s lets the next poll fire, and await waits for its request to be
        // recorded.
        idleFor(30000);
        await(() -> count("getOrder") == 2);
        home.pause();
        // While paused, 90 s would cover three more polls. settle then gives any that did start
        // time to arrive before the count is checked.
        idleFor(90000);
        settle();
        assertEquals(2, count("getOrder"));
    }

    @Test
    public void orderScreenShowsMarkersRoutesTimeAndLabel() throws Exception {
        OrderActivity screen = orderScreen();
        GoogleMap map = map(screen);
        List<Marker> markers = map.getMarkers();
        // Markers are expected in this order: drop-off, pick-up, then the driver's stored
        // position.
        assertEquals(3, markers.size());
        int[] icons = {R.drawable.ic_drop_off, R.drawable.ic_pick_up, R.drawable.ic_map_pin_black};
        LatLng[] places = {new LatLng(29.3328, 48.0286), new LatLng(29.3759, 47.9774), new LatLng(29.37, 47.98)};
        for (int i = 0; i < 3; i++) {
            assertEquals(icons[i], markers.get(i).getIcon().getResourceId());
            assertEquals(places[i], markers.get(i).getPosition());
        }
        // 12 + 65 = 77 minutes = 4620 seconds, which the screen shows as "1:17\nHrs".
        assertEquals(SmartUtils.getMinSecondHrs(4620), text(screen, R.id.txtTime));
        assertEquals("1:17\nHrs", text(screen, R.id.txtTime));
        // Block, street, jadda, house and floor of the pick-up, each with its short label, then
        // the city.
        assertEquals("B:2, St:15, Jd:1, H:12, F:1, Sharq", text(screen, R.id.txtAddress));
        // The first leg runs from the driver to the pick-up, and the second from the pick-up to
        // the drop-off.
        assertEquals("29.37,47.98", directions(0).get("origin"));
        assertEquals("29.3759,47.9774", directions(0).get("destination"));
        assertEquals("29.3759,47.9774", directions(1).get("origin"));
        assertEquals("29.3328,48.0286", directions(1).get("destination"));
        // The screen adds each leg's line twice, so more than two lines means both legs are drawn.
        List<Polyline> lines = await(() -> map.getPolylines().size() > 2 ? map.getPolylines() : null);
        for (Polyline line : lines) {
            // Both legs get the default Directions answer, so every line decodes ROUTE_POINTS to
            // the same three points.
            assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), line.getPoints());
        }
    }

    @Test
    public void acceptSendsStatusThreeAndOpensCollect() throws Exception {
        // Both calls that the accept makes are answered before the click.
        answer("orderAcceptOrDecline", 200, null);
        answer("DriverStatus", 200, null);
        OrderActivity screen = orderScreen();
        screen.findViewById(R.id.btnAccept).performClick();
        Intent next = nextStarted();
        assertEquals(CollectOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order("12 mins", "1 hours 5 mins").toString(), next.getStringExtra("ORDER_RESPONSE"));
        assertEquals("101", next.getStringExtra("order_id"));
        Map<String, String> sent = request("orderAcceptOrDecline");
        // "0" marks an accept (the decline test expects "1"), and is_move is "0" for an order with
        // no move.
        assertEquals("0", sent.get("order_accept"));
        assertEquals("0", sent.get("is_move"));
        assertEquals("101", sent.get("order_id"));
        // The status posted is 3, while the stored getActive becomes "1".
        assertEquals("3", request("DriverStatus").get("status"));
        assertEquals("1", pref("getActive"));
    }

    @Test
    public void acceptOfATakenOrderToastsAndCloses() throws Exception {
        // A JSON status of 412 is the case of an order another driver has already taken.
        answer("orderAcceptOrDecline", 412, null);
        answer("DriverStatus", 200, null);
        final OrderActivity screen = orderScreen();
        screen.findViewById(R.id.btnAccept).performClick();
        await(screen::isFinishing);
        assertEquals(app.getString(R.string.allrady_accepted), ShadowToast.getTextOfLatestToast());
        // settle gives a late DriverStatus request time to appear before checking that none was
        // sent.
        settle();
        assertEquals(0, count("DriverStatus"));
    }

    @Test
    public void declineAsksFirstAndYesSendsOne() throws Exception {
        answer("orderAcceptOrDecline", 200, null);
        OrderActivity screen = orderScreen();
        screen.findViewById(R.id.btnDecline).performClick();
        AlertDialog dialog = alertDialog();
        // Here the positive button is labelled "no". Clicking it must close the question without
        // sending anything or finishing the screen.
        assertEquals(app.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("orderAcceptOrDecline"));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btnDecline).performClick();
        dialog = alertDialog();
        // The negative button carries "yes", and it is the one that sends the decline.
        assertEquals(app.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("1", request("orderAcceptOrDecline").get("order_accept"));
        await(screen::isFinishing);
    }

    @Test
    public void profileShowsDetailsAndPostsTheChosenStatus() throws Exception {
        login("7", "3");
        // A driverStatus of "3" in this answer is expected to check RbOnDemand and be stored as
        // getActive.
        answer("getFleet_url", 200, new JSONObject()
                .put("fleetCompanyDetails", new JSONArray().put(new JSONObject().put("name", "Fast Fleet").put("address", "Salmiya").put("image", "")))
                .put("driverDetails", new JSONArray().put(new JSONObject().put("image", "").put("social_profile_pic_link", "")
                        .put("driverStatus", "3").put("mobile", "55500001"))));
        answer("DriverStatus", 200, null);
        final ProfileActivity screen = start(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        // Waiting for the phone number shows the answer has been applied before the other fields
        // are read.
        await(() -> "55500001".equals(text(screen, R.id.txtPhoneNumberDetail)));
        assertEquals("Fast Fleet", text(screen, R.id.txtCompanyNameDetail));
        assertEquals("Salmiya", text(screen, R.id.txtCompanyAddressDetail));
        assertTrue(((RadioButton) screen.findViewById(R.id.RbOnDemand)).isChecked());
        assertEquals("3", pref("getActive"));
        // Choosing Busy must post status 1, show the status_update snackbar and store getActive
        // "1".
        screen.findViewById(R.id.rbBusy).performClick();
        assertEquals(app.getString(R.string.status_update), snackbarText(screen));
        assertEquals("1", request("DriverStatus").get("status"));
        assertEquals("1", pref("getActive"));
    }

    @Test
    public void drawerOpensProfileAndLogoutKeepsOnlyLanguageAndToken() throws Exception {
        login("7", "3");
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getLanguage", "ar");
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firebaseRegid", "tok");
        // loggedUser stands for a stored session that logout must remove.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedUser", "{\"u_id\":\"7\"}");
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        home.findViewById(R.id.txtProfile).performClick();
        // nextStarted removes the profile intent, so the next call sees the intent that logout
        // starts.
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.txtLogout).performClick();
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every other key, including the user, fleet and session keys written above, must be gone.
        assertEquals(new HashSet<>(Arrays.asList("getLanguage", "firebaseRegid")),
                SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getAll().keySet());
        assertEquals("ar", pref("getLanguage"));
        assertEquals("tok", pref("firebaseRegid"));
    }

    @Test
    public void lostNetworkIsBroadcastAndStopsRequests() throws Exception {
        // The manifest must declare exactly one receiver in this package for connectivity changes.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()), 0);
        assertEquals(1, receivers.size());
        assertEquals(SmartInternetStateReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // The Login answer is set so that any request that did get through would succeed and be
        // counted.
        answer("Login", 200, new JSONObject().put("u_id", "7").put("fleetCompanyId", "3"));
        // No active network info means no connection. The broadcast then reaches the receiver,
        // which is expected to send a "NetworkState" broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("NetworkState".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        LoginActivity screen = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // With no network, the login click must send nothing: no Login request, no progress dialog
        // left showing, no snackbar and no next screen.
        screen.findViewById(R.id.btnLogin).performClick();
        settle();
        assertEquals(0, count("Login"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(screen.findViewById(android.support.design.R.id.snackbar_text));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
