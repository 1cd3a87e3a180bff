/*
 * Signs a driver in two ways against a backend started from example data. One way is by the
 * device, which the backend matches by the push id the app has stored; the other is by login and
 * password. Each helper builds a screen under Robolectric, waits until the push id is in shared
 * preferences and then presses the login button, so every request carries that id. The tests read
 * the outcome from the dialog, toast or next started activity, and from the user the app stored.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.User;
import ma.itaxi.driver.android.db.DBHelper;
import ma.itaxi.driver.android.utils.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: signing in by device and by login and password, against the stand-in backend. */
public class SignInTest extends AppTest {

    /**
     * Reads the push id the app registered; null or an empty string means registration has not
     * finished yet.
     */
    private String pushId() {
        return PreferencesManager.readStringFromSharedPreferences(app, "ITAXI_DRIVER_SP_CGM_KEY");
    }

    private LoginMACActivity deviceSignIn() throws Exception {
        LoginMACActivity screen = Robolectric.buildActivity(LoginMACActivity.class).setup().get();
        // The device sign-in sends this id, so pressing login before it is stored would send none.
        // The tests below also copy it into the backend data as a driver's regId.
        waitUntil("the push id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushId() != null && pushId().length() > 0;
            }
        });
        return screen;
    }

    private void pressLogin(Activity screen) throws Exception {
        // Clears Robolectric's record of the latest dialog, so the waits and checks that follow
        // see only a dialog opened by this press, not one left over from an earlier sign-in in the
        // same test.
        ShadowDialog.reset();
        click(screen, R.id.btn_login);
    }

    private LoginActivity credentialSignIn(String login, String password) throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edit_login)).setText(login);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        // The fields are filled before this wait, so the press right after it sends both the
        // credentials and the push id.
        waitUntil("the push id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushId() != null && pushId().length() > 0;
            }
        });
        pressLogin(screen);
        return screen;
    }

    @Test
    public void deviceIsKnownOnlyAfterCredentialSignIn() throws Exception {
        // At first no driver in the example data carries this device's push id, so the device
        // sign-in is refused with the wrong-auth message and no user is stored.
        startBackend(exampleData());
        pressLogin(deviceSignIn());
        waitForDialog(R.string.msg_wrong_auth);
        assertNull(User.getStoredUser(app));

        // A successful credential sign-in ties the push id to driver 100, so the second device
        // sign-in succeeds and stores that driver, whose first name is Karim.
        credentialSignIn("driver100", "taxi100");
        waitForStarted(MainActivity.class);

        LoginMACActivity screen = deviceSignIn();
        pressLogin(screen);
        waitForStarted(MainActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("Karim", User.getStoredUser(app).getFirstName());
    }

    @Test
    public void oldLoginButtonOpensCredentialSignIn() throws Exception {
        // No backend is started, since the button only has to start LoginActivity.
        click(Robolectric.buildActivity(LoginMACActivity.class).setup().get(), R.id.btnOldLogin);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedDeviceIsRefused() throws Exception {
        // The screen is built before the backend starts because the data must carry this device's
        // push id, known only once the app has registered. The third driver of the example data
        // gets it, and the blocked-auth message shows that driver is refused.
        LoginMACActivity screen = deviceSignIn();
        JSONObject data = exampleData();
        data.getJSONArray("drivers").getJSONObject(2).put("regId", pushId());
        startBackend(data);
        pressLogin(screen);
        waitForDialog(R.string.msg_blocked_auth);
        assertNull(User.getStoredUser(app));
    }

    @Test
    public void outdatedAppIsSentToTheStore() throws Exception {
        LoginMACActivity screen = deviceSignIn();
        // minVersion is one above this build's version code, for example 5 against 4, so the app
        // counts as outdated and a dialog appears while no user is stored.
        JSONObject data = exampleData().put("minVersion", BuildConfig.VERSION_CODE + 1);
        data.getJSONArray("drivers").getJSONObject(0).put("regId", pushId());
        startBackend(data);
        pressLogin(screen);
        Dialog dialog = waitForDialog(0);
        assertNull(User.getStoredUser(app));

        dialog.findViewById(R.id.btn_yes).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ma.itaxi.android.driver", store.getDataString());
    }

    @Test
    public void noAnswerAsksToTryAgain() throws Exception {
        // No backend is started here, so the request gets no answer and the app shows the
        // try-again toast.
        pressLogin(deviceSignIn());
        waitUntil("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.msg_please_try_again).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void credentialsAreCheckedAndTheDriverStored() throws Exception {
        startBackend(exampleData());
        // A queued request row in the database; after the successful sign-in below the table must
        // be empty.
        new DBHelper(app).insertRequest("/driver/busy", "{}", "/driver/busy");

        // An empty login is caught on the screen: the login field shows an error, and because the
        // dialogs were reset before the press, none opens.
        LoginActivity screen = credentialSignIn("", "taxi100");
        assertNotNull(((EditText) screen.findViewById(R.id.edit_login)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        credentialSignIn("driver100", "wrong");
        waitForDialog(R.string.msg_wrong_auth);

        screen = credentialSignIn("driver100", "taxi100");
        waitForStarted(MainActivity.class);
        assertTrue(screen.isFinishing());
        User driver = User.getStoredUser(app);
        // Driver 100's data as stored from the backend's answer; the tokens are kept as the string
        // "150".
        assertEquals(100, driver.getId());
        assertEquals("12345-A-6", driver.getCarPlate());
        assertEquals("150", driver.getTokens());
        assertEquals(0, new DBHelper(app).numberOfRows());
        // Neither the password nor the session token may appear in any log message.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertFalse(log.msg, log.msg.contains("taxi100") || log.msg.contains(driver.getSessionToken()));
    }
}
