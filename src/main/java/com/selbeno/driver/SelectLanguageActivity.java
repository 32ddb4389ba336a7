/*
 * Language picker that SplashActivity opens when no user ID is stored. The select button shows or
 * hides the dropdown. Each language entry stores its code under "getLanguage", applies it through
 * SmartUtils.ForcefullyLocaleChange and then opens LoginActivity. SplashActivity and
 * ProfileActivity read that same key later.
 */
package com.selbeno.driver;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.smart.customViews.SmartTextView;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;

public class SelectLanguageActivity extends MasterActivity {

    private ImageView logo,btnAdd;
    private LinearLayout btnSelectLanguage, btndorpdown;
    private SmartTextView btnEnglish, btnArabic , btnUrdu;

    @Override
    public int getDrawerLayoutID() {
        return 0;
    }

    @Override
    public int getLayoutID() {
        return R.layout.select_language_layourt;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        logo = findViewById(R.id.logo);
        btnSelectLanguage = findViewById(R.id.btnSelectLanguage);
        btndorpdown = findViewById(R.id.btndorpdown);
        btnEnglish = findViewById(R.id.btnEnglish);
        btnArabic = findViewById(R.id.btnArabic);
        btnUrdu = findViewById(R.id.btnUrdu);
    }

    @Override
    public void prepareViews() {

    }

    @Override
    public void setActionListeners() {
        btnSelectLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the dropdown's space in the layout, so the
                // screen does not shift while it toggles.
                if (btndorpdown.getVisibility() == View.VISIBLE) {
                    btndorpdown.setVisibility(View.INVISIBLE);
                } else
                    btndorpdown.setVisibility(View.VISIBLE);
            }
        });
        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is stored before the locale changes, so the two match on later
                // launches. This activity is not finished, so it stays on the back stack behind
                // LoginActivity.
                Intent i = new Intent(SelectLanguageActivity.this, LoginActivity.class);
                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getLanguage", "en");
                SmartUtils.ForcefullyLocaleChange(SelectLanguageActivity.this, "en");
                startActivity(i);
            }
        });
        btnArabic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(SelectLanguageActivity.this, LoginActivity.class);
                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getLanguage", "ar");
                SmartUtils.ForcefullyLocaleChange(SelectLanguageActivity.this, "ar");
                startActivity(i);

            }
        });

        btnUrdu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SelectLanguageActivity.this, LoginActivity.class);
                // The Urdu entry stores and applies the code "hi". SplashActivity sends any saved
                // code other than en or ar to "hi" as well.
                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getLanguage", "hi");
                SmartUtils.ForcefullyLocaleChange(SelectLanguageActivity.this, "hi");
                startActivity(i);

            }
        });
    }
}
