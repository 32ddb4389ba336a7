/*
 * Starts an HTTP server inside the test JVM before each test and stops it after, so the app's
 * requests to R.string.domain_name reach canned answers. The handler runs on server threads and
 * records each request's decoded query and body fields, plus its path, into requests, then replies
 * from answers. Tests fill answers first, act on a screen, then read requests back. await drives
 * the Robolectric main looper while background request threads finish, and the other helpers build
 * on it to wait for requests, started activities, dialogs and snackbar text.
 */
package com.selbeno.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.smart.framework.SmartApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a small web service inside the test JVM, on the port of
 * R.string.domain_name: each test sets the JSON that a path answers, and every request is kept
 * with its form fields. The Directions path answers one route along the encoded polyline
 * ROUTE_POINTS unless a test sets another answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The encoded polyline format's own example: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453).
     */
    protected static final String ROUTE_POINTS = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * A path key in the form the handler stores it, without the leading slash.
     */
    protected static final String DIRECTIONS = "maps/api/directions/json";

    /**
     * Maps a request path, without its leading slash, to the exact body it gets back. It is
     * concurrent because server threads read it while the test thread writes.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Filled on server threads and scanned by the test thread, in arrival order. Copy-on-write
     * lets a scan run while new requests keep arriving.
     */
    protected final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    protected Application app;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String domain = app.getString(R.string.domain_name);
        // The property gets the same domain and path that the default answer below is stored
        // under.
        System.setProperty("directions.url", domain + DIRECTIONS);
        answers.put(DIRECTIONS, route(ROUTE_POINTS, 2000, 300));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(domain.replaceAll(".*:(\\d+).*", "$1"))), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // "/getOrder" becomes "getOrder", the key form that answers and request() use.
                String path = exchange.getRequestURI().getPath().substring(1);
                Map<String, String> form = decode(exchange.getRequestURI().getRawQuery());
                // Body fields are added after query fields, so a field sent both ways keeps its
                // body value. "path" is put last and overrides any form field of that name.
                form.putAll(decode(read(exchange.getRequestBody())));
                form.put("path", path);
                requests.add(form);
                String answer = answers.get(path);
                // An unset path gets HTTP 404 with a plain-text body, which makes the request fail
                // on the app side. This differs from answer(path, 404, ...), which sends 404 only
                // inside a 200 JSON reply.
                byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
                // The length is the byte count, not the character count, so non-ASCII answers are
                // sent whole.
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for exchanges still open. The default locale goes back to
        // US so that a locale one test set does not carry into the next.
        server.stop(0);
        Locale.setDefault(Locale.US);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * A null or empty text gives an empty map. "a=1&b&c=x%3Dy" gives {a=1, b="", c="x=y"}: a pair
     * without '=' gets an empty value, and the limit of 2 keeps later '=' signs in the value. A
     * repeated key keeps its last value.
     */
    private static Map<String, String> decode(String text) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    /**
     * Makes a path answer {"status": status, "message": "", "data": data}.
     */
    protected void answer(String path, int status, Object data) throws Exception {
        // JSONObject.NULL keeps a "data" key holding null, whereas putting plain null would drop
        // the key. The status goes only into the JSON; the HTTP code stays 200.
        answers.put(path, new JSONObject().put("status", status).put("message", "").put("data", data == null ? JSONObject.NULL : data).toString());
    }

    /**
     * Builds a Directions-style reply: status "OK" and one route, whose overview_polyline holds
     * the points and whose single leg holds the distance and duration values.
     */
    protected static String route(String points, int distance, int duration) throws Exception {
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", distance))
                .put("duration", new JSONObject().put("value", duration));
        JSONObject route = new JSONObject()
                .put("overview_polyline", new JSONObject().put("points", points))
                .put("legs", new JSONArray().put(leg));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    /**
     * Runs the main looper, giving the background requests time, until the call gives a value
     * that is not null or false; fails after five seconds.
     */
    protected <T> T await(Callable<T> condition) throws Exception {
        // 250 rounds with a 20 ms sleep make up the five seconds. The sleep lets worker threads
        // finish their HTTP calls and post to the main looper; idle then runs those posts before
        // the check. Comparing with Boolean.FALSE lets a boolean condition be used directly.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
        return null;
    }

    /**
     * Lets the requests under way end and the main looper run, for when nothing is to happen.
     */
    protected void settle() throws Exception {
        // Ten rounds of 30 ms, about 300 ms, with no condition to check. This gives unwanted
        // requests or callbacks a chance to appear before a test asserts that they did not.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    protected void idleFor(long millis) {
        // Advances the main looper's clock and runs the messages that come due, so a delayed task
        // such as a 30-second poll fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The first request to the path, once it has come.
     */
    protected Map<String, String> request(final String path) throws Exception {
        // Returns the earliest matching request, not the newest, waiting up to five seconds for
        // one to arrive.
        return await(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                for (Map<String, String> request : requests) {
                    if (request.get("path").equals(path)) {
                        return request;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Counts at once without waiting; pair it with await or settle when requests may still be in
     * flight.
     */
    protected int count(String path) {
        int n = 0;
        for (Map<String, String> request : requests) {
            if (request.get("path").equals(path)) {
                n++;
            }
        }
        return n;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected Intent orderIntent(JSONObject order) {
        return new Intent(app, OrderActivity.class).putExtra("ORDER_RESPONSE", order.toString());
    }

    /**
     * The next activity the app starts, once it has.
     */
    protected Intent nextStarted() throws Exception {
        return await(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity removes the intent it returns, so each call yields the
                // next one started. A null result keeps await polling.
                return shadowOf(app).getNextStartedActivity();
            }
        });
    }

    /**
     * The newest confirm or picker dialog on screen.
     */
    protected AlertDialog alertDialog() throws Exception {
        return await(new Callable<AlertDialog>() {
            @Override
            public AlertDialog call() {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                // Walks from the newest dialog backwards, skipping dismissed dialogs and those
                // that are not AlertDialogs.
                for (int i = shown.size() - 1; i >= 0; i--) {
                    if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                        return (AlertDialog) shown.get(i);
                    }
                }
                return null;
            }
        });
    }

    protected String snackbarText(final Activity activity) throws Exception {
        return await(new Callable<String>() {
            @Override
            public String call() {
                // Null until a snackbar has been added to this activity's views, which keeps await
                // polling.
                TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
                return text == null ? null : text.getText().toString();
            }
        });
    }

    protected GoogleMap map(Activity activity) {
        // A one-element array lets the callback store the map. The looper is idled so that a
        // callback posted to the main thread has run; otherwise null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.maps);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Gives the device a GPS fix; speed in metres per second.
     */
    protected void giveFix(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        // The fix is stamped with the current time, and simulateLocation hands it to the location
        // manager's GPS listeners.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    protected static void login(String userId, String fleetId) {
        // The tests expect these two stored values to be sent as driver_id and fleetCompanyId.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getUserId", userId);
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getFleetId", fleetId);
    }

    /**
     * An order as the web service gives it, its pick-up and drop-off 5 km apart, with no move.
     */
    protected static JSONObject order(String driverToPickup, String pickupToDropoff) throws Exception {
        // Coordinates and durations are strings, as the web service sends them. An empty
        // last_move_driver_details array marks an order that was never moved.
        return new JSONObject()
                .put("order_id", "101").put("u_id", "21")
                .put("pickUp_latitude", "29.3759").put("pickUp_longitude", "47.9774")
                .put("pickUp_block_no", "2").put("pickUp_street", "15").put("pickup_Jadda", "1")
                .put("pickup_HouseNo", "12").put("pickup_Floor", "1").put("pickUp_city", "Sharq")
                .put("dropOff_latitude", "29.3328").put("dropOff_longitude", "48.0286")
                .put("dropOff_block_no", "5").put("dropOff_street", "Tunis").put("dropoff_Jadda", "3")
                .put("dropoff_HouseNo", "40").put("dropoff_Apartment", "7").put("dropOff_city", "Hawalli")
                .put("dropOff_address", "Block 5, Tunis St, Hawalli").put("dropoff_phone_no", "55512345")
                .put("driver_to_pickup_duration", driverToPickup)
                .put("pickup_to_dropoff_duration", pickupToDropoff)
                .put("last_move_driver_details", new JSONArray());
    }

    /**
     * The same order after a driver moved it from a new pick-up.
     */
    protected static JSONObject movedOrder(String newDriverToPickup, String newPickupToDropoff) throws Exception {
        // Starts from order("5 mins", "20 mins") and replaces the empty move list with one move,
        // holding a new pick-up position, its area and the two new durations.
        return order("5 mins", "20 mins").put("last_move_driver_details", new JSONArray().put(new JSONObject()
                .put("new_pickUp_latitude", "29.3600").put("new_pickUp_longitude", "47.9900")
                .put("new_pickUp_arear", "Gulf Rd,Sharq,Kuwait")
                .put("new_driver_to_pickup_duration", newDriverToPickup)
                .put("new_pickup_to_dropoff_duration", newPickupToDropoff)));
    }
}
