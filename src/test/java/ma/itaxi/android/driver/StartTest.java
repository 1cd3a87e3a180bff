package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void splashOpensDeviceSignInWithoutDriver() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        soundLoaded(splash, R.raw.app_start);
        waitForStarted(LoginMACActivity.class);
        assertTrue(splash.isFinishing());
    }
}
