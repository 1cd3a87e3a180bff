/*
 * Drives TripProgressActivity through a trip accepted on the backend: the way to the pickup, the
 * client getting in, the way to the destination and the price the driver enters. acceptedTrip
 * signs driver 100 in, takes the available trip, accepts it and opens the screen with the client's
 * extras. The tests then advance time with tick and read the screen's texts, map and started
 * intents. Results are checked on the screen and on the backend through Services, and the
 * pending-request table must stay empty.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.services.MetreService;
import ma.itaxi.driver.android.utils.Services;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the trip screen from the pickup to the price, against the stand-in backend. */
public class TripProgressTest extends AppTest {

    /**
     * Set by acceptedTrip and kept so a test can pause, stop and destroy that same screen later.
     */
    private ActivityController<TripProgressActivity> controller;

    /** Driver 100 has accepted trip 1 (Salma, a lady, prepaid) and is at Casa Voyageurs. */
    private TripProgressActivity acceptedTrip() throws Exception {
        startBackend(exampleData());
        User driver = signIn("driver100", "taxi100");
        // The point given here, cut to three decimals, reappears as the Waze target checked in
        // callWazeAndSatellite.
        Trip trip = Services.availableTrips(app, driver, 33.5951, -7.6191);
        assertTrue(Services.acceptTrip(app, driver, trip).getBoolean("ok"));
        controller = Robolectric.buildActivity(TripProgressActivity.class,
                new Intent(app, TripProgressActivity.class).putExtra("trip", trip).putExtra("name", "Salma")
                        .putExtra("lady", true).putExtra("phone", "0611111111")).setup();
        tick(0);
        fix(33.5892, -7.5912);
        return controller.get();
    }

