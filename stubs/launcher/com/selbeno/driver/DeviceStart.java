/*
 * The start's launcher, not a test: it plays the device that runs the app under Robolectric.
 * It points the Directions requests at the stand-in backend, grants the manifest's permissions,
 * starts the manifest's launcher activity, gives a GPS fix to each screen and runs the main
 * looper, pausing a screen when the next one comes up and printing each screen with the texts
 * it shows. `mvn test` does not run it; the README's start command does. -Dstart.userId=7 plays
 * a device where driver 7 has logged in before.
 */
package com.selbeno.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.framework.SmartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("directions.url", app.getString(R.string.domain_name) + "maps/api/directions/json");
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        String userId = System.getProperty("start.userId", "");
        if (!userId.isEmpty()) {
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getUserId", userId);
        }

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.3700);
        fix.setLongitude(47.9700);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        Intent next = main;
        ActivityController<? extends Activity> shown = null;
        Activity screen = null;
        String lastToast = null;
        for (int step = 0; step < 60; step++) {
            if (next != null) {
                if (shown != null) {
                    shown.pause().stop();
                }
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                screen = shown.get();
                shadowOf(locationManager).simulateLocation(fix);
                print(screen, "screen");
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(lastToast)) {
                lastToast = ShadowToast.getTextOfLatestToast();
                System.out.println("  toast: " + lastToast);
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        print(screen, "last screen");
    }

    private static void print(Activity screen, String what) {
        System.out.println("== " + what + ": " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
