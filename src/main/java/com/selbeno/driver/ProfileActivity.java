/*
 * Shows the driver's profile and fleet company, and lets the driver switch work status. getProfile
 * sends the driver and fleet IDs stored in shared preferences, and its callback fills the images,
 * the texts and the status radio buttons. Each status radio button click calls updateStatus with
 * its own code. Both requests read the IDs that SplashActivity's auto-login writes, and both cache
 * the status under "getActive". The codes are "1" busy, "2" available and "3" on demand.
 */
package com.selbeno.driver;

import android.graphics.Bitmap;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.smart.customViews.RoundedImageView;
import com.smart.customViews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.framework.TrackerActivity;
import com.smart.weservice.SmartWebManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends TrackerActivity {
    private ImageView imgBanner;
    private RoundedImageView imgProfile;
    private SmartTextView txtCompanyNameDetail, txtCompanyAddressDetail, txtPhoneNumberDetail;
    /**
     * These buttons stand for the status codes: rbBusy is 1, rbAvailable is 2 and RbOnDemand is 3.
     * For those codes getProfile checks exactly one of them.
     */
    private RadioButton RbOnDemand, rbAvailable, rbBusy;

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public void initComponents() {
        // Every view field that the listeners and the response callback touch is assigned here. So
        // this must run before setActionListeners and before getProfile's reply arrives, or those
        // calls dereference null views.
        super.initComponents();
        imgBanner = findViewById(R.id.imgBanner);
        imgProfile = findViewById(R.id.img_profile);
        txtCompanyNameDetail = findViewById(R.id.txtCompanyNameDetail);
        txtCompanyAddressDetail = findViewById(R.id.txtCompanyAddressDetail);
        txtPhoneNumberDetail = findViewById(R.id.txtPhoneNumberDetail);
        rbAvailable = findViewById(R.id.rbAvailable);
        rbBusy = findViewById(R.id.rbBusy);
        RbOnDemand = findViewById(R.id.RbOnDemand);
    }

    @Override
    public int getLayoutID() {
        return R.layout.profile_layout;
    }

    @Override
    public void prepareViews() {
        super.prepareViews();

        setHeader(getString(R.string.screen_profile));
        // Any exception thrown while the request is built or queued is only logged, and the screen
        // keeps its layout defaults.
        try {
            getProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setActionListeners() {
        super.setActionListeners();
        // Each button sends its code as soon as it is clicked, even when it was already checked,
        // so repeated taps send repeated requests.
        rbAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStatus("2");
            }
        });


        rbBusy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStatus("1");
            }
        });


        RbOnDemand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateStatus("3");
            }
        });
    }

    /**
     * Driver and fleet IDs come from shared preferences and are sent as empty strings when absent.
     * The request map bundles the URL, context, tag, parameters and listener, and SmartWebManager
     * queues them as one request.
     */
    private void getProfile() throws Exception {
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.getFleet_url));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performLogin");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                // The dialog closes on every reply. A status other than 200 then changes nothing
                // on screen.
                SmartUtils.hideLoadingDialog();

                if (requestStatus == 200) {
                    try {
                        // Only element 0 of each array is read. A missing key or an empty array
                        // throws JSONException, which skips every assignment still left in this
                        // block.
                        JSONObject jsonObject = response.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("fleetCompanyDetails");
                        JSONArray user_detail = jsonObject.getJSONArray("driverDetails");

                        // The uploaded image takes priority. When its string is empty, the social
                        // profile link is loaded instead, and the placeholder shows until either
                        // bitmap arrives.
                        if (TextUtils.isEmpty(user_detail.getJSONObject(0).getString("image")))
                            Glide.with(ProfileActivity.this).load(user_detail.getJSONObject(0).getString("social_profile_pic_link")).asBitmap().centerCrop().placeholder(R.drawable.ic_sign_up_user_profile).into(new BitmapImageViewTarget(imgProfile) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    imgProfile.setImageBitmap(resource);
                                }
                            });
                        else
                            Glide.with(ProfileActivity.this).load(user_detail.getJSONObject(0).getString("image")).asBitmap().centerCrop().placeholder(R.drawable.ic_sign_up_user_profile).into(new BitmapImageViewTarget(imgProfile) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    imgProfile.setImageBitmap(resource);
                                }
                            });

                        // The banner shows the first fleet company's image, with banner_logo as
                        // the placeholder while it loads.
                        Glide.with(ProfileActivity.this).load(jsonArray.getJSONObject(0).getString("image")).asBitmap().centerCrop().placeholder(R.drawable.banner_logo).into(new BitmapImageViewTarget(imgBanner) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                imgBanner.setImageBitmap(resource);
                            }
                        });
                        txtCompanyNameDetail.setText(jsonArray.getJSONObject(0).getString("name"));
                        txtCompanyAddressDetail.setText(jsonArray.getJSONObject(0).getString("address"));

                        // The raw status string is cached before it is parsed, so an empty value
                        // is stored as well.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", user_detail.getJSONObject(0).getString("driverStatus"));
                        // An empty status is shown as busy, the same as code 1. For example, "" or
                        // "1" checks rbBusy, while "4" matches no branch and leaves all three
                        // buttons as they were.
                        if (TextUtils.isEmpty(user_detail.getJSONObject(0).getString("driverStatus"))) {
                            rbAvailable.setChecked(false);
                            rbBusy.setChecked(true);
                            RbOnDemand.setChecked(false);
                        } else {
                            if (Integer.parseInt(user_detail.getJSONObject(0).getString("driverStatus")) == 1) {
                                rbAvailable.setChecked(false);
                                rbBusy.setChecked(true);
                                RbOnDemand.setChecked(false);

                            } else if (Integer.parseInt(user_detail.getJSONObject(0).getString("driverStatus")) == 2) {
                                rbAvailable.setChecked(true);
                                rbBusy.setChecked(false);
                                RbOnDemand.setChecked(false);

                            } else if (Integer.parseInt(user_detail.getJSONObject(0).getString("driverStatus")) == 3) {
                                rbAvailable.setChecked(false);
                                rbBusy.setChecked(false);
                                RbOnDemand.setChecked(true);
                            }
                        }

                        txtPhoneNumberDetail.setText(user_detail.getJSONObject(0).getString("mobile"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request,
                false);

    }

    /**
     * Sends the chosen code along with the same driver and fleet IDs that getProfile uses. The
     * parameter is final so that the response callback can cache the value.
     */
    private void updateStatus(final String status) {
        SmartUtils.showLoadingDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("driver_id", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        params.put("fleetCompanyId", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        params.put("status", status);

        Map<SmartWebManager.REQUEST_METHOD_PARAMS, Object> request = new HashMap<>();
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, getString(R.string.domain_name) + getString(R.string.DriverStatus));
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, this);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.TAG, "performAccept");
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, params);
        request.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isDataFromCache, int requestStatus) {
                SmartUtils.hideLoadingDialog();

                if (requestStatus == 200) {
                    try {
                        // Only a 200 reply caches the new code under "getActive", the key
                        // getProfile also fills, and shows the confirmation snackbar. Other
                        // statuses just close the dialog.
                        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getActive", status);
                        SmartUtils.showSnackBar(ProfileActivity.this, getString(R.string.status_update), Snackbar.LENGTH_LONG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onResponseError() {
                SmartUtils.hideLoadingDialog();
            }
        });
        SmartWebManager.getInstance(getApplicationContext()).addToRequestQueue(request,
                false);
    }

    @Override
    public void manageAppBar(ActionBar supportActionBar, final Toolbar toolbar, ActionBarDrawerToggle actionBarDrawerToggle) {
        super.manageAppBar(supportActionBar, toolbar, actionBarDrawerToggle);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Arabic gets its own back icon. When no language is stored, the default "en" picks the
        // normal icon.
        if (SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", "en")
                .equals("ar")) {
            toolbar.setNavigationIcon(R.drawable.ic_back_ar);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes this screen, letting any shared-element transition play
                // out.
                supportFinishAfterTransition();
            }
        });
    }
}
