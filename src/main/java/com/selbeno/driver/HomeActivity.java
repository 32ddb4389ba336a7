/*
 * While resumed, the screen keeps one self-reposting runnable on a main-thread handler: onResume
 * starts it, onPause removes it. Each run sends the stored driver and fleet ids through
 * SmartWebManager. A 200 answer opens OrderActivity with the answer's "data" object as a JSON
 * string extra, and any other status shows the no-order text. GPS tracking and the stored position
 * come from TrackerActivity.
 */
package com.selbeno.driver;

import android.content.Intent;
import android.os.Handler;

import com.smart.customViews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.TrackerActivity;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The driver's waiting screen: while it is shown it asks for an order now and every 30 s, and
 * opens OrderActivity with the first one that comes.
 */
public class HomeActivity extends TrackerActivity {

    private static final long ORDER_POLL_MILLIS = 30000;
    private SmartTextView txtOrderState;
    /**
     * Created on the main thread, so the poll and the text update run there.
     */
    private final Handler handler = new Handler();
    private final Runnable getOrderRunnable = new Runnable() {
        @Override
        public void run() {
            getOrder();
            // Reposts as soon as the request is queued, not when its answer arrives, so requests
            // go out every 30 s even while earlier ones are pending.
            handler.postDelayed(this, ORDER_POLL_MILLIS);
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.home_layout;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        txtOrderState = findViewById(R.id.txtOrderState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only one polling chain exists; without that
        // removal, each resume would add another chain.
        handler.post(getOrderRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs when OrderActivity covers this screen, so polling stops once an order has been
        // opened.
        handler.removeCallbacks(getOrderRunnable);
    }

    private void getOrder() {
        Map<String, String> params = new HashMap<>();
        // Ids written by LoginActivity at login; "" when none are stored.
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.getOrder));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performGetOrder");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                if (requestStatus == 200) {
                    try {
                        Intent i = new Intent(HomeActivity.this, OrderActivity.class);
                        // A missing "data" object throws and is caught, so nothing opens and the
                        // text stays as it was.
                        i.putExtra("ORDER_RESPONSE", response.getJSONObject("data").toString());
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    txtOrderState.setText(getString(R.string.no_order));
                }
            }

            @Override
            public void onResponseError() {
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request, false);
    }
}
