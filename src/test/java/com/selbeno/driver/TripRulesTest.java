/*
 * Checks the duration rules shared by the trip screens. A duration is read from minute and hour
 * texts or from a plain number of seconds. A moved order takes different legs. Each screen's
 * countdown runs for the trip time. Every case opens a screen with a built order and reads its
 * txtTime label, or, for the countdown, counts the "@@Finish" log lines.
 */
package com.selbeno.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.smart.framework.SmartApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the trip screens rest on: reading the order's duration texts, the moved-order
 * branches and the countdown's length.
 */
public class TripRulesTest extends AppTestBase {

    /** Each trip screen with the order field its time label is read from. */
    private static final Object[][] SCREENS = {
            {CollectOrderActivity.class, "driver_to_pickup_duration"},
            {DeliveryAddressActivity.class, "pickup_to_dropoff_duration"},
            {DropOffActivity.class, "pickup_to_dropoff_duration"},
    };

    @SuppressWarnings("unchecked")
    private Activity open(Object screen, JSONObject order) throws Exception {
        // SCREENS holds plain Objects, so the class must be cast back. The order id is always
        // "101".
        Class<? extends Activity> type = (Class<? extends Activity>) screen;
        return start(type, new Intent(app, type).putExtra("ORDER_RESPONSE", order.toString()).putExtra("order_id", "101"));
    }

    private static String time(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtTime)).getText().toString();
    }

    /** Checks, on every screen, the label shown for each duration given in that screen's field. */
    private void assertLabels(Object... durationsThenLabels) throws Exception {
        for (Object[] screen : SCREENS) {
            for (int i = 0; i < durationsThenLabels.length; i += 2) {
                // The base order gets durations of 7 and 8 minutes, then only the screen's own
                // field is overwritten, so the label can only come from the duration under test.
                JSONObject order = order("7 mins", "8 mins").put((String) screen[1], durationsThenLabels[i]);
                // The message names the screen and the input, so a failure shows which pair broke.
                assertEquals(screen[0] + " with " + durationsThenLabels[i], durationsThenLabels[i + 1], time(open(screen[0], order)));
            }
        }
    }

    @Test
    public void minuteTextsGiveMinuteLabelsOnEveryScreen() throws Exception {
        assertLabels("25 mins", "25\nMin", "1 min", "1\nMin");
    }

    @Test
    public void hourTextsGiveHourLabelsOnEveryScreen() throws Exception {
        // Both singular and plural hour words are read, and minutes are zero-padded: "2 hours 1
        // min" gives "2:01\nHrs" and "2 hours" gives "2:00\nHrs".
        assertLabels("1 hours 20 mins", "1:20\nHrs", "2 hours 1 min", "2:01\nHrs", "1 hour 5 mins", "1:05\nHrs", "2 hours", "2:00\nHrs");
    }

    @Test
    public void singularAndWholeHoursAreReadInMovedOrdersAndOnTheOrderScreen() throws Exception {
        // In a moved order, collect shows the second duration (2:00), delivery and drop-off show
        // the first (1:05), and the order screen shows their sum, 1:05 + 2:00 = 3:05.
        JSONObject moved = movedOrder("1 hour 5 mins", "2 hours");
        assertEquals("2:00\nHrs", time(open(CollectOrderActivity.class, moved)));
        assertEquals("1:05\nHrs", time(open(DeliveryAddressActivity.class, moved)));
        assertEquals("1:05\nHrs", time(open(DropOffActivity.class, moved)));
        assertEquals("3:05\nHrs", time(open(OrderActivity.class, moved)));
        assertEquals("3:05\nHrs", time(open(OrderActivity.class, order("1 hour 5 mins", "2 hours"))));
    }

    @Test
    public void plainNumbersAreSecondsOnEveryScreen() throws Exception {
        // Plain numbers are seconds and are truncated to whole minutes: 90 s gives "1\nMin", not
        // 2, and 4800 s = 80 min gives "1:20\nHrs".
        assertLabels(90, "1\nMin", 4800, "1:20\nHrs");
    }

    @Test
    public void movedOrderDeliveryShowsTheCustomerAndExtendsInMinutes() throws Exception {
        Activity screen = open(DeliveryAddressActivity.class, movedOrder("45 mins", "30 mins"));
        assertEquals("B:5, St:Tunis, Jd:3, H:40, F:7, Hawalli", ((TextView) screen.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("+96555512345", ((TextView) screen.findViewById(R.id.txtphone)).getText().toString());
        assertEquals("45\nMin", time(screen));
        screen.findViewById(R.id.btnExtendTime).performClick();
        AlertDialog picker = alertDialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_number_picker)).setValue(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the label update posted after the extend request land,
        // moving it from 45 to "50\nMin".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50\nMin", time(screen));
    }

    @Test
    public void movedOrderCollectAndDropOffTakeTheMovedLegs() throws Exception {
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLatitude", "29.3");
        SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("userLongitude", "47.9");
        JSONObject moved = movedOrder("45 mins", "30 mins");
        Activity collect = open(CollectOrderActivity.class, moved);
        // A moved order's collect route heads for the moved pickup 29.36,47.99, and the two legs
        // swap: collect shows 30 and drop-off shows 45.
        assertEquals("29.36,47.99", request(DIRECTIONS).get("destination"));
        assertEquals("30\nMin", time(collect));
        assertEquals("45\nMin", time(open(DropOffActivity.class, moved)));
    }

    @Test
    public void countdownsRunForTheTripTime() throws Exception {
        // "2 mins" is 120 s. At 110 s the current screen has not logged "@@Finish", and by 121 s
        // it has once. The expected count grows by n because earlier screens already logged
        // theirs.
        JSONObject order = order("2 mins", "2 mins");
        for (int n = 0; n < SCREENS.length; n++) {
            open(SCREENS[n][0], order);
            idleFor(110000);
            assertEquals(SCREENS[n][0] + " finished early", n, ShadowLog.getLogsForTag("@@Finish").size());
            idleFor(11000);
            assertEquals(SCREENS[n][0] + " did not finish", n + 1, ShadowLog.getLogsForTag("@@Finish").size());
        }
    }
}
