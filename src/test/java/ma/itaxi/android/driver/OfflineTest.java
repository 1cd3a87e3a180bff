/*
 * Checks the offline path. A request that gets no answer is kept in the local database, the
 * connection banner follows the system's connectivity broadcasts, and the kept request is sent and
 * removed once the device is online again. The backend process is frozen rather than killed, so
 * the request hangs instead of being refused.
 */
package ma.itaxi.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.concurrent.Callable;

import ma.itaxi.driver.android.beans.Request;
import ma.itaxi.driver.android.db.DBHelper;

import org.junit.Test;

/** Job 13: the offline banner, and a request kept while the server is out of reach then sent again. */
public class OfflineTest extends AppTest {

    /**
     * The first active NetworkInfo is kept so that going back online restores the same object,
     * which is lost once null is set.
     */
    private NetworkInfo network;

    /** The device's connection goes or comes back, and the system says so. */
    private void connectivity(boolean online) {
        // The broadcast is what the app's receivers react to; tick(0) runs their main-thread work
        // before the caller asserts.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null)
            network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        tick(0);
    }

    private Callable<Boolean> kept(final int rows) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fresh DBHelper each call reads the current row count.
                return new DBHelper(app).numberOfRows() == rows;
            }
        };
    }

    @Test
    public void aRequestWithoutAnswerIsKeptAndSentWhenTheConnectionReturns() throws Exception {
        Process backend = startBackend(exampleData());
        MainActivity main = mainScreen("driver100", "taxi100");
        // SIGSTOP freezes the backend so the busy request gets no answer. The finally block sends
        // SIGCONT so the process is never left stopped if the wait fails.
        new ProcessBuilder("kill", "-STOP", "" + backend.pid()).start().waitFor();
        try {
            click(main, R.id.txt_busy);
            waitUntil("the request to be kept", kept(1));
        } finally {
            new ProcessBuilder("kill", "-CONT", "" + backend.pid()).start().waitFor();
        }
        Request request = new DBHelper(app).getAllRequests().get(0);
        assertEquals("/driver/busy", request.getLink());
        assertTrue(request.getBody().contains("\"status\":333"));

        // While offline the banner shows, and after 300 ms the kept row is still there, neither
        // sent nor dropped.
        connectivity(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_connexion).getVisibility());
        Thread.sleep(300);
        assertEquals(1, new DBHelper(app).numberOfRows());

        // Back online, the banner hides and the kept request is sent and deleted.
        connectivity(true);
        assertEquals(View.GONE, main.findViewById(R.id.lyt_connexion).getVisibility());
        waitUntil("the request to be sent", kept(0));
    }
}
