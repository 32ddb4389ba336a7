/*
 * Entry screen that restores the saved locale and then routes the user. With no stored user ID it
 * waits and opens the language picker; otherwise it logs in again on the server and opens
 * HomeActivity. The auto-login reply writes the user and fleet IDs that ProfileActivity later
 * sends. The delayed runnable is kept in fields so that onDestroy can cancel it.
 */
package com.selbeno.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends CoreMaster {
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied only when a language was saved. The comparison ignores case, so
        // "EN" counts as English, and any other code such as "hi" takes the last branch.
        if (!TextUtils.isEmpty(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", ""))) {
            if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "").equalsIgnoreCase("en"))
                SmartUtils.ForcefullyLocaleChange(this, "en");
            else if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "").equalsIgnoreCase("ar"))
                SmartUtils.ForcefullyLocaleChange(this, "ar");
            else
                SmartUtils.ForcefullyLocaleChange(this, "hi");
        }
    }

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.splash_screen;
    }

    @Override
    public void initComponents() {

    }

    @Override
    public void prepareViews() {

        // A non-empty stored user ID is the only test for an existing session; an empty or missing
        // ID sends the user to language selection.
        if (TextUtils.isEmpty(SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""))) {
            launchLandingScreen();
        } else {
            autoLogin();
        }

    }

    @Override
    public void setActionListeners() {

    }


    private void launchLandingScreen() {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                Intent intentCD = new Intent(SplashActivity.this, SelectLanguageActivity.class);
                startActivity(intentCD);
                // Finishing after the launch removes the splash, so back from the language picker
                // does not return here.
                supportFinishAfterTransition();
            }
        };
        // Keeps the splash visible for 1500 ms before moving to language selection; onDestroy
        // removes it if the splash is closed earlier.
        handler.postDelayed(runnable, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the auto-login path handler stays null, so there is no pending runnable to remove.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void autoLogin() {
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("u_id",SmartApplication.REF_SMART_APPLICATION .readSharedPreferences().getString("getUserId",""));
        params.put("notification_token", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firebaseRegid", ""));
        // device_uid is sent empty and usertype is fixed at "3". language_type falls back to "en"
        // when no language was stored.
        params.put("device_uid", "");
        params.put("usertype", "3");
        params.put("language_type",SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage","en"));

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.AutoLogin));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAutoLogin");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                SmartUtils.hideLoadingDialog();

                if (requestStatus == 200) {
                    try {

                        JSONObject jsonObject = response.getJSONObject("data");
                        // The whole data object is cached under "loggedUser". u_id and
                        // fleetCompanyId are also stored; ProfileActivity sends them as driver_id
                        // and fleetCompanyId.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedUser", jsonObject.toString());
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getUserId", jsonObject.getString("u_id"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getFleetId", jsonObject.getString("fleetCompanyId"));

                        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                        // NEW_TASK together with CLEAR_TASK makes HomeActivity the root of a fresh
                        // task, so back never returns to the splash.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        supportFinishAfterTransition();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A status other than 200 only shows a snackbar. The user stays on the splash,
                    // and nothing here retries.
                    SmartUtils.showSnackBar(SplashActivity.this, getString(R.string.wrong_loging_data), Snackbar.LENGTH_LONG);
                }

            }

            @Override
            public void onResponseError() {
                // On a network error only the dialog closes, and the screen stays on the splash
                // with no message.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request,
                false);

    }

}
