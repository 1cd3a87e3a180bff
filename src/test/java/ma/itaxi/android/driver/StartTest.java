/*
 * Starts the app at its splash screen with different stored state and checks which activity it
 * opens next. launch reports the start sound loaded. Before each launch, the tests seed shared
 * preferences and a saved trip, and the intent the splash starts shows what it read: no user id
 * leads to device sign-in, a user id to the main screen, and a stored trip to the trip screen in
 * recover mode.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.utils.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the splash screen plays its sound, then opens the screen the stored state calls for. */
public class StartTest extends AppTest {

    private SplashActivity launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        soundLoaded(splash, R.raw.app_start);
        return splash;
    }

    @Test
    public void withoutDriverOpensDeviceSignIn() throws Exception {
        SplashActivity splash = launch();
        waitForStarted(LoginMACActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withSignedInDriverOpensMainScreen() throws Exception {
        // A stored user id alone is enough to reach the main screen; no backend is started.
        PreferencesManager.saveIntegerToSharedPreferences(app, "ITAXI_DRIVER_SP_USER_ID", 100);
        launch();
        waitForStarted(MainActivity.class);
    }

    @Test
    public void withStoredTripRecoversIt() throws Exception {
        PreferencesManager.saveIntegerToSharedPreferences(app, "ITAXI_DRIVER_SP_USER_ID", 100);
        // The trip is saved without a price. The total reaches the recovered trip from the
        // separate string preference, so "250.0" becomes priceTotal 250.0.
        Trip trip = new Trip();
        trip.setId(7);
        trip.setPickupAddress("Bd Ba Hmad");
        trip.setPickupTitle("Gare");
        trip.setDestinationAddress("Nouaceur");
        trip.setDestinationTitle("Airport");
        Trip.saveTrip(app, trip);
        PreferencesManager.saveStringToSharedPreferences(app, "ITAXI_DRIVER_SP_TRIP_NAME", "Omar");
        PreferencesManager.saveStringToSharedPreferences(app, "ITAXI_DRIVER_SP_TRIP_TOTAL_PRICE", "250.0");

        launch();
        Intent recovered = waitForStarted(TripProgressActivity.class);

        // The recover flag tells TripProgressActivity that the trip resumes, and the client's name
        // comes from its own preference, not from the trip.
        assertTrue(recovered.getBooleanExtra("recover", false));
        assertEquals("Omar", recovered.getStringExtra("name"));
        Trip stored = (Trip) recovered.getSerializableExtra("trip");
        assertEquals(7, stored.getId());
        assertEquals("Nouaceur", stored.getDestinationAddress());
        assertEquals(250.0, stored.getPriceTotal(), 0);
    }
}
