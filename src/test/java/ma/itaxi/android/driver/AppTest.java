/*
 * Base for Robolectric tests that drive the real app against backend processes. Each test starts
 * with some singletons cleared and may start servers from JSON data. It then signs in, opens
 * screens and feeds GPS fixes, clicks and time, idling the main looper until results show. Every
 * server started is destroyed after the test.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.utils.PreferencesManager;
import ma.itaxi.driver.android.utils.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device for the tests: Robolectric runs the app, the stand-in backend of stubs/backend runs
 * on the port the build gives (the app's URLs point there), and the helpers do the device's and
 * the driver's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Both ports come from system properties set by the build. If one is missing, getInteger gives
     * null and unboxing fails when the class loads.
     */
    protected static final int PORT = Integer.getInteger("backend.port");
    protected static final int NEXT_PORT = Integer.getInteger("backend.next.port");
    protected Application app;
    /**
     * Every process startBackend launched, so stopBackends can end each one.
     */
    private final List<Process> servers = new ArrayList<Process>();

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps these across screens; a new test is a new install.
        setStatic(PreferencesManager.class, "mSharedPreferences", null);
        setStatic(TaxiMeter.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopBackends() throws Exception {
        for (Process server : servers) {
            server.destroy();
            // waitFor lets the process exit before the next test starts a server on the same port.
            server.waitFor();
        }
    }

    /** The example data of the stand-in backend, to be changed by a test before it starts. */
    protected static JSONObject exampleData() throws Exception {
        // The path is relative, so tests must run from the module directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/example.json")),
                StandardCharsets.UTF_8));
    }

    protected Process startBackend(JSONObject data) throws Exception {
        return startBackend(PORT, data);
    }

    protected Process startBackend(int port, JSONObject data) throws Exception {
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        Process server = new ProcessBuilder("python3", "stubs/backend/server.py", "" + port, file.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        servers.add(server);
        // Tries to connect every 50 ms for up to 10 seconds. The first connect that succeeds
        // returns, and try-with-resources closes that socket at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return server;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > deadline)
                    throw new AssertionError("backend did not start");
                Thread.sleep(50);
            }
        }
    }

    /** A credential sign-in as the app makes it, from this device's push id. */
    protected User signIn(String login, String password) {
        // The id saved under that key is the one signIn sends, so anything the app later reads
        // there matches.
        PreferencesManager.saveStringToSharedPreferences(app, "ITAXI_DRIVER_SP_CGM_KEY", "device-" + login);
        return Services.signIn(app, login, password, "device-" + login);
    }

    /** A signed-in driver's main screen, its map ready. */
    protected MainActivity mainScreen(String login, String password) throws Exception {
        signIn(login, password);
        // setup runs the activity through create, start and resume; idling the looper then runs
        // whatever those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Time passes on the device's clock. */
    protected static void tick(long milliseconds) {
        // idleFor moves the paused looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** What the placeholder map shows. */
    protected static String map(FragmentActivity screen, int id) {
        // The fragment at id must have a TextView as its root view, or the cast throws.
        return ((TextView) screen.getSupportFragmentManager().findFragmentById(id).getView()).getText().toString();
    }

    /** Runs the main looper, letting background tasks and the server answer, until it holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Real time caps the wait at 15 seconds. Each round idles the looper so results posted
        // from background threads are delivered, and the 20 ms sleep leaves those threads and the
        // server time to work.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected Intent waitForStarted(final Class<? extends Activity> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Drains the started-activity queue, so activities of other classes started in the
                // meantime are consumed and lost to later waits.
                while ((next = shadowOf(app).getNextStartedActivity()) != null)
                    if (screen.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                        return true;
                    }
                return false;
            }
        });
        return started[0];
    }

    /** The dialog the screen shows, with this message (any, for 0). */
    protected Dialog waitForDialog(final int message) throws Exception {
        waitUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only dialogs holding a btn_yes view count, so loaders and other dialogs are
                // skipped; the message is read from btn_message.
                if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.btn_yes) == null)
                    return false;
                return message == 0 || app.getString(message).equals(
                        ((Button) dialog.findViewById(R.id.btn_message)).getText().toString());
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The device reports the sound loaded, as its audio service does. */
    protected static void soundLoaded(Activity activity, int sound) throws Exception {
        // soundPool must be declared on the activity's own class, since getDeclaredField does not
        // look in superclasses.
        Field field = activity.getClass().getDeclaredField("soundPool");
        field.setAccessible(true);
        shadowOf((android.media.SoundPool) field.get(activity)).notifyResourceLoaded(sound, true);
    }

    /** The device's GPS reports a fix. */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m accuracy and the current elapsed time make the fix count as precise and fresh to
        // any code that checks them.
        location.setAccuracy(5);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener is set, and the failure names the
        // view's resource.
        if (!view.performClick())
            fail("nothing listens to " + activity.getResources().getResourceEntryName(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field; setAccessible lets private fields be written.
        field.set(null, value);
    }
}
