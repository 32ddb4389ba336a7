/*
 * Drives the app's entry screens under Robolectric: the splash's timed hand-off, the splash's
 * automatic login, the language picker and the login form. Each test first primes canned server
 * answers through answer(...) and values in shared preferences, then starts the activity. It then
 * checks which activity was launched next, the parameters the request carried and what ended up
 * stored. shadowOf(app).getNextStartedActivity takes the earliest pending intent off the queue, so
 * each assertion reads the intent the screen under test started.
 */
package com.selbeno.driver;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.smart.framework.SmartApplication;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, auto-login, the language screen and logging in.
 */
public class StartTest extends AppTestBase {

    /**
     * The driver record the canned server answers return. Its u_id "7" and fleetCompanyId "3" are
     * the values later expected in shared preferences.
     */
    private static JSONObject driver() throws Exception {
        return new JSONObject().put("u_id", "7").put("fleetCompanyId", "3").put("name", "Ahmad");
    }

    @Test
    public void startOpensTheLanguageScreenAfterTheSplash() throws Exception {
        SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        // Starting the splash is enough to leave the application's font set.
        assertNotNull(SmartApplication.REF_SMART_APPLICATION.FONT);
        // Nothing has been launched after 1400 ms, but something has after 1600 ms, so the
        // splash's delay lies above 1400 ms and at most 1600 ms.
        idleFor(1400);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(200);
        assertEquals(SelectLanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLoginStoresTheDriverAndOpensHome() throws Exception {
        login("7", "");
        // The stored "ar" is both what the AutoLogin request sends as language_type and what
        // becomes the default locale.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("getLanguage", "ar");
        answer("AutoLogin", 200, driver());
        start(SplashActivity.class, new Intent(app, SplashActivity.class));
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this flag is set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Map<String, String> sent = request("AutoLogin");
        assertEquals("7", sent.get("u_id"));
        assertEquals("ar", sent.get("language_type"));
        // The fleet id "3" comes from the answer's fleetCompanyId, since the second login argument
        // is empty here.
        assertEquals("3", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
        assertEquals("ar", Locale.getDefault().getLanguage());
    }

    @Test
    public void refusedAutoLoginShowsTheSnackbar() throws Exception {
        login("99", "3");
        // A 401 with no body counts as a refusal: the splash stays, shows the wrong-login message
        // and launches nothing.
        answer("AutoLogin", 401, null);
        SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
        assertEquals(app.getString(R.string.wrong_loging_data), snackbarText(splash));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void choosingALanguageSavesItAndOpensLogin() throws Exception {
        SelectLanguageActivity screen = start(SelectLanguageActivity.class, new Intent(app, SelectLanguageActivity.class));
        View list = screen.findViewById(R.id.btndorpdown);
        // The button toggles the drop-down: the first press shows it, the second hides it again as
        // INVISIBLE rather than GONE.
        screen.findViewById(R.id.btnSelectLanguage).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        screen.findViewById(R.id.btnSelectLanguage).performClick();
        assertEquals(View.INVISIBLE, list.getVisibility());
        screen.findViewById(R.id.btnUrdu).performClick();
        // The Urdu button stores the code "hi", not "ur", and the same code becomes the default
        // locale.
        assertEquals("hi", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getLanguage", ""));
        assertEquals("hi", Locale.getDefault().getLanguage());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginPostsTheFormAndOpensHome() throws Exception {
        // The Firebase token stored here is what the login request sends as notification_token.
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("firebaseRegid", "token-1");
        answer("Login", 200, driver());
        LoginActivity screen = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) screen.findViewById(R.id.edtMobile)).setText("55500001");
        ((EditText) screen.findViewById(R.id.edtPassword)).setText("secret");
        screen.findViewById(R.id.btnLogin).performClick();
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Map<String, String> sent = request("Login");
        assertEquals("55500001", sent.get("mobile"));
        assertEquals("secret", sent.get("password"));
        assertEquals("token-1", sent.get("notification_token"));
        // usertype "3" is sent even though the form has no such field.
        assertEquals("3", sent.get("usertype"));
        assertEquals("7", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
        assertEquals("3", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getFleetId", ""));
    }

    @Test
    public void wrongLoginShowsTheSnackbarAndStays() throws Exception {
        answer("Login", 401, null);
        LoginActivity screen = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Nothing is typed, yet the form still posts. The 401 answer ends in the snackbar, with no
        // user id stored.
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.wrong_loging_data), snackbarText(screen));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getString("getUserId", ""));
    }
}
