/*
 * Drives the driver main screen through its status buttons, trip offers and assignment, place
 * search, polling lifecycle, test-driver switches, logout, session rejection and upgrade download.
 * Each test starts the backend from exampleData and opens the screen through mainScreen. A status
 * change touches three things, and the helpers colour, status and offered read them back: the
 * button's background colour, the integer kept in shared preferences, and whether the server still
 * offers a trip near a fixed point. Requests run off the main thread, so their effects are awaited
 * with waitUntil, waitForStarted or tick rather than asserted at once.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import ma.itaxi.driver.android.beans.Place;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;
import ma.itaxi.driver.android.utils.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 6, 8, 10, 14 and 15 on the main screen, against the stand-in backend. */
public class MainTest extends AppTest {

    /**
     * Casts the background to ColorDrawable, so this throws ClassCastException if a status
     * button's background becomes any other drawable type.
     */
    private static int colour(MainActivity main, int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    /**
     * Reads the key the app writes on every status click; the logout and rejected-session tests
     * expect -1 once the key is cleared.
     */
    private int status() {
        return PreferencesManager.readIntegerFromSharedPreferences(app, "ITAXI_DRIVER_SP_USER_STATUS");
    }

    /**
     * Asks the server for a trip near a fixed point as the stored user, and returns true when
     * having an offer matches expected. offered(false) therefore holds only once the server treats
     * the driver as unavailable. The callable is used both with waitUntil and called directly.
     */
    private Callable<Boolean> offered(final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (Services.availableTrips(app, User.getStoredUser(app), 33.589, -7.591) != null) == expected;
            }
        };
    }

    @Test
    public void statusButtonsColourStoreAndSendTheStatus() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        // A fresh sign-in with no stored status shows the available button selected.
        assertEquals(0xff1fa300, colour(main, R.id.txt_available));

        // Each click gives the clicked button its own colour, resets the others to the shared
        // neutral colour and stores the status: 222 for not available, 333 for busy and 111 for
        // available. The server learns of the change asynchronously, hence the waits.
        click(main, R.id.txt_not_available);
        assertEquals(0xffebaf2e, colour(main, R.id.txt_not_available));
        assertEquals(0xffe2e2e2, colour(main, R.id.txt_available));
        assertEquals(222, status());
        waitUntil("the server to stop offering trips", offered(false));

        click(main, R.id.txt_busy);
        assertEquals(0xffa30000, colour(main, R.id.txt_busy));
        assertEquals(333, status());

        click(main, R.id.txt_available);
        assertEquals(111, status());
        waitUntil("the server to offer trips again", offered(true));

        // Going from available to busy must also reset available to neutral, which checks that
        // unselecting works on every transition and not only the first.
        click(main, R.id.txt_busy);
        assertEquals(0xffe2e2e2, colour(main, R.id.txt_available));
    }

    @Test
    public void storedStatusIsRestoredWithoutSendingIt() throws Exception {
        startBackend(exampleData());
        // Seeding 222 before the screen opens shows not-available on screen, yet the server still
        // offers trips when asked at once, so the restored status was only displayed and never
        // sent.
        PreferencesManager.saveIntegerToSharedPreferences(app, "ITAXI_DRIVER_SP_USER_STATUS", 222);
        MainActivity main = mainScreen("driver100", "taxi100");
        assertEquals(0xffebaf2e, colour(main, R.id.txt_not_available));
        assertTrue(offered(true).call());
    }

    @Test
    public void anOfferedTripOpensTheOffer() throws Exception {
        startBackend(exampleData());
        mainScreen("driver100", "taxi100");
        // A fix near the polling point plus tick(20) lets the screen's poll run; the offer screen
        // gets the Trip as the serializable "trip" extra, here trip 2 of exampleData.
        fix(33.5892, -7.5912);
        tick(20);
        Intent offer = waitForStarted(PendingActivity.class);
        assertEquals(2, ((Trip) offer.getSerializableExtra("trip")).getId());
    }

    @Test
    public void aBusyDriverPostsHisPositionAndGetsTheTripAssigned() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver101", "taxi101");
        // Driver 101, busy, posts a fix and tick(5000) advances the scheduler past the position
        // update; the server then assigns trip 3 and the app opens the trip screen with the
        // client's name as an extra.
        click(main, R.id.txt_busy);
        fix(33.5790, -7.6020);
        tick(5000);
        Intent trip = waitForStarted(TripProgressActivity.class);
        assertEquals("Nadia", trip.getStringExtra("name"));
        assertEquals(3, ((Trip) trip.getSerializableExtra("trip")).getId());
    }

    @Test
    public void pastedTextListsMatchingPlacesAndATapMarksOne() throws Exception {
        startBackend(exampleData());
        final MainActivity main = mainScreen("driver100", "taxi100");
        fix(33.6, -7.62);
        ((EditText) main.findViewById(R.id.edit_search)).setText("gare");
        // The list appears as soon as the text changes, but its adapter fills only when the search
        // answer arrives, so the row count is awaited.
        final ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        waitUntil("the places", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Bd Houphouet Boigny, Casablanca", ((Place) list.getAdapter().getItem(0)).getAdress());

        // Tapping position 1 drops a marker for that place on map_main; the map dump is the
        // failure message, so a mismatch shows what was drawn.
        list.performItemClick(null, 1, 1);
        assertTrue(map(main, R.id.map_main), map(main, R.id.map_main).contains("marker Bd Ba Hmad, Casablanca at 33.58900, -7.59100"));

        EditText search = (EditText) main.findViewById(R.id.edit_search);
        // Clearing the text hides the list. Typing one letter at a time through append then checks
        // that incremental edits trigger the search, and not only a whole paste.
        search.setText("");
        assertEquals(View.GONE, list.getVisibility());
        for (String letter : new String[] {"t", "w", "i"})
            search.append(letter);
        assertEquals(View.VISIBLE, list.getVisibility());
        waitUntil("the place typed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Bd Zerktouni, Casablanca", ((Place) list.getAdapter().getItem(0)).getAdress());
    }

    @Test
    public void oneServerPollAndOneReceiverAcrossReturnsAndNoneAfterTheScreen() throws Exception {
        startBackend(exampleData());
        signIn("driver100", "taxi100");
        // A one-element array lets the anonymous Executor count. Overriding the AsyncTask executor
        // counts tasks without ever running them, so no answers arrive to start further work.
        final int[] tasks = new int[1];
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                tasks[0]++;
            }
        });
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // After 2500 ms the count is reset, so only the tasks after pause and resume are measured.
        // Exactly one task in the next 4000 ms means resume does not start a second timer chain
        // beside the first.
        tick(2500);
        tasks[0] = 0;
        screen.pause().resume();
        tick(4000);
        assertEquals(1, tasks[0]);

        tasks[0] = 0;
        // A local "BROAD_CAST_STATUS" broadcast makes the screen's receiver start exactly one
        // task.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROAD_CAST_STATUS"));
        tick(0);
        assertEquals(1, tasks[0]);

        // After destroy, the handler must hold no pending runnable and the receiver must be gone:
        // a broadcast plus 10 s of ticks then start no task.
        screen.pause().stop().destroy();
        assertFalse(screen.get().handler.hasCallbacks(screen.get().runnable));
        tasks[0] = 0;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROAD_CAST_STATUS"));
        tick(10000);
        assertEquals(0, tasks[0]);
    }

    @Test
    public void testSwitchesAreForTestDriversOnly() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver101", "taxi101");
        assertEquals(View.GONE, main.getSlidingMenu().findViewById(R.id.switch_mode).getVisibility());

        // A second backend on NEXT_PORT differs only in the first driver's firstName, so a sign-in
        // that returns "Next" after switch_mode proves the app now talks to it. Driver 101 sees no
        // mode switch, driver 100 does.
        JSONObject next = exampleData();
        next.getJSONArray("drivers").getJSONObject(0).put("firstName", "Next");
        startBackend(NEXT_PORT, next);
        main = mainScreen("driver100", "taxi100");
        View metre = main.getSlidingMenu().findViewById(R.id.switch_metre);
        assertEquals(View.VISIBLE, metre.getVisibility());
        metre.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_metre).getVisibility());
        main.getSlidingMenu().findViewById(R.id.swtichBadGPS).performClick();
        assertTrue(UserData.data(app).getBoolean("BAD_GPS"));

        main.getSlidingMenu().findViewById(R.id.switch_mode).performClick();
        assertEquals("Next", Services.signIn(app, "driver100", "taxi100", "device").getFirstName());
    }

    @Test
    public void logoutFromTheMenuClearsEverything() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        click(main, R.id.img_menu);
        // tick(150) lets the sliding menu's opening finish before its visibility is checked.
        tick(150);
        assertEquals(View.VISIBLE, main.getSlidingMenu().getVisibility());

        main.getSlidingMenu().findViewById(R.id.txt_menu_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog must open the login screen, finish the main screen, clear the
        // stored user and reset the status to -1.
        dialog.findViewById(R.id.btn_yes).performClick();

        waitForStarted(LoginMACActivity.class);
        assertTrue(main.isFinishing());
        assertNull(User.getStoredUser(app));
        assertEquals(-1, status());
    }

    @Test
    public void aRejectedSessionSignsOutToTheSplashScreen() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        // Overwriting the session token makes the next status request be refused; the app answers
        // that by signing out to the splash screen.
        PreferencesManager.saveStringToSharedPreferences(app, "ITAXI_DRIVER_SP_USER_SESSION_TOKEN", "stale");
        click(main, R.id.txt_busy);
        waitForStarted(SplashActivity.class);
        assertNull(User.getStoredUser(app));
        assertEquals(-1, status());
    }

    @Test
    public void upgradeLabelQueuesTheApkAndOpensOnlyAVerifiedFile() throws Exception {
        startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        click(main, R.id.lblUpgrade);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The app stores the download id under "downloadID" in the "package" preferences, and that
        // id is the key to find the queued request; -1 would mean none was stored.
        long id = main.getSharedPreferences("package", Context.MODE_PRIVATE).getLong("downloadID", -1);
        assertEquals("http://downloads.cabservice.example/driver/apk/app.apk",
                shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        // A completion broadcast for that id must end in the "could not be verified" toast and no
        // ACTION_VIEW intent; the loop drains every started activity so none is missed.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(complete);
        tick(0);
        assertEquals("The downloaded file could not be verified.", ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));

        // After the toast is reset, a second identical completion broadcast shows no toast at all.
        ShadowToast.reset();
        app.sendBroadcast(complete);
        tick(0);
        assertNull(ShadowToast.getLatestToast());
    }
}
