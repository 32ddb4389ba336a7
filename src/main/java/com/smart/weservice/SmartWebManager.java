/*
 * Sends a form-encoded POST on a new thread for each call and parses the reply body as a
 * JSONObject. The caller passes a map keyed by REQUEST_METHOD_PARAMS. addToRequestQueue reads that
 * map, post does the HTTP work, and the shared main-looper Handler brings the outcome back. Each
 * request ends in a call to one of the listener's two methods.
 */
package com.smart.weservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.smart.framework.SmartUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the app's requests to its web service: each one is a form-encoded POST made off the main
 * thread, and its JSON answer, with the "status" it carries, reaches the listener on the main
 * thread.
 */
public class SmartWebManager {

    /**
     * Keys of the map given to addToRequestQueue: URL must hold a String, PARAMS a Map of form
     * fields and RESPONSE_LISTENER an OnResponseReceivedListener, while TAG can be any object and
     * serves only as the log tag.
     */
    public enum REQUEST_METHOD_PARAMS {URL, CONTEXT, TAG, PARAMS, RESPONSE_LISTENER}

    public interface OnResponseReceivedListener {
        void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus);

        void onResponseError();
    }

    private static final int TIMEOUT_MILLIS = 30000;
    private static SmartWebManager mInstance;
    /**
     * Bound to the main looper, so callbacks posted here run on the main thread whichever worker
     * thread finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SmartWebManager() {
    }

    public static synchronized SmartWebManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SmartWebManager();
        }
        return mInstance;
    }

    /**
     * Sends the request; isDataFromCache is handed back to the listener as it is given.
     */
    public void addToRequestQueue(final Map<REQUEST_METHOD_PARAMS, Object> requestParams, final boolean isDataFromCache) {
        final OnResponseReceivedListener listener = (OnResponseReceivedListener) requestParams.get(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER);
        // Without a network the error is reported at once on the calling thread, not the main
        // thread, and no thread or request is made.
        if (!SmartUtils.isNetworkAvailable()) {
            listener.onResponseError();
            return;
        }
        // Each call gets its own thread with no queue or limit, so concurrent requests can finish,
        // and reach their listeners, in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure lands in the catch below and becomes onResponseError: a missing
                    // PARAMS map, a reply code of 400 or above (getInputStream throws for those),
                    // or a body that is not a JSON object.
                    final JSONObject response = post((String) requestParams.get(REQUEST_METHOD_PARAMS.URL),
                            (Map<?, ?>) requestParams.get(REQUEST_METHOD_PARAMS.PARAMS));
                    Log.d(String.valueOf(requestParams.get(REQUEST_METHOD_PARAMS.TAG)), response.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // optInt gives 0 when the body has no numeric "status". A reply
                            // {"status":412} gives requestStatus 412 even though the HTTP code was
                            // 200.
                            listener.onResponseReceived(response, isDataFromCache, response.optInt("status"));
                        }
                    });
                } catch (Exception e) {
                    Log.e(String.valueOf(requestParams.get(REQUEST_METHOD_PARAMS.TAG)), e.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponseError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, both sides UTF-8 URL-encoded:
     * {driver_id: 7, note: "a b"} gives "driver_id=7&note=a+b". An empty map sends an empty body,
     * and a null value is sent as the text "null".
     */
    private static JSONObject post(String url, Map<?, ?> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
