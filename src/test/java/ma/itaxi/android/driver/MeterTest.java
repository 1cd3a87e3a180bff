/*
 * Exercises the taxi meter shown to test drivers on the main screen. Pressing start launches
 * MetreService, and the fixes fed in become distance, waiting time and price; stopping resets the
 * meter to the minimum fare. One test checks that the readout stops when its screen goes, another
 * checks the location queries DBHelper answers. Robolectric only records a started service, so the
 * service is built by hand from the recorded intent and driven with tick.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import java.util.Calendar;
import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.LocationDriver;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.services.MetreService;
import ma.itaxi.driver.android.utils.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Job 11: the taxi meter of the test drivers' main screen, fed by the device's fixes. */
public class MeterTest extends AppTest {

    @Test
    public void fixesGiveDistanceWaitingTimeAndPrice() throws Exception {
        startBackend(exampleData());
        final MainActivity main = mainScreen("driver100", "taxi100");
        // Turning the meter switch on shows the meter layout, which holds btnStart.
        main.getSlidingMenu().findViewById(R.id.switch_metre).performClick();
        fix(33.5892, -7.5912);

        // Start stores the current fix as the trip's pickup in UserData and starts MetreService.
        click(main, R.id.btnStart);
        assertEquals(33.5892, UserData.data(app).getDouble("currentTripPickupLat"), 0.0001);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MetreService.class.getName(), start.getComponent().getClassName());
        // The meter samples every 4 s; a fifth of a second lets the test run in a few seconds.
        setStatic(MetreService.class, "METRE_UPDATE_FREQUENCY", 200);
        // Flags 0 and start id 1 run onStartCommand once, as the system would.
        ServiceController<MetreService> service = Robolectric.buildService(MetreService.class, start).create()
                .startCommand(0, 1);
        tick(0);

        // The pickup fix is repeated, then real time and scheduler time pass with no movement,
        // which counts as waiting. The second fix lies about 0.0258° of latitude north, roughly
        // 2.9 km.
        fix(33.5892, -7.5912);
        Thread.sleep(500);
        tick(600);
        fix(33.6150, -7.5900);
        final TaxiMeter meter = TaxiMeter.getInstance(app);
        waitUntil("the distance and some waiting", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ticking inside the condition advances the shortened sampling loop on every poll.
                tick(200);
                return meter.getDistance() > 0 && meter.getWaitingTime() >= 1;
            }
        });
        Location from = new Location("a"), to = new Location("b");
        from.setLatitude(33.5892);
        from.setLongitude(-7.5912);
        to.setLatitude(33.6150);
        to.setLongitude(-7.5900);
        // The meter's distance must equal the truncated distanceTo between the two fixes, so the
        // repeated pickup fix adds nothing.
        assertEquals((int) from.distanceTo(to), meter.getDistance());
        assertTrue(meter.getTotalTime() >= meter.getWaitingTime());
        // Both fixes sent after start are stored as rows.
        assertEquals(2, new DBHelper(app).getAllLocations().size());

        // Reproduces the tariff: 2.0 base, 2.5 per km and 0.2 per waiting minute, times 1.5 at
        // night, where night is 20:00–06:00 from October to April and 21:00–05:00 otherwise. For
        // example, 2870 m and 60 s waiting give 2.0 + 7.175 + 0.2 = 9.375 by day.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), month = now.get(Calendar.MONTH);
        boolean winter = month >= Calendar.OCTOBER || month <= Calendar.APRIL;
        boolean night = winter ? hour >= 20 || hour < 6 : hour >= 21 || hour < 5;
        double price = 2.0 + meter.getDistance() / 1000.0 * 2.5 + meter.getWaitingTime() / 60.0 * 0.2;
        assertEquals(night ? price * 1.5 : price, meter.getPrice(), 0.0001);
        assertTrue(meter.getPrice() > 7.5);
        // One 4 s readout period refreshes txt_distance.
        tick(4000);
        assertEquals(meter.getDistance() + " m", text(main, R.id.txt_distance));

        // Stop records the service as stopped; destroy runs its teardown, after which the meter
        // reads zero.
        main.findViewById(R.id.btnStop).performClick();
        assertEquals(MetreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        tick(1000);
        assertEquals(0, meter.getDistance());
        assertEquals("0 m", text(main, R.id.txt_distance));
        // Too short a trip costs the minimum fare.
        assertEquals(7.5, meter.getPrice(), 0);
    }

    @Test
    public void theMeterReadoutEndsWithItsScreen() throws Exception {
        startBackend(exampleData());
        signIn("driver100", "taxi100");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().getSlidingMenu().findViewById(R.id.switch_metre).performClick();
        fix(33.5892, -7.5912);
        click(screen.get(), R.id.btnStart);
        // The screen is destroyed right after the meter starts, while a readout may still be
        // scheduled.
        screen.pause().stop().destroy();
        // A readout still posted would write into the fragment its screen has let go, and throw.
        tick(8000);
    }

    @Test
    public void storedFixesAnswerTheLocationQueries() throws Exception {
        // Six fixes: the first has accuracy 50, the others 5. With threshold 11, five fixes count
        // as good, and the mean of the last five latitudes, 33.58 to 33.62, is 33.60.
        DBHelper db = new DBHelper(app);
        double[] latitudes = {33.50, 33.58, 33.59, 33.60, 33.61, 33.62};
        for (int i = 0; i < latitudes.length; i++) {
            LocationDriver fix = new LocationDriver();
            fix.setLOCATION_LAT(latitudes[i]);
            fix.setLOCATION_ACCURACY(i == 0 ? 50 : 5);
            db.insertLocation(fix);
        }
        assertEquals(5, db.numGoodLocationUpdatesInPeriod(60, 11));
        // The mean of the last five fixes.
        assertEquals(33.60, db.getLastLocationLatitude(), 1e-9);

        // Upgrading the schema drops the stored fixes.
        db.onUpgrade(db.getWritableDatabase(), DBHelper.DATABASE_VERSION, DBHelper.DATABASE_VERSION + 1);
        assertEquals(0, db.getAllLocations().size());
    }
}
