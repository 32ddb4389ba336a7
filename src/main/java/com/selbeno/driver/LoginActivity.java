/*
 * The driver enters a mobile number and password. performLogin shows the loading dialog and sends
 * these together with the stored push token and language through SmartWebManager. On a 200 answer
 * it writes the "data" object and its user and fleet ids to shared preferences, which HomeActivity
 * and TrackerActivity later read, then replaces the task with HomeActivity. Any other status shows
 * a snackbar. With a drawer id of 0, MasterActivity gives this screen no drawer.
 */
package com.selbeno.driver;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;

import com.smart.customViews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs the driver in with mobile number and password. The session is stored as SplashActivity's
 * auto-login stores it, and HomeActivity opens as a new task.
 */
public class LoginActivity extends MasterActivity {

    private EditText edtMobile, edtPassword;
    private SmartTextView btnLogin;

    @Override
    public int getDrawerLayoutID() {
        // 0 makes MasterActivity lock the drawer closed and skip wiring the Profile and Logout
        // entries, which would not be inflated here.
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.login_layout;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        edtMobile = findViewById(R.id.edtMobile);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
    }

    @Override
    public void prepareViews() {
        super.prepareViews();
        // setHeader needs the support action bar, which MasterActivity.setContentView installs
        // before CoreMaster calls prepareViews.
        setHeader(getString(R.string.login));
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
    }

    private void performLogin() {
        // Any loading dialog still open is closed first; both response callbacks close this one.
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", edtMobile.getText().toString());
        params.put("password", edtPassword.getText().toString());
        // "" when no push token has been stored yet.
        params.put("notification_token", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("firebaseRegid", ""));
        params.put("device_uid", "");
        params.put("usertype", "3");
        // Falls back to "en" when no language was chosen.
        params.put("language_type", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "en"));

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.Login));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                // Hidden before anything else, so the dialog closes whether login succeeds, is
                // refused or fails to parse.
                SmartUtils.hideLoadingDialog();
                if (requestStatus == 200) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("loggedUser", jsonObject.toString());
                        // getString throws when a field is absent. By then loggedUser is already
                        // written, and the catch keeps the driver on this screen.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getUserId", jsonObject.getString("u_id"));
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getFleetId", jsonObject.getString("fleetCompanyId"));

                        Intent i = new Intent(LoginActivity.this, HomeActivity.class);
                        // Clears this screen and everything under it, so Back from HomeActivity
                        // does not return to the login form.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        supportFinishAfterTransition();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    SmartUtils.showSnackBar(LoginActivity.this, getString(R.string.wrong_loging_data), Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onResponseError() {
                // On a transport error only the dialog is closed; the snackbar appears only for a
                // non-200 status.
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request, false);
    }
}
