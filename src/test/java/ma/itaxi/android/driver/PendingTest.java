/*
 * Tests the trip-offer screen: what it shows, its countdown, and the outcomes of accepting, losing
 * the trip to another driver, expiry, refusal and a delay. The offer helper signs in driver 100
 * and asks the server for a trip at trip 1's pickup, as the main screen's poll would. It then
 * opens PendingActivity with that trip as the "trip" extra. decline picks a reason in the dialog
 * the decline button opens. The delay test relies on Robolectric auto-scheduling alarms so the
 * status alarm fires as time advances.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: a trip offer, accepted, taken, expired, refused or delayed, against the stand-in backend. */
public class PendingTest extends AppTest {

    /** Driver 100 near trip 1's pickup gets it offered, as the main screen's poll does. */
    private PendingActivity offer(JSONObject data) throws Exception {
        startBackend(data);
        signIn("driver100", "taxi100");
        Trip trip = Services.availableTrips(app, User.getStoredUser(app), 33.5951, -7.6191);
        // Later tests rely on this being trip 1; the refusal test expects trip 2 next.
        assertEquals(1, trip.getId());
        PendingActivity screen = Robolectric.buildActivity(PendingActivity.class,
                new Intent(app, PendingActivity.class).putExtra("trip", trip)).setup().get();
        // Runs the work the screen posted while setting up.
        tick(0);
        return screen;
    }

    private Trip offerAt(double latitude, double longitude) {
        return Services.availableTrips(app, User.getStoredUser(app), latitude, longitude);
    }

    private void decline(PendingActivity screen, int reason) {
        click(screen, R.id.btn_decline);
        // The reason ids are the buttons of the dialog that btn_decline opens.
        ShadowDialog.getLatestDialog().findViewById(reason).performClick();
    }

    @Test
    public void theOfferShowsTheTripAndItsRoute() throws Exception {
        final PendingActivity screen = offer(exampleData());
        assertEquals("Place Mohammed V", text(screen, R.id.txt_pickup_title));
        assertEquals("Bd Mohammed V", text(screen, R.id.txt_pickup_adress));
        assertEquals("Morocco Mall", text(screen, R.id.txt_destination_title));
        // The driver's share and the service's share, 40.50 + 4.50, add up to the 45.00 total.
        assertEquals("45.00", text(screen, R.id.txt_price_total));
        assertEquals("40.50", text(screen, R.id.txt_price_driver));
        assertEquals("4.50", text(screen, R.id.txt_price_itaxi));
        assertEquals(R.drawable.user_active, shadowOf(((ImageView) screen.findViewById(R.id.img_passenger_two)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.user, shadowOf(((ImageView) screen.findViewById(R.id.img_passenger_tree)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_prepaid).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_privatecar).getVisibility());
        assertTrue(map(screen, R.id.map_pending).contains("marker Pickup at 33.59500, -7.61900"));
        // Distance and duration come from a route request, so they are empty until it answers.
        waitUntil("the route", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.txt_distance).length() > 0;
            }
        });
        assertEquals("8.3 km", text(screen, R.id.txt_distance));
        assertEquals("17 mins", text(screen, R.id.txt_duration));

        // The countdown has a maximum of 40; after 20 s it shows 20 within one step, and after 40
        // s the screen finishes.
        ProgressBar countdown = (ProgressBar) screen.findViewById(R.id.progressBar);
        assertEquals(40, countdown.getMax());
        tick(20000);
        assertEquals(20, countdown.getProgress(), 1);
        tick(20000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anOfferWithoutDestinationShowsItsPickup() throws Exception {
        JSONObject data = exampleData();
        // Without a destination, the pickup address still shows and the destination address is
        // empty.
        data.getJSONArray("trips").getJSONObject(0).remove("destination");
        PendingActivity screen = offer(data);
        assertEquals("Bd Mohammed V", text(screen, R.id.txt_pickup_adress));
        assertEquals("", text(screen, R.id.txt_destination_adress));
    }

    @Test
    public void aTourismOfferOpens() throws Exception {
        // No intent extra here: the screen reads the trip from UserData "currentTrip", and the
        // tourism flag shows lytTo.
        UserData.data(app).putJObj("currentTrip", new JSONObject().put("isTourismTrip", true));
        PendingActivity screen = Robolectric.buildActivity(PendingActivity.class).setup().get();
        tick(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytTo).getVisibility());
    }

    @Test
    public void acceptingOpensTheTrip() throws Exception {
        PendingActivity screen = offer(exampleData());
        click(screen, R.id.btn_accept);
        Intent trip = waitForStarted(TripProgressActivity.class);
        assertEquals("Salma", trip.getStringExtra("name"));
        assertTrue(trip.getBooleanExtra("lady", false));
        assertEquals("0611111111", trip.getStringExtra("phone"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTripAnotherDriverTookIsTaken() throws Exception {
        PendingActivity screen = offer(exampleData());
        User other = signIn("driver101", "taxi101");
        // Another driver takes the trip first through the service. Signing driver 100 back in
        // restores the stored user, so the screen's accept goes out as driver 100 and meets the
        // taken answer.
        assertTrue(Services.acceptTrip(app, other, (Trip) screen.getIntent().getSerializableExtra("trip")).getBoolean("ok"));
        signIn("driver100", "taxi100");

        click(screen, R.id.btn_accept);
        waitForDialog(R.string.pending_trip_taken).findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTripPastItsTimeIsExpired() throws Exception {
        JSONObject data = exampleData();
        // expires is in seconds; this sets it one minute in the past.
        data.getJSONArray("trips").getJSONObject(0).put("expires", System.currentTimeMillis() / 1000 - 60);
        click(offer(data), R.id.btn_accept);
        waitForDialog(R.string.pending_trip_expired);
    }

    @Test
    public void aRefusedTripIsNotOfferedAgain() throws Exception {
        final PendingActivity screen = offer(exampleData());
        // After refusal with the first reason, the same query returns trip 2, so trip 1 is no
        // longer offered to this driver.
        decline(screen, R.id.btn_motif_1);
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(2, offerAt(33.5951, -7.6191).getId());
    }

    @Test
    public void aDelayMakesTheDriverBusyUntilTheStatusAlarm() throws Exception {
        // Auto-scheduling fires alarms when the clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        final PendingActivity screen = offer(exampleData());
        final int[] broadcast = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent.getIntExtra("status", 0);
            }
        }, new IntentFilter("BROAD_CAST_STATUS"));

        decline(screen, R.id.btn_motif_3);
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The delay reason stores busy (333), so the server offers nothing.
        assertEquals(333, PreferencesManager.readIntegerFromSharedPreferences(app, "ITAXI_DRIVER_SP_USER_STATUS"));
        assertNull(offerAt(33.5951, -7.6191));

        // One second short of five minutes no status broadcast has come; at five minutes the alarm
        // broadcasts and stores 111, and the server offers trips again.
        tick(5 * 60 * 1000 - 1000);
        assertEquals(0, broadcast[0]);
        tick(1000);
        assertEquals(111, broadcast[0]);
        assertEquals(111, PreferencesManager.readIntegerFromSharedPreferences(app, "ITAXI_DRIVER_SP_USER_STATUS"));
        waitUntil("the server to offer trips again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offerAt(33.5951, -7.6191) != null;
            }
        });
    }
}
