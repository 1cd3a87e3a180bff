/*
 * Covers the screens behind the menu's services: trips and recharges paged ten at a time, the
 * profile with its mark kept offline, a section that survives a return to the screen, and restart.
 * open starts ServicesActivity with a "service" code (111 trips, 222 profile, 333 recharges).
 * waitForRows waits for the list's adapter to reach a row count, since each page comes from the
 * server asynchronously. longHistory builds the 25-entry data the paging tests need.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.Recharge;
import ma.itaxi.driver.android.beans.Trip;
import ma.itaxi.driver.android.fragments.ProfilFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the menu's services screens, against the stand-in backend. */
public class ServicesTest extends AppTest {

    private ServicesActivity open(int service) {
        ServicesActivity screen = Robolectric.buildActivity(ServicesActivity.class,
                new Intent(app, ServicesActivity.class).putExtra("service", service)).setup().get();
        tick(0);
        return screen;
    }

    private static ListView list(ServicesActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private void waitForRows(final ServicesActivity screen, final int rows) throws Exception {
        waitUntil(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the first answer, hence the null check.
                return list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == rows;
            }
        });
    }

    /** Driver 100 with 25 past trips and 25 recharges, the newest first. */
    private static JSONObject longHistory() throws Exception {
        JSONObject data = exampleData();
        JSONObject driver = data.getJSONArray("drivers").getJSONObject(0);
        // Each copy of the first history trip keeps its other fields and gets a distinct date. The
        // loop runs from 25 down, so "day 25" and amount 25 come first.
        JSONObject trip = driver.getJSONArray("history").getJSONObject(0);
        JSONArray trips = new JSONArray(), recharges = new JSONArray();
        for (int i = 25; i > 0; i--) {
            trips.put(new JSONObject(trip.toString()).put("date", "day " + i));
            recharges.put(new JSONObject().put("amount", "" + i).put("previousTotal", "0").put("newTotal", "" + i)
                    .put("date", "day " + i).put("time", "10:00"));
        }
        driver.put("history", trips).put("recharges", recharges);
        return data;
    }

    @Test
    public void myTripsComeTenAtATime() throws Exception {
        startBackend(longHistory());
        signIn("driver100", "taxi100");
        // Pages load 10, 20, then the last 5. Twenty-five distinct dates show no page was
        // repeated, and day 25 first shows the order was kept.
        ServicesActivity screen = open(111);
        assertEquals(app.getString(R.string.menu_khidmati), text(screen, R.id.txt_title));
        waitForRows(screen, 10);
        screen.findViewById(R.id.btn_more).performClick();
        waitForRows(screen, 20);
        screen.findViewById(R.id.btn_more).performClick();
        waitForRows(screen, 25);
        Set<String> days = new HashSet<String>();
        for (int i = 0; i < 25; i++)
            days.add(((Trip) list(screen).getAdapter().getItem(i)).getDate());
        assertEquals(25, days.size());
        assertEquals("day 25", ((Trip) list(screen).getAdapter().getItem(0)).getDate());
    }

    @Test
    public void aSectionPickedFromTheMenuStaysOnReturn() throws Exception {
        startBackend(exampleData());
        signIn("driver100", "taxi100");
        ActivityController<ServicesActivity> controller = Robolectric.buildActivity(ServicesActivity.class,
                new Intent(app, ServicesActivity.class).putExtra("service", 111)).setup();
        ServicesActivity screen = controller.get();
        tick(0);
        // The menu entry switches the container's fragment. After pause, stop, restart and resume
        // it must still be ProfilFragment, not the section from the intent.
        screen.getSlidingMenu().findViewById(R.id.txt_menu_hissabi).performClick();
        tick(0);
        controller.pause().stop().restart().resume();
        tick(0);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfilFragment);
    }

    @Test
    public void rechargesComeTenAtATimeByMore() throws Exception {
        startBackend(longHistory());
        signIn("driver100", "taxi100");
        ServicesActivity screen = open(333);
        View more = screen.findViewById(R.id.btn_more);
        // Recharges start with no rows and the more button visible; the first click loads ten, and
        // row 10 of the second page is amount 15, that is 25 − 10.
        assertEquals(View.VISIBLE, more.getVisibility());
        click(screen, R.id.btn_more);
        waitForRows(screen, 10);
        assertEquals("25", ((Recharge) list(screen).getAdapter().getItem(0)).getAmount());
        more.performClick();
        waitForRows(screen, 20);
        assertEquals("15", ((Recharge) list(screen).getAdapter().getItem(10)).getAmount());
    }

    @Test
    public void profileShowsTheMarkAndKeepsItOffline() throws Exception {
        Process backend = startBackend(exampleData());
        signIn("driver100", "taxi100");
        final ServicesActivity screen = open(222);
        assertEquals("Karim Alaoui", text(screen, R.id.txt_name));
        assertEquals("12345-A-6", text(screen, R.id.txt_plate));
        waitUntil("the mark", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.txt_mark).equals("4.5");
            }
        });
        assertEquals(4.5f, ((RatingBar) screen.findViewById(R.id.ratingBar)).getRating(), 0.01);

        // With the backend gone, a new profile screen still shows the mark stored from the earlier
        // answer.
        backend.destroy();
        backend.waitFor();
        ServicesActivity offline = open(222);
        assertEquals("4.5", text(offline, R.id.txt_mark));
    }

    @Test
    public void restartFromTheMenuGoesBackToTheSplashScreen() throws Exception {
        // Code 0 needs no backend; restart finishes the screen and starts the splash screen.
        ServicesActivity screen = open(0);
        screen.getSlidingMenu().findViewById(R.id.txt_menu_restart).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