    private void waitForRoute(final TripProgressActivity screen, final String distance) throws Exception {
        waitUntil("the route of " + distance, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the distance text is updated and the map shows a two-point
                // route.
                return text(screen, R.id.txt_distance).equals(distance)
                        && map(screen, R.id.map_road).contains("route of 2 points");
            }
        });
    }

    /** The driver turns a price wheel, as a finger does. */
    private static void pick(TripProgressActivity screen, int picker, int value) throws Exception {
        // NumberPicker.setValue would not notify the value-change listener; the private
        // setValueInternal called with true does, so the screen learns the new digit.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        turn.invoke(screen.findViewById(picker), value, true);
    }

    @Test
    public void fromPickupToFinishedPrice() throws Exception {
        final TripProgressActivity screen = acceptedTrip();
        assertEquals("Salma", text(screen, R.id.txt_name));
        assertEquals("0611111111", text(screen, R.id.txt_number));
        assertEquals("Bd Mohammed V", text(screen, R.id.txt_adress));
        assertEquals("45.00", text(screen, R.id.txt_price));
        // The lady extra is true, so the profile picture is the femme drawable.
        assertEquals(R.drawable.femme, shadowOf(((ImageView) screen.findViewById(R.id.img_profil)).getDrawable()).getCreatedFromResId());
        // Accepting stores the trip, which is what SplashActivity recovers on a later start.
        assertEquals(1, Trip.getStoredTrip(app).getId());

        // Ten seconds of clock let the screen's repeating work run and bring the route to the
        // pickup.
        tick(10000);
        waitForRoute(screen, "2.7 km");
        assertEquals("5 mins", text(screen, R.id.txt_duration));

        click(screen, R.id.btn_in);
        // Getting the client in starts MetreService, and the name and address fields switch to the
        // destination leg.
        assertEquals(MetreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Karim Alaoui", text(screen, R.id.txt_name));
        assertEquals("Bd de l'Océan Atlantique", text(screen, R.id.txt_adress));
        // Waits until the latest dialog stops showing; the empty request table after it shows the
        // client-in report was not left queued.
        waitUntil("the server to hear the client is in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(0, new DBHelper(app).numberOfRows());

        tick(10000);
        // The route now leads to the destination, 10.7 km away.
        waitForRoute(screen, "10.7 km");

        click(screen, R.id.btn_end);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytFinalPrice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lytMap).getVisibility());
        // Hundreds 2, tens 6 and tenths 5 make 200 + 60 + 0.5 = 260.5, the price the backend must
        // then hold for trip 1.
        pick(screen, R.id.numberPicker_cent, 2);
        pick(screen, R.id.numberPicker_dix, 6);
        pick(screen, R.id.numberPicker_centime, 5);
        click(screen, R.id.btnSenTripPrice);
        waitForStarted(MainActivity.class);
        assertTrue(screen.isFinishing());
        // Sending the price clears the stored trip, so a later start does not recover it.
        assertNull(Trip.getStoredTrip(app));
        ArrayList<Trip> trips = Services.myTrips(app, User.getStoredUser(app), 0);
        assertEquals(1, trips.get(0).getId());
        assertEquals(260.5, trips.get(0).getPriceTotal(), 0.001);
    }

    @Test
    public void aNoShowEndsTheTrip() throws Exception {
        final TripProgressActivity screen = acceptedTrip();
        tick(10000);
        click(screen, R.id.btn_notShow);
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // A no-show also clears the stored trip and leaves no queued request.
        assertNull(Trip.getStoredTrip(app));
        assertEquals(0, new DBHelper(app).numberOfRows());
    }

    @Test
    public void theOfflineBannerRestartsAndTheClosedScreenStopsWorking() throws Exception {
        TripProgressActivity screen = acceptedTrip();
        tick(10000);
        click(screen, R.id.btn_in);
        // The offline banner closes this screen and restarts the app through SplashActivity.
        click(screen, R.id.lyt_connexion);
        assertTrue(screen.isFinishing());
        waitForStarted(SplashActivity.class);

        controller.pause().stop().destroy();
        // After destroy, both repeating callbacks must be gone from their handlers, or they would
        // keep running for a closed screen.
        assertFalse(screen.handler.hasCallbacks(screen.runnable));
        assertFalse(screen.handlerMeter.hasCallbacks(screen.updateUIRunnable));
        // A connectivity loss broadcast after destroy must leave the banner hidden, showing that
        // the closed screen no longer reacts to network changes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        tick(0);
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_connexion).getVisibility());
    }

    @Test
    public void callWazeAndSatellite() throws Exception {
        TripProgressActivity screen = acceptedTrip();
        click(screen, R.id.img_call);
        assertEquals("tel:0611111111", shadowOf(app).getNextStartedActivity().getDataString());
        click(screen, R.id.img_waze);
        // Waze is pointed at 33.595,-7.619, which is the point given to availableTrips (33.5951,
        // -7.6191) cut to three decimals.
        assertEquals("waze://?ll=33.595,-7.619&navigate=yes", shadowOf(app).getNextStartedActivity().getDataString());
        click(screen, R.id.img_satelite);
        // The satellite button switches the map type, which the map's description starts with.
        assertTrue(map(screen, R.id.map_road).startsWith("Map (satellite)"));
    }

    @Test
    public void aRecoveredTripWithTheClientInGoesToTheDestination() throws Exception {
        startBackend(exampleData());
        signIn("driver100", "taxi100");
        Trip trip = Services.availableTrips(app, User.getStoredUser(app), 33.5951, -7.6191);
        // traverIn marks the client as already in. With recover, the screen goes straight to the
        // destination leg, showing its address and marker, even though no name or phone extras are
        // given.
        trip.setTraverIn(true);
        TripProgressActivity screen = Robolectric.buildActivity(TripProgressActivity.class,
                new Intent(app, TripProgressActivity.class).putExtra("trip", trip).putExtra("recover", true)).setup().get();
        tick(0);
        assertEquals("Bd de l'Océan Atlantique", text(screen, R.id.txt_adress));
        assertEquals("Karim Alaoui", text(screen, R.id.txt_name));
        assertTrue(map(screen, R.id.map_road).contains("marker Bd de l'Océan Atlantique"));
    }
}
