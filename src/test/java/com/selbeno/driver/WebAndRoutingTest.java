/*
 * Exercises the layers under the order and trip screens: SmartWebManager's request queue, the
 * Directions routing client and the location tracking in HomeActivity. post() and route() attach
 * listeners that call note(), which records each callback's name in events and whether it ran on
 * the main looper in onMain, at the same index. Tests then await the expected number of events.
 * They check the order of callbacks, the thread, the decoded routes and the parameters the canned
 * server recorded.
 */
package com.selbeno.driver;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.direction.AbstractRouting;
import com.direction.Route;
import com.direction.RouteException;
import com.direction.Routing;
import com.direction.RoutingListener;
import com.google.android.gms.maps.model.LatLng;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the order and trip screens rest on: SmartWebManager, the Directions routing and
 * TrackerActivity.
 */
public class WebAndRoutingTest extends AppTestBase {

    /** What a listener was told, in order, and whether each call came on the main thread. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Runs parallel to events: entry i says whether event i arrived on the main looper.
     */
    private final List<Boolean> onMain = new CopyOnWriteArrayList<>();
    /**
     * Filled only by onRoutingSuccess. shortest stays -1 until a success arrives.
     */
    private List<Route> routes;
    private int shortest = -1;

    private void note(String event) {
        events.add(event);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * The URL is the app's domain plus path, so the canned answer and the recorded request are
     * both looked up by that path.
     */
    private void post(String path, Map<String, String> params) {
        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, app.getString(R.string.domain_name) + path);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, app);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "test");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                note("status " + requestStatus);
            }

            @Override
            public void onResponseError() {
                note("error");
            }
        });
        SmartWebManager.getInstance(app).addToRequestQueue(request, false);
    }

    /**
     * Alternative routes are requested so that several routes can come back and the shortest must
     * be chosen among them.
     */
    private void route(LatLng... waypoints) {
        new Routing.Builder().key("k").travelMode(AbstractRouting.TravelMode.DRIVING).alternativeRoutes(true)
                .waypoints(waypoints).withListener(new RoutingListener() {
                    @Override
                    public void onRoutingFailure(RouteException e) {
                        note("failure");
                    }

                    @Override
                    public void onRoutingStart() {
                        note("start");
                    }

                    @Override
                    public void onRoutingSuccess(List<Route> found, int shortestRouteIndex) {
                        routes = found;
                        shortest = shortestRouteIndex;
                        note("success");
                    }

                    @Override
                    public void onRoutingCancelled() {
                        note("cancelled");
                    }
                }).build().execute();
    }

    /**
     * Builds one Directions leg with the distance and duration values the routing client adds up.
     */
    private static JSONObject leg(int distance, int duration) throws Exception {
        return new JSONObject().put("distance", new JSONObject().put("value", distance))
                .put("duration", new JSONObject().put("value", duration));
    }

    @Test
    public void webManagerHandsTheBodyStatusOnTheMainThreadWithFieldsIntact() throws Exception {
        answer("Probe", 412, null);
        Map<String, String> params = new HashMap<>();
        // The note holds &, =, space, + and %, which form encoding must escape. The Arabic name
        // checks that non-ASCII text survives the round trip.
        params.put("note", "a&b=c d+e%");
        params.put("name", "مرحبا بكم");
        post("Probe", params);
        await(() -> events.size() == 1);
        // A 412 still reaches onResponseReceived with that status, not onResponseError, and does
        // so on the main thread.
        assertEquals(Arrays.asList("status 412"), events);
        assertEquals(Arrays.asList(true), onMain);
        Map<String, String> sent = request("Probe");
        assertEquals("a&b=c d+e%", sent.get("note"));
        assertEquals("مرحبا بكم", sent.get("name"));
    }

    @Test
    public void webManagerReportsNonJsonAndHttpErrorsAsErrors() throws Exception {
        // A non-JSON body and a path with no canned answer both end in onResponseError.
        answers.put("Text", "<html>busy</html>");
        post("Text", new HashMap<String, String>());
        await(() -> events.size() == 1);
        post("Missing", new HashMap<String, String>());
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("error", "error"), events);
        assertEquals(Arrays.asList(true, true), onMain);
    }

    @Test
    public void routingDecodesEveryRouteSumsItsLegsAndPicksTheShortest() throws Exception {
        JSONObject longer = new JSONObject().put("overview_polyline", new JSONObject().put("points", ROUTE_POINTS))
                .put("legs", new JSONArray().put(leg(1000, 100)).put(leg(2500, 200)));
        JSONObject shorter = new JSONObject().put("overview_polyline", new JSONObject().put("points", "_p~iF~ps|U"))
                .put("legs", new JSONArray().put(leg(3000, 500)));
        answers.put(DIRECTIONS, new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(longer).put(shorter)).toString());
        route(new LatLng(29.37, 47.98), new LatLng(29.3759, 47.9774));
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "success"), events);
        assertEquals(Arrays.asList(true, true), onMain);
        assertEquals(2, routes.size());
        // ROUTE_POINTS decodes to three points, the last being the trip tests' route end.
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), routes.get(0).getPoints());
        assertEquals(3500, routes.get(0).getDistanceValue());
        assertEquals(300, routes.get(0).getDurationValue());
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2)), routes.get(1).getPoints());
        assertEquals(500, routes.get(1).getDurationValue());
        // Index 1 is chosen because 3000 m is less than 3500 m, even though it takes longer, 500 s
        // against 300 s. The choice goes by distance.
        assertEquals(1, shortest);
        Map<String, String> sent = request(DIRECTIONS);
        assertEquals("29.37,47.98", sent.get("origin"));
        assertEquals("29.3759,47.9774", sent.get("destination"));
        assertEquals("driving", sent.get("mode"));
    }

    @Test
    public void routingFailsOnANonOkStatusAndOnAMissingWaypoint() throws Exception {
        // A route comes with the refusal, so only the status can fail it.
        answers.put(DIRECTIONS, new JSONObject(route(ROUTE_POINTS, 2000, 300)).put("status", "ZERO_RESULTS").toString());
        route(new LatLng(1, 2), new LatLng(3, 4));
        await(() -> events.size() == 2);
        // A null waypoint fails after start without sending anything, so only one Directions
        // request is recorded.
        route(null, new LatLng(3, 4));
        await(() -> events.size() == 4);
        assertEquals(Arrays.asList("start", "failure", "start", "failure"), events);
        assertEquals(1, count(DIRECTIONS));
    }

    @Test
    public void trackerAsksForLocationAndStoresEachFix() throws Exception {
        // With the permission denied, HomeActivity requests fine location. Once granted, a new
        // instance requests nothing.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity denied = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity granted = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        assertNull(shadowOf(granted).getLastRequestedPermission());
        // The stored latitude reads "0" before any location arrives, then follows each update as
        // text.
        assertEquals("0", SmartUtils.getLatitude());
        giveFix(29.5, 48.25, 3);
        await(() -> "29.5".equals(SmartUtils.getLatitude()));
        assertEquals("48.25", SmartUtils.getLongitude());
    }
}
