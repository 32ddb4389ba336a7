/*
 * The Builder gathers the key, mode, listener, alternatives flag and waypoints, and build() copies
 * them into final fields. execute() runs fetch() on a new thread: it builds the query from the
 * first and last waypoints, reads the whole body, checks the status, and turns each route into a
 * Route of decoded points and summed leg totals. The routes or the error are then posted to the
 * main looper, where shortestIndex picks the route to highlight before the listener is called.
 */
package com.direction;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A request to the Directions web service from the first waypoint to the last. execute() fetches
 * off the main thread and reports to the listener on it. The endpoint is Google's unless the
 * system property "directions.url" gives another one.
 */
public class Routing extends AbstractRouting {

    /**
     * Used only when the "directions.url" system property is not set.
     */
    private static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/directions/json";

    private final String key;
    private final TravelMode travelMode;
    private final RoutingListener listener;
    private final boolean alternativeRoutes;
    /**
     * Only the first and last entries are read, as origin and destination; any points between them
     * are never sent.
     */
    private final LatLng[] waypoints;

    private Routing(Builder builder) {
        key = builder.key;
        travelMode = builder.travelMode;
        listener = builder.listener;
        alternativeRoutes = builder.alternativeRoutes;
        waypoints = builder.waypoints;
    }

    /**
     * Calls onRoutingStart now, then onRoutingSuccess or onRoutingFailure once the answer is read.
     */
    public void execute() {
        // Runs on the calling thread before the worker starts, so the listener sees onRoutingStart
        // before either outcome.
        listener.onRoutingStart();
        // Bound to the main looper, so both outcomes reach the listener on the main thread
        // whatever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Route> routes = null;
                RouteException error = null;
                try {
                    routes = fetch();
                } catch (RouteException e) {
                    error = e;
                } catch (Exception e) {
                    // Any other exception (I/O, JSON, bad input) is wrapped with its toString, so
                    // the listener only ever gets a RouteException.
                    error = new RouteException(e.toString());
                }
                // Exactly one of result and failure is non-null, because fetch either returns a
                // non-empty list or throws.
                final List<Route> result = routes;
                final RouteException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onRoutingFailure(failure);
                        } else {
                            // result is never empty here, because fetch throws instead, so
                            // shortestIndex always returns a valid index.
                            listener.onRoutingSuccess(result, shortestIndex(result));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the web service and reads every route it returns; throws when there is none.
     */
    private List<Route> fetch() throws Exception {
        // The request needs at least two waypoints, with a non-null first and last entry;
        // otherwise it fails through the listener with this message.
        if (waypoints == null || waypoints.length < 2
                || waypoints[0] == null || waypoints[waypoints.length - 1] == null) {
            throw new RouteException("Origin and destination are needed");
        }
        LatLng origin = waypoints[0];
        LatLng destination = waypoints[waypoints.length - 1];
        String base = System.getProperty("directions.url", DEFAULT_URL);
        // Coordinates go in as double.toString: an origin of 52.5 and 13.4 gives
        // "origin=52.5,13.4". The mode is lower-cased with Locale.US, so DRIVING becomes "driving"
        // whatever the device locale, and the alternatives flag becomes "true" or "false". Only
        // the key is URL-encoded.
        String url = base + "?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude
                + "&mode=" + travelMode.name().toLowerCase(Locale.US)
                + "&alternatives=" + alternativeRoutes
                + "&key=" + URLEncoder.encode(key, "UTF-8");

        // getInputStream throws on an HTTP error status; execute reports that as a failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
        } finally {
            // Runs even when reading fails, so the connection is released on every path.
            connection.disconnect();
        }

        JSONObject json = new JSONObject(body.toString());
        // optString gives "" when the field is absent, so a body without a status fails here as
        // "Directions status: ".
        String status = json.optString("status");
        if (!"OK".equals(status)) {
            throw new RouteException("Directions status: " + status);
        }
        List<Route> routes = new ArrayList<>();
        JSONArray jsonRoutes = json.optJSONArray("routes");
        // A missing "routes" array gives an empty list, which then ends in "No route found".
        for (int i = 0; jsonRoutes != null && i < jsonRoutes.length(); i++) {
            JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
            List<LatLng> points = decodePolyline(
                    jsonRoute.getJSONObject("overview_polyline").getString("points"));
            int distance = 0;
            int duration = 0;
            JSONArray legs = jsonRoute.getJSONArray("legs");
            // Legs are summed: legs of 1200 m / 180 s and 800 m / 120 s give a Route of 2000 m and
            // 300 s.
            for (int j = 0; j < legs.length(); j++) {
                distance += legs.getJSONObject(j).getJSONObject("distance").getInt("value");
                duration += legs.getJSONObject(j).getJSONObject("duration").getInt("value");
            }
            routes.add(new Route(points, distance, duration));
        }
        if (routes.isEmpty()) {
            throw new RouteException("No route found");
        }
        return routes;
    }

    /**
     * Index of the route with the smallest distance.
     */
    private static int shortestIndex(List<Route> routes) {
        // The comparison is strict, so ties keep the earlier route: distances 5000, 4200, 4200
        // give 1. An empty list gives 0.
        int shortest = 0;
        for (int i = 1; i < routes.size(); i++) {
            if (routes.get(i).getDistanceValue() < routes.get(shortest).getDistanceValue()) {
                shortest = i;
            }
        }
        return shortest;
    }

    /**
     * Decodes an encoded polyline: each value is a delta from the previous point, in 1e-5
     * degrees, zig-zag signed, sent as 5-bit chunks plus 63 with 0x20 marking that more follow.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads one latitude and then one longitude value; a string cut off in the
        // middle of a value runs past its end, and charAt throws.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int c = 0; c < 2; c++) {
                int result = 0;
                int shift = 0;
                int chunk;
                do {
                    // Each character is one chunk: "A" (65) gives 2 with no continuation bit,
                    // which is zig-zag for +1, and "@" (64) gives 1, which is odd and so decodes
                    // to ~0 = -1.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Odd results are negative: 3 becomes ~1 = -2, and 4 becomes 2.
                delta[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Running sums in units of 1e-5 degrees; a latitude sum of 3850000 becomes 38.5.
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Collects the request's settings; travel mode is driving unless set.
     */
    public static class Builder {

        private String key;
        /**
         * Used when travelMode is never called.
         */
        private TravelMode travelMode = TravelMode.DRIVING;
        private RoutingListener listener;
        private boolean alternativeRoutes;
        private LatLng[] waypoints;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder travelMode(TravelMode travelMode) {
            this.travelMode = travelMode;
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder alternativeRoutes(boolean alternativeRoutes) {
            this.alternativeRoutes = alternativeRoutes;
            return this;
        }

        /**
         * The first point is the origin and the last the destination.
         */
        public Builder waypoints(LatLng... points) {
            // Read only when fetch runs, not checked here.
            this.waypoints = points;
            return this;
        }

        public Routing build() {
            // Nothing is validated here. A missing listener makes execute throw at onRoutingStart,
            // while missing waypoints or a missing status come back as onRoutingFailure.
            return new Routing(this);
        }
    }
}
