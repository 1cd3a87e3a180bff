/*
 * Simulates push messages. push sends the message broadcast, finds the GcmIntentService start it
 * caused, and runs that service's handler by hand, because Robolectric only records started
 * services. tripScreen opens the trip screen for trip 1 as driver 100. The tests then check pickup
 * changes, cancellation, reassignment, the busy alarm, restart and balance updates. Each push ends
 * with tick(0), so its main-thread effects are in place before the asserts.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.push.GcmIntentService;
import ma.itaxi.driver.android.services.MetreService;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: push messages through GcmBroadcastReceiver and GcmIntentService. */
public class PushTest extends AppTest {

    /** GCM delivers a message; the device runs the service the receiver started. */
    private void push(String... extras) {
        // Extras come in key/value pairs; an odd count would overrun the array.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2)
            message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        tick(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs onHandleIntent on this thread, so the stored trip has changed by the
        // time it returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        tick(0);
    }

    private TripProgressActivity tripScreen() throws Exception {
        startBackend(exampleData());
        User driver = signIn("driver100", "taxi100");
        // Asking at trip 1's pickup yields trip 1, which the push tests target by id.
        Trip trip = Services.availableTrips(app, driver, 33.5951, -7.6191);
        TripProgressActivity screen = Robolectric.buildActivity(TripProgressActivity.class,
                new Intent(app, TripProgressActivity.class).putExtra("trip", trip).putExtra("name", "Salma")).setup().get();
        tick(0);
        return screen;
    }

    @Test
    public void pickupChangesAndTheTripIsReassigned() throws Exception {
        TripProgressActivity screen = tripScreen();
        // A pickup change updates the stored trip and the marker. Ten seconds later the marker is
        // still at the new point, so the screen's periodic refresh does not move it back.
        push("action", "TRIP_CHANGE_PICKUP", "tripId", "1", "lat", "33.6", "lng", "-7.62");
        assertEquals(33.6, Trip.getStoredTrip(app).getPickupLatitude(), 0);
        assertTrue(map(screen, R.id.map_road).contains("marker Bd Mohammed V at 33.60000, -7.62000"));
        tick(10000);
        assertTrue(map(screen, R.id.map_road), map(screen, R.id.map_road).contains("marker Bd Mohammed V at 33.60000, -7.62000"));

        // A cancel for another trip id leaves the stored trip untouched.
        push("action", "TRIP_CANCEL", "tripId", "2");
        assertEquals(1, Trip.getStoredTrip(app).getId());

        // Reassignment clears the stored trip and shows a dialog whose confirm closes the screen.
        push("action", "GCM_TRIP_REASSIGNED", "tripId", "1");
        assertNull(Trip.getStoredTrip(app));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTripCancelledWithTheClientAboardClosesItsScreenAndStopsTheMeter() throws Exception {
        TripProgressActivity screen = tripScreen();
        // Picking the client up starts MetreService; a cancel then must stop it as well as clear
        // the trip.
        click(screen, R.id.btn_in);
        ServiceController<MetreService> meter = Robolectric.buildService(MetreService.class,
                shadowOf(app).getNextStartedService()).create();
        push("action", "TRIP_CANCEL", "tripId", "1");
        assertNull(Trip.getStoredTrip(app));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MetreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        meter.destroy();
    }

    @Test
    public void restartAndGoBusyReachTheMainScreen() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        // A message with no action must be handled without breaking the later ones.
        push("tripId", "1");
        push("action", "GO_BUSY_10");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // Equal to the millisecond, because Robolectric's clock does not move between scheduling
        // and this read: ten minutes from now.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarm.getTriggerAtMs());

        push("action", "RESTART_APP");
        assertTrue(main.isFinishing());
        waitForStarted(SplashActivity.class);
    }

    @Test
    public void aBalanceUpdateIsShownOnTheMainScreen() throws Exception {
        startBackend(exampleData());
        final MainActivity main = mainScreen("driver100", "taxi100");
        click(main, R.id.txt_busy);
        // Zeroing the stored balance shows that the later 150 came from the server.
        PreferencesManager.saveStringToSharedPreferences(app, "ITAXI_DRIVER_SP_USER_TOKENS", "0");
        push("action", "SOLD_UPDATE");
        waitUntil("the balance from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "150".equals(PreferencesManager.readStringFromSharedPreferences(app, "ITAXI_DRIVER_SP_USER_TOKENS"));
            }
        });
        waitUntil("the new balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances five seconds until the screen's periodic refresh shows the
                // new balance.
                tick(5000);
                return text(main, R.id.txt_solde).equals("Balance : 150 DH");
            }
        });
    }
}
